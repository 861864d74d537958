/*
 * Stand-in for com.github.mik3y:usb-serial-for-android, which no registry here serves: only the
 * members that com.valmefen.kiosk.MayIn calls. This prober knows no bridge chips (no vendor and
 * product table), so probeDevice finds no driver and MayIn falls back to CdcAcmSerialDriver.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    /** The driver for a known bridge chip, or null: no chip is known here. */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        return null;
    }
}
