/*
 * Robolectric tests of phone login against TestServer. They cover input checks, sending the code
 * with its 60-second countdown, logging in and storing the result, and showing the server's
 * refusal or the failure text. Each test gets a fresh activity, because JUnit makes a new instance
 * per test, and TestServer is cleared before each one.
 */
package com.fenterio.sjgc

import com.fenterio.sjgc.activity.LoginPhoneActivity
import com.fenterio.sjgc.activity.MainActivity
import com.fenterio.sjgc.model.LoginResp
import com.fenterio.sjgc.util.CacheUtil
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
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginPhoneTest {
    private val activity = Robolectric.buildActivity(LoginPhoneActivity::class.java).setup().get()
    private val binding get() = activity.mBinding

    @Before
    fun setUp() = TestServer.reset()

    private fun enter(phone: String, code: String = "") {
        binding.etPhone.setText(phone)
        binding.etCode.setText(code)
    }

    /**
     * The toast is reset first, so the text returned belongs to this tap.
     */
    private fun toastAfter(tap: () -> Unit): String? {
        ShadowToast.reset()
        tap()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun sendsTheCodeAndCountsDown() {
        TestServer.routes["/api/authCode"] = """{"ok":true,"code":0,"message":"","data":null}"""
        enter("13800138000")
        assertEquals("验证码发送成功", toastAfter { binding.btnAuthCode.performClick() })
        // TestServer records each request as its path followed by the form body.
        assertEquals("/api/authCode phone=13800138000", TestServer.requests.last())
        // The countdown starts at 60 with the button disabled. After 59 one-second idles it reads
        // 1, and the sixtieth second restores the original text and enables the button.
        assertEquals("重新获取(60)", binding.btnAuthCode.text)
        assertFalse(binding.btnAuthCode.isEnabled)
        repeat(59) { shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(1)) }
        assertEquals("重新获取(1)", binding.btnAuthCode.text)
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(1))
        assertEquals("获取验证码", binding.btnAuthCode.text)
        assertTrue(binding.btnAuthCode.isEnabled)
    }

    @Test
    fun logsInAndOpensTheWebShell() {
        TestServer.routes["/api/login"] = """{"ok":true,"data":{"expires":7200,"token":"t1","web_url":"http://127.0.0.1/p"}}"""
        enter("13800138000", "123456")
        binding.btnLogin.performClick()
        // Finishing marks the end of a successful login.
        idleUntil { activity.isFinishing }
        assertEquals("/api/login phone=13800138000&code=123456", TestServer.requests.last())
        // The stored login equals the response data field by field, through data class equality.
        assertEquals(LoginResp(7200, "t1", "http://127.0.0.1/p"), CacheUtil.getLoginInfo())
        assertTrue(CacheUtil.isLogin)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun checksInputBeforeCalling() {
        // Checks run before any request: an empty phone first, then its format, then, for login,
        // the code. 1380013800 has only 10 digits and 23800138000 starts with 2, so both are
        // rejected.
        enter("")
        assertEquals("请输入手机号", toastAfter { binding.btnAuthCode.performClick() })
        assertEquals("请输入手机号", toastAfter { binding.btnLogin.performClick() })
        enter("1380013800")
        assertEquals("请输入正确的手机号", toastAfter { binding.btnAuthCode.performClick() })
        enter("23800138000")
        assertEquals("请输入正确的手机号", toastAfter { binding.btnAuthCode.performClick() })
        enter("13800138000")
        assertEquals("请输入验证码", toastAfter { binding.btnLogin.performClick() })
        // No input error reached the server.
        assertTrue(TestServer.requests.isEmpty())
    }

    @Test
    fun showsTheServersRefusalOrTheFailure() {
        // With ok false, the server's message is shown and both buttons come back enabled.
        TestServer.routes["/api/authCode"] = """{"ok":false,"code":1,"message":"发送太频繁"}"""
        TestServer.routes["/api/login"] = """{"ok":false,"code":1,"message":"验证码错误"}"""
        enter("13800138000", "000000")
        assertEquals("发送太频繁", toastAfter { binding.btnAuthCode.performClick() })
        assertTrue(binding.btnAuthCode.isEnabled)
        assertEquals("验证码错误", toastAfter { binding.btnLogin.performClick() })
        assertTrue(binding.btnLogin.isEnabled)
        assertFalse(CacheUtil.isLogin)
        TestServer.routes["/api/authCode"] = "500"
        enter("13900139000")
        // ResponseHandler's server-error text is expected for this route.
        assertEquals("服务器异常，请稍后重试", toastAfter { binding.btnAuthCode.performClick() })
        assertTrue(binding.btnAuthCode.isEnabled)
    }

    @Test
    fun logoutClearsTheStoredLogin() {
        // Setting null after a login clears both the record and isLogin.
        CacheUtil.setLoginInfo(LoginResp(1, "t", "u"))
        CacheUtil.setLoginInfo(null)
        assertNull(CacheUtil.getLoginInfo())
        assertFalse(CacheUtil.isLogin)
    }
}
