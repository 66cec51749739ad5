/*
 * Reads the package name through BountyApplication's context, so it works only after
 * Application.onCreate has run.
 */
package com.fenterio.sjgc.util

import com.fenterio.sjgc.BountyApplication

object GlobalUtil {
    val appPackage: String
        get() = BountyApplication.context.packageName
}
