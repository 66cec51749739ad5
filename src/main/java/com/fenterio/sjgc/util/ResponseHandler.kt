/*
 * Picks the user-facing failure text by exception type: connection loss, timeout, server error, or
 * a general fallback that null also reaches. The checks run in order, so the first matching type
 * wins. LoginPhoneTest expects the server-error text when the auth-code route fails.
 */
package com.fenterio.sjgc.util

import com.fenterio.sjgc.model.ResponseCodeException
import retrofit2.HttpException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

object ResponseHandler {
    /**
     * A short message for the user by kind of failure.
     */
    fun getFailureTips(e: Throwable?): String = when (e) {
        is ConnectException, is UnknownHostException -> "网络连接失败，请检查网络"
        is SocketTimeoutException -> "网络连接超时，请稍后重试"
        is HttpException, is ResponseCodeException -> "服务器异常，请稍后重试"
        else -> "请求失败，请稍后重试"
    }
}
