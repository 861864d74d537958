package com.valmefen.kiosk

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Gọi máy chủ của quán qua HTTP + JSON. Các hàm đều chặn luồng: gọi ngoài luồng giao diện.
 */
object Api {
    /** Địa chỉ máy chủ; chạy thử hay test thì trỏ về máy này. */
    @Volatile
    var mayChu: String = BuildConfig.MAY_CHU_MAC_DINH

    /** Phiên đăng nhập. loi rỗng khi đăng nhập được; loiMang khi không tới được máy chủ. */
    data class Phien(
        val idToken: String = "",
        val restaurantId: String = "",
        val tenQuan: String = "",
        val loi: String = "",
        val loiMang: Boolean = false,
    )

    fun dangNhap(email: String, matKhau: String): Phien {
        val (ma, tra) = try {
            goi("/dang-nhap", null, JSONObject().put("email", email.trim()).put("password", matKhau))
        } catch (e: Exception) {
            return Phien(loi = "Không kết nối được máy chủ: ${e.message}", loiMang = true)
        }
        if (ma != HttpURLConnection.HTTP_OK) {
            return Phien(loi = tra.optString("error").ifEmpty { "Máy chủ từ chối đăng nhập ($ma)" })
        }
        return Phien(
            idToken = tra.optString("idToken"),
            restaurantId = tra.optString("restaurantId"),
            tenQuan = tra.optString("restaurantName"),
        )
    }

    /** Ghi lỗi in lên máy chủ bằng token của phiên. true khi máy chủ đã nhận. */
    fun ghiLoiIn(restaurantId: String, idToken: String, loi: String, tableName: String): Boolean =
        runCatching {
            val body = JSONObject().put("restaurantId", restaurantId).put("error", loi)
                .put("tableName", tableName)
            goi("/loi-in", idToken, body).first == HttpURLConnection.HTTP_OK
        }.getOrDefault(false)

    private fun goi(duong: String, token: String?, body: JSONObject): Pair<Int, JSONObject> {
        val conn = URL(mayChu.trimEnd('/') + duong).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 8000
            conn.readTimeout = 15000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val ma = conn.responseCode
            val luong = if (ma < 400) conn.inputStream else conn.errorStream
            val chu = luong?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            return ma to (runCatching { JSONObject(chu) }.getOrNull() ?: JSONObject())
        } finally {
            conn.disconnect()
        }
    }
}
