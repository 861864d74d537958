package com.valmefen.kiosk

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The start (README): starts the app as Android's launcher does, with Robolectric as the host, and
 * prints which screen came up and what it shows. With -Dkiosk.mayChu, -Dkiosk.email and
 * -Dkiosk.matKhau it then signs in on that screen, as a person would, and prints the next screen.
 * Its name ends in no "Test": the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class KhoiDong {
    @Test
    fun chay() {
        val app = RuntimeEnvironment.getApplication()
        val chinh = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val ten = app.packageManager.queryIntentActivities(chinh, 0).single().activityInfo.name
        val man = hien(chinh.setClassName(app, ten))
        val mayChu = System.getProperty("kiosk.mayChu")
        if (man is LoginActivity && mayChu != null) {
            Api.mayChu = mayChu
            val o = cacView(man.window.decorView).filterIsInstance<EditText>()
            o[1].setText(System.getProperty("kiosk.email").orEmpty())
            o[2].setText(System.getProperty("kiosk.matKhau").orEmpty())
            man.window.decorView.nutChu(man.getString(R.string.code_connect)).performClick()
            for (i in 0 until 100) {
                ShadowLooper.idleMainLooper()
                if (man.isFinishing) break
                Thread.sleep(100)
            }
            shadowOf(man).nextStartedActivity?.let { hien(it) }
        }
    }

    /** Starts the screen; where it hands over to another at once, starts that one. */
    private fun hien(intent: Intent): Activity {
        val lop = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val man = Robolectric.buildActivity(lop, intent).setup().get()
        if (man.isFinishing) shadowOf(man).nextStartedActivity?.let { return hien(it) }
        in_(man)
        return man
    }

    private fun in_(man: Activity) {
        println("== screen: ${man.javaClass.simpleName}")
        cacView(man.window.decorView).filter { it.isShown }.forEach {
            when (it) {
                is WebView -> println("web page: ${shadowOf(it).lastLoadedUrl}")
                is EditText -> println("field [${it.hint}]: ${it.text}")
                is TextView -> if (it.text.isNotBlank()) println(it.text)
            }
        }
    }
}
