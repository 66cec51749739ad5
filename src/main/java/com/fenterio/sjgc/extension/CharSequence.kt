/*
 * Shows any text as a toast through the application context, short by default.
 */
package com.fenterio.sjgc.extension

import android.widget.Toast
import com.fenterio.sjgc.BountyApplication

fun CharSequence.showToast(duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(BountyApplication.context, this, duration).show()
}
