package com.fenterio.sjgc

import android.os.Looper
import com.fenterio.sjgc.activity.MainActivity
import com.fenterio.sjgc.model.LoginResp
import com.fenterio.sjgc.util.CacheUtil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() = TestServer.reset()

    @Test
    fun loadsTheStoredLoginsPage() {
        CacheUtil.setLoginInfo(LoginResp(7200, "tok", "http://127.0.0.1/page"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val web = activity.findViewById<com.fenterio.sjgc.jsbridge.BridgeWebView>(R.id.webView).view as android.webkit.WebView
        assertEquals("http://127.0.0.1/page?token=tok&device=app", shadowOf(web).lastLoadedUrl)
    }
}
