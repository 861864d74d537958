/*
 * Stand-in for com.github.mik3y:usb-serial-for-android, which no registry here serves: only the
 * members that com.valmefen.kiosk.MayIn calls. One open serial port of a USB-to-COM bridge.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import java.io.IOException;

public interface UsbSerialPort {
    int DATABITS_8 = 8;
    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    boolean getDTR() throws IOException;

    void setDTR(boolean value) throws IOException;

    boolean getRTS() throws IOException;

    void setRTS(boolean value) throws IOException;

    void write(byte[] src, int timeoutMillis) throws IOException;

    void close() throws IOException;
}
