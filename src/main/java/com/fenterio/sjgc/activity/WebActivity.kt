/*
 * Hosts one web page in an X5 WebView with a JavaScript bridge, file uploads, Alipay payment
 * interception and long-press image actions. start passes the URL as an extra, and onCreate loads
 * it only after the client, bridge and context menu are in place. A file input on the page reaches
 * onShowFileChooser, which stores the WebView callback, opens Matisse for a pure image or video
 * request and a system picker for anything else. onActivityResult then answers that callback,
 * using the remembered mime category to read the result. Long-pressing an image offers saving it
 * to the public Pictures folder or sharing it to WeChat, and both decode it through getImageBitMap
 * on the IO dispatcher.
 */
package com.fenterio.sjgc.activity

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.ContextMenu
import android.view.View
import android.webkit.URLUtil
import androidx.lifecycle.lifecycleScope
import com.alipay.sdk.app.PayTask
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.matisse.Matisse
import com.matisse.MimeTypeManager
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.fenterio.sjgc.R
import com.fenterio.sjgc.base.BaseActivity
import com.fenterio.sjgc.databinding.ActivityWebBinding
import com.fenterio.sjgc.extension.showToast
import com.fenterio.sjgc.jsbridge.BridgeWebView
import com.fenterio.sjgc.jsbridge.BridgeWebViewClient
import com.fenterio.sjgc.jsbridge.MainJavascriptInterface
import com.fenterio.sjgc.util.BUtils
import com.fenterio.sjgc.util.MatisseImageEngine
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WebActivity : BaseActivity() {

    private lateinit var mBinding: ActivityWebBinding
    /**
     * The WebView's pending upload callback, kept from onShowFileChooser until onActivityResult.
     * It must be answered exactly once, with URIs or null, and is then cleared.
     */
    private var mUploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * Category chosen for the current request, kept so getResultUris knows whether the result is a
     * Matisse list or a single data URI.
     */
    private var mChooserMimeType: Int = MimeType_All

    companion object {
        fun start(context: Context, url: String) {
            context.startActivity(Intent(context, WebActivity::class.java).apply {
                // onCreate reads this "url" extra, so the key must match on both sides.
                putExtra("url", url)
            })
        }

        /**
         * Both pickers share this code, so onActivityResult cannot tell them apart by code alone
         * and relies on mChooserMimeType.
         */
        private const val REQUEST_CODE_CHOOSE_FILE = 61112


        private const val MimeType_All = 0
        private const val MimeType_Image = 1
        private const val MimeType_Video = 2
        private const val MimeType_ImageVideo = 3

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBinding = ActivityWebBinding.inflate(layoutInflater).also {
            setContentView(it.root)
            setStatusBarBackground(R.color.bg)
        }
        // The client, chrome client and bridge are installed before loadUrl so the first page
        // already has them.
        initWebView(mBinding.webView)
        setJsBridge(mBinding.webView)
        registerForContextMenu(mBinding.webView)
        val url = intent.getStringExtra("url")
        mBinding.webView.loadUrl(url)
    }


    @SuppressLint("JavascriptInterface")
    private fun initWebView(webView: WebView) {
        webView.webViewClient = XWebViewClient(mBinding.webView)
        val settings: WebSettings = webView.getSettings()
        settings.javaScriptEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.allowFileAccess = true
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true
        settings.useWideViewPort = true
        settings.setSupportMultipleWindows(true)
        settings.setAppCacheEnabled(true)
        settings.domStorageEnabled = true
        settings.setGeolocationEnabled(true)
        // Together with the app cache enabled above, this allows the cache to grow without a size
        // limit.
        settings.setAppCacheMaxSize(Long.MAX_VALUE)
        settings.pluginState = WebSettings.PluginState.ON_DEMAND
        // Pages always come from the network rather than from cache.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.setInitialScale(100)

        webView.webChromeClient = X5WebViewChromeClient()
    }

    private fun setJsBridge(webView: BridgeWebView) {
        // Page scripts reach MainJavascriptInterface through the global name "android". It shares
        // the WebView's callbacks, so replies can be routed back to the page.
        webView.addJavascriptInterface(
            MainJavascriptInterface(
                webView.callbacks,
                webView,
                this@WebActivity
            ), "android"
        )
        webView.gson = Gson()
    }

    inner class X5WebViewChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
        }

        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            params: FileChooserParams?
        ): Boolean {
            // Any earlier request that was never answered gets null before being replaced, so the
            // WebView is not left waiting on it.
            mUploadMessage?.onReceiveValue(null)
            mUploadMessage = filePathCallback
            mChooserMimeType = getMimeType(params?.acceptTypes)
            // Only a pure image or pure video request goes to Matisse. Mixed and other types use
            // the system picker.
            if (mChooserMimeType == MimeType_Image || mChooserMimeType == MimeType_Video) {
                openImageChooser(mChooserMimeType)
            } else {
                // With null params no picker opens, and the stored callback waits until the next
                // chooser request answers it with null.
                params?.let {
                    openOtherFileChooser(it.acceptTypes)
                }
            }

            // Returning true tells the WebView that the app will deliver the result through the
            // callback.
            return true
        }
    }

    private fun getMimeType(mimeTypes: Array<String>?): Int {
        if (mimeTypes.isNullOrEmpty())
            return MimeType_All
        if (mimeTypes.size == 1 && mimeTypes[0].contains("image"))
            return MimeType_Image
        if (mimeTypes.size == 1 && mimeTypes[0].contains("video"))
            return MimeType_Video
        // Only exactly two entries can form ImageVideo. Three types such as image, video and audio
        // yield All.
        if (mimeTypes.size == 2) {
            var isImage = false
            var isVideo = false
            mimeTypes.forEach {
                if (it.contains("image"))
                    isImage = true
                if (it.contains("video"))
                    isVideo = true
            }
            if (isImage && isVideo)
                return MimeType_ImageVideo
        }
        return MimeType_All
    }

    private fun openImageChooser(mimeType: Int) {
        Matisse.from(this@WebActivity)
            .choose(if (mimeType == MimeType_Video) MimeTypeManager.ofVideo() else MimeTypeManager.ofImage())
            .theme(R.style.CustomMatisseStyle)
            .countable(false)
            .maxSelectable(1)
            .imageEngine(MatisseImageEngine())
            .forResult(REQUEST_CODE_CHOOSE_FILE)
    }

    private fun openOtherFileChooser(mimeTypes: Array<String>) {
        val fileTypes = mimeTypes.filter { it.contains("/") }.toTypedArray()
        Intent(Intent.ACTION_GET_CONTENT).apply {
            type = fileTypes.singleOrNull() ?: "*/*"
            if (fileTypes.size > 1) putExtra(Intent.EXTRA_MIME_TYPES, fileTypes)
            addCategory(Intent.CATEGORY_OPENABLE)
        }.let {
            startActivityForResult(it, REQUEST_CODE_CHOOSE_FILE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_CHOOSE_FILE) {
            // A cancelled or failed pick answers null, which tells the WebView nothing was chosen.
            val result = if (resultCode == RESULT_OK) getResultUris(data) else null
            mUploadMessage?.onReceiveValue(result)
            // Cleared so a later request does not answer an already finished callback.
            mUploadMessage = null
        }
    }

    private fun getResultUris(data: Intent?): Array<Uri>? {
        if (data == null) return null
        if (mChooserMimeType == MimeType_Image || mChooserMimeType == MimeType_Video) {
            // Matisse returns a list, capped at one item by maxSelectable(1). The system picker
            // returns its single choice in data.data.
            return Matisse.obtainResult(data)?.toTypedArray()
        } else {
            data.data?.let {
                return arrayOf(it)
            }
        }
        return null
    }

    private inner class XWebViewClient(webView: BridgeWebView) :
        BridgeWebViewClient(webView) {
        override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
            Log.d("hhhul", "$url");
            // WeChat links are handed to the system; other URLs may be intercepted as Alipay payments
            if (url?.startsWith("https://wxaurl.cn") != true && url?.startsWith("weixin://") != true) {
                val payTask = PayTask(this@WebActivity)
                // When the pay SDK reports the URL as a payment it handles, the callback later
                // either loads the returned URL or goes back a page. Both run through
                // runOnUiThread because the WebView must be touched on the main thread.
                val intercepted = payTask.payInterceptorWithUrl(url,
                    true
                ) {
                    val returnUrl: String = it?.returnUrl ?: ""
                    if (!TextUtils.isEmpty(returnUrl)) {
                        runOnUiThread {
                            view.loadUrl(returnUrl)
                        }
                    } else {
                        runOnUiThread {
                            view.goBack()
                        }
                    }
                }

                // URLs not intercepted fall back to BridgeWebViewClient, which handles the
                // bridge's own URLs.
                return if (intercepted) true else super.shouldOverrideUrlLoading(view, url);
            }
            val uri = url?.let { Uri.parse(it) }
            // WeChat links open in whatever app handles them. Returning true keeps the WebView
            // from loading them itself.
            val intent = Intent(Intent.ACTION_VIEW, uri)
            try {
                startActivity(intent);
            } catch (e: ActivityNotFoundException) {
            }
            return true;
        }
    }

    override fun onCreateContextMenu(menu: ContextMenu?, v: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        val result = mBinding.webView.hitTestResult
        // Only image hits get menu items. For these types result.extra holds the image source,
        // either a URL or base64 data.
        if (result.type == WebView.HitTestResult.IMAGE_TYPE || result.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {

            // 长按图片
            menu!!.add(0, 1, 0, "保存图片到相册").setOnMenuItemClickListener {
                // The save starts from a worker thread. Returning false lets normal menu handling
                // go on.
                Thread {
                    result.extra?.let { saveImage(it) }
                }.start()
                false
            }

            menu.add(0, 2, 1, "发送图片给微信好友").setOnMenuItemClickListener {
                sendToWechat(result.extra)
                false
            }
        }
    }

    private var exitTime: Long = 0

    private fun saveImage(data: String) {
        lifecycleScope.launch {
            // A null bitmap, from a failed download or decode, shows the failure toast instead of
            // saving.
            getImageBitMap(data)?.let {
                saveBitmapToGallery(it)
            } ?: "保存失败".showToast()
        }
    }

    suspend fun getImageBitMap(data: String): Bitmap? {
        // Runs on IO because Glide's get() blocks until the image arrives, scaled to fit 720 by
        // 1280.
        return withContext(Dispatchers.IO) {
            try {
                if (URLUtil.isValidUrl(data)) {
                    Glide.with(this@WebActivity).asBitmap()
                        .load(data).into(720, 1280).get()
                } else {
                    // A data URL such as "data:image/png;base64,XYZ" is split at the comma,
                    // leaving "XYZ". A bare base64 string is decoded whole.
                    val bytes = Base64.decode(
                        if (data.contains(",")) data.split(",")[1] else data,
                        Base64.NO_WRAP
                    )
                    BitmapFactory.decodeByteArray(
                        bytes,
                        0, bytes.size
                    )
                }

            } catch (e: Exception) {
                // Any download or decode error becomes null, which the callers report with a
                // toast.
                null
            }
        }
    }

    fun saveBitmapToGallery(bitmap: Bitmap) {
        // A random UUID name keeps repeated saves from overwriting each other.
        val imageFileName = "${UUID.randomUUID()}.jpg"
        val imageFile = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            imageFileName
        )
        var outputStream: FileOutputStream? = null
        try {
            outputStream = FileOutputStream(imageFile)
            // JPEG at quality 90. The stream is flushed only if compression reports success.
            if (bitmap.compress(
                    Bitmap.CompressFormat.JPEG,
                    90,
                    outputStream
                )
            ) {
                outputStream.flush()
            }
            // Scanning registers the new file so gallery apps list it without a rescan.
            MediaScannerConnection.scanFile(
                this.getActivity(),
                arrayOf(imageFile.absolutePath),
                arrayOf("image/jpeg")
            ) { _, _ -> }
            "保存成功".showToast()
        } catch (e: Exception) {
            "保存失败".showToast()
        } finally {
            // Closed in finally, so the stream is released even when compression or the scan
            // throws.
            outputStream?.close()
        }
    }

    fun sendToWechat(data: String) {
        lifecycleScope.launch {
            // Uses the same decode as saving, then hands the bitmap to BUtils.shareImageToWx. A
            // null bitmap shows the share-failure toast.
            getImageBitMap(data)?.let {
                BUtils.shareImageToWx(
                    this@WebActivity,
                    it
                )
            } ?: "分享失败".showToast()
        }
    }
}
