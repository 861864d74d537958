package com.valmefen.kiosk

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KhoiDongTest {
    @Test
    fun chuaDangNhap_launcherMoManDangNhap() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        assertEquals(MainActivity::class.java.name, app.packageManager.queryIntentActivities(launcher, 0).single().activityInfo.name)
        val main = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        assertTrue(main.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun daDangNhap_napTrangToanManHinhVaKhoaMay() {
        val main = moManChinh("http://192.0.2.10:8080/ban")
        assertEquals("http://192.0.2.10:8080/ban", shadowOf(main.webView()).lastLoadedUrl)
        val an = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        assertEquals(an, main.window.decorView.systemUiVisibility and an)
        val am = main.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        assertTrue(am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE)
        assertTrue(main.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, main.requestedOrientation)
    }

    @Test
    fun nutBack_luiLichSuTrangMaKhongThoatApp() {
        val main = moManChinh()
        val web = shadowOf(main.webView())
        web.setCanGoBack(true)
        main.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        web.setCanGoBack(false)
        main.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(main.isFinishing)
    }
}
