/*
 * Provides phone-number login with an SMS code. Button taps check the input, disable the button,
 * and write a request value into the view model's LiveData. observe, registered once in onCreate,
 * handles the Result-wrapped replies from authCodeLiveData and loginLiveData. Each reply
 * re-enables its button and either shows a toast or moves on. A successful login stores the
 * returned data and replaces this screen with the main screen.
 */
package com.fenterio.sjgc.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.fenterio.sjgc.base.BaseActivity
import com.fenterio.sjgc.databinding.ActivityLoginPhoneBinding
import com.fenterio.sjgc.extension.setOnClickListener
import com.fenterio.sjgc.extension.showToast
import com.fenterio.sjgc.util.CacheUtil
import com.fenterio.sjgc.util.ResponseHandler
import com.fenterio.sjgc.viewmodel.LoginPhoneViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LoginPhoneActivity : BaseActivity() {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, LoginPhoneActivity::class.java))
        }
    }

    lateinit var mBinding: ActivityLoginPhoneBinding
    /**
     * viewModels() ties the view model to this activity, so pending LiveData values survive a
     * configuration change.
     */
    private val viewModel: LoginPhoneViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBinding = ActivityLoginPhoneBinding.inflate(layoutInflater)
        setContentView(mBinding.root)

        setOnClickListener(
            mBinding.btnAuthCode,
            mBinding.btnLogin
        ) {
            if (it == mBinding.btnAuthCode) {
                sendAuthCode()
            } else if (it == mBinding.btnLogin) {
                login()
            }
        }

        observe()
    }

    private fun sendAuthCode() {
        val phone = mBinding.etPhone.text.toString()
        if (phone.isEmpty()) {
            "请输入手机号".showToast()
            return
        }

        // Only the length and the leading "1" are checked: for example, "13800000000" passes,
        // while a 10-character input or one starting with "2" is rejected.
        if (phone.length != 11 || !phone.startsWith("1")) {
            "请输入正确的手机号".showToast()
            return
        }

        // The button stays disabled until authCodeLiveData delivers a result, which blocks
        // duplicate sends.
        mBinding.btnAuthCode.isEnabled = false
        viewModel.phoneLiveData.value = phone
    }

    private fun login() {
        val phone = mBinding.etPhone.text.toString()
        val code = mBinding.etCode.text.toString()
        if (phone.isEmpty()) {
            "请输入手机号".showToast()
            return
        }

        if (code.isEmpty()) {
            "请输入验证码".showToast()
            return
        }

        // The login button stays disabled until loginLiveData delivers a result.
        mBinding.btnLogin.isEnabled = false
        viewModel.requestLiveData.value = LoginPhoneViewModel.RequestParam(phone, code)
    }

    private fun observe() {
        viewModel.authCodeLiveData.observe(this) { result ->
            mBinding.btnAuthCode.isEnabled = true
            // A null value means the Result failed, and its exception is turned into tip text for
            // the toast.
            val resp = result.getOrNull()
            if (resp == null) {
                ResponseHandler.getFailureTips(result.exceptionOrNull()).showToast()
            } else {
                if (resp.ok) {
                    "验证码发送成功".showToast()
                    mBinding.btnAuthCode.isEnabled = false
                    // 60-second countdown before the code can be requested again
                    lifecycleScope.launch(Dispatchers.Main) {
                        (60 downTo 1).forEach {
                            mBinding.btnAuthCode.text = "重新获取($it)"
                            delay(1000)
                        }
                        mBinding.btnAuthCode.text = "获取验证码"
                        mBinding.btnAuthCode.isEnabled = true
                    }
                } else {
                    resp.message.showToast()
                }
            }
        }

        viewModel.loginLiveData.observe(this) { result ->
            mBinding.btnLogin.isEnabled = true
            val resp = result.getOrNull()
            if (resp == null) {
                ResponseHandler.getFailureTips(result.exceptionOrNull()).showToast()
            } else {
                if (resp.ok) {
                    // The login data is cached before the main screen opens, and finish removes
                    // this screen from the back stack.
                    CacheUtil.setLoginInfo(resp.data)
                    MainActivity.start(this)
                    finish()
                } else {
                    resp.message.showToast()
                }
            }
        }
    }
}
