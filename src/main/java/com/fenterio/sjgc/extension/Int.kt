/*
 * Treats an Int as a string resource for toasts, a layout resource to inflate, or a duration in
 * seconds to format.
 */
package com.fenterio.sjgc.extension

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.fenterio.sjgc.BountyApplication

fun Int.showToast(duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(BountyApplication.context, this, duration).show()
}

fun Int.inflate(parent: ViewGroup,attachToRoot: Boolean = false): View{
    return LayoutInflater.from(parent.context).inflate(this,parent,attachToRoot)
}

fun Int.conversionVideoDuration(): String{
    // Under an hour the result is mm:ss, so 125 gives 02:05, while 3725 gives 01:02:05.
    return when{
        this < 60 * 60 -> String.format("%02d:%02d",this / 60, this % 60)
        else -> String.format("%02d:%02d:%02d",this / 3600,this % 3600 / 60,this % 3600 % 60)
    }
}
