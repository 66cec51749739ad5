/*
 * Holds app-wide preference stores built from the application context when this file's top-level
 * members are first used. It also offers helpers that give several views one click listener.
 */
package com.fenterio.sjgc.extension

import android.content.Context
import android.content.SharedPreferences
import android.view.View
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.fenterio.sjgc.BountyApplication
import com.fenterio.sjgc.util.GlobalUtil

val dataStore: DataStore<Preferences> = BountyApplication.context.dataStore

val sharedPreferences: SharedPreferences = BountyApplication.context.getSharedPreferences(GlobalUtil.appPackage + "_preferences",
    Context.MODE_PRIVATE)

/**
 * 为多个View设置点击事件
 */
fun setOnClickListener(vararg v: View?,block: (view: View) -> Unit){
    // A single listener wraps the lambda and is shared by every view, and null entries are
    // skipped.
    val listener = View.OnClickListener { block(it) }
    v.forEach { it?.setOnClickListener(listener) }
}
/**
 * 为多个View设置点击事件
 */
fun setOnClickListener(vararg v: View?,listener: View.OnClickListener){
    v.forEach { it?.setOnClickListener(listener) }
}
