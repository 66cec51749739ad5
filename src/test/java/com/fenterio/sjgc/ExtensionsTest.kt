/*
 * Robolectric checks of the extension helpers on an xxhdpi screen, where one dp is three pixels.
 * They cover toasts, unit conversions, duration text, click listeners, compound drawables,
 * inflation, Glide image loading, log filtering, and both settings stores.
 */
package com.fenterio.sjgc

import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.fenterio.sjgc.extension.conversionVideoDuration
import com.fenterio.sjgc.extension.dataStore
import com.fenterio.sjgc.extension.dp2px
import com.fenterio.sjgc.extension.inflate
import com.fenterio.sjgc.extension.load
import com.fenterio.sjgc.extension.logD
import com.fenterio.sjgc.extension.logE
import com.fenterio.sjgc.extension.logW
import com.fenterio.sjgc.extension.px2dp
import com.fenterio.sjgc.extension.screenPixel
import com.fenterio.sjgc.extension.setDrawable
import com.fenterio.sjgc.extension.setDrawables
import com.fenterio.sjgc.extension.setOnClickListener
import com.fenterio.sjgc.extension.sharedPreferences
import com.fenterio.sjgc.extension.showToast
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class ExtensionsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun toastsAndSizes() {
        "文字".showToast()
        assertEquals("文字", ShadowToast.getTextOfLatestToast())
        android.R.string.ok.showToast()
        assertEquals(context.getString(android.R.string.ok), ShadowToast.getTextOfLatestToast())
        // 10.2 dp times 3 is 30.6 px, which becomes 31. Going back, 31 px divided by 3 is about
        // 10.33 and comes back as 10.
        assertEquals(31, dp2px(10.2f))
        assertEquals(10, px2dp(31f))
        // 360 by 640 dp at factor 3 gives 1080 by 1920 pixels.
        assertEquals("1080X1920", screenPixel())
        // 125 s is 2 min 5 s. 90000 s is 25 h, so hours run past 24.
        assertEquals("02:05", 125.conversionVideoDuration())
        assertEquals("25:00:00", 90000.conversionVideoDuration())
    }

    @Test
    fun views() {
        val parent = FrameLayout(context)
        val views = List(2) { TextView(context) }
        val clicked = ArrayList<Any>()
        // The null among the views is accepted, and the listener receives the clicked view, so
        // both views are recorded.
        setOnClickListener(*views.toTypedArray(), null) { clicked += it }
        views.forEach { it.performClick() }
        // A second call replaces views[0]'s listener, so clicked ends as the two views followed by
        // "listener".
        setOnClickListener(views[0], listener = { clicked += "listener" })
        views[0].performClick()
        assertEquals(views + "listener", clicked)

        val drawable = ColorDrawable()
        // 10 by 20 dp becomes 30 by 60 px at this density. Direction 2 puts the drawable in the
        // third slot of left, top, right, bottom.
        views[0].setDrawable(drawable, 10f, 20f, 2)
        assertEquals(listOf(null, null, drawable, null), views[0].compoundDrawables.toList())
        assertEquals(30 to 60, drawable.bounds.width() to drawable.bounds.height())
        // Only directions 0 to 3 have a slot, and 4 is expected to fail with NoSuchMethodError.
        assertThrows(NoSuchMethodError::class.java) { views[0].setDrawable(drawable, direction = 4) }
        views[1].setDrawables(drawable, null, 5f, 5f)
        assertEquals(listOf(drawable, null, null, null), views[1].compoundDrawables.toList())
        // The same drawable object is reused, so its bounds now read 15 px, which is 5 dp at
        // factor 3.
        assertEquals(15, drawable.bounds.width())

        val inflated = R.layout.activity_login.inflate(parent)
        // inflate here does not attach the view to parent.
        assertNull(inflated.parent)

        val image = ImageView(context)
        image.load("http://127.0.0.1:9/a.png", 8f)
        // Checked at once, before the request can finish.
        assertNotNull(image.drawable) // the placeholder while it loads
        TestServer.reset()
        TestServer.routes["/a.png"] = android.util.Base64.decode(PNG, 0)
        // Fixed 48 px layout params let Glide size the request without a layout pass.
        val plain = ImageView(context).apply { layoutParams = FrameLayout.LayoutParams(48, 48) }
        plain.load(TestServer.url + "a.png")
        idleUntil { plain.drawable != null }
        assertNotNull(plain.drawable)
    }

    @Test
    fun logsAtWarnAndStoresSettings() {
        logD("t", "d")
        logW("t", "w")
        logE("t", null, RuntimeException())
        // Debug lines are not recorded, and logE's null message is logged as the text null.
        assertEquals(listOf(Log.WARN to "w", Log.ERROR to "null"), ShadowLog.getLogsForTag("t").map { it.type to it.msg })

        // commit writes synchronously, so the read right after sees the value.
        sharedPreferences.edit().putString("k", "v").commit()
        assertEquals("v", sharedPreferences.getString("k", null))
        val key = stringPreferencesKey("k")
        runBlocking {
            // edit returns after the change is stored, so data.first() reads it back.
            dataStore.edit { it[key] = "v" }
            assertEquals("v", dataStore.data.first()[key])
        }
    }
}
