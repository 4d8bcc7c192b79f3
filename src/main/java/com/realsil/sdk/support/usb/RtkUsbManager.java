/*
 * Lists USB devices attached to the host through the platform UsbManager, optionally filtered by
 * vendor and product id, and names a few USB device classes. One instance is shared process-wide
 * and holds the application context.
 */
package com.realsil.sdk.support.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.realsil.sdk.core.logger.ZLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RtkUsbManager {

    /**
     * A value of -1 in either filter means any value matches.
     */
    public static final int PRODUCT_NA = -1;
    public static final int VENDOR_NA = -1;
    public static final int VENDOR_ID_REALTEK = 0xBDA;

    private static volatile RtkUsbManager instance;
    protected Context mContext;
    private UsbManager usbManager;

    private RtkUsbManager(Context context) {
        this.mContext = context;
        this.usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Double-checked locking on the volatile field creates the instance once; the context from the
     * first call is used and later contexts are ignored.
     */
    public static RtkUsbManager getInstance(Context context) {
        if (instance == null) {
            synchronized (RtkUsbManager.class) {
                if (instance == null) {
                    instance = new RtkUsbManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public List<UsbDevice> getDeviceList() {
        return getDeviceList(VENDOR_NA, PRODUCT_NA);
    }

    public List<UsbDevice> getDeviceList(int vendorId, int productId) {
        // Returns null, not an empty list, when the system provides no USB service.
        if (usbManager == null) {
            return null;
        }
        List<UsbDevice> deviceList = new ArrayList<>();

        HashMap<String, UsbDevice> connectMap = usbManager.getDeviceList();
        for (String key : connectMap.keySet()) {
            UsbDevice device = connectMap.get(key);
            // A device is kept only when every filter that is not -1 matches; a set vendor with
            // product -1 keeps all that vendor's devices. Skipped devices are logged verbose, kept
            // ones debug.
            if (vendorId != VENDOR_NA && device.getVendorId() != vendorId) {
                ZLogger.v(device.toString());
            } else if (productId != PRODUCT_NA && device.getProductId() != productId) {
                ZLogger.v(device.toString());
            } else {
                ZLogger.d(device.toString());
                deviceList.add(device);
            }
        }
        return deviceList;
    }

    public static String parseClass(int deviceClass) {
        switch (deviceClass) {
            case UsbConstants.USB_CLASS_PER_INTERFACE:
                return "PER_INTERFACE";
            case UsbConstants.USB_CLASS_HID:
                return "HID";
            case UsbConstants.USB_CLASS_HUB:
                return "HUB";
        }
        // Any other class code maps to "--".
        return "--";
    }
}
