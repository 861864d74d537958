package com.valmefen.kiosk

import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import com.hoho.android.usbserial.driver.CdcAcmSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import kotlin.math.min

/**
 * Gửi dữ liệu in tới máy in đúng KIỂU đã chọn:
 *  - tcp       : máy in mạng.
 *  - bluetooth : máy in ghép Bluetooth (SPP).
 *  - usb       : máy in chuẩn cổng in (lớp thiết bị 7), hoặc máy in COM/serial
 *                qua chip cầu USB↔COM mà driver usb-serial nhận được.
 */
object MayIn {
    private val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /** Action của broadcast trả kết quả xin quyền USB. */
    const val ACTION_USB_PERMISSION = "com.valmefen.kiosk.USB_PERMISSION"

    @Throws(Exception::class)
    fun gui(context: Context, cfg: CauHinhMayIn, bytes: ByteArray) {
        // kieu is matched exactly and case-sensitively. An empty or unknown value throws.
        when (cfg.kieu) {
            "tcp" -> guiTcp(cfg, bytes)
            "bluetooth" -> guiBluetooth(cfg, bytes)
            "usb" -> guiUsb(context, cfg, bytes)
            else -> throw Exception("Chưa chọn kiểu nối máy in")
        }
    }

    // ---------------- TCP mạng ----------------
    @Throws(Exception::class)
    private fun guiTcp(cfg: CauHinhMayIn, bytes: ByteArray) {
        if (cfg.host.isBlank()) throw Exception("Chưa nhập địa chỉ IP máy in")
        Socket().use { s ->
            s.tcpNoDelay = true
            // soTimeout only limits reads, not writes. The connect has its own 4s limit below.
            s.soTimeout = 15000
            s.connect(InetSocketAddress(cfg.host, cfg.cong), 4000)
            s.getOutputStream().run {
                write(bytes)
                flush()
            }
            // Giữ 400ms rồi mới đóng socket.
            Thread.sleep(400)
        }
    }

    // ---------------- Bluetooth SPP ----------------
    @Throws(Exception::class)
    private fun guiBluetooth(cfg: CauHinhMayIn, bytes: ByteArray) {
        val adapter =
            BluetoothAdapter.getDefaultAdapter() ?: throw Exception("Máy này không có Bluetooth")
        if (!adapter.isEnabled) throw Exception("Bluetooth đang tắt")
        // getRemoteDevice throws if btMac is not a valid MAC address.
        val device = adapter.getRemoteDevice(cfg.btMac)
        val sock = device.createRfcommSocketToServiceRecord(SPP)
        try {
            // An active discovery slows down the RFCOMM connect, so it is cancelled first.
            adapter.cancelDiscovery()
            sock.connect()
            sock.getOutputStream().run {
                write(bytes)
                flush()
            }
            // Chờ 600ms cho máy in nhận hết rồi mới đóng socket.
            Thread.sleep(600)
        } finally {
            // Close errors are ignored so that an exception from connect or write is the one that
            // propagates.
            runCatching { sock.close() }
        }
    }

