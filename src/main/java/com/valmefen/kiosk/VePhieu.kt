/*
 * Turns a receipt JSON object into a white bitmap with one line per entry: a centred bold
 * restaurant name, the table name, one line per item with its price on the right, and the total.
 * sangLenhMayIn then packs the bitmap into a printer job: reset, one raster image with one bit per
 * pixel, an optional beep, and the feed-and-cut sequence.
 */
package com.valmefen.kiosk

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.text.NumberFormat
import java.util.Locale

/**
 * Vẽ phiếu của trang thành ảnh đen trên nền trắng, rồi đổi ảnh thành lệnh ESC/POS.
 * Máy in nhiệt 203 dpi: khổ 58 mm in 384 điểm, khổ 80 mm in 576 điểm.
 */
object VePhieu {
    /**
     * Margin in pixels: the left and right text inset, and twice this above the first line and
     * below the last.
     */
    private const val LE = 8

    private fun rongGiay(khoGiay: Int): Int = if (khoGiay <= 58) 384 else 576

    fun ve(phieu: JSONObject, khoGiay: Int): Bitmap {
        val rong = rongGiay(khoGiay)
        val chu = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = rong / 18f }
        val dong = mutableListOf<Pair<String, String>>()      // (trái, phải); trái "#..." là tiêu đề
        phieu.optString("restaurant_name").takeIf { it.isNotBlank() }?.let { dong += "#$it" to "" }
        phieu.optString("table_name").takeIf { it.isNotBlank() }?.let { dong += it to "" }
        val mon = phieu.optJSONArray("items")
        if (mon != null) for (i in 0 until mon.length()) {
            val m = mon.optJSONObject(i) ?: continue
            dong += "${m.optString("qty", "1")} x ${m.optString("name")}" to tien(m.opt("price"))
        }
        if (phieu.has("total")) dong += "Tổng cộng" to tien(phieu.opt("total"))

        // Each line is 1.4 × the font spacing tall, and the bitmap adds 4 × LE, so three lines
        // take 3 × cao + 32 pixels.
        val cao = (chu.fontSpacing * 1.4f).toInt()
        val bitmap = Bitmap.createBitmap(rong, cao * dong.size + LE * 4, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        dong.forEachIndexed { i, (trai, phai) ->
            val y = LE * 2 + cao * (i + 1) - chu.descent()
            if (trai.startsWith("#")) {
                val tieuDe = Paint(chu).apply { typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER }
                canvas.drawText(trai.substring(1), rong / 2f, y, tieuDe)
            } else {
                canvas.drawText(trai, LE.toFloat(), y, chu)
                canvas.drawText(phai, rong - LE - chu.measureText(phai), y, chu)
            }
        }
        return bitmap
    }

    private fun tien(v: Any?): String = when (v) {
        null, JSONObject.NULL -> ""
        is Number -> NumberFormat.getNumberInstance(Locale("vi", "VN")).format(v)
        else -> v.toString()
    }

    /** ESC @, ảnh dạng raster GS v 0 (điểm tối thì in), kêu nếu bật, rồi đẩy giấy và cắt. */
    fun sangLenhMayIn(bitmap: Bitmap, cfg: CauHinhMayIn): ByteArray {
        val w = bitmap.width
        val h = bitmap.height
        // Bytes per raster row, rounded up: 384 px gives 48 and 576 gives 72.
        val soByte = (w + 7) / 8
        val px = IntArray(w * h)
        bitmap.getPixels(px, 0, w, 0, 0, w, h)
        // Reversing the row-major pixel array turns the image 180 degrees, since the last pixel
        // becomes the first and rows keep width w.
        if (cfg.xoayGiay) px.reverse()                       // xoay 180 độ
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x1B, 0x40))
        // Width in bytes and height are written low byte first, e.g. a height of 300 becomes 44
        // then 1.
        out.write(byteArrayOf(0x1D, 0x76, 0x30, 0, soByte.toByte(), (soByte shr 8).toByte(),
            h.toByte(), (h shr 8).toByte()))
        for (y in 0 until h) for (b in 0 until soByte) {
            var v = 0
            for (bit in 0 until 8) {
                val x = b * 8 + bit
                // The leftmost pixel of each byte is the highest bit, so x = 0 sets 0x80 and x = 7
                // sets 0x01.
                if (x < w && toi(px[y * w + x])) v = v or (0x80 shr bit)
            }
            out.write(v)
        }
        if (cfg.keu) out.write(byteArrayOf(0x1B, 0x42, 3, 2))
        out.write(byteArrayOf(0x1B, 0x64, 4, 0x1D, 0x56, 0x42, 0))
        return out.toByteArray()
    }

    /**
     * Dark means mostly opaque with weighted brightness under half: the weights sum to 1000, so a
     * sum below 128_000 is an average level below 128.
     */
    private fun toi(c: Int): Boolean =
        Color.alpha(c) > 127 && Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114 < 128_000
}
