/*
 * Shared activity base with a status bar color setter that resolves a color resource id, and
 * getActivity, which returns this activity itself.
 */
package com.fenterio.sjgc.base

import android.app.Activity
import androidx.annotation.ColorRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

open class BaseActivity : AppCompatActivity() {

    fun setStatusBarBackground(@ColorRes color: Int) {
        window.statusBarColor = ContextCompat.getColor(this, color)
    }

    fun getActivity(): Activity = this
}
