/*
 * Shows the user agreement and privacy consent prompt as a dialog fragment whose layout is
 * inflated through view binding, with four clickable views sent to one onClick. The two buttons
 * dismiss the dialog and then report BUTTON_POSITIVE or BUTTON_NEGATIVE to the listener given to
 * setButtonClickListener, passing the fragment itself as the DialogInterface. The two text views
 * open pages in WebActivity without closing the dialog. onStart fixes the window size and blocks
 * dismissal by tapping outside.
 */
package com.fenterio.sjgc.dialog

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialogFragment
import com.fenterio.sjgc.activity.WebActivity
import com.fenterio.sjgc.databinding.DialogUserProtocolBinding
import com.fenterio.sjgc.extension.screenHeight
import com.fenterio.sjgc.extension.screenWidth

class UserProtocolDialog : AppCompatDialogFragment() , DialogInterface, View.OnClickListener {
    private lateinit var mBinding: DialogUserProtocolBinding
    /**
     * Stays null until setButtonClickListener is called; the safe calls in onClick then skip the
     * callback, but the dialog is still dismissed.
     */
    private var mBtnClickListener: DialogInterface.OnClickListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {

        mBinding = DialogUserProtocolBinding.inflate(inflater, container, false)
        return mBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mBinding.btnOk.setOnClickListener(this)
        mBinding.btnCancel.setOnClickListener(this)
        mBinding.tvFw.setOnClickListener(this)
        mBinding.tvYs.setOnClickListener(this)
        mBinding.tvContent.text = Html.fromHtml("请你务必审慎阅读、充分理解用户协议和隐私政策各条款，包括但不限于：为了向你提供服务，我们需要收集你的设备信息、MAC地址、操作日志等个人信息。你可以在设置中查看、变更、删除个人信息并管理你的授权。<br>" +
                "如你同意，请点击同意开始接受我们的服务。")
    }

    override fun onStart() {
        super.onStart()
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Sizes the window from the full display metrics, so a 1080x2340 pixel screen gives
            // 918x1638. This is done in onStart, after the dialog's window has been created.
            setLayout((screenWidth * 0.85).toInt(), (screenHeight * 0.7).toInt())
        }
    }

    override fun onClick(v: View) {
        if (v == mBinding.btnOk) {
            dismiss()
            mBtnClickListener?.onClick(this, DialogInterface.BUTTON_POSITIVE)
        } else if (v == mBinding.btnCancel) {
            dismiss()
            mBtnClickListener?.onClick(this, DialogInterface.BUTTON_NEGATIVE)
        } else if (v == mBinding.tvFw) {
            WebActivity.start(requireContext(), "http://www.app.example/user.html")
        } else if (v == mBinding.tvYs) {
            WebActivity.start(requireContext(), "http://www.app.example/pri.html")
        }
    }

    fun setButtonClickListener(listener: DialogInterface.OnClickListener?) {
        mBtnClickListener = listener
    }

    override fun cancel() {

    }

    override fun onDestroy() {
        super.onDestroy()
    }

}
