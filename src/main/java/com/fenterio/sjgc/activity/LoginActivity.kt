/*
 * Decides where the app goes at launch. On the first run it waits for a consent dialog before
 * moving on; after that it moves on at once. goOn opens the main screen when a login is cached,
 * and the phone login screen otherwise.
 */
package com.fenterio.sjgc.activity

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import com.fenterio.sjgc.base.BaseActivity
import com.fenterio.sjgc.databinding.ActivityLoginBinding
import com.fenterio.sjgc.dialog.UserProtocolDialog
import com.fenterio.sjgc.util.CacheUtil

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
        if (CacheUtil.isFirst()) {
            // The first run asks for consent: agreeing goes on, disagreeing closes the app.
            UserProtocolDialog().apply {
                setButtonClickListener { _, which ->
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // The first-run flag is cleared only on agreement, so declining shows the
                        // dialog again on the next launch.
                        CacheUtil.setFirst(false)
                        goOn()
                    } else {
                        finish()
                    }
                }
            }.show(supportFragmentManager, "protocol")
        } else {
            goOn()
        }
    }

    private fun goOn() {
        if (CacheUtil.isLogin) MainActivity.start(this) else LoginPhoneActivity.start(this)
        // Finishing keeps this routing screen off the back stack, so Back never returns to it.
        finish()
    }
}
