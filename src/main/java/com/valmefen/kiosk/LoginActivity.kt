/*
 * Collects the page address, email and password, checks that none is empty, and runs Api.dangNhap
 * on a background thread while the connect button is disabled. The result comes back on the UI
 * thread. A network failure and a server refusal each show their own fixed message. Success stores
 * the typed address and the credentials in AppSettings, starts MainActivity and finishes this
 * screen. The login request itself goes to Api.mayChu; the typed address is only saved as the page
 * address after a successful login.
 */
package com.valmefen.kiosk

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Đăng nhập tài khoản của quán: địa chỉ trang, email, mật khẩu. Đăng nhập được thì lưu phiên
 * (AppSettings) rồi mở MainActivity.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var oDiaChi: EditText
    private lateinit var oEmail: EditText
    private lateinit var oMatKhau: EditText
    private lateinit var chuLoi: TextView
    private lateinit var nutKetNoi: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val card = Ui.card(this)
        card.addView(Ui.title(this, getString(R.string.code_title)))
        card.addView(Ui.subtitle(this, getString(R.string.code_hint), widthDp = 360).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                topMargin = Ui.dp(context, 8); bottomMargin = Ui.dp(context, 16)
            }
        })
        // Prefilled with the stored page address, so a returning user only has to retype the
        // credentials.
        oDiaChi = oNhap(getString(R.string.code_placeholder), InputType.TYPE_TEXT_VARIATION_URI)
            .apply { setText(AppSettings.baseUrl(context)) }
        oEmail = oNhap("Email", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        oMatKhau = oNhap("Mật khẩu", InputType.TYPE_TEXT_VARIATION_PASSWORD)
        listOf(oDiaChi, oEmail, oMatKhau).forEach(card::addView)
        chuLoi = TextView(this).apply {
            setTextColor(Ui.ERROR); setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            gravity = Gravity.CENTER; visibility = View.GONE
            setPadding(0, Ui.dp(context, 8), 0, Ui.dp(context, 8))
        }
        card.addView(chuLoi)
        nutKetNoi = Ui.primaryButton(this, getString(R.string.code_connect), widthDp = null).apply {
            setOnClickListener { ketNoi() }
        }
        card.addView(nutKetNoi)

        // isFillViewport lets the FrameLayout take the full screen height, so Gravity.CENTER
        // centres the card vertically when it is shorter than the screen.
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Ui.SCREEN_BG)
            isFillViewport = true
            addView(FrameLayout(context).apply {
                addView(card, FrameLayout.LayoutParams(Ui.cardWidthPx(context, 480),
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            })
        })
    }

    /**
     * Builds one input field; kieu is a variation OR-ed onto TYPE_CLASS_TEXT, e.g.
     * TYPE_TEXT_VARIATION_PASSWORD masks the password field.
     */
    private fun oNhap(goiY: String, kieu: Int) = EditText(this).apply {
        hint = goiY
        inputType = InputType.TYPE_CLASS_TEXT or kieu
        typeface = Typeface.DEFAULT                  // ô mật khẩu cũng dùng chữ thường, không đơn cách
        isSingleLine = true
        setTextColor(Ui.TEXT); setHintTextColor(Ui.MUTED)
        background = Ui.rounded(context, Ui.CARD, radiusDp = 12, strokeColor = Ui.LINE)
        setPadding(Ui.dp(context, 14), Ui.dp(context, 12), Ui.dp(context, 14), Ui.dp(context, 12))
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = Ui.dp(context, 10) }
    }

    private fun baoLoi(chu: Int) {
        chuLoi.text = getString(chu); chuLoi.visibility = View.VISIBLE
    }

    private fun ketNoi() {
        val diaChi = oDiaChi.text.toString().trim()
        val email = oEmail.text.toString().trim()
        val matKhau = oMatKhau.text.toString()
        // Email is trimmed but the password is not, so leading or trailing spaces in a password
        // are sent as typed; any empty field stops here without a request.
        if (diaChi.isEmpty() || email.isEmpty() || matKhau.isEmpty()) return baoLoi(R.string.code_err_empty)
        chuLoi.visibility = View.GONE
        // Stays disabled until the thread reports back, so a second tap cannot start a parallel
        // login.
        nutKetNoi.isEnabled = false
        Thread {
            val phien = Api.dangNhap(email, matKhau)
            runOnUiThread {
                nutKetNoi.isEnabled = true
                when {
                    phien.loiMang -> baoLoi(R.string.code_err_network)
                    // Any refusal other than a network failure shows this same message; the
                    // server's own error text in phien.loi is not displayed.
                    phien.loi.isNotEmpty() -> baoLoi(R.string.code_err_not_found)
                    else -> {
                        AppSettings.setBaseUrl(this, diaChi)
                        AppSettings.luuDangNhap(this, email, matKhau, phien.restaurantId, phien.tenQuan)
                        startActivity(Intent(this, MainActivity::class.java))
                        finish()
                    }
                }
            }
        }.start()
    }
}
