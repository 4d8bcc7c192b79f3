/*
 * Stand-in for the wire to the USB DFU dongle: a Robolectric shadow of UsbDeviceConnection that hands
 * the control and bulk transfers of a connection opened on an attached UsbDongle to that dongle.
 * Connections to other devices behave as Robolectric's own ShadowUsbDeviceConnection.
 */
package com.realsil.stub.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbDongleConnection extends ShadowUsbDeviceConnection {

    @RealObject
    private UsbDeviceConnection realConnection;

    private UsbDongle dongle() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return device != null ? UsbDongle.find(device.getDeviceName()) : null;
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index,
                                  byte[] buffer, int length, int timeout) {
        UsbDongle dongle = dongle();
        if (dongle == null) {
            return super.controlTransfer(requestType, request, value, index, buffer, length, timeout);
        }
        // The value, buffer, length and timeout arguments are not passed on, unlike Android, which
        // moves data through buffer; the result is only what the dongle gives for request type,
        // request and index.
        return dongle.onControlTransfer(requestType, request, index);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbDongle dongle = dongle();
        if (dongle == null) {
            return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            return dongle.onBulkIn(buffer, offset, length, timeout);
        }
        return dongle.onBulkOut(buffer, offset, length);
    }
}