    // ---------------- USB ----------------
    // Thiết bị USB in được nếu thuộc một trong hai kiểu dưới:
    //  (a) MÁY IN CHUẨN đúng cổng in (lớp thiết bị 7, bulk OUT) → gửi thẳng lệnh in;
    //  (b) MÁY IN COM/serial qua chip cầu USB↔COM: driver usb-serial nhận chip
    //      rồi mở nó như cổng COM, bật DTR/RTS.
    @Throws(Exception::class)
    private fun guiUsb(context: Context, cfg: CauHinhMayIn, bytes: ByteArray) {
        val um = context.getSystemService(Context.USB_SERVICE) as? UsbManager
            ?: throw Exception("Máy này không dùng được cổng USB")
        val dev = timThietBi(um, cfg)
            ?: throw Exception("Không thấy máy in USB (đã rút ra?)")
        // Permission must be granted beforehand, for example through xinQuyenUsb.
        if (!um.hasPermission(dev)) throw Exception("Chưa cấp quyền dùng máy in USB")

        // The standard-printer check runs first, so a device that also has COM-class interfaces is
        // still sent data over the printer-class bulk endpoint.
        if (laMayInChuan(dev)) {
            // (a) máy in gắn thẳng cổng in
            val iface = (0 until dev.interfaceCount).map { dev.getInterface(it) }
                .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER }
                ?: throw Exception("Thiết bị USB không phải máy in")
            val endpoint = (0 until iface.endpointCount).map { iface.getEndpoint(it) }
                .firstOrNull {
                    it.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                        it.direction == UsbConstants.USB_DIR_OUT
                } ?: throw Exception("Máy in USB không có đường ghi dữ liệu")
            val conn = um.openDevice(dev) ?: throw Exception("Không mở được máy in USB")
            try {
                // force = true detaches any kernel driver holding the interface. False means
                // another connection still holds it.
                if (!conn.claimInterface(iface, true)) {
                    throw Exception("Máy in USB đang bận")
                }
                var ofs = 0
                val blk = 16384
                while (ofs < bytes.size) {
                    val n = min(blk, bytes.size - ofs)
                    val sent =
                        conn.bulkTransfer(endpoint, bytes.copyOfRange(ofs, ofs + n), n, 8000)
                    if (sent < 0) throw Exception("Gửi dữ liệu tới máy in USB thất bại")
                    ofs += n
                }
                Thread.sleep(400)
            } finally {
                runCatching { conn.releaseInterface(iface) }
                runCatching { conn.close() }
            }
        } else {
            // (b) mọi loại chip USB→COM
            moCongCom(um, dev, cfg.usbBaud).use { os ->
                os.write(bytes)
                os.flush()
                Thread.sleep(400)
            }
        }
    }

    /** Thiết bị có interface thuộc lớp máy in chuẩn (7) hay không. */
    fun laMayInChuan(d: UsbDevice) =
        (0 until d.interfaceCount).any {
            d.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_PRINTER
        }

    /** Nhận ra "máy in COM" (chip cầu USB↔COM). */
    fun laCongCom(d: UsbDevice) = timDriverCom(d) != null

    /**
     * Trả driver nếu thiết bị là cổng COM có driver hiểu được, không thì null.
     * Không mở thiết bị; lỗi khi dò cũng trả null.
     */
    private fun timDriverCom(d: UsbDevice) = runCatching {
        // Known bridge chips are matched by the prober first. If that fails, any COMM or CDC_DATA
        // interface falls back to the generic CDC-ACM driver.
        UsbSerialProber.getDefaultProber().probeDevice(d)
            ?: if ((0 until d.interfaceCount)
                    .map { d.getInterface(it).interfaceClass }
                    .let {
                        it.any { c ->
                            c == UsbConstants.USB_CLASS_COMM ||
                                c == UsbConstants.USB_CLASS_CDC_DATA
                        }
                    }
            ) CdcAcmSerialDriver(d) else null
    }.getOrNull()

    /**
     * OutputStream xuống cổng COM gắn sau chip USB↔COM.
     * Thiết bị USB không phải cổng COM thì quăng.
     */
    @Throws(Exception::class)
    private fun moCongCom(um: UsbManager, d: UsbDevice, baud: Int): OutputStream {
        val driver = timDriverCom(d)
            ?: throw Exception("Thiết bị USB không phải máy in cũng không phải cổng COM")
        val port = driver.ports.firstOrNull()
            ?: throw Exception("Cổng COM không mở được")
        val conn = um.openDevice(d) ?: throw Exception("Không mở được thiết bị USB")
        port.open(conn)
        // Lỗi khi đặt tham số, DTR hay RTS đều bỏ qua.
        runCatching {
            port.setParameters(
                baud,
                UsbSerialPort.DATABITS_8,
                UsbSerialPort.STOPBITS_1,
                UsbSerialPort.PARITY_NONE,
            )
        }
        runCatching { port.dtr = true }
        runCatching { port.rts = true }
        return object : OutputStream() {
            /**
             * Single-byte writes go through the sliced writer, so they use the same timeout.
             */
            override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
            override fun write(b: ByteArray, off: Int, len: Int) {
                // Ghi theo lát tối đa 4096 byte, mỗi lát chờ tối đa 5s.
                var ofs = off
                val end = off + len
                while (ofs < end) {
                    // For example, 10000 bytes go as 4096, 4096 and 1808, each with a 5s write
                    // timeout.
                    val n = min(4096, end - ofs)
                    port.write(b.copyOfRange(ofs, ofs + n), 5000)
                    ofs += n
                }
            }

            /**
             * Close errors are swallowed, and .let { } makes the override return Unit.
             */
            override fun close() = runCatching { port.close() }.let { }
        }
    }

    /** Trả thiết bị USB đang cắm khớp vid/pid đã lưu, hoặc null. */
    fun timThietBi(um: UsbManager, cfg: CauHinhMayIn): UsbDevice? =
        um.deviceList.values.firstOrNull {
            // Only the first match is returned. With two printers of the same vid/pid, the first
            // one in deviceList wins.
            it.vendorId == cfg.usbVid && it.productId == cfg.usbPid
        }

    fun xinQuyenUsb(context: Context, dev: UsbDevice) {
        val um = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return
        // If permission is already granted, no request is made and no broadcast is sent.
        if (um.hasPermission(dev)) return
        // From Android 12 a PendingIntent must declare its mutability. UsbManager adds the device
        // and grant result to this intent, so it has to be mutable.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.FLAG_MUTABLE else 0
        um.requestPermission(
            dev,
            PendingIntent.getBroadcast(
                context,
                0,
                Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
                flags,
            )
        )
    }
}
