package com.valmefen.kiosk

import org.json.JSONObject

/**
 * Cấu hình máy in của tablet (lưu per-device qua AppSettings). Hỗ trợ mạng (TCP),
 * USB và Bluetooth. `daCauHinh()` cho biết đã chọn máy in.
 */
data class CauHinhMayIn(
    val kieu: String = "tcp",      // "tcp" | "usb" | "bluetooth"
    val host: String = "",         // máy in mạng (TCP)
    val cong: Int = 9100,          // cổng TCP
    val btMac: String = "",        // địa chỉ MAC Bluetooth
    val btTen: String = "",        // tên hiển thị Bluetooth
    val usbVid: Int = 0,           // USB vendor id
    val usbPid: Int = 0,           // USB product id
    val usbTen: String = "",       // tên hiển thị USB
    val usbBaud: Int = 9600,       // tốc độ cổng serial
    val khoGiay: Int = 80,         // khổ giấy mm
    val xoayGiay: Boolean = false,
    val keu: Boolean = false,
) {
    /** Đã chọn máy in chưa — đủ thông tin theo loại kết nối. */
    fun daCauHinh(): Boolean = when (kieu) {
        "tcp" -> host.isNotBlank()
        "usb" -> usbVid > 0 && usbPid > 0
        "bluetooth" -> btMac.isNotBlank()
        else -> false
    }

    /** Mô tả ngắn của máy in. */
    fun moTa(): String = when (kieu) {
        "tcp" -> "$host:$cong"
        "usb" -> "USB ${usbTen.ifBlank { "$usbVid:$usbPid" }}"
        "bluetooth" -> "Bluetooth ${btTen.ifBlank { btMac }}"
        else -> ""
    }

    fun toJson(): String = JSONObject()
        .put("kieu", kieu).put("host", host).put("cong", cong)
        .put("btMac", btMac).put("btTen", btTen)
        .put("usbVid", usbVid).put("usbPid", usbPid).put("usbTen", usbTen).put("usbBaud", usbBaud)
        .put("khoGiay", khoGiay).put("xoayGiay", xoayGiay).put("keu", keu)
        .toString()

    companion object {
        fun fromJson(s: String?): CauHinhMayIn {
            if (s.isNullOrBlank()) return CauHinhMayIn()
            return runCatching {
                val j = JSONObject(s)
                CauHinhMayIn(
                    kieu = j.optString("kieu", "tcp"),
                    host = j.optString("host", ""),
                    cong = j.optInt("cong", 9100),
                    btMac = j.optString("btMac", ""),
                    btTen = j.optString("btTen", ""),
                    usbVid = j.optInt("usbVid", 0),
                    usbPid = j.optInt("usbPid", 0),
                    usbTen = j.optString("usbTen", ""),
                    usbBaud = j.optInt("usbBaud", 9600),
                    khoGiay = j.optInt("khoGiay", 80),
                    xoayGiay = j.optBoolean("xoayGiay", false),
                    keu = j.optBoolean("keu", false),
                )
            }.getOrDefault(CauHinhMayIn())
        }
    }
}
