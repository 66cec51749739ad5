/*
 * Robolectric tests of the launch route: the consent dialog on first run, routing by stored login,
 * the dialog's policy links, and the WeChat auth response. Each launch builds LoginActivity from
 * the manifest's launcher intent. Helpers find the dialog by its fragment tag, click its views and
 * drain the main looper. CacheUtil state carries from one launch to the next within a test, and
 * the second launch depends on it.
 */
package com.fenterio.sjgc

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.fenterio.sjgc.activity.LoginActivity
import com.fenterio.sjgc.activity.LoginPhoneActivity
import com.fenterio.sjgc.activity.MainActivity
import com.fenterio.sjgc.activity.WebActivity
import com.fenterio.sjgc.dialog.UserProtocolDialog
import com.fenterio.sjgc.event.WXAuthEvent
import com.fenterio.sjgc.extension.screenHeight
import com.fenterio.sjgc.extension.screenWidth
import com.fenterio.sjgc.model.LoginResp
import com.fenterio.sjgc.util.CacheUtil
import com.fenterio.sjgc.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun launch() = Robolectric.buildActivity(LoginActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()

    private fun LoginActivity.protocol() =
        supportFragmentManager.findFragmentByTag("protocol") as UserProtocolDialog

    private fun LoginActivity.tap(id: Int) {
        // Idling runs the work the click posts to the main thread before anything is asserted.
        protocol().requireDialog().findViewById<TextView>(id).performClick()
        shadowOf(mainLooper).idle()
    }

    /**
     * nextStartedActivity removes the intent it returns, so each call sees the next start or null.
     */
    private fun LoginActivity.started() = shadowOf(this).nextStartedActivity?.component?.className

    @Test
    fun firstRunAsksForConsentThenRoutes() {
        val activity = launch()
        assertTrue(activity.protocol().requireDialog().isShowing)
        assertNull(activity.started())
        // Agreeing clears the first-run flag, starts LoginPhoneActivity and finishes the launcher.
        activity.tap(R.id.btnOk)
        assertFalse(CacheUtil.isFirst())
        assertEquals(LoginPhoneActivity::class.java.name, activity.started())
        assertTrue(activity.isFinishing)

        // A stored login, together with the first-run flag cleared above, makes the next launch
        // skip the dialog and route to MainActivity.
        CacheUtil.setLoginInfo(LoginResp(7200, "t", "http://127.0.0.1/p"))
        val second = launch()
        assertNull(second.supportFragmentManager.findFragmentByTag("protocol"))
        assertEquals(MainActivity::class.java.name, second.started())
    }

    @Test
    fun disagreeingClosesTheApp() {
        val activity = launch()
        // Refusing leaves the first-run flag set, starts nothing and closes.
        activity.tap(R.id.btnCancel)
        assertTrue(CacheUtil.isFirst())
        assertNull(activity.started())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun protocolLinksOpenTheirPages() {
        val activity = launch()
        val window = activity.protocol().requireDialog().window!!.attributes
        // The dialog window takes 85% of screen width and 70% of height, truncated: a 1080 by 1920
        // pixel screen would give 918 by 1344.
        assertEquals((screenWidth * 0.85).toInt() to (screenHeight * 0.7).toInt(), window.width to window.height)
        // Each tap consumes its own start intent, so the list holds both in tap order.
        val opened = listOf(R.id.tvFw, R.id.tvYs).map { activity.tap(it); shadowOf(activity).nextStartedActivity }
        assertEquals(List(2) { WebActivity::class.java.name }, opened.map { it.component?.className })
        assertEquals(listOf("http://www.app.example/user.html", "http://www.app.example/pri.html"),
            opened.map { it.getStringExtra("url") })
        // Opening a policy page leaves the consent dialog up.
        assertTrue(activity.protocol().requireDialog().isShowing)
    }

    @Test
    fun weChatAuthPostsTheCodeOrToastsTheError() {
        val codes = ArrayList<String>()
        val subscriber = object {
            @Subscribe
            fun on(event: WXAuthEvent) {
                codes += event.code
            }
        }
        // The default bus is process-wide, so the subscriber is unregistered at the end.
        EventBus.getDefault().register(subscriber)
        fun respond(errCode: Int, code: String?, errStr: String?): WXEntryActivity {
            val extras = Bundle()
            // toBundle writes the response's fields into the extras the entry activity reads.
            SendAuth.Resp().apply { this.errCode = errCode; this.code = code; this.errStr = errStr }.toBundle(extras)
            val content = "weixin://sendresp"
            // The SDK expects these extras with a response. The checksum extra comes from the SDK
            // call on the same content, version and package.
            val intent = Intent().putExtras(extras).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content).putExtra("_mmessage_sdkVersion", 0x27000D00)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, 0x27000D00, "com.tencent.mm"))
            return Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup().get()
        }
        // errCode 0 posts the code and closes.
        assertTrue(respond(0, "auth-code", null).isFinishing)
        assertEquals(listOf("auth-code"), codes)
        // An error shows its errStr as a toast, posts nothing, and still closes.
        assertTrue(respond(-4, null, "用户拒绝授权").isFinishing)
        assertEquals("用户拒绝授权", ShadowToast.getTextOfLatestToast())
        assertEquals(1, codes.size)
        EventBus.getDefault().unregister(subscriber)
    }
}
