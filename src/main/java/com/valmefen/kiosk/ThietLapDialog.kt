/*
 * Builds a scrolling settings card for the printer, the page display and the device switches,
 * working on cfg, an in-memory copy of the saved printer settings. Bluetooth and USB picks only
 * change cfg. cfg, the mode fields and the paper options reach AppSettings when luu runs, while
 * the device switches save on every toggle. A USB permission receiver lives between onStart and
 * onStop, and onStop also runs onClose, so dismissing the dialog by any route, including the
 * change-account button, reaches the caller.
 */
package com.valmefen.kiosk

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

/**
 * Thiết lập của máy: máy in, chế độ hiển thị của trang, các công tắc và tài khoản.
 * Đóng bằng cách nào thì onClose cũng chạy.
 */
class ThietLapDialog(
    private val activity: Activity,
    private val onClose: () -> Unit,
) : Dialog(activity) {

    /**
     * Working copy of the printer settings; it is replaced through copy on each device pick and on
     * save, and written to AppSettings only in luu.
     */
    private var cfg = AppSettings.mayIn(activity)
    private lateinit var moTa: TextView
    private lateinit var kieu: RadioGroup
    private lateinit var nhomTcp: LinearLayout
    private lateinit var nhomBt: RadioGroup
    private lateinit var nhomUsb: LinearLayout
    private lateinit var dsUsb: RadioGroup
    private lateinit var chuUsb: TextView
    private lateinit var oHost: EditText
    private lateinit var oCong: EditText
    private lateinit var oBaud: EditText
    private lateinit var kho58: RadioButton
    private lateinit var xoay: Switch
    private lateinit var keu: Switch
    private lateinit var oCheDo: EditText
    private lateinit var oBoCuc: EditText

    /**
     * Receives broadcasts with MayIn.ACTION_USB_PERMISSION and only updates the status text from
     * the granted flag.
     */
    private val nhanQuyenUsb = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            val duoc = i.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
            chuUsb.text = if (duoc) "Đã được cấp quyền dùng máy in USB" else "Không được cấp quyền dùng máy in USB"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(Ui.BoundedScrollView(context, Ui.dialogMaxHeightPx(context)).apply {
            addView(taoNoiDung(), Ui.cardWidthPx(context, 560), LinearLayout.LayoutParams.WRAP_CONTENT)
        })
        // On Android 12 and later, reading paired devices needs BLUETOOTH_CONNECT. The result is
        // not handled here; the list is reloaded when the window regains focus instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && activity.checkSelfPermission(
                Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
            activity.requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 1)
    }

    override fun onStart() {
        super.onStart()
        val loc = IntentFilter(MayIn.ACTION_USB_PERMISSION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(nhanQuyenUsb, loc, Context.RECEIVER_NOT_EXPORTED)
        else context.registerReceiver(nhanQuyenUsb, loc)
    }

    /**
     * Unregistering here pairs with the registration in onStart; onClose runs after super.onStop,
     * for every way the dialog closes.
     */
    override fun onStop() {
        context.unregisterReceiver(nhanQuyenUsb)
        super.onStop()
        onClose()
    }

    /** Xin quyền Bluetooth xong thì cửa sổ có lại tiêu điểm: nạp lại máy đã ghép. */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (hasFocus) napBluetooth()
    }

    private fun taoNoiDung(): View {
        val card = Ui.card(context, paddingDp = 28)
        card.gravity = Gravity.START
        card.addView(Ui.title(context, context.getString(R.string.settings_title)))

        // --- Máy in ---
        card.addView(Ui.sectionLabel(context, "MÁY IN"))
        // hienMoTa writes into moTa, so it runs only after moTa is created.
        moTa = chu(""); card.addView(moTa); hienMoTa()
        kieu = nhom(ngang = true,
            nut("Mạng (TCP)", "tcp"), nut("Bluetooth", "bluetooth"), nut("USB", "usb"))
        card.addView(kieu)
        oHost = oNhap("Địa chỉ IP máy in", InputType.TYPE_CLASS_TEXT, cfg.host)
        oCong = oNhap("Cổng", InputType.TYPE_CLASS_NUMBER, cfg.cong.toString())
        nhomTcp = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL; addView(oHost); addView(oCong)
        }
        nhomBt = nhom(ngang = false)
        dsUsb = nhom(ngang = false)
        chuUsb = chu("")
        oBaud = oNhap("Tốc độ cổng COM (baud)", InputType.TYPE_CLASS_NUMBER, cfg.usbBaud.toString())
        nhomUsb = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL; addView(dsUsb); addView(chuUsb); addView(oBaud)
        }
        listOf(nhomTcp, nhomBt, nhomUsb).forEach(card::addView)
        // The listener is attached before the saved kind is checked, so hienKieu runs for the
        // initial choice. If cfg.kieu matches no tag, nothing is checked and all three groups stay
        // visible.
        kieu.setOnCheckedChangeListener { g, id -> hienKieu(g.findViewById<View>(id)?.tag as? String ?: "") }
        kieu.findViewWithTag<RadioButton>(cfg.kieu)?.isChecked = true
        // Both loads run after oBaud exists, because napUsb ends with hienBaud, which sets oBaud's
        // visibility.
        napBluetooth(); napUsb()

        // Only kho58 is kept as a field: luu treats any state where it is unchecked as 80 mm.
        kho58 = nut("Khổ 58 mm", 58)
        val kho80 = nut("Khổ 80 mm", 80)
        // Stored widths up to 58 select the 58 mm button and anything larger selects 80 mm, e.g.
        // 76 selects 80 mm.
        card.addView(nhom(ngang = true, kho58, kho80))
        (if (cfg.khoGiay <= 58) kho58 else kho80).isChecked = true
        // The rotate and beep switches do nothing on toggle; luu reads their state.
        xoay = congTac("Xoay giấy 180 độ", cfg.xoayGiay) {}
        keu = congTac("Kêu khi in xong", cfg.keu) {}
        card.addView(xoay); card.addView(keu)

        // --- Hiển thị của trang ---
        card.addView(Ui.divider(context))
        card.addView(Ui.sectionLabel(context, "HIỂN THỊ"))
        // Saved by luu as typed; the hints say a blank value leaves the choice automatic.
        oCheDo = oNhap("Chế độ (để trống: trang tự chọn)", InputType.TYPE_CLASS_TEXT, AppSettings.cheDo(context))
        oBoCuc = oNhap("Bố cục (để trống: tự động)", InputType.TYPE_CLASS_TEXT, AppSettings.boCuc(context))
        card.addView(oCheDo); card.addView(oBoCuc)

        // --- Công tắc của máy: lưu ngay ---
        card.addView(Ui.divider(context))
        card.addView(Ui.sectionLabel(context, "MÁY NÀY"))
        // Unlike the printer options, each device switch writes AppSettings on every toggle
        // without waiting for Save.
        card.addView(congTac(context.getString(R.string.settings_keep_screen_on), AppSettings.sangMan(context)) {
            AppSettings.setSangMan(context, it)
        })
        card.addView(congTac(context.getString(R.string.settings_lock_orientation), AppSettings.khoaXoay(context)) {
            AppSettings.setKhoaXoay(context, it)
        })
        card.addView(congTac(context.getString(R.string.settings_kiosk), AppSettings.kioskBat(context)) {
            AppSettings.setKioskBat(context, it)
            // Turning kiosk on without device-owner status only pins the screen, so the user is
            // warned with a toast.
            if (!it) KioskManager.disable(activity) else {
                KioskManager.enable(activity)
                if (!KioskManager.isDeviceOwner(context)) bao(R.string.settings_kiosk_weak)
            }
        })
        card.addView(congTac(context.getString(R.string.settings_home_launcher), AppSettings.lamManHinhChinh(context)) {
            AppSettings.setLamManHinhChinh(context, it)
            if (it) {
                // If the app cannot make itself the default home, it opens the system home picker
                // and tells the user what to pick, or shows a failure message when no picker
                // opens.
                if (!HomeManager.setAsDefaultHome(activity)) bao(
                    if (HomeManager.openHomePicker(activity)) R.string.settings_home_pick_hint
                    else R.string.settings_home_pick_fail)
            } else {
                // If clearing leaves this app as the default home, the picker is opened so the
                // user can choose another launcher.
                HomeManager.clearDefaultHome(activity)
                if (HomeManager.isDefaultHome(activity) && HomeManager.openHomePicker(activity))
                    bao(R.string.settings_home_unpick_hint)
            }
        })

        // --- Nút ---
        card.addView(Ui.divider(context))
        card.addView(Ui.primaryButton(context, context.getString(R.string.settings_save), widthDp = null).apply {
            (layoutParams as LinearLayout.LayoutParams).topMargin = Ui.dp(context, 12)
            setOnClickListener { luu() }
        })
        card.addView(Ui.secondaryButton(context, context.getString(R.string.settings_change_code), widthDp = null).apply {
            (layoutParams as LinearLayout.LayoutParams).topMargin = Ui.dp(context, 10)
            setOnClickListener {
                // Clears the stored login; dismiss then triggers onStop and onClose before the
                // login screen starts and the host activity finishes.
                AppSettings.xoaDangNhap(activity)
                dismiss()
                activity.startActivity(Intent(activity, LoginActivity::class.java))
                activity.finish()
            }
        })
        card.addView(Ui.secondaryButton(context, context.getString(R.string.settings_close), widthDp = null).apply {
            (layoutParams as LinearLayout.LayoutParams).topMargin = Ui.dp(context, 10)
            setOnClickListener { dismiss() }
        })
        return card
    }

    /**
     * cfg.daCauHinh decides between the configured description and the not-set text; luu calls
     * this again after saving.
     */
    private fun hienMoTa() {
        moTa.text = if (cfg.daCauHinh()) "Đang dùng: ${cfg.moTa()}" else "Chưa cài máy in"
    }

    /**
     * k is the tag of the checked kind button, so only the matching group is shown; an empty or
     * unknown k hides all three.
     */
    private fun hienKieu(k: String) {
        nhomTcp.visibility = if (k == "tcp") View.VISIBLE else View.GONE
        nhomBt.visibility = if (k == "bluetooth") View.VISIBLE else View.GONE
        nhomUsb.visibility = if (k == "usb") View.VISIBLE else View.GONE
    }

    /** Máy in Bluetooth đã ghép với máy này. */
    private fun napBluetooth() {
        // Does nothing until taoNoiDung has created nhomBt, since focus changes also call this.
        if (!::nhomBt.isInitialized) return
        // Reading paired devices may throw without Bluetooth permission or be null without an
        // adapter; both cases give an empty list.
        val daGhep = runCatching { BluetoothAdapter.getDefaultAdapter()?.bondedDevices }.getOrNull().orEmpty()
        nhomBt.removeAllViews()
        if (daGhep.isEmpty()) nhomBt.addView(chu("Chưa ghép máy in Bluetooth nào"))
        daGhep.forEach { d ->
            val ten = runCatching { d.name }.getOrNull().orEmpty()
            // Each button is tagged with the device address and labelled with its name, or with
            // the address again when the name is blank.
            nhomBt.addView(nut(ten.ifBlank { d.address } + " (${d.address})", d.address).apply {
                isChecked = d.address == cfg.btMac
                // A pick only updates cfg; the address and name are saved when luu runs.
                setOnClickListener { cfg = cfg.copy(btMac = d.address, btTen = ten) }
            })
        }
    }

    /** Thiết bị USB đang cắm mà MayIn in được: máy in chuẩn hoặc cổng COM. */
    private fun napUsb() {
        val um = context.getSystemService(Context.USB_SERVICE) as? UsbManager
        // A null UsbManager gives an empty list, so um is non-null whenever the loop below creates
        // buttons.
        val ds = um?.deviceList?.values.orEmpty().filter { MayIn.laMayInChuan(it) || MayIn.laCongCom(it) }
        dsUsb.removeAllViews()
        if (ds.isEmpty()) dsUsb.addView(chu("Không thấy máy in USB nào đang cắm"))
        // MayIn.timThietBi picks which plugged device matches cfg, and that device is shown
        // checked.
        val daChon = um?.let { MayIn.timThietBi(it, cfg) }
        ds.forEach { d ->
            dsUsb.addView(nut("${d.productName ?: "USB"} (${d.vendorId}:${d.productId})", d.deviceName).apply {
                isChecked = d == daChon
                setOnClickListener { chonUsb(um!!, d) }
            })
        }
        // The baud field follows the device that matches cfg, and is hidden when none matches.
        hienBaud(daChon)
    }

    /** Tốc độ baud chỉ dành cho máy in COM. */
    private fun hienBaud(d: UsbDevice?) {
        // Visible only for a chosen device that is not a standard printer, i.e. one that napUsb
        // kept as a COM port.
        oBaud.visibility = if (d != null && !MayIn.laMayInChuan(d)) View.VISIBLE else View.GONE
    }

    private fun chonUsb(um: UsbManager, d: UsbDevice) {
        // Only the vendor, product and name change; usbBaud keeps its previous value until luu
        // reads the field.
        cfg = cfg.copy(usbVid = d.vendorId, usbPid = d.productId, usbTen = d.productName.orEmpty())
        hienBaud(d)
        // Shows the current permission state at once; nhanQuyenUsb may later replace this text.
        chuUsb.text = if (um.hasPermission(d)) "Đã có quyền dùng máy in USB" else "Đang xin quyền dùng máy in USB…"
        MayIn.xinQuyenUsb(activity, d)
    }

    private fun luu() {
        // The kind falls back to the previous cfg.kieu if no button is checked. Numbers that do
        // not parse fall back to 9100 for the port and 9600 for the baud rate, e.g. an empty port
        // field saves 9100.
        cfg = cfg.copy(
            kieu = kieu.findViewById<View>(kieu.checkedRadioButtonId)?.tag as? String ?: cfg.kieu,
            host = oHost.text.toString().trim(),
            cong = oCong.text.toString().toIntOrNull() ?: 9100,
            usbBaud = oBaud.text.toString().toIntOrNull() ?: 9600,
            khoGiay = if (kho58.isChecked) 58 else 80,
            xoayGiay = xoay.isChecked,
            keu = keu.isChecked,
        )
        // Bluetooth and USB picks are already in cfg from their click handlers, so this saves them
        // together with the fields read here.
        AppSettings.luuMayIn(context, cfg)
        AppSettings.luuCheDo(context, oCheDo.text.toString(), oBoCuc.text.toString())
        hienMoTa()
        bao(R.string.settings_saved)
    }

    private fun bao(chu: Int) = Toast.makeText(activity, chu, Toast.LENGTH_LONG).show()

    private fun chu(s: String) = TextView(context).apply {
        text = s; setTextColor(Ui.TEXT); setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        setPadding(0, Ui.dp(context, 4), 0, Ui.dp(context, 4))
    }

    /**
     * Each button needs a generated id because RadioGroup tracks the checked button by id and the
     * kind listener looks the view up by it; the tag is a kind string, an address, a device name
     * or a paper width.
     */
    private fun nut(s: String, the: Any) = RadioButton(context).apply {
        text = s; tag = the; id = View.generateViewId(); setTextColor(Ui.TEXT)
    }

    private fun nhom(ngang: Boolean, vararg nut: RadioButton) = RadioGroup(context).apply {
        orientation = if (ngang) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        nut.forEach { addView(it) }
    }

    /**
     * inputType replaces the whole type, so fields given TYPE_CLASS_NUMBER take only numbers.
     */
    private fun oNhap(goiY: String, kieu: Int, giaTri: String) = EditText(context).apply {
        hint = goiY; inputType = kieu; isSingleLine = true; setText(giaTri)
        setTextColor(Ui.TEXT); setHintTextColor(Ui.MUTED)
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT)
    }

    private fun congTac(s: String, bat: Boolean, doi: (Boolean) -> Unit) = Switch(context).apply {
        text = s; isChecked = bat; setTextColor(Ui.TEXT); setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        thumbTintList = Ui.switchThumbColors(); trackTintList = Ui.switchTrackColors()
        setPadding(0, Ui.dp(context, 8), 0, Ui.dp(context, 8))
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT)
        // The listener is attached after isChecked is set, so building the switch does not call
        // doi and save anything.
        setOnCheckedChangeListener { _, v -> doi(v) }
    }
}
