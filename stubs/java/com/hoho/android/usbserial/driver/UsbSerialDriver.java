/*
 * Stand-in for com.github.mik3y:usb-serial-for-android, which no registry here serves: only the
 * members that com.valmefen.kiosk.MayIn calls. A driver for one USB device and its serial ports.
 */
package com.hoho.android.usbserial.driver;

import java.util.List;

public interface UsbSerialDriver {
    List<UsbSerialPort> getPorts();
}
