// Stand-in for the app-update library's downloader, which is not served: download() fetches
// apkUrl over HTTP off the main thread into the app's cache as apkName, then opens the installer.
package com.azhon.appupdate.manager

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.azhon.appupdate.config.UpdateConfiguration
import java.io.File
import java.net.URL
import kotlin.concurrent.thread

class DownloadManager private constructor() {
    private lateinit var context: Context
    private var apkName = "update.apk"
    private var apkUrl: String? = null
    private var configuration = UpdateConfiguration()

    fun setApkName(name: String) = apply { apkName = name }
    fun setApkUrl(url: String?) = apply { apkUrl = url }
    fun setConfiguration(configuration: UpdateConfiguration) = apply { this.configuration = configuration }

    // Shown by the library's dialog and notification, which this stand-in has not.
    fun setSmallIcon(icon: Int) = this
    fun setShowNewerToast(show: Boolean) = this
    /**
     * Dropped here, so download() never checks that the offered version is newer than the app's,
     * as the library does before downloading.
     */
    fun setApkVersionCode(code: Int) = this
    fun setApkVersionName(name: String?) = this
    fun setApkDescription(description: String?) = this

    fun download() {
        val url = apkUrl ?: return
        thread {
            try {
                val file = File(context.cacheDir, apkName)
                URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                if (configuration.jumpInstallPage) Handler(Looper.getMainLooper()).post {
                    context.startActivity(Intent(Intent.ACTION_VIEW)
                        .setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
                }
            } catch (e: Exception) {
                Log.w("DownloadManager", "download failed: $url", e)
            }
        }
    }

    companion object {
        private val instance = DownloadManager()

        fun getInstance(context: Context) = instance.apply { this.context = context.applicationContext }
    }
}
