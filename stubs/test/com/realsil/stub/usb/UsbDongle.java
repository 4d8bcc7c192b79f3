/*
 * Stand-in for the USB DFU dongle (Realtek, VID 0x0BDA / PID 0x8773) that UsbPort talks to: a HID
 * interface with bulk OUT 0x02 and bulk IN 0x82, the vendor control requests 1 GET_BULK_BUFFER_SIZE,
 * 2 START_DOWNLOAD, 3 START_DFU, 4 STOP_DFU, 0x0A EXCEPTION, and its reports on 0x82
 * (type LE32 + payload): 1 bulk buffer size, 2 CRC ok, 3 CRC error, 4 image transfer length,
 * 5 DFU complete. It lives on Robolectric's UsbManager shadow and on ShadowUsbDongleConnection.
 *
 * Use: @Config(shadows = ShadowUsbDongleConnection.class) on the test, then
 * UsbDongle dongle = UsbDongle.attach(context); connect by dongle.getDeviceName().
 * attach(context, interfaceClass) with a class other than HID plugs in a device without the DFU interface.
 * detach(context) unplugs it.
 */
package com.realsil.stub.usb;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class UsbDongle {
    public static final String DEVICE_NAME = "/dev/bus/usb/001/002";
    public static final int VENDOR_ID = 0x0BDA;
    public static final int PRODUCT_ID = 0x8773;

    private static final Map<String, UsbDongle> ATTACHED = new ConcurrentHashMap<>();

    private final UsbDevice device;
    private final LinkedBlockingQueue<byte[]> reports = new LinkedBlockingQueue<>();
    private final List<Integer> requests = new ArrayList<>();
    private final List<byte[]> images = new ArrayList<>();
    private ByteArrayOutputStream download;
    private int bulkBufferSize = 512;
    private long flashTimeMs;
    private int dropPacket = -1;
    private int packetCount;
    private volatile boolean stopped;
    private volatile boolean unplugged;

    private UsbDongle(UsbDevice device) {
        this.device = device;
    }

    /** Plugs the dongle in (permission granted) and returns it. */
    public static UsbDongle attach(Context context) {
        return attach(context, UsbConstants.USB_CLASS_HID);
    }

    /** Plugs the dongle in with this class on its one interface. */
    public static UsbDongle attach(Context context, int interfaceClass) {
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint in = new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface hid = new UsbInterface(0, 0, "dfu", interfaceClass, 0, 0);
        hid.setEndpoints(new Parcelable[]{out, in});
        UsbConfiguration configuration = new UsbConfiguration(1, "dfu", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{hid});
        UsbDevice device = new UsbDevice.Builder(DEVICE_NAME, VENDOR_ID, PRODUCT_ID, 0, 0, 0,
                "Realtek", "DFU dongle", "1.0", new UsbConfiguration[]{configuration}, "0001",
                false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        ((ShadowUsbManager) Shadow.extract(usbManager)).addOrUpdateUsbDevice(device, true);
        UsbDongle dongle = new UsbDongle(device);
        ATTACHED.put(DEVICE_NAME, dongle);
        return dongle;
    }

    /** Unplugs the dongle: it leaves the device list, and every transfer fails at once. */
    public void detach(Context context) {
        unplugged = true;
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        ((ShadowUsbManager) Shadow.extract(usbManager)).removeUsbDevice(device);
    }

    static UsbDongle find(String deviceName) {
        return ATTACHED.get(deviceName);
    }

    public String getDeviceName() {
        return device.getDeviceName();
    }

    public UsbDevice getDevice() {
        return device;
    }

    /** The bulk buffer size reported for GET_BULK_BUFFER_SIZE (default 512). */
    public void setBulkBufferSize(int size) {
        bulkBufferSize = size;
    }

    /** How long the dongle checks and flashes an image before it reports (default at once). */
    public void setFlashTimeMs(long ms) {
        flashTimeMs = ms;
    }

    /** Loses the n-th bulk OUT packet (0-based, counted over the whole session) on the line. */
    public void dropBulkPacket(int n) {
        dropPacket = n;
    }

    /** The control request codes received, in order. */
    public synchronized List<Integer> getRequests() {
        return new ArrayList<>(requests);
    }

    /** The images the dongle accepted and flashed, each 12-byte header + payload as received. */
    public synchronized List<byte[]> getImages() {
        return new ArrayList<>(images);
    }

    synchronized int onControlTransfer(int requestType, int request, int index) {
        if (unplugged || requestType != 0x41 || index != 4) {
            return -1;
        }
        requests.add(request);
        switch (request) {
            case 1:
                report(1, bulkBufferSize);
                break;
            case 2:
                stopped = false;
                download = new ByteArrayOutputStream();
                break;
            case 3:
                finishImage();
                break;
            case 4:
            case 0x0A:
                stopped = true;
                download = null;
                break;
            default:
                return -1;
        }
        return 0;
    }

    synchronized int onBulkOut(byte[] buffer, int offset, int length) {
        if (unplugged) {
            return -1;
        }
        if (packetCount++ == dropPacket) {
            return length;
        }
        if (download == null) {
            return -1;
        }
        download.write(buffer, offset, length);
        report(4, Math.max(download.size() - 12, 0));
        return length;
    }

    int onBulkIn(byte[] buffer, int offset, int length, int timeout) {
        if (unplugged) {
            return -1;
        }
        byte[] report;
        try {
            // Waits at most 50 ms whatever the timeout, and not at all for timeout 0, which makes
            // the real bulkTransfer wait without limit.
            report = reports.poll(Math.min(timeout, 50), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
        if (report == null) {
            return -1;
        }
        int n = Math.min(report.length, length);
        System.arraycopy(report, 0, buffer, offset, n);
        return n;
    }

    /** Checks the received image against the payload length its header announces. */
    private void finishImage() {
        final byte[] image = download != null ? download.toByteArray() : new byte[0];
        download = null;
        final boolean ok = image.length >= 12
                && ByteBuffer.wrap(image, 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() == image.length - 12;
        if (ok) {
            images.add(image);
        }
        if (flashTimeMs <= 0) {
            reportResult(ok);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(flashTimeMs);
                } catch (InterruptedException e) {
                    return;
                }
                reportResult(ok);
            }
        }, "UsbDongleFlash").start();
    }

    private synchronized void reportResult(boolean ok) {
        if (stopped) {
            return;
        }
        if (ok) {
            report(2, -1);
            report(5, -1);
        } else {
            report(3, -1);
        }
    }

    private void report(int type, int value) {
        ByteBuffer packet = ByteBuffer.allocate(value < 0 ? 4 : 8).order(ByteOrder.LITTLE_ENDIAN);
        packet.putInt(type);
        if (value >= 0) {
            packet.putInt(value);
        }
        reports.add(packet.array());
    }
}
