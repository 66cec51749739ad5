/*
 * Robolectric tests of the web shell. WebPageTest plays both the web engine and the page on a
 * built activity. It opens file choosers through the chrome client, long-presses images through
 * the context menu, and asks the client whether it takes a link. MainActivityTest stores a login,
 * starts MainActivity, and waits for its first request to TestServer. It then checks page loading,
 * back handling, updates, the bridge's openWx and logout, image saving and sharing, and link
 * routing.
 */
package com.fenterio.sjgc

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.android.internal.view.menu.ContextMenuBuilder
import com.fenterio.sjgc.activity.LoginPhoneActivity
import com.fenterio.sjgc.activity.MainActivity
import com.fenterio.sjgc.jsbridge.BridgeWebView
import com.fenterio.sjgc.jsbridge.MainJavascriptInterface
import com.fenterio.sjgc.model.LoginResp
import com.fenterio.sjgc.util.CacheUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.nio.file.Files

/**
 * Base64 text that the tests decode to serve or save as PNG data.
 */
const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR42mN4WauNFTEMLQkAW5FkQeTsEFsAAAAASUVORK5CYII="

/** Builds an activity, then drives its web view as the engine and the page would. */
abstract class WebPageTest {
    lateinit var activity: Activity
    /**
     * The cast lets Robolectric's ShadowWebView drive the inner web view. It throws if that view
     * is not an android.webkit.WebView.
     */
    val web get() = activity.findViewById<BridgeWebView>(R.id.webView).view as WebView

    /**
     * Each chooser answer in arrival order, where null means cancelled or displaced by a newer
     * chooser.
     */
    val picked = ArrayList<Array<Uri>?>()

