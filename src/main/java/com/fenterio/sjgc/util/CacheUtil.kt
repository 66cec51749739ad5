/*
 * Keeps login state and a first-run flag in the MMKV store "app": the user is stored as Gson JSON
 * under "user", and setLoginInfo keeps the separate "login" boolean in step with it.
 */
package com.fenterio.sjgc.util

import android.text.TextUtils
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import com.fenterio.sjgc.model.LoginResp

object CacheUtil {
    fun getLoginInfo(): LoginResp? {
        var userInfo: LoginResp? = null
        val userStr = MMKV.mmkvWithID("app").decodeString("user")
        // A missing or empty string returns null without attempting to parse.
        if (!TextUtils.isEmpty(userStr)) userInfo = Gson().fromJson(userStr, LoginResp::class.java)
        return userInfo
    }

    fun setLoginInfo(loginInfo: LoginResp?) {
        val user = MMKV.mmkvWithID("app")
        if (loginInfo == null) {
            // The empty string written here reads back as null in getLoginInfo.
            user.encode("user", "")
            setIsLogin(false)
        } else {
            user.encode("user", Gson().toJson(loginInfo))
            setIsLogin(true)
        }
    }
    val isLogin: Boolean
        get() = MMKV.mmkvWithID("app").decodeBool("login", false)

    fun setIsLogin(isLogin: Boolean) {
        MMKV.mmkvWithID("app").encode("login", isLogin)
    }

    /**
     * Returns true until a value has been written.
     */
    fun isFirst(): Boolean = MMKV.mmkvWithID("app").decodeBool("first", true)
    fun setFirst(first: Boolean): Boolean = MMKV.mmkvWithID("app").encode("first", first)
}
