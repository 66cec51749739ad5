/*
 * Stores the application as a static context for code such as GlobalUtil, then initializes MMKV
 * before any activity starts.
 */
package com.fenterio.sjgc

import android.app.Application
import android.content.Context
import com.tencent.mmkv.MMKV

class BountyApplication : Application() {

    companion object {
        lateinit var context: Context
    }

    override fun onCreate() {
        super.onCreate()
        context = this
        MMKV.initialize(this)
    }
}
