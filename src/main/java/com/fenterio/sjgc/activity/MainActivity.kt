/*
 * Hosts the app's web front end in an X5 WebView after login. onCreate builds the view, starts a
 * background version check, wires the JS bridge and loads the cached web_url with the stored token
 * appended. A file input on the page reaches X5WebViewChromeClient, which keeps the page's
 * callback in mUploadMessage and opens Matisse or the system picker; onActivityResult then passes
 * the chosen Uris to that callback and clears it. Page navigation goes through XWebViewClient,
 * which diverts WeChat links and Alipay payment URLs before the bridge client sees them.
 * Long-pressing an image offers saving it to the gallery or sending it to WeChat, and both decode
 * it through getImageBitMap.
 */
package com.fenterio.sjgc.activity

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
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
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope
import com.alipay.sdk.app.PayTask
import com.azhon.appupdate.config.UpdateConfiguration
import com.azhon.appupdate.manager.DownloadManager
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
import com.fenterio.sjgc.databinding.ActivityMainBinding
import com.fenterio.sjgc.extension.showToast
import com.fenterio.sjgc.http.ApiService
import com.fenterio.sjgc.jsbridge.BridgeWebView
import com.fenterio.sjgc.jsbridge.BridgeWebViewClient
import com.fenterio.sjgc.jsbridge.MainJavascriptInterface
import com.fenterio.sjgc.model.VersionResp
import com.fenterio.sjgc.util.BUtils
import com.fenterio.sjgc.util.CacheUtil
import com.fenterio.sjgc.util.MatisseImageEngine
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : BaseActivity() {

    private lateinit var mBinding: ActivityMainBinding
    /**
     * Pending file-chooser callback from the page; at most one is held, and each stored callback
     * is answered once, with the picked Uris or with null, and then dropped.
     */
    private var mUploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * Picker kind chosen in onShowFileChooser; getResultUris reads it later to decide whether the
     * result Intent is parsed by Matisse or read from data.data, so it must stay unchanged between
     * launching a picker and receiving its result.
     */
    private var mChooserMimeType = MimeType_All
    private lateinit var updateManager: DownloadManager

    /**
     * Time in ms of the last back press that showed the exit toast; it starts at 0, so the first
     * press at the root of the history always shows the toast.
     */
    private var exitTime: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBinding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(mBinding.root)
        setStatusBarBackground(R.color.bg)
        checkUpdate()
        initWebView(mBinding.webView)
        setJsBridge(mBinding.webView)
        setBackPress()
        registerForContextMenu(mBinding.webView)
        // Nothing is loaded when no login info is cached, leaving the WebView blank. Example:
        // web_url "W" and token "t" give "W?token=t&device=app".
        CacheUtil.getLoginInfo()?.let {
            val url = it.web_url + "?token=${it.token}&device=app"
            mBinding.webView.loadUrl(url)
        }
    }

    /**
     * Installs XWebViewClient around the same bridge view and the chrome client, and turns on
     * JavaScript, DOM storage, file access, zoom and multiple windows. LOAD_NO_CACHE makes every
     * load go to the network instead of the HTTP cache.
     */
    private fun initWebView(webView: WebView) {
        webView.webViewClient = XWebViewClient(mBinding.webView)
        webView.settings.run {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            allowFileAccess = true
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
            setSupportZoom(true)
            builtInZoomControls = true
            useWideViewPort = true
            setSupportMultipleWindows(true)
            setAppCacheEnabled(true)
            domStorageEnabled = true
            setGeolocationEnabled(true)
            setAppCacheMaxSize(Long.MAX_VALUE)
            pluginState = WebSettings.PluginState.ON_DEMAND
            cacheMode = WebSettings.LOAD_NO_CACHE
        }
        webView.setInitialScale(100)
        webView.webChromeClient = X5WebViewChromeClient()
    }

    /**
     * Back goes back in the web history; otherwise a second press within 2 seconds exits.
     */
    private fun setBackPress() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Web history is used first, so in-page navigation is undone before the exit
                    // logic runs.
                    if (findViewById<BridgeWebView>(R.id.webView).canGoBack()) {
                        findViewById<BridgeWebView>(R.id.webView).goBack()
                    } else {
                        // Example: presses at 0 ms and 1500 ms exit the activity; presses at 0 ms
                        // and 2500 ms only show the toast again and restart the two-second window.
                        if (System.currentTimeMillis() - exitTime > 2000) {
                            "再按一次退出程序".showToast()
                            exitTime = System.currentTimeMillis()
                        } else {
                            finish()
                        }
                    }
                }
            },
        )
    }

    /**
     * Asks the server for a new version and starts the update if there is one.
     */
    private fun checkUpdate() {
        lifecycleScope.launch {
            // The request runs on IO, and any exception becomes null, so a failed check is silent
            // and no update starts.
            val response = withContext(Dispatchers.IO) {
                try {
                    ApiService.api.checkVersion().data
                } catch (e: Exception) {
                    null
                }
            }
            response?.let {
                if (it.is_update) {
                    goUpdate(it)
                }
            }
        }
    }

    /**
     * Downloads and installs the new APK.
     */
    private fun goUpdate(data: VersionResp) {
        // is_important from the server decides whether the update is forced.
        val configuration = UpdateConfiguration()
            .setJumpInstallPage(true)
            .setDialogButtonTextColor(Color.WHITE)
            .setShowNotification(true)
            .setShowBgdToast(true)
            .setForcedUpgrade(data.is_important)
        updateManager = DownloadManager.getInstance(this).apply {
            setApkName("sjgc.apk")
            setApkUrl(data.url)
            setSmallIcon(R.mipmap.ic_launcher)
            setShowNewerToast(true)
            setConfiguration(configuration)
            // The version code comes from the current time in seconds, not from the server
            // response.
            setApkVersionCode((System.currentTimeMillis() / 1000).toInt())
            setApkVersionName(data.version)
            setApkDescription(data.content)
            download()
        }
    }

    /**
     * Registers the JS bridge interface.
     */
    private fun setJsBridge(webView: BridgeWebView) {
        // Exposed to page scripts under the name "android"; the interface is given the view's
        // callbacks, the view itself and this activity.
        webView.addJavascriptInterface(
            MainJavascriptInterface(webView.callbacks, webView, this),
            "android",
        )
        webView.setGson(Gson())
    }

    private fun getMimeType(acceptTypes: Array<out String>?): Int {
        var allowImage = false
        var allowVideo = false

        if (!acceptTypes.isNullOrEmpty()) {
            if (acceptTypes.size == 1 && acceptTypes[0].contains("image")) {
                return MimeType_Image
            }
            if (acceptTypes.size == 1 && acceptTypes[0].contains("video")) {
                return MimeType_Video
            }
            if (acceptTypes.size == 2) {
                for (string in acceptTypes) {
                    if (string.contains("image")) {
                        allowImage = true
                    }
                    if (string.contains("video")) {
                        allowVideo = true
                    }
                }
                if (allowImage && allowVideo) {
                    return MimeType_ImageVideo
                }
            }
        }
        return MimeType_All
    }

    private fun openImageChooser(mimeType: Int) {
        // Matisse allows one item; it shows only videos for Video and only images otherwise. Its
        // result comes back to onActivityResult under REQUEST_CODE_CHOOSE_FILE.
        Matisse.from(this)
            .choose(if (mimeType == MimeType_Video) MimeTypeManager.ofVideo() else MimeTypeManager.ofImage())
            .theme(R.style.CustomMatisseStyle)
            .countable(false)
            .maxSelectable(1)
            .imageEngine(MatisseImageEngine())
            .forResult(REQUEST_CODE_CHOOSE_FILE)
    }

    private fun openOtherFileChooser(acceptTypes: Array<out String>) {
        val mimeTypes = acceptTypes.filter { it.contains("/") }.toTypedArray()
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.setType(mimeTypes.singleOrNull() ?: "*/*")
        if (mimeTypes.size > 1) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        }
        intent.addCategory(Intent.CATEGORY_OPENABLE)

        startActivityForResult(intent, REQUEST_CODE_CHOOSE_FILE)
    }

    inner class X5WebViewChromeClient : WebChromeClient() {

        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
        }

        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: WebChromeClient.FileChooserParams?,
        ): Boolean {
            // A callback that is still pending is answered with null before it is replaced, so the
            // earlier request ends as cancelled.
            if (mUploadMessage != null) {
                mUploadMessage?.onReceiveValue(null)
            }
            mUploadMessage = filePathCallback
            mChooserMimeType = getMimeType(fileChooserParams?.acceptTypes)
            // ImageVideo and All both go to the system picker; when fileChooserParams is null no
            // picker opens and the callback stays stored until the next chooser request.
            if (mChooserMimeType == MimeType_Image || mChooserMimeType == MimeType_Video) {
                openImageChooser(mChooserMimeType)
            } else {
                if (fileChooserParams != null) {
                    openOtherFileChooser(fileChooserParams.acceptTypes)
                }
            }
            // Returning true tells the WebView that the app will answer filePathCallback itself.
            return true
        }
    }

    private inner class XWebViewClient(webView: BridgeWebView) : BridgeWebViewClient(webView) {

        override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
            Log.d("hhhul", "" + url)
            // WeChat mini-program links and weixin: URLs go to an external app through ACTION_VIEW
            // and are never loaded in the WebView; when no app can handle them, the exception is
            // swallowed and the URL still counts as handled.
            if (url?.startsWith("https://wxaurl.cn") == true || url?.startsWith("weixin://") == true) {
                val uri = Uri.parse(url)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                }
                return true
            }
            val payTask = PayTask(this@MainActivity)
            // Lets Alipay take over H5 payment URLs; afterwards go to the return URL or back
            val isIntercepted = payTask.payInterceptorWithUrl(url, true) { result ->
                val returnUrl = result?.returnUrl
                // WebView methods must run on the UI thread, so both outcomes are posted with
                // runOnUiThread; a null or empty returnUrl goes back one step in history instead.
                if (!TextUtils.isEmpty(returnUrl)) {
                    this@MainActivity.runOnUiThread { view.loadUrl(returnUrl) }
                } else {
                    this@MainActivity.runOnUiThread { view.goBack() }
                }
            }
            if (isIntercepted) {
                return true
            }
            // URLs that Alipay does not claim are left to the bridge client.
            return super.shouldOverrideUrlLoading(view, url)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes are left to super. A cancelled pick passes null to the page
        // callback, which is then cleared so the next chooser starts fresh.
        if (requestCode == REQUEST_CODE_CHOOSE_FILE) {
            var resultUris: Array<Uri>? = null
            if (resultCode == RESULT_OK) {
                resultUris = getResultUris(data)
            }
            if (mUploadMessage != null) {
                mUploadMessage?.onReceiveValue(resultUris)
                mUploadMessage = null
            }
        }
    }

    private fun getResultUris(data: Intent?): Array<Uri>? {
        if (data == null) {
            return null
        }
        var results: Array<Uri>? = null
        // Image and video picks come from Matisse, everything else from the system picker
        if (mChooserMimeType == MimeType_Image || mChooserMimeType == MimeType_Video) {
            // A null Matisse result returns null for the whole pick.
            val uris = Matisse.obtainResult(data) ?: return null
            results = uris.toTypedArray()
        } else {
            // From the system picker only the single data Uri is taken.
            val uri = data.data
            if (uri != null) {
                results = arrayOf(uri)
            }
        }
        return results
    }

    override fun onCreateContextMenu(
        menu: ContextMenu?,
        v: View?,
        menuInfo: ContextMenu.ContextMenuInfo?,
    ) {
        super.onCreateContextMenu(menu, v, menuInfo)
        // hitTestResult describes the element under the long press; for image types its extra
        // holds the image source, which may be a URL or a data URI.
        val result = mBinding.webView.hitTestResult
        if (result.type == WebView.HitTestResult.IMAGE_TYPE ||
            result.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
        ) {
            // Items get ids 1 and 2 in display order 0 and 1, and the listeners return false so
            // normal menu handling continues.
            menu!!.add(0, 1, 0, "保存图片到相册").setOnMenuItemClickListener {
                Thread { result.extra?.let { url -> saveImage(url) } }.start()
                false
            }
            menu.add(0, 2, 1, "发送图片给微信好友").setOnMenuItemClickListener {
                sendToWechat(result.extra)
                false
            }
        }
    }

    private fun saveImage(data: String) {
        // The bitmap is decoded on IO through getImageBitMap; a null bitmap shows the failure
        // toast instead of writing anything.
        lifecycleScope.launch {
            getImageBitMap(data)?.let { bitmap -> saveBitmapToGallery(bitmap) }
                ?: "保存失败".showToast()
        }
    }

    fun saveBitmapToGallery(bitmap: Bitmap) {
        // A random UUID name keeps earlier saves from being overwritten. The bitmap is written as
        // JPEG at quality 90 into the public Pictures directory, and MediaScannerConnection then
        // indexes the file so galleries list it. Any exception shows the failure toast, and the
        // stream is closed in finally either way.
        val fileName = UUID.randomUUID().toString() + ".jpg"
        val destFile =
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), fileName)
        var out: FileOutputStream? = null
        try {
            out = FileOutputStream(destFile)
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                out.flush()
            }
            MediaScannerConnection.scanFile(
                getActivity(),
                arrayOf(destFile.absolutePath),
                arrayOf("image/jpeg"),
            ) { _, _ ->
            }
            "保存成功".showToast()
        } catch (e: Exception) {
            "保存失败".showToast()
        } finally {
            out?.close()
        }
    }

    /**
     * Loads the image from a URL or decodes it from base64 (with or without a data-URI prefix).
     */
    suspend fun getImageBitMap(data: String) = withContext(Dispatchers.IO) {
        try {
            if (URLUtil.isValidUrl(data)) {
                // Glide's get() blocks until the image is loaded, which is why this runs on
                // Dispatchers.IO; the 720x1280 target size bounds the decoded bitmap.
                Glide.with(this@MainActivity).asBitmap().load(data).into(720, 1280).get()
            } else {
                // For a data URI such as "data:image/png;base64,AAAA", the second comma-separated
                // piece is decoded, while plain base64 is decoded whole. Malformed base64 and
                // Glide load failures both end in the catch and return null.
                val trueData = if (data.contains(",")) data.split(",")[1] else data
                val byte = Base64.decode(trueData, Base64.NO_WRAP)
                BitmapFactory.decodeByteArray(byte, 0, byte.size)
            }
        } catch (e: Exception) {
            null
        }
    }

    fun sendToWechat(data: String) {
        lifecycleScope.launch {
            // Uses the same decoding path as saveImage; a null bitmap shows the share-failure
            // toast, otherwise BUtils.shareImageToWx receives the bitmap.
            getImageBitMap(data)?.let { bitmap -> BUtils.shareImageToWx(this@MainActivity, bitmap) }
                ?: "分享失败".showToast()
        }
    }

    private val PERMS =
        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)

    companion object {
        // Picker kinds stored in mChooserMimeType, plus the one request code that routes results
        // from both pickers to onActivityResult.
        private const val MimeType_All = 0
        private const val MimeType_Image = 1
        private const val MimeType_Video = 2
        private const val MimeType_ImageVideo = 3
        private const val REQUEST_CODE_CHOOSE_FILE = 61112

        // Starts the activity with no extras; the page to load comes from the cached login info in
        // onCreate.
        fun start(context: Context) {
            val intent = Intent(context, MainActivity::class.java)
            context.startActivity(intent)
        }
    }
}
