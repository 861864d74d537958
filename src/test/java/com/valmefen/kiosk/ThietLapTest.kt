package com.valmefen.kiosk

import android.app.ActivityManager
import android.app.Dialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ThietLapTest {
    private val main by lazy { moManChinh() }
    private val cauNoi get() = shadowOf(main.webView()).getJavascriptInterface("AtposKiosk") as MainActivity.CauNoi

    /** [lan] taps [cachMs] apart, then a pause long enough to end the series. */
    private fun cham(lan: Int, cachMs: Long) {
        repeat(lan) {
            main.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5f, 5f, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(cachMs))
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
    }

    private fun hop(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun moThietLap(): ThietLapDialog {
        shadowOf(Looper.getMainLooper()).idle()
        cauNoi.moThietLap()
        val pin = hop() as PinDialog
        "0909".forEach { pin.bam(it.toString()) }
        return hop() as ThietLapDialog
    }

    private fun Dialog.bam(chu: String) = window!!.decorView.nutChu(chu).performClick()

    private fun Dialog.bam(chu: Int) = bam(context.getString(chu))

    private fun Dialog.o(goiY: String) = cacView(window!!.decorView).filterIsInstance<EditText>().first { it.hint == goiY }

    @Test
    fun muoiLanChamNhanhVaDungPin_moThietLap() {
        cham(10, 1000)
        cham(9, 100)
        assertEquals(null, hop())
        cham(10, 100)
        val pin = hop()!!
        "1234".forEach { pin.bam(it.toString()) }
        pin.window!!.decorView.nutChu(main.getString(R.string.pin_wrong))
        assertTrue(hop() === pin)
        "0909".forEach { pin.bam(it.toString()) }
        assertTrue(hop() is ThietLapDialog)
    }

    @Test
    fun trangGoiMoThietLap_mayInLuuDuoc() {
        val um = app.getSystemService(Context.USB_SERVICE) as UsbManager
        val usb = thietBiUsb("/dev/bus/usb/001/004", 0x0416, 0x5011, UsbConstants.USB_CLASS_PRINTER)
        shadowOf(um).addOrUpdateUsbDevice(usb, true)
        val tl = moThietLap()
        tl.bam("Mạng (TCP)")
        tl.o("Địa chỉ IP máy in").setText("192.0.2.40")
        tl.o("Cổng").setText("9101")
        tl.bam(R.string.settings_save)
        assertEquals(CauHinhMayIn(kieu = "tcp", host = "192.0.2.40", cong = 9101), AppSettings.mayIn(app))
        tl.bam("USB")
        tl.bam("Máy in 20497 (1046:20497)")
        tl.bam(R.string.settings_save)
        assertEquals(usb, MayIn.timThietBi(um, AppSettings.mayIn(app)))
    }

    @Test
    fun cheDoMoiNapLaiTrang_dongKhongDoiThiKhong() {
        val web = main.webView()
        var tl = moThietLap()
        tl.o("Chế độ (để trống: trang tự chọn)").setText("ban-an")
        tl.bam(R.string.settings_save)
        web.loadUrl("about:blank")
        tl.bam(R.string.settings_close)
        assertEquals(AppSettings.baseUrl(app), shadowOf(web).lastLoadedUrl)
        shadowOf(web).webViewClient.onPageFinished(web, AppSettings.baseUrl(app))
        assertTrue(main.jsCuoi().contains("localStorage.setItem('MHK_CAI_DAT', \"{\\\"cheDo\\\":\\\"ban-an\\\",\\\"boCuc\\\":\\\"auto\\\"}\")"))
        tl = moThietLap()
        web.loadUrl("about:blank")
        tl.bam(R.string.settings_close)
        assertEquals("about:blank", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun congTacKioskTatBatKhoaMay() {
        val am = main.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val tl = moThietLap()
        tl.bam(R.string.settings_kiosk)
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.lockTaskModeState)
        tl.bam(R.string.settings_kiosk)
        assertTrue(am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE)
    }

    @Test
    fun congTacManHinhChinh_khiLaChuThietBi() {
        val dpm = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        shadowOf(dpm).setDeviceOwner(KioskAdminReceiver.componentName(app))
        fun uuTien() = ArrayList<ComponentName>().also {
            shadowOf(app.packageManager).getPersistentPreferredActivities(ArrayList<IntentFilter>(), it, app.packageName)
        }
        val tl = moThietLap()
        assertEquals(listOf(ComponentName(app, MainActivity::class.java)), uuTien())
        tl.bam(R.string.settings_home_launcher)
        assertEquals(emptyList<ComponentName>(), uuTien())
        tl.bam(R.string.settings_home_launcher)
        assertEquals(listOf(ComponentName(app, MainActivity::class.java)), uuTien())
    }

    @Test
    fun doiTaiKhoan_xoaPhienVaVeManDangNhap() {
        moThietLap().bam(R.string.settings_change_code)
        assertFalse(AppSettings.daDangNhap(app))
        assertTrue(main.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
