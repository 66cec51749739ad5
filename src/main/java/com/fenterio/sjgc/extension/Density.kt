/*
 * Converts between dp and pixels and reads the screen size from the application context's display
 * metrics, reading them again on every call.
 */
package com.fenterio.sjgc.extension

import com.fenterio.sjgc.BountyApplication

fun dp2px(dp:Float):Int{
    val density = BountyApplication.context.resources.displayMetrics.density
    // Adding 0.5 before truncating rounds to the nearest pixel, so 10dp at density 2.75 gives 27.5
    // + 0.5, which is 28px.
    return (dp * density + 0.5f).toInt()
}

fun px2dp(px:Float):Int{
    val density = BountyApplication.context.resources.displayMetrics.density
    return (px / density + 0.5f).toInt()
}

val screenWidth:Int
    get(){
        return BountyApplication.context.resources.displayMetrics.widthPixels
    }

val screenHeight:Int
    get(){
        return BountyApplication.context.resources.displayMetrics.heightPixels
    }

fun screenPixel():String{
    val displayMetrics = BountyApplication.context.resources.displayMetrics
    return "${displayMetrics.widthPixels}X${displayMetrics.heightPixels}"
}
