/*
 * Stores the kiosk's settings in one private SharedPreferences file. Every getter reads its key
 * with a fallback, and every setter writes through edit() and apply(), so the file is updated in
 * the background while later reads in the same process see the new value. Login fields are saved
 * and removed as one group, and the logged-in state comes from the restaurant id alone. The
 * printer configuration is kept as a single JSON string converted by CauHinhMayIn, while the
 * screen, kiosk and home toggles read as true until something stores false.
 */
package com.valmefen.kiosk

import android.content.Context
import android.content.SharedPreferences

/** Cấu hình app — SharedPreferences. */
object AppSettings {
    private const val PREF_NAME = "atpos_kiosk"
    private const val KEY_BASE_URL = "base_url"
    val URL_MAC_DINH = "https://server.example"
    private const val KEY_PIN = "pin"
    const val PIN_MAC_DINH = "0909"

    // đăng nhập
    private const val KEY_EMAIL = "email"
    private const val KEY_MAT_KHAU = "password"
    private const val KEY_RID = "restaurant_id"
    private const val KEY_TEN_QUAN = "restaurant_name"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun email(context: Context): String = prefs(context).getString(KEY_EMAIL, "").orEmpty()

    fun matKhau(context: Context): String = prefs(context).getString(KEY_MAT_KHAU, "").orEmpty()

    fun restaurantId(context: Context): String = prefs(context).getString(KEY_RID, "").orEmpty()

    fun tenQuan(context: Context): String = prefs(context).getString(KEY_TEN_QUAN, "").orEmpty()

    /**
     * Only the restaurant id decides this, so an empty email or password still counts as logged
     * in.
     */
    fun daDangNhap(context: Context): Boolean = restaurantId(context).isNotEmpty()

    /**
     * Only the email is trimmed; the password, id and name are stored exactly as passed.
     */
    fun luuDangNhap(context: Context, email: String, matKhau: String, rid: String, tenQuan: String) {
        prefs(context).edit()
            .putString(KEY_EMAIL, email.trim())
            .putString(KEY_MAT_KHAU, matKhau)
            .putString(KEY_RID, rid)
            .putString(KEY_TEN_QUAN, tenQuan)
            .apply()
    }

    /**
     * Clears only the four login keys, so display mode, printer, PIN, base URL and the device
     * toggles survive a logout.
     */
    fun xoaDangNhap(context: Context) {
        prefs(context).edit().remove(KEY_EMAIL).remove(KEY_MAT_KHAU).remove(KEY_RID).remove(KEY_TEN_QUAN).apply()
    }

    // Chế độ hiển thị + bố cục.
    private const val KEY_CHE_DO = "che_do"
    private const val KEY_BO_CUC = "bo_cuc"

    fun cheDo(context: Context): String = prefs(context).getString(KEY_CHE_DO, "").orEmpty()
    fun boCuc(context: Context): String = prefs(context).getString(KEY_BO_CUC, "").orEmpty()

    fun luuCheDo(context: Context, cheDo: String, boCuc: String) {
        prefs(context).edit().putString(KEY_CHE_DO, cheDo).putString(KEY_BO_CUC, boCuc).apply()
    }

    // per-device hardware — máy in
    private const val KEY_MAY_IN = "may_in"

    /**
     * A missing key gives null, which fromJson turns into the default TCP configuration, as it
     * also does for JSON it cannot parse.
     */
    fun mayIn(context: Context): CauHinhMayIn =
        CauHinhMayIn.fromJson(prefs(context).getString(KEY_MAY_IN, null))

    fun luuMayIn(context: Context, cfg: CauHinhMayIn) {
        prefs(context).edit().putString(KEY_MAY_IN, cfg.toJson()).apply()
    }

    fun pin(context: Context): String = prefs(context).getString(KEY_PIN, PIN_MAC_DINH) ?: PIN_MAC_DINH
    /**
     * The comparison is exact with no trimming, so input with surrounding spaces does not match.
     */
    fun verifyPin(context: Context, nhap: String): Boolean = nhap == pin(context)

    fun baseUrl(context: Context): String {
        val v = prefs(context).getString(KEY_BASE_URL, URL_MAC_DINH)?.trim()
        // A stored blank value also falls back: "  " trims to empty, so the default URL is
        // returned.
        return if (v.isNullOrEmpty()) URL_MAC_DINH else v
    }

    fun setBaseUrl(context: Context, url: String) {
        prefs(context).edit().putString(KEY_BASE_URL, url.trim()).apply()
    }

    /** true khi base URL dùng http:// (chạy tại chỗ). */
    fun chayTaiCho(context: Context): Boolean = baseUrl(context).startsWith("http://")

    // per-device hardware — trải nghiệm màn hình
    private const val KEY_SANG_MAN = "sang_man"
    private const val KEY_KHOA_XOAY = "khoa_xoay"

    fun sangMan(context: Context): Boolean = prefs(context).getBoolean(KEY_SANG_MAN, true)
    fun setSangMan(context: Context, v: Boolean) { prefs(context).edit().putBoolean(KEY_SANG_MAN, v).apply() }

    fun khoaXoay(context: Context): Boolean = prefs(context).getBoolean(KEY_KHOA_XOAY, true)
    fun setKhoaXoay(context: Context, v: Boolean) { prefs(context).edit().putBoolean(KEY_KHOA_XOAY, v).apply() }

    // per-device hardware — kiosk và màn hình chính
    private const val KEY_KIOSK = "kiosk"
    private const val KEY_HOME = "home_launcher"

    fun kioskBat(context: Context): Boolean = prefs(context).getBoolean(KEY_KIOSK, true)
    fun setKioskBat(context: Context, v: Boolean) { prefs(context).edit().putBoolean(KEY_KIOSK, v).apply() }

    fun lamManHinhChinh(context: Context): Boolean = prefs(context).getBoolean(KEY_HOME, true)
    fun setLamManHinhChinh(context: Context, v: Boolean) { prefs(context).edit().putBoolean(KEY_HOME, v).apply() }
}
