/*
 * Stand-in for com.github.mik3y:usb-serial-for-android, which no registry here serves: only the
 * members that com.valmefen.kiosk.MayIn calls. A USB CDC-ACM serial port: bulk OUT transfers for
 * write, the class's control requests for line coding and the DTR/RTS control lines.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class CdcAcmSerialDriver implements UsbSerialDriver {
    private static final int REQUEST_TYPE_CLASS_OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;

    private final UsbDevice device;
    private final UsbSerialPort port = new Port();

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    private class Port implements UsbSerialPort {
        private UsbDeviceConnection connection;
        private UsbInterface control;
        private UsbInterface data;
        private UsbEndpoint out;
        private boolean dtr;
        private boolean rts;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (this.connection != null) throw new IOException("Already open");
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface iface = device.getInterface(i);
                if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && control == null) control = iface;
                if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA && data == null) data = iface;
            }
            // A device with one interface carries control and data on it.
            if (data == null) data = control;
            if (control == null) control = data;
            if (data == null) throw new IOException("No CDC interface");
            for (int i = 0; i < data.getEndpointCount(); i++) {
                UsbEndpoint e = data.getEndpoint(i);
                if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && e.getDirection() == UsbConstants.USB_DIR_OUT) out = e;
            }
            if (out == null) throw new IOException("No bulk OUT endpoint");
            if (!connection.claimInterface(control, true) || !connection.claimInterface(data, true)) {
                throw new IOException("Could not claim the CDC interfaces");
            }
            this.connection = connection;
        }

        private void controlOut(int request, int value, byte[] buffer) throws IOException {
            if (connection == null) throw new IOException("Not open");
            int length = buffer == null ? 0 : buffer.length;
            int n = connection.controlTransfer(REQUEST_TYPE_CLASS_OUT, request, value, control.getId(), buffer, length, 5000);
            if (n < 0) throw new IOException("Control transfer " + request + " failed");
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // Line coding: dwDTERate (little-endian), bCharFormat (0 = 1 stop bit, 2 = 2), bParityType, bDataBits.
            byte[] coding = {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits,
            };
            controlOut(SET_LINE_CODING, 0, coding);
        }

        private void setLines(boolean dtr, boolean rts) throws IOException {
            controlOut(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
            this.dtr = dtr;
            this.rts = rts;
        }

        @Override
        public boolean getDTR() {
            return dtr;
        }

        @Override
        public void setDTR(boolean value) throws IOException {
            setLines(value, rts);
        }

        @Override
        public boolean getRTS() {
            return rts;
        }

        @Override
        public void setRTS(boolean value) throws IOException {
            setLines(dtr, value);
        }

        @Override
        public void write(byte[] src, int timeoutMillis) throws IOException {
            if (connection == null) throw new IOException("Not open");
            int offset = 0;
            while (offset < src.length) {
                int n = connection.bulkTransfer(out, src, offset, src.length - offset, timeoutMillis);
                if (n <= 0) throw new IOException("Write failed after " + offset + " of " + src.length + " bytes");
                offset += n;
            }
        }

        @Override
        public void close() throws IOException {
            if (connection == null) throw new IOException("Already closed");
            connection.releaseInterface(data);
            if (control != data) connection.releaseInterface(control);
            connection.close();
            connection = null;
        }
    }
}
