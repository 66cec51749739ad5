/*
 * Checks that WebActivity, opened through start(), loads its URL with the android bridge, colours
 * the status bar, and handles uploads, outside links and long-pressed images.
 */
package com.fenterio.sjgc

import android.content.Intent
import android.net.Uri
import com.fenterio.sjgc.activity.WebActivity
import com.fenterio.sjgc.jsbridge.MainJavascriptInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WebActivityTest : WebPageTest() {
    @Before
    fun setUp() {
        // start() is called on a bare activity so the intent it builds can be taken from
        // nextStartedActivity and replayed into a real WebActivity with its extras intact.
        val from = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        WebActivity.start(from, "http://127.0.0.1/user.html")
        activity = Robolectric.buildActivity(WebActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
    }

    @Test
    fun opensItsUrlWithTheBridge() {
        assertEquals("http://127.0.0.1/user.html", shadowOf(web).lastLoadedUrl)
        assertTrue(shadowOf(web).getJavascriptInterface("android") is MainJavascriptInterface)
        assertEquals(activity.getColor(R.color.bg), activity.window.statusBarColor)
    }

    @Test
    fun uploads() = uploadsToThePage()

    @Test
    fun handlesLinksAndImages() {
        assertTrue(openLink("weixin://dl/business"))
        // A weixin link is taken over and sent on as ACTION_VIEW, while an http link is left to
        // the page.
        assertEquals(Intent.ACTION_VIEW to Uri.parse("weixin://dl/business"), shadowOf(activity).nextStartedActivity.run { action to data })
        assertFalse(openLink("http://127.0.0.1/other"))
        longPressImage(PNG, 1)
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast())
    }
}
