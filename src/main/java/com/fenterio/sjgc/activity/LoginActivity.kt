package com.fenterio.sjgc.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.fenterio.sjgc.base.BaseActivity
import com.fenterio.sjgc.databinding.ActivityLoginBinding

class LoginActivity : BaseActivity() {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, LoginActivity::class.java))
        }
    }

    private lateinit var mBinding: ActivityLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBinding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(mBinding.root)
    }
}
