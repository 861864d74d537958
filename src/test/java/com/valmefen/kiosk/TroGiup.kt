package com.valmefen.kiosk

import android.app.Activity
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.shadows.ShadowLooper
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL

// Test helpers shared by the tests of each job.

val app get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until [xong] holds; background threads go on meanwhile. */
fun doi(xong: () -> Boolean) {
    repeat(500) {
        ShadowLooper.idleMainLooper()
        if (xong()) return
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}

/** Signed in as the stand-in server's account, MainActivity started as the launcher starts it. */
fun moManChinh(baseUrl: String = "https://quan.example/ban"): MainActivity {
    AppSettings.luuDangNhap(app, MayChuThu.EMAIL, MayChuThu.MAT_KHAU, MayChuThu.RID, MayChuThu.TEN)
    AppSettings.setBaseUrl(app, baseUrl)
    return Robolectric.buildActivity(MainActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
}

fun cacView(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { cacView(v.getChildAt(it)) } else emptyList()

fun Activity.webView() = cacView(window.decorView).filterIsInstance<WebView>().single()

fun Activity.jsCuoi(): String = shadowOf(webView()).lastEvaluatedJavascript.orEmpty()

/** The visible view that shows [chu]. */
fun View.nutChu(chu: String): View = cacView(this).first { it.isShown && it is TextView && it.text.toString() == chu }

/** stubs/MayChuQuan.java, run with `java` on a free port of 127.0.0.1 for the whole test run. */
object MayChuThu {
    const val EMAIL = "thu@quan.example"
    const val MAT_KHAU = "mat-khau-9"
    const val RID = "quan-7"
    const val TEN = "Quán Thử"
    val url: String by lazy {
        val cong = ServerSocket(0).use { it.localPort }
        val java = System.getProperty("java.home") + "/bin/java"
        val p = ProcessBuilder(java, "stubs/MayChuQuan.java", "$cong", EMAIL, MAT_KHAU, RID, TEN).inheritIO().start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        repeat(300) {
            if (runCatching { Socket().use { s -> s.connect(InetSocketAddress("127.0.0.1", cong), 200) } }.isSuccess)
                return@lazy "http://127.0.0.1:$cong"
            Thread.sleep(100)
        }
        throw AssertionError("stand-in server did not start")
    }

    fun loiIn(): String = URL("$url/loi-in").readText()
}

/** A USB device with one interface of each class given, each with a bulk OUT endpoint. */
fun thietBiUsb(ten: String, vid: Int, pid: Int, vararg lop: Int): UsbDevice {
    val cauHinh = UsbConfiguration(1, "c", 0x80, 50)
    cauHinh.setInterfaces(lop.mapIndexed { i, c ->
        UsbInterface(i, 0, "i$i", c, 0, 0).apply {
            setEndpoints(arrayOf(UsbEndpoint(i + 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        }
    }.toTypedArray())
    return UsbDevice.Builder(ten, vid, pid, 0, 0, 0, "Hãng", "Máy in $pid", "1.0", arrayOf(cauHinh), "S$pid",
        false, false, false, false, false).build(android.hardware.usb.IUsbSerialReader.Default())
}

/** Keeps the last connection that the app opened, to read what it sent. */
@Implements(UsbManager::class)
class ShadowUsbGhiLai : ShadowUsbManager() {
    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection = super.openDevice(device).also { ketNoi = it }

    companion object {
        @Volatile var ketNoi: UsbDeviceConnection? = null
    }
}
