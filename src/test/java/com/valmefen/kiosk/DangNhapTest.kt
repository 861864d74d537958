/*
 * Drives LoginActivity under Robolectric against MayChuThu. A correct login must store the session
 * and open MainActivity on the typed address, and each failure must show its own message.
 * MainActivity must inject the saved credentials only into pages from the same origin as that
 * address.
 */
package com.valmefen.kiosk

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class DangNhapTest {
    private val man = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    private val goc = man.window.decorView

    private fun dangNhap(diaChi: String, email: String, matKhau: String) {
        // Relies on the field order LoginActivity builds: address, email, password.
        val o = cacView(goc).filterIsInstance<EditText>()
        o[0].setText(diaChi); o[1].setText(email); o[2].setText(matKhau)
        goc.nutChu(man.getString(R.string.code_connect)).performClick()
    }

    /**
     * True when nutChu finds a view with that string's text.
     */
    private fun loiHien(chu: Int): Boolean = runCatching { goc.nutChu(man.getString(chu)) }.isSuccess

    @Test
    fun taiKhoanDung_luuPhienVaMoTrang() {
        Api.mayChu = MayChuThu.url
        dangNhap("http://192.0.2.5:3000/ban", MayChuThu.EMAIL, MayChuThu.MAT_KHAU)
        // The login runs on a background thread, so the test waits for finish before reading
        // AppSettings.
        doi { man.isFinishing }
        assertEquals(MayChuThu.EMAIL, AppSettings.email(app))
        assertEquals(MayChuThu.MAT_KHAU, AppSettings.matKhau(app))
        assertEquals(MayChuThu.RID, AppSettings.restaurantId(app))
        assertEquals(MayChuThu.TEN, AppSettings.tenQuan(app))
        val tiep = shadowOf(man).nextStartedActivity
        val main = Robolectric.buildActivity(MainActivity::class.java, tiep).setup().get()
        // The typed address differs from Api.mayChu, which shows the page loads the stored address
        // rather than the server used to log in.
        assertEquals("http://192.0.2.5:3000/ban", shadowOf(main.webView()).lastLoadedUrl)
    }

    @Test
    fun moiLoiCoThongBaoRieng() {
        dangNhap("https://quan.example", "", "x")
        assertTrue(loiHien(R.string.code_err_empty))

        Api.mayChu = MayChuThu.url
        dangNhap("https://quan.example", MayChuThu.EMAIL, "sai")
        doi { loiHien(R.string.code_err_not_found) }

        // Binding port 0 and closing the socket at once yields a local port with nothing
        // listening, so the connection is refused and the network message appears.
        Api.mayChu = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        dangNhap("https://quan.example", MayChuThu.EMAIL, MayChuThu.MAT_KHAU)
        doi { loiHien(R.string.code_err_network) }
        assertFalse(man.isFinishing)
        assertFalse(AppSettings.daDangNhap(app))
    }

    @Test
    fun trangCungNguonDuocDangNhap_nguonKhacThiKhong() {
        val main = moManChinh("https://quan.example/ban")
        val web = main.webView()
        val client = shadowOf(web).webViewClient
        // Same scheme, host and port as the stored address, so the auto-login script is injected
        // and navigation stays in the WebView.
        client.onPageFinished(web, "https://quan.example/dat-mon?b=2")
        val js = main.jsCuoi()
        assertTrue(js.contains("window.__ATPOS_AUTO_LOGIN__ = { email: \"${MayChuThu.EMAIL}\", password: \"${MayChuThu.MAT_KHAU}\" }"))
        assertFalse(client.shouldOverrideUrlLoading(web, "https://quan.example/dat-mon?b=2"))
        // Each case changes one part of the origin: host, scheme or port. 'dau' marks the last
        // script, so any injection would replace it.
        for (khac in listOf("https://khac.example/dat-mon", "http://quan.example/", "https://quan.example:8443/")) {
            web.evaluateJavascript("dau", null)
            client.onPageStarted(web, khac, null)
            client.onPageFinished(web, khac)
            assertEquals("dau", main.jsCuoi())
            assertTrue(client.shouldOverrideUrlLoading(web, khac))
        }
    }
}
