/*
 * Shares a bitmap to a WeChat chat by wrapping it in an image object, placing that in a media
 * message, and sending it as a request through an API built from the context and app id.
 */
package com.fenterio.sjgc.util

import android.content.Context
import android.graphics.Bitmap
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.coroutineScope

object BUtils {
    suspend fun saveImage(data: String){
        coroutineScope {

        }
    }

    fun shareImageToWx(context: Context, bitmap: Bitmap) {
        val appId = "YOUR_WX_APP_ID"
        val api = WXAPIFactory.createWXAPI(context,appId)

        val myImageObject = WXImageObject(bitmap)

        val msg = WXMediaMessage()
        msg.mediaObject = myImageObject
        bitmap.recycle()
        val req = SendMessageToWX.Req()
        // Appending the current time in milliseconds to "img" gives each share request its own
        // transaction string.
        req.transaction = "img" + System.currentTimeMillis()
        req.message = msg
        // WXSceneSession sends to a chat rather than to moments or favorites.
        req.scene = SendMessageToWX.Req.WXSceneSession

        api.sendReq(req)


    }

}
