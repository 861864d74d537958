package com.valmefen.kiosk

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.util.Log

/**
 * Khóa máy vào app (lock task). Là Device Owner (KioskAdminReceiver) thì khóa hẳn;
 * không thì Android chỉ ghim màn hình, người dùng vẫn gỡ ghim được.
 */
object KioskManager {

    private const val TAG = "KioskManager"

    private fun dpm(context: Context) =
        context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    fun isDeviceOwner(context: Context): Boolean =
        dpm(context).isDeviceOwnerApp(context.packageName)

    fun enable(activity: Activity) {
        val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        if (am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE) return
        try {
            if (isDeviceOwner(activity)) dpm(activity).setLockTaskPackages(
                KioskAdminReceiver.componentName(activity), arrayOf(activity.packageName))
            activity.startLockTask()
        } catch (e: Exception) {
            Log.w(TAG, "không bật được kiosk: ${e.message}")
        }
    }

    fun disable(activity: Activity) {
        try {
            activity.stopLockTask()
        } catch (e: Exception) {
            Log.w(TAG, "không tắt được kiosk: ${e.message}")
        }
    }
}
