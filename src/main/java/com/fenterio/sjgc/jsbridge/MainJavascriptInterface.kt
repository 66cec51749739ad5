/*
 * Native methods the page calls through the bridge, each taking the call's JSON data and a
 * callback id. openWx hands a link to another app and answers through BridgeWebView.sendResponse.
 * logout clears the stored login and returns to phone login.
 */
package com.fenterio.sjgc.jsbridge

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.webkit.JavascriptInterface

import com.google.gson.Gson
import com.fenterio.sjgc.activity.LoginPhoneActivity
import com.fenterio.sjgc.jsbridge.models.OpenWxReq
import com.fenterio.sjgc.model.BaseResp
import com.fenterio.sjgc.util.CacheUtil

class MainJavascriptInterface(
        callbacks: Map<String, OnBridgeCallback>,
        var webView: BridgeWebView,
        var mContext: Activity
) : BridgeWebView.BaseJavascriptInterface(callbacks) {

    override fun send(data: String): String {
        return "default";
    }

    /**
     * 用 ACTION_VIEW 打开传入的链接
     */
    @JavascriptInterface
    fun openWx(data: String, callbackId: String) {
        // Gson gives null for JSON null, and the isEmpty check below treats a null req like a
        // missing url.
        val req = Gson().fromJson(data, OpenWxReq::class.java)
        // The reply starts as a failure and becomes ok only once startActivity returns, so an
        // empty url or no matching app answers ok false.
        val resp = BaseResp<Unit?>(false, 0, "", null)
        if (TextUtils.isEmpty(req?.url).not()) {
            val content_url = Uri.parse(req.url)
            val intent = Intent(Intent.ACTION_VIEW, content_url)
            try {
                mContext.startActivity(intent)
                resp.ok = true
            } catch (e: ActivityNotFoundException) {
            }
        }
        // The page gets an answer on every path, success or not.
        webView.sendResponse(resp, callbackId)

    }

    /**
     * 退出登录
     */
    @JavascriptInterface
    fun logout(data: String, callbackId: String) {

        CacheUtil.setLoginInfo(null)
        // CLEAR_TOP with NEW_TASK clears any activities above an existing phone login in its task,
        // and this activity then finishes itself.
        mContext.startActivity(Intent(mContext, LoginPhoneActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        })
        mContext.finish()
    }


}
