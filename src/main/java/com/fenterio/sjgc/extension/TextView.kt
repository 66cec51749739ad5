/*
 * Places compound drawables on a TextView and can size them from dp first. setCompoundDrawables
 * needs bounds already set, so callers that omit sizes must pass drawables that are already
 * bounded.
 */
package com.fenterio.sjgc.extension

import android.graphics.drawable.Drawable
import android.widget.TextView

fun TextView.setDrawable(drawable: Drawable?,iconWidth: Float? = null,iconHeight: Float? = null,direction: Int = 0){
    if (iconWidth!=null&&iconHeight!=null&&drawable!=null){
        drawable.setBounds(0, 0, dp2px(iconWidth), dp2px(iconHeight))
    }
    // Direction picks the side: 0 left, 1 top, 2 right, 3 bottom. Any other value throws
    // NoSuchMethodError, and each call clears the other three sides.
    when (direction) {
        0 -> {
            setCompoundDrawables(drawable, null, null, null)
        }
        1 -> {
            setCompoundDrawables(null, drawable, null, null)
        }
        2 -> {
            setCompoundDrawables(null, null, drawable, null)
        }
        3 -> {
            setCompoundDrawables(null, null, null, drawable)
        }
        else -> throw NoSuchMethodError()
    }
}

fun TextView.setDrawables(lDrawable: Drawable?,rDrawable:Drawable?,lIconWidth: Float? = null,lIconHeight: Float? = null,rIconWidth: Float? = null,rIconHeight: Float? = null){
    // Each side is sized only when its drawable, width and height are all non-null.
    if (lIconWidth!=null&&lIconHeight!=null&&lDrawable!=null){
        lDrawable.setBounds(0, 0, dp2px(lIconWidth), dp2px(lIconHeight))
    }
    if (rIconWidth!=null&&rIconHeight!=null&&rDrawable!=null){
        rDrawable.setBounds(0, 0, dp2px(rIconWidth), dp2px(rIconHeight))
    }
    setCompoundDrawables(lDrawable,null,rDrawable,null)
}
