/*
 * Hosts the restaurant's web page full screen in a WebView and lets that page print receipts on
 * this device through a JavaScript bridge. If there is no saved login, onCreate sends the user to
 * LoginActivity. Otherwise it builds a FrameLayout holding the WebView and an error banner,
 * applies the screen switches and loads the base URL. On each same-origin page start and finish, a
 * script sets the login object, the kiosk flags and the saved display settings. Print requests run
 * on background threads and report back through window.__atposKioskKetQua, while a tap burst
 * followed by a PIN opens settings.
 */
package com.valmefen.kiosk

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

/**
 * Màn chính: WebView nạp trang của quán ở chế độ kiosk.
 *
 * Chạm 10 lần trong 8 giây rồi qua PIN mới mở được thiết lập.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var root: FrameLayout
    private lateinit var webView: WebView
    private lateinit var bangLoi: TextView           // báo in lỗi, tự ẩn sau 10 giây

    /**
     * Taps in the current burst; it is reset to 0 after reaching the target, so the next tap
     * starts a fresh burst.
     */
    private var soLanCham = 0
    /**
     * elapsedRealtime of the burst's first tap; the window is measured from here, not from the
     * latest tap.
     */
    private var mocChamDau = 0L
    /**
     * Blocks stacking of the PIN and settings dialogs; it is set while either is open and cleared
     * by their dismiss listeners.
     */
    private var dangMoThietLap = false
    /**
     * Main-thread handler used only to hide the error banner; onDestroy clears its pending
     * callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without a saved login the activity finishes before any view is built, so root and
        // webView stay uninitialized, which is why onDestroy checks isInitialized.
        if (!AppSettings.daDangNhap(this)) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish(); return
        }

        root = FrameLayout(this)
        setContentView(root)

        webView = WebView(this)
        // Settings, the bridge and the client are attached before the first loadUrl, so the first
        // page already gets the injected script.
        dungWebView()
        root.addView(webView)

        bangLoi = TextView(this).apply {
            setBackgroundColor(Ui.ERROR)
            setTextColor(Color.WHITE); textSize = 16f
            gravity = Gravity.CENTER; setPadding(24, 18, 24, 18)
            visibility = View.GONE; layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM)
        }
        // Added after the WebView, so the banner is drawn on top of it along the bottom edge.
        root.addView(bangLoi)

        // The settings dialog calls this again after changes, so each switch must both set and
        // clear its effect.
        apDungCongTac()
        webView.loadUrl(AppSettings.baseUrl(this))
    }

    override fun onResume() {
        super.onResume()
        anThanhHeThong()
        // Bars are hidden again on each resume, and kiosk mode is re-entered only while its
        // setting is on.
        if (AppSettings.kioskBat(this)) KioskManager.enable(this)
    }

    private fun apDungCongTac() {
        // The flag is cleared as well as set, so turning the switch off takes effect on the next
        // call.
        if (AppSettings.sangMan(this)) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // NOSENSOR ignores the rotation sensor; UNSPECIFIED hands the choice back to the system.
        requestedOrientation = if (AppSettings.khoaXoay(this))
            ActivityInfo.SCREEN_ORIENTATION_NOSENSOR else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        if (AppSettings.lamManHinhChinh(this)) HomeManager.setAsDefaultHome(this)
    }

    private fun anThanhHeThong() {
        // With IMMERSIVE_STICKY, a swipe shows the bars briefly and they hide again without the
        // app resetting the flags.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }

    private fun dungWebView() = webView.settings.run {
        javaScriptEnabled = true                     // web app cần đủ JS như trình duyệt
        domStorageEnabled = true                     // localStorage để trang tự lưu phiên
        databaseEnabled = true
        // Lets the page start audio or video without a tap.
        mediaPlaybackRequiresUserGesture = false
        useWideViewPort = true
        loadWithOverviewMode = true
        cacheMode = WebSettings.LOAD_DEFAULT

        // The bridge is visible as window.AtposKiosk on whatever page is loaded, which is why
        // navigation is limited to the shop's origin below.
        webView.addJavascriptInterface(CauNoi(), "AtposKiosk")
        webView.webViewClient = object : WebViewClient() {
            // Tiêm bộ thông tin đăng nhập mỗi lần mở trang và khi trang nạp xong.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Runs at start and again at finish; jsBom tolerates repeats, since it creates the
                // login object only when it is missing and its other assignments are simply
                // overwritten.
                if (cungNguon(url)) view?.evaluateJavascript(jsBom(), null)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (cungNguon(url)) view?.evaluateJavascript(jsBom(), null)
            }

            // Trang nguồn khác không được mở: nó sẽ có cả cầu AtposKiosk.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean = !cungNguon(url)
        }
    }

    /** Trang có cùng scheme, host và cổng với trang của quán không. */
    private fun cungNguon(url: String?): Boolean {
        // Null or empty URLs count as foreign.
        if (url.isNullOrEmpty()) return false
        val trang = Uri.parse(url)
        val goc = Uri.parse(AppSettings.baseUrl(this))
        // Hostless URIs such as about:blank have a null host and are rejected.
        if (trang.host.isNullOrEmpty()) return false
        return trang.scheme.equals(goc.scheme, ignoreCase = true) &&
                trang.host.equals(goc.host, ignoreCase = true) &&
                trang.port == goc.port
    }

    /** Chế độ màn hình + bố cục, ghi vào localStorage cho trang tự đọc. */
    private fun jsCheDo(): String {
        val cheDo = AppSettings.cheDo(this)
        // An empty mode means nothing is chosen, and the injected script then makes no
        // localStorage write.
        if (cheDo.isEmpty()) return ""
        // Layout falls back to auto; for example, a set mode with an empty layout gives a boCuc of
        // "auto".
        val boCuc = AppSettings.boCuc(this).ifEmpty { "auto" }
        val json = JSONObject().put("cheDo", cheDo).put("boCuc", boCuc).toString()
        // JSONObject.quote turns the JSON text into a JS string literal with its inner quotes
        // escaped, so it can be spliced into the script.
        return "try { localStorage.setItem('MHK_CAI_DAT', ${JSONObject.quote(json)}); } catch (e) {}"
    }

    /**
     * Email and password go through JSONObject.quote, so quotes or backslashes in them stay inside
     * their string literals.
     */
    private fun jsBom(): String = """
        (function () {
          try {
            if (!window.__ATPOS_AUTO_LOGIN__) {
              window.__ATPOS_AUTO_LOGIN__ = { email: ${JSONObject.quote(AppSettings.email(this))}, password: ${JSONObject.quote(AppSettings.matKhau(this))} };
            }
            // Dấu hiệu cho trang biết: đang nằm trong app kiosk, ĐỪNG ghi lệnh in
            // lên máy chủ nữa — gọi thẳng AtposKiosk.inPhieu(...) là app in tại chỗ.
            window.__ATPOS_KIOSK__ = { nenTang: 'android', ver: '${BuildConfig.VERSION_NAME}' };
            // Thiết lập nằm TRONG APP → trang đừng mở bảng thiết
            // lập ẩn của nó nữa, kẻo hai bảng chồng nhau.
            window.__ATPOS_KIOSK_TU_THIET_LAP__ = true;
            ${jsCheDo()}
          } catch (e) {}
        })();
    """.trimIndent()

    // --- In ----------------------------------------------------------------

    private fun inNgay(json: String, cfg: CauHinhMayIn) {
        // An empty string means success; an exception from parsing, drawing, converting or sending
        // leaves its message here.
        var loi = ""
        try {
            val phieu = JSONObject(json)
            // A missing or blank restaurant_name is filled from settings before drawing.
            if (phieu.optString("restaurant_name").isBlank())
                phieu.put("restaurant_name", AppSettings.tenQuan(this))
            // The bitmap is drawn for the configured paper width and then converted into commands
            // for the same config.
            val bitmap = VePhieu.ve(phieu, cfg.khoGiay)
            val lenh = VePhieu.sangLenhMayIn(bitmap, cfg)
            MayIn.gui(this, cfg, lenh)
            bitmap.recycle()
        } catch (e: Exception) {
            // Falls back to toString when there is no message, so loi is never empty after a
            // failure.
            loi = e.message ?: e.toString()
        }

        val thanhCong = loi.isEmpty()
        // The banner and WebView must be touched on the UI thread, because inNgay runs on a
        // background thread.
        runOnUiThread {
            if (!thanhCong) baoLoiIn("In phiếu lỗi: $loi")
            // Báo kết quả in ngược lại cho trang.
            val js = "window.__atposKioskKetQua && window.__atposKioskKetQua(" +
                    "$thanhCong, ${JSONObject.quote(loi)});"
            // The page callback is called only if it exists, with either true and an empty string
            // or false and the error text.
            webView.evaluateJavascript(js, null)
        }

        // In lỗi thì đăng nhập lại rồi ghi lỗi in lên máy chủ.
        if (!thanhCong) Thread {
            // Sign-in and logging run on their own thread, and nothing is logged if sign-in
            // returns an error.
            val phien = Api.dangNhap(AppSettings.email(this), AppSettings.matKhau(this))
            if (phien.loi.isEmpty()) Api.ghiLoiIn(AppSettings.restaurantId(this), phien.idToken,
                loi, runCatching { JSONObject(json).optString("table_name") }.getOrDefault(""))
        }.start()
    }

    private fun baoLoiIn(chu: String) {
        bangLoi.text = chu; bangLoi.visibility = View.VISIBLE
        // Removing pending callbacks restarts the timer, so a second error stays for a full 10
        // seconds instead of vanishing early.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ bangLoi.visibility = View.GONE }, 10_000)
    }

    // --- 10 lần chạm + PIN vào thiết lập ----------------------------------

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The tap is counted and still dispatched, so taps for the gesture also act on the page.
        if (ev.action == MotionEvent.ACTION_DOWN) demCham()
        return super.dispatchTouchEvent(ev)
    }

    private fun demCham() {
        val bayGio = SystemClock.elapsedRealtime()
        // Hạn tính từ cú chạm đầu tiên của loạt.
        if (soLanCham == 0 || bayGio - mocChamDau > HAN_CHAM_MS) {
            soLanCham = 1
            mocChamDau = bayGio
            return
        }
        soLanCham++
        if (soLanCham < SO_LAN_CHAM) return
        soLanCham = 0
        moPin()
    }

    /** PIN đúng thì mở thiết lập. */
    private fun moPin() {
        // Ignored while a dialog is open, including when the call comes from the page's
        // moThietLap.
        if (dangMoThietLap) return

        dangMoThietLap = true
        // On a correct PIN the flag is cleared first, because moManThietLap returns early while it
        // is set.
        val dialog = PinDialog(this) {
            dangMoThietLap = false
            moManThietLap()
        }
        // Dismissing without a correct PIN also clears the flag, so the gesture can be tried
        // again.
        dialog.setOnDismissListener { dangMoThietLap = false }
        dialog.show()
    }

    private fun moManThietLap() {
        if (dangMoThietLap) return
        dangMoThietLap = true
        // Mode and layout are joined into one string so a single comparison after the dialog
        // detects a change in either.
        val truoc = AppSettings.cheDo(this) + "|" + AppSettings.boCuc(this)
        ThietLapDialog(this) {
            // Switches are re-applied after every save, but the page reloads only if mode or
            // layout changed, since those values reach the page through the injected script on
            // load.
            apDungCongTac()
            // Chỉ nạp lại trang khi chế độ hoặc bố cục đã đổi.
            if (AppSettings.cheDo(this) + "|" + AppSettings.boCuc(this) != truoc)
                webView.loadUrl(AppSettings.baseUrl(this))
        }.apply { setOnDismissListener { dangMoThietLap = false } }.show()
    }

    // --- Nút quay về ---------------------------------------------------------

    override fun onBackPressed() {
        // With no history, back does nothing.
        if (webView.canGoBack()) webView.goBack()   // không gọi super: nút back không thoát app
    }

    // --- Cầu JavaScript ← web app gọi qua window.AtposKiosk ----------------

    override fun onDestroy() { handler.removeCallbacksAndMessages(null); if (::webView.isInitialized) webView.destroy(); super.onDestroy() }

    /**
     * JavascriptInterface methods are called on a WebView background thread, so UI work here goes
     * through runOnUiThread.
     */
    inner class CauNoi {
        @JavascriptInterface
        fun inPhieu(json: String): String {
            // Config is read on every call, so printer changes in settings apply to the next
            // print.
            val cfg = AppSettings.mayIn(this@MainActivity)
            if (!cfg.daCauHinh()) {
                val chua = "Máy này chưa cài máy in — chạm 10 lần lên màn hình rồi mở " +
                        "\"Thiết lập máy in\""
                runOnUiThread { baoLoiIn(chua) }
                // This code lets the page tell a missing printer apart from a queued job, which
                // returns the empty string.
                return "chua-cau-hinh"
            }
            // Each request gets its own thread, so quick repeated requests may print concurrently.
            Thread { inNgay(json, cfg) }.start()
            return ""   // lệnh in chạy nền, kết quả báo qua __atposKioskKetQua
        }

        /**
         * Lets the page check for a configured printer before offering to print.
         */
        @JavascriptInterface
        fun sanSang(): Boolean = AppSettings.mayIn(this@MainActivity).daCauHinh()

        /**
         * Goes through the same PIN prompt as the tap gesture.
         */
        @JavascriptInterface
        fun moThietLap() = runOnUiThread { moPin() }

        @JavascriptInterface
        fun baoMoThietLap() { /* không làm gì */ }
    }

    companion object {
        private const val SO_LAN_CHAM = 10
        private const val HAN_CHAM_MS = 8000L   // 10 cú trong 8 giây mới tính
    }
}
