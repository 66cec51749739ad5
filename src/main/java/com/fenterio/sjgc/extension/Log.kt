/*
 * Wraps android.util.Log with a fixed minimum level that drops lower calls; with level set to
 * WARN, only logW and logE produce output.
 */
package com.fenterio.sjgc.extension

import android.util.Log

private const val VERBOSE: Int = 1
private const val DEBUG: Int = 2
private const val INFO: Int = 3
private const val WARN: Int = 4
private const val ERROR: Int = 5

private val level: Int = WARN

fun logV(tag: String,msg:String?){
    // A null message is logged as the text null.
    if (level <= VERBOSE) Log.v(tag,msg.toString())
}

fun logD(tag: String,msg:String?){
    if (level <= DEBUG) Log.d(tag,msg.toString())
}

fun logI(tag: String,msg:String?){
    if (level <= INFO) Log.i(tag,msg.toString())
}

fun logW(tag: String,msg:String?,tr: Throwable? = null){
    if (level <= WARN) if (tr == null) Log.w(tag,msg.toString()) else Log.w(tag,msg.toString(),tr)
}

fun logE(tag: String,msg:String?,tr: Throwable){
    if (level <= ERROR) Log.e(tag,msg.toString(),tr)
}
