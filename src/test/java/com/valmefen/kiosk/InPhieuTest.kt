/*
 * Sends one fixed receipt through MainActivity's AtposKiosk JavaScript bridge to printers on TCP,
 * Bluetooth and USB. Each job is read back from a local socket or a shadow's pipe and checked
 * against VePhieu's own drawing. Other cases cover an unset printer, a refused connection reported
 * to MayChuThu, the saved config round trip, and the rotation and beep bytes of sangLenhMayIn.
 */
package com.valmefen.kiosk

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.graphics.Color
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import java.io.DataInputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.io.PipedInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUsbGhiLai::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InPhieuTest {
    /**
     * Two items and a total, so the image has a title, a table line, two item lines and a total
     * line.
     */
    private val phieu = """{"restaurant_name":"Quán Thử","table_name":"Bàn 5",
        "items":[{"name":"Phở bò","qty":2,"price":45000},{"name":"Trà đá","qty":1,"price":5000}],"total":95000}"""
    private val main = moManChinh()
    private val cauNoi get() = shadowOf(main.webView()).getJavascriptInterface("AtposKiosk") as MainActivity.CauNoi

    /** Reads one job, ESC @ + GS v 0 raster + feed and cut, and checks the raster against the drawn receipt. */
    private fun kiemTraLenh(vao: InputStream, khoGiay: Int = 80) {
        val d = DataInputStream(vao)
        val dau = ByteArray(10).also { d.readFully(it) }
        assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x1D, 0x76, 0x30, 0), dau.copyOf(6))
        // Bytes 6 and 7 hold bytes per row and bytes 8 and 9 hold the height, both low byte first.
        val rong = (dau[6].toInt() and 0xff) or (dau[7].toInt() and 0xff shl 8)
        val cao = (dau[8].toInt() and 0xff) or (dau[9].toInt() and 0xff shl 8)
        val anh = VePhieu.ve(JSONObject(phieu), khoGiay)
        // Expects the width to be divisible by 8, e.g. 576 px gives 72 bytes per row.
        assertEquals(anh.width / 8, rong)
        assertEquals(anh.height, cao)
        val raster = ByteArray(rong * cao).also { d.readFully(it) }
        // No beep bytes are expected here, so feed and cut follow the raster directly.
        assertArrayEquals(byteArrayOf(0x1B, 0x64, 4, 0x1D, 0x56, 0x42, 0), ByteArray(7).also { d.readFully(it) })
        val px = IntArray(anh.width * cao).also { anh.getPixels(it, 0, anh.width, 0, 0, anh.width, cao) }
        var toi = 0
        for (y in 0 until cao) for (x in 0 until anh.width) {
            val bit = raster[y * rong + x / 8].toInt() shr (7 - x % 8) and 1
            // Antialiased black text on white is grey, where red equals the other channels, so red
            // < 128 agrees with the printer's darkness test.
            assertEquals(if (Color.red(px[y * anh.width + x]) < 128) 1 else 0, bit)
            toi += bit
        }
        // More than 500 dark pixels shows that text was actually drawn, not just a blank page.
        assertTrue(toi > 500)
    }

    /** Reads a shadow's pipe as data comes: a blocked reader may wait a second for the last bytes, and the app closes the pipe sooner. */
    private fun khongCho(ong: PipedInputStream) = object : FilterInputStream(ong) {
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            for (i in 0 until 10_000) if (ong.available() == 0) Thread.sleep(1) else break
            val n = ong.read(b, off, minOf(len, maxOf(1, ong.available())))
            synchronized(ong) { (ong as Object).notifyAll() }     // wakes the writer at once
            return n
        }
    }

    /**
     * Waits until the last script run in the WebView reports the print result with the given
     * success flag.
     */
    private fun doiKetQua(thanhCong: Boolean) = doi { main.jsCuoi().contains("__atposKioskKetQua($thanhCong,") }

    @Test
    fun inQuaMayInMang() {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { mayIn ->
            AppSettings.luuMayIn(app, CauHinhMayIn(kieu = "tcp", host = "127.0.0.1", cong = mayIn.localPort))
            // An empty return means the job was accepted. Printing continues in the background, so
            // accept is called afterwards and the backlog of 1 holds the connection.
            assertEquals("", cauNoi.inPhieu(phieu))
            mayIn.accept().use { kiemTraLenh(it.getInputStream()) }
        }
        doiKetQua(true)
    }

    @Test
    fun inQuaBluetooth() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val mayIn = adapter.getRemoteDevice("00:11:22:AA:BB:CC")
        shadowOf(adapter).setBondedDevices(setOf(mayIn))
        val soc = mayIn.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        // 58 mm paper here, so the job is checked against the 384-pixel drawing.
        AppSettings.luuMayIn(app, CauHinhMayIn(kieu = "bluetooth", btMac = mayIn.address, khoGiay = 58))
        cauNoi.inPhieu(phieu)
        kiemTraLenh(khongCho(shadowOf(soc).outputStreamSink), khoGiay = 58)
        doiKetQua(true)
    }

    @Test
    fun inQuaUsb_mayInChuanVaCauCom() {
        val um = app.getSystemService(Context.USB_SERVICE) as UsbManager
        // A printer-class device and a COMM plus CDC data device, covering both kinds the settings
        // list as USB printers.
        for (mayIn in listOf(thietBiUsb("/dev/bus/usb/001/002", 0x0416, 0x5011, UsbConstants.USB_CLASS_PRINTER),
                thietBiUsb("/dev/bus/usb/001/003", 0x0483, 0x5740, UsbConstants.USB_CLASS_COMM, UsbConstants.USB_CLASS_CDC_DATA))) {
            shadowOf(um).addOrUpdateUsbDevice(mayIn, true)
            AppSettings.luuMayIn(app, CauHinhMayIn(kieu = "usb", usbVid = mayIn.vendorId, usbPid = mayIn.productId))
            // Resets what the previous device left, the recorded connection and the last script,
            // so the waits below see only this job.
            ShadowUsbGhiLai.ketNoi = null
            main.webView().evaluateJavascript("", null)
            cauNoi.inPhieu(phieu)
            // The shadow makes a new pipe at each claimInterface: read the one that data reaches.
            var ong: PipedInputStream? = null
            doi { ong = ShadowUsbGhiLai.ketNoi?.let { ReflectionHelpers.getField(shadowOf(it), "outgoingDataPipedInputStream") }
                (ong?.available() ?: 0) > 0 }
            kiemTraLenh(khongCho(ong!!))
            doiKetQua(true)
        }
    }

    @Test
    fun chuaCaiMayIn_baoDoVaSanSang() {
        assertFalse(cauNoi.sanSang())
        // With no printer set, the bridge returns this code at once and the screen shows how to
        // open the settings.
        assertEquals("chua-cau-hinh", cauNoi.inPhieu(phieu))
        doi { runCatching { main.window.decorView.nutChu(
            "Máy này chưa cài máy in — chạm 10 lần lên màn hình rồi mở \"Thiết lập máy in\"") }.isSuccess }
        AppSettings.luuMayIn(app, CauHinhMayIn(kieu = "tcp", host = "127.0.0.1"))
        // A TCP host alone is enough to be ready; the port is left at its default.
        assertTrue(cauNoi.sanSang())
    }

    @Test
    fun mayInTuChoi_baoLoiVaGhiLenMayChu() {
        Api.mayChu = MayChuThu.url
        // A freed port with nothing listening, so the connection fails.
        val dong = ServerSocket(0).use { it.localPort }
        AppSettings.luuMayIn(app, CauHinhMayIn(kieu = "tcp", host = "127.0.0.1", cong = dong))
        cauNoi.inPhieu(phieu)
        doiKetQua(false)
        assertTrue(cacView(main.window.decorView).any { it.isShown && (it as? android.widget.TextView)?.text?.startsWith("In phiếu lỗi") == true })
        // The failure is also reported to the server with the restaurant id and the receipt's
        // table name.
        doi { MayChuThu.loiIn().contains("restaurant=${MayChuThu.RID} table=Bàn 5 error=") }
    }

    @Test
    fun mayInDaLuuDocLaiNhuCu() {
        // Non-default values in every position, so a field lost or swapped in storage breaks
        // equality.
        val cfg = CauHinhMayIn("usb", "10.0.0.9", 9101, "00:11:22:33:44:55", "BT", 0x0416, 0x5011, "USB in", 19200, 58, true, true)
        AppSettings.luuMayIn(app, cfg)
        assertEquals(cfg, AppSettings.mayIn(app))
    }

    @Test
    fun lenhMayIn_khoGiayXoayKeuVaKhoaThieu() {
        val anh = VePhieu.ve(JSONObject(phieu), 58)
        assertEquals(384, anh.width)
        assertTrue(VePhieu.ve(JSONObject(phieu).apply { remove("total") }, 58).height < anh.height)
        val thuong = VePhieu.sangLenhMayIn(anh, CauHinhMayIn(khoGiay = 58))
        val xoay = VePhieu.sangLenhMayIn(anh, CauHinhMayIn(khoGiay = 58, xoayGiay = true, keu = true))
        // 48 bytes per row on 58 mm paper, times the image height; the raster starts after the
        // 10-byte header.
        val n = 48 * anh.height
        // Rotating 180° reverses the byte order and the bit order inside each byte;
        // Integer.reverse followed by ushr 24 reverses the low 8 bits.
        val dao = thuong.copyOfRange(10, 10 + n).reversedArray().map { (Integer.reverse(it.toInt() and 0xff) ushr 24).toByte() }
        assertEquals(dao, xoay.copyOfRange(10, 10 + n).toList())
        // The 4 beep bytes sit right after the raster and are the whole size difference.
        assertArrayEquals(byteArrayOf(0x1B, 0x42, 3, 2), xoay.copyOfRange(10 + n, 14 + n))
        assertEquals(thuong.size + 4, xoay.size)
    }
}