    /**
     * Calls the activity's chrome client as the engine would, then takes the intent the activity
     * started for a result, which must carry request code 61112.
     */
    fun pick(vararg types: String): Intent {
        shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { picked += it },
            object : WebChromeClient.FileChooserParams() {
                override fun getMode() = MODE_OPEN
                override fun getAcceptTypes() = arrayOf(*types)
                override fun isCaptureEnabled() = false
                override fun getTitle() = null
                override fun getFilenameHint() = null
                override fun createIntent() = null
            })
        return shadowOf(activity).nextStartedActivityForResult.also { assertEquals(61112, it.requestCode) }.intent
    }

    /** The picker's answer reaches the page: an image picked, then other types, then a cancel. */
    fun uploadsToThePage() {
        val uri = Uri.parse("content://media/1")
        // A single image type gives ACTION_GET_CONTENT with that type.
        val imagePicker = pick("image/*")
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", imagePicker.action to imagePicker.type)
        shadowOf(activity).receiveResult(imagePicker, Activity.RESULT_OK, Intent().setData(uri))
        val other = pick(".pdf", "application/pdf", "text/plain")
        assertEquals("*/*", other.type)
        assertArrayEquals(arrayOf("application/pdf", "text/plain"), other.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertTrue(other.hasCategory(Intent.CATEGORY_OPENABLE))
        shadowOf(activity).receiveResult(other, Activity.RESULT_CANCELED, null)
        assertEquals("*/*", pick().type) // no accept list: any file
        pick("image/*")
        assertEquals("video/*", pick("video/mp4").type) // a new chooser first answers the pending one
        // Trace: the image chooser answers with the uri, the second is cancelled, and the no-type
        // and image choosers are each displaced. That gives one uri array followed by three nulls.
        assertArrayEquals(arrayOf(uri), picked[0])
        assertEquals(listOf(null, null, null), picked.drop(1))
    }

    /**
     * Sets an image hit result and builds the context menu as a long press would. It then runs the
     * item, 1 to save or 2 to share in these tests, and waits until done, which by default is a
     * toast.
     */
    fun longPressImage(data: String, item: Int, done: () -> Boolean = { ShadowToast.getTextOfLatestToast() != null }) {
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, data))
        val menu = ContextMenuBuilder(activity)
        activity.onCreateContextMenu(menu, web, null)
        menu.performIdentifierAction(item, 0)
        idleUntil(done = done)
    }

    /**
     * True means the app took the URL, and false means the view loads it.
     */
    fun openLink(url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, url)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest : WebPageTest() {
    /**
     * The bridge object is registered on the web view under the name android.
     */
    private val bridge get() = shadowOf(web).getJavascriptInterface("android") as MainJavascriptInterface

    @Before
    fun setUp() {
        TestServer.reset()
        // Stored before start, since MainActivity reads the login when it builds the page.
        CacheUtil.setLoginInfo(LoginResp(7200, "tok", "http://127.0.0.1/page"))
    }

    private fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waiting for the first request lets the activity's startup calls reach TestServer before
        // anything is asserted.
        idleUntil { TestServer.requests.isNotEmpty() }
    }

    @Test
    fun loadsTheStoredLoginsPageWithBridgeAndSettings() {
        start()
        // The stored web_url gets the token and device=app as query parameters.
        assertEquals("http://127.0.0.1/page?token=tok&device=app", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertEquals(activity.getColor(R.color.bg), activity.window.statusBarColor)
    }

    @Test
    fun withoutLoginLoadsNothing() {
        CacheUtil.setLoginInfo(null)
        start()
        assertNull(shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun backGoesBackThenExitsOnASecondPressWithinTwoSeconds() {
        start()
        // With history, back goes back in the page instead of counting toward exit.
        shadowOf(web).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        shadowOf(web).setCanGoBack(false)
        // Without history, the first press shows the exit hint and a second within two seconds
        // finishes. A press after 2.1 seconds starts over with the hint.
        activity.onBackPressed()
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast())
        Thread.sleep(2100) // the window is measured in wall-clock time
        ShadowToast.reset()
        activity.onBackPressed()
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun updateDownloadsTheApkAndOpensTheInstaller() {
        // is_update true with a url makes the app download that file into cacheDir as sjgc.apk. It
        // then opens the file with ACTION_VIEW and the package-archive type.
        TestServer.routes["/api/version"] = """{"ok":true,"data":{"is_update":true,"version":"2.0","url":"${TestServer.url}new.apk"}}"""
        TestServer.routes["/new.apk"] = byteArrayOf(80, 75, 5, 6)
        start()
        val apk = File(activity.cacheDir, "sjgc.apk")
        // peek leaves the intent queued for the read below.
        idleUntil { shadowOf(activity.application).peekNextStartedActivity() != null }
        val intent = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals(Uri.fromFile(apk), intent.data)
        assertArrayEquals(byteArrayOf(80, 75, 5, 6), apk.readBytes())
    }

    @Test
    fun noUpdateDoesNothing() {
        TestServer.routes["/api/version"] = """{"ok":true,"data":{"is_update":false}}"""
        start()
        // Gives the version check time to finish before asserting that nothing was started.
        idleUntil(500)
        assertNull(shadowOf(activity.application).nextStartedActivity)
    }

    @Test
    fun openWxOpensTheUrlAndAnswersThePage() {
        start()
        // A valid url starts ACTION_VIEW at once. The answer is posted, so the looper must idle
        // before the script can be read.
        bridge.openWx("""{"url":"weixin://dl/chat"}""", "cb_1")
        assertEquals(Uri.parse("weixin://dl/chat"), shadowOf(activity).nextStartedActivity.data)
        shadowOf(activity.mainLooper).idle()
        val script = shadowOf(web).lastEvaluatedJavascript
        // The check looks for escaped quotes because sendResponse encodes the message twice.
        assertTrue(script, script.startsWith("WebViewJavascriptBridge._handleMessageFromNative(") &&
            script.contains("""\"responseId\":\"cb_1\"""") && script.contains("""\"ok\":true"""))

        // An empty url starts nothing and answers ok false.
        bridge.openWx("""{"url":""}""", "cb_2")
        assertNull(shadowOf(activity).nextStartedActivity)
        shadowOf(activity.mainLooper).idle()
        assertTrue(shadowOf(web).lastEvaluatedJavascript.run { contains("cb_2") && contains("""\"ok\":false""") })

        // checkActivities(true) makes startActivity throw ActivityNotFoundException when nothing
        // resolves, so openWx answers ok false.
        shadowOf(activity.application).checkActivities(true) // no app takes weixin:// here
        bridge.openWx("""{"url":"weixin://dl/chat"}""", "cb_3")
        shadowOf(activity.mainLooper).idle()
        assertTrue(shadowOf(web).lastEvaluatedJavascript.run { contains("cb_3") && contains("""\"ok\":false""") })
        // The web view client still claims weixin links even when no app takes them.
        assertTrue(openLink("weixin://dl/business"))
    }

    @Test
    fun logoutClearsTheLoginAndOpensPhoneLogin() {
        start()
        // logout clears the login, opens phone login and finishes, without answering the page.
        bridge.logout("{}", "cb_1")
        assertNull(CacheUtil.getLoginInfo())
        assertFalse(CacheUtil.isLogin)
        assertEquals(LoginPhoneActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun uploads() {
        start()
        uploadsToThePage()
    }

    @Test
    fun savesImagesFromUrlsAndBase64() {
        TestServer.routes["/a.png"] = android.util.Base64.decode(PNG, 0)
        start()
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        // Item 1 saves, from an http URL and from a data: URL alike, each as a .jpg in the public
        // Pictures folder.
        longPressImage(TestServer.url + "a.png", 1)
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        longPressImage("data:image/png;base64,$PNG", 1)
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast())
        assertEquals(2, pictures.listFiles { f -> f.name.endsWith(".jpg") }!!.size)
        ShadowToast.reset()
        // This data is expected to end in the save failure toast.
        longPressImage("bm90IGFuIGltYWdl", 1)
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        pictures.deleteRecursively()
        // With Pictures replaced by a link to /proc, writing fails, and the failure toast shows
        // even for good image data.
        Files.createSymbolicLink(pictures.toPath(), File("/proc").toPath()) // a Pictures folder that takes no files
        longPressImage(PNG, 1)
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sharesImagesToWeChat() {
        start()
        // Item 2 shares. Success shows no toast, so the wait watches the log instead.
        longPressImage(PNG, 2) { ShadowLog.getLogs().any { it.msg.startsWith("sendReq failed") } }
        // No WeChat app here: the SDK takes the request and declines to deliver it.
        assertTrue(ShadowLog.getLogs().any { it.msg.startsWith("sendReq failed") })
        assertNull(ShadowToast.getTextOfLatestToast())
        // This data is expected to end in the share failure toast.
        longPressImage("bm90IGFuIGltYWdl", 2)
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast())
        // a long press on anything but an image offers nothing
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://a"))
        // Only image hits get menu items.
        assertEquals(0, ContextMenuBuilder(activity).also { activity.onCreateContextMenu(it, web, null) }.size())
    }

    @Test
    fun weChatLinksGoToTheSystemOthersLoadInTheView() {
        start()
        // weixin links and the WeChat short-link host open through the system. Other links return
        // false and load in the view.
        assertTrue(openLink("weixin://dl/business"))
        assertEquals(Uri.parse("weixin://dl/business"), shadowOf(activity).nextStartedActivity.data)
        assertTrue(openLink("https://wxaurl.cn/abc"))
        assertEquals(Uri.parse("https://wxaurl.cn/abc"), shadowOf(activity).nextStartedActivity.data)
        assertFalse(openLink("http://127.0.0.1/other"))
        assertNull(shadowOf(activity).nextStartedActivity)
        // An Alipay H5 pay URL is taken by PayTask (its result needs Alipay's servers, out of reach here).
        assertTrue(openLink("https://mclient.alipay.com/cashier/mobilepay.htm?alipay_exterface_invoke_assigned_channel=0&alipay_trade_no=1"))
    }
}
