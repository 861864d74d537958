/*
 * Device admin receiver whose component name identifies this app's admin to DevicePolicyManager
 * calls such as those in HomeManager.
 */
package com.valmefen.kiosk

import android.app.admin.DeviceAdminReceiver
import android.content.ComponentName
import android.content.Context

/**
 * Receiver của Device Owner.
 */
class KioskAdminReceiver : DeviceAdminReceiver() {
    companion object {
        fun componentName(context: Context): ComponentName =
            ComponentName(context.applicationContext, KioskAdminReceiver::class.java)
    }
}
