package com.valmefen.kiosk

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.Log

/**
 * Quản lý "màn hình chính" mặc định của MÁY (per-device hardware setting).
 *
 * Cơ chế: khi bật, app tự đăng ký MainActivity làm HOME PREFERRED persistent qua
 * DevicePolicyManager (Device Owner). Khi tắt, gỡ prefer → về home gốc của máy.
 *
 * Chỉ áp dụng được khi app là Device Owner; không thì no-op.
 */
object HomeManager {

    private const val TAG = "HomeManager"

    private fun dpm(context: Context) =
        context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    private fun homeIntent(): Intent =
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)

    /** MainActivity của app có đang là màn hình chính mặc định của máy không. */
    fun isDefaultHome(context: Context): Boolean = try {
        val resolved = context.packageManager
            .resolveActivity(homeIntent(), PackageManager.MATCH_DEFAULT_ONLY)
        resolved?.activityInfo?.packageName == context.packageName
    } catch (e: Exception) {
        false
    }

    /** Đăng ký app làm home preferred persistent. true nếu đã set, false nếu không phải owner hoặc lỗi. */
    fun setAsDefaultHome(context: Context): Boolean {
        if (!KioskManager.isDeviceOwner(context)) return false
        return try {
            val intentFilter = IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                addCategory(Intent.CATEGORY_DEFAULT)
            }
            dpm(context).addPersistentPreferredActivity(
                KioskAdminReceiver.componentName(context),
                intentFilter,
                ComponentName(context.applicationContext, MainActivity::class.java),
            )
            true
        } catch (e: Exception) {
            Log.w(TAG, "${e.message}")
            false
        }
    }

    /** Gỡ home preferred persistent → về home gốc của máy. */
    fun clearDefaultHome(context: Context) {
        if (!KioskManager.isDeviceOwner(context)) return
        try {
            dpm(context).clearPackagePersistentPreferredActivities(
                KioskAdminReceiver.componentName(context),
                context.packageName,
            )
        } catch (e: Exception) {
            Log.w(TAG, "gỡ màn hình chính thất bại: ${e.message}")
        }
    }

    /** Mở màn chọn màn hình chính của máy (để người dùng tự chọn). */
    fun openHomePicker(activity: Activity): Boolean = try {
        activity.startActivity(Intent(Settings.ACTION_HOME_SETTINGS))
        true
    } catch (e: Exception) {
        Log.w(TAG, "không mở được màn chọn màn hình chính: ${e.message}")
        false
    }
}
