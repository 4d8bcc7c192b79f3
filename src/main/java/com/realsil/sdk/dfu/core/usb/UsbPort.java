/*
 * Manages one USB connection to a device that exposes a HID-class interface, and reports state
 * changes and received bytes through a UsbPortCallback. connect() starts a ConnectThread, which
 * picks the device, requests permission if needed, opens it and finds the endpoints. It then hands
 * the connection to connected(), which starts a ConnectedThread that keeps reading and also serves
 * bulkTransfer and controlTransfer writes. The state field and both thread references are changed
 * under the port's monitor. stop() cancels both threads and unregisters the permission receiver,
 * so a stopped port has to be rebuilt rather than reconnected.
 */
package com.realsil.sdk.dfu.core.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.DataConverter;

import java.util.HashMap;
import java.util.Locale;

public class UsbPort {


    public static final String ACTION_USB_DEVICE_ATTACHED = "com.example.ACTION_USB_DEVICE_ATTACHED";
    // Constants that indicate the current connection state

    public static final int STATE_NONE = 0x0100;
    public static final int STATE_CONNECTING = 0x0200;
    public static final int STATE_CONNECTED = 0x0300;

    /**
     * Zero is both the disconnected value and the constructor's starting state. STATE_NONE is
     * never set in this class; UsbPortImpl reports it when no port exists.
     */
    public static final int STATE_DISCONNECTED = 0;


    // Member fields
    private UsbManager usbManager;
    private ConnectThread connectThread = null;
    private ConnectedThread connectedThread = null;
    /**
     * Written only through setState, which is synchronized. getState reads it without a lock.
     */
    protected int state;
    protected int portId;
    protected UsbPortCallback callback;
    private Context mContext = null;

    private String deviceName;

    /**
     * Kept across connection attempts. ConnectThread falls back to it when the name lookup fails,
     * and the reader compares its name against the attached device list to detect an unplug.
     */
    private UsbDevice previousUsbDevice;


    /**
     * Finishes a connection that ConnectThread left waiting on a permission request. A grant
     * restarts the whole connect() sequence, which now passes the hasPermission check. A denial
     * stops the port.
     */
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.android.example.USB_PERMISSION".equals(action)) {
                synchronized (this) {
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // A grant with a null device does nothing, so the port stays in
                    // STATE_CONNECTING.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            ZLogger.d("permission granted for device " + device);
                            connect();
                        }
                    } else {
                        ZLogger.w("permission denied for device " + device);
                        stop();
                    }
                }
            }
        }
    };


    // Constructor
    public UsbPort(Context mContext, int portId, String deviceName, UsbPortCallback callback) {
        this.portId = portId;
        state = STATE_DISCONNECTED;
        this.callback = callback;
        this.deviceName = deviceName;
        this.mContext = mContext;
        usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        // Registered once per port, and stop() unregisters it, so permission results reach only a
        // port that has not been stopped.
        this.mContext.registerReceiver(permissionReceiver, new IntentFilter("com.android.example.USB_PERMISSION"));
    }


    /**
     * Start the ConnectThread to initiate a connection to a remote device.
     */
    public synchronized void connect() {
        ZLogger.v("connect to usb device : " + deviceName);

        // Cancel any thread currently running a connection
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        // The state is set before the thread starts, so a caller that polls getState right after
        // connect() already sees STATE_CONNECTING.
        setState(STATE_CONNECTING);
        // Start the thread to connect with the given device
        connectThread = new ConnectThread(deviceName);
        connectThread.start();
    }

    /**
     * Start the ConnectedThread to begin managing a USB connection
     *
     * @param connection   The opened device connection
     * @param usbInterface The claimed interface
     * @param epIN         The endpoint used for reading
     * @param epOut        The endpoint used for writing
     */
    public synchronized void connected(UsbDeviceConnection connection, UsbInterface usbInterface, UsbEndpoint epIN, UsbEndpoint epOut) {
        ZLogger.v("connected");

        // Cancel the thread that completed the connection
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        // Cancel any thread currently running a connection
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        // Start the thread to manage the connection and perform transmissions
        connectedThread = new ConnectedThread(connection, usbInterface, epIN, epOut);
        connectedThread.start();

        // The reader thread is already running when STATE_CONNECTED is announced. Transfers
        // requested from within the callback therefore find a live connectedThread.
        setState(STATE_CONNECTED);
    }

    /**
     * Stop all threads
     */
    public synchronized void stop() {
        ZLogger.d("stop usbport");
        // The state is dropped first, so any bulkTransfer or controlTransfer that arrives during
        // the teardown is refused by its state check.
        setState(STATE_DISCONNECTED);
        try {
            if (connectThread != null) {
                connectThread.cancel();
                connectThread = null;
            }
            if (connectedThread != null) {
                connectedThread.cancel();
                connectedThread = null;
            }
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }
        try {
            // The exception is caught because stop() can run more than once, for example from
            // ConnectThread and again from UsbPortImpl. The second unregister of the same receiver
            // throws IllegalArgumentException.
            mContext.unregisterReceiver(permissionReceiver);
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }
    }


    /**
     * Sends the bytes to the OUT endpoint of the active connection. It returns false when the port
     * is not STATE_CONNECTED or has no reader thread.
     */
    public boolean bulkTransfer(byte[] data) {
        ConnectedThread r;
        // Synchronize a copy of the ConnectedThread
        synchronized (this) {
            if (state != STATE_CONNECTED) {
                return false;
            }
            r = connectedThread;
        }
        // Perform the writing unsynchronized
        if (r != null) {
            return r.bulkTransfer(data);
        } else {
            return false;
        }
    }

    /**
     * Follows the same pattern as bulkTransfer: the state is checked and the thread reference
     * copied under the port lock, and the transfer runs outside it.
     */
    public boolean controlTransfer(int requestType, byte[] data) {
        ConnectedThread r;
        synchronized (this) {
            if (state != STATE_CONNECTED) {
                return false;
            }
            r = connectedThread;
        }
        if (r != null) {
            return r.controlTransfer(requestType, data);
        } else {
            return false;
        }
    }


    /**
     * Set the current state of the port connection
     *
     * @param state An integer defining the current connection state
     */
    protected synchronized void setState(int state) {
        // The callback fires only on a real change. Example: the first connect() logs "state: 0000
        // -> 0200" and calls onStateChanged(0x0200). A second STATE_DISCONNECTED, such as
        // onConnectionFailed followed by stop(), only logs and does not notify.
        if (this.state != state) {
            ZLogger.d(String.format(Locale.US, "portId: %d , state: %04X -> %04X", portId, this.state, state));
            this.state = state;

            if (callback != null) {
                callback.onStateChanged(state);
            } else {
                ZLogger.d("no callback registed");
            }
        } else {
            ZLogger.d("STATE NOT CHANGE");
        }
    }

    /**
     * Return the current connection state.
     */
    public int getState() {
        return state;
    }

    /**
     * Indicate that the connection attempt failed.
     */
    protected void onConnectionFailed() {
        ZLogger.d("connectionToPrinterFailed");
        setState(STATE_DISCONNECTED);
    }

    /**
     * Indicate that the connection was lost and notify the callback.
     */
    protected void onConnectionLost() {
        ZLogger.d("connectionLost ");
        setState(STATE_DISCONNECTED);
    }


    /**
     * In this class it always returns false. An empty device name therefore finds no device, and
     * permission is never requested here. A subclass can override it to choose which devices are
     * acceptable.
     */
    protected boolean isDeviceAccepted(UsbDevice device) {
        return false;
    }

    /**
     * This thread runs during a connection with a remote device.
     * It handles all incoming and outgoing transmissions.
     */
    private class ConnectedThread extends Thread {


        private UsbDeviceConnection connection;
        private UsbEndpoint inEndpoint = null;
        private UsbEndpoint outEndpoint = null;
        private UsbInterface usbInterface;
        // each reader has its own stop flag, so a new reader cannot clear an old one's
        private volatile boolean transferStopped;


        public ConnectedThread(UsbDeviceConnection connection, UsbInterface usbInterface, UsbEndpoint epIN, UsbEndpoint epOut) {
            ZLogger.d("UsbPortService, create ConnectedThread");
            this.connection = connection;
            this.usbInterface = usbInterface;
            this.inEndpoint = epIN;
            this.outEndpoint = epOut;

        }

        public void run() {
            if (outEndpoint != null && inEndpoint != null) {
                ZLogger.d("endpoint out: " + outEndpoint + "\nendpoint in: " + inEndpoint);
                int recieveDataLength = 0;
                // Keep reading from the in endpoint while connected
                while (!transferStopped) {
                    try {
                        // Read from the in endpoint


                        int size = 1024;
                        byte[] buffer = new byte[size];
                        if (connection != null) {
                            // Each read blocks for up to 150000 ms. Once cancel() has nulled the
                            // connection, the loop reads nothing and ends on the transferStopped
                            // flag instead.
                            recieveDataLength = connection.bulkTransfer(inEndpoint, buffer, buffer.length, 150000);
                        } else {
                            recieveDataLength = 0;
                        }
                        // Only the bytes actually read are copied out, so the callback gets an
                        // array of exactly recieveDataLength bytes. The callback runs on this
                        // reader thread.
                        if (recieveDataLength > 0) {
                            // Send the obtained bytes to the callback
                            byte[] data = new byte[recieveDataLength];
                            System.arraycopy(buffer, 0, data, 0, recieveDataLength);
                            ZLogger.v(String.format(Locale.US, ">>: (%d) %s", recieveDataLength, DataConverter.bytes2Hex(data)));
                            if (callback != null) {
                                callback.onDataReceived(data);
                            } else {
                                ZLogger.d("no callback registed");
                            }
                        } else if (recieveDataLength < 0
                                && !usbManager.getDeviceList().containsKey(previousUsbDevice.getDeviceName())) {
                            // a failed read of a device that is no longer attached: it was unplugged
                            onConnectionLost();
                            break;
                        }
                        // The 30 ms pause also applies after a zero-length or failed read. A
                        // failed read while the device is still attached is simply retried on the
                        // next pass.
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        // Interrupting the reader is treated as a lost connection and moves the
                        // port to STATE_DISCONNECTED.
                        onConnectionLost();
                        break;
                    }
                }
                ZLogger.d("Closing Usb work");

            } else {
                ZLogger.w("this.mmEndOut == null || this.mmEndIn == null");
                // Without both endpoints there is nothing to read. The port is stopped first and
                // then marked lost, so the second state change is only logged.
                UsbPort.this.stop();
                UsbPort.this.onConnectionLost();
            }
        }


        /**
         * Write to the out endpoint.
         *
         * @param buffer The bytes to write
         */
        public synchronized boolean bulkTransfer(byte[] buffer) {
            // Null or empty buffers are rejected before any USB call. A negative result from the
            // platform transfer means failure; zero or more counts as success.
            if (buffer == null || buffer.length <= 0) {
                return false;
            }
            if (connection == null) {
                ZLogger.w("mmConnection == null");
                return false;
            }
            try {
                ZLogger.v(String.format(Locale.US, "<< (%d)%s", buffer.length, DataConverter.bytes2Hex(buffer)));
                int result = connection.bulkTransfer(outEndpoint, buffer, buffer.length, 150000);
                ZLogger.v("bulkTransfer : " + result);
                return result >= 0;
            } catch (Exception e) {
                ZLogger.e("bulkTransfer : " + e.toString());
                return false;
            }
        }

        public synchronized boolean controlTransfer(int requestType, byte[] buffer) {

            if (connection == null) {
                ZLogger.w("mmConnection == null");
                return false;
            }
            try {
                ZLogger.v(String.format(Locale.US, "<<(0x%08X)%s", requestType, DataConverter.bytes2Hex(buffer)));
                // By the USB standard, 0x41 is a host-to-device vendor request addressed to an
                // interface. The caller's requestType goes into the request field, and a null
                // buffer sends a zero-length transfer.
                int result = connection.controlTransfer(0x41, requestType, 0, 0x04, buffer, buffer != null ? buffer.length : 0, 150000);
                ZLogger.v("controlTransfer : " + result);
                return result >= 0;
            } catch (Exception e) {
                ZLogger.e("controlTransfer : " + e.toString());
                return false;
            }
        }


        public void cancel() {
            try {
                // The flag is set before the connection is closed so the read loop stops instead
                // of starting another read. The field is volatile, so the reader sees the change.
                transferStopped = true;
                if (connection != null) {
                    connection.releaseInterface(usbInterface);
                    connection.close();
                    connection = null;
                }
            } catch (Exception e) {
                ZLogger.e(e.toString());
            }
        }
    }


    /**
     * This thread runs while attempting to make an outgoing connection
     * with a device. It runs straight through; the connection either
     * succeeds or fails.
     */
    private class ConnectThread extends Thread {


        private UsbDevice device = null;
        private String deviceName = null;

        private UsbDeviceConnection connection = null;
        private UsbEndpoint inEndpoint = null;
        private UsbEndpoint outEndpoint = null;
        private UsbInterface usbInterface;


        public ConnectThread(String usbDeviceName) {
            deviceName = usbDeviceName;
            device = null;
            connection = null;
            usbInterface = null;
        }

        public void run() {
            ZLogger.i(" BEGIN mConnectThread");
            // The device is chosen in this order: the first device that isDeviceAccepted allows
            // when no name was given, otherwise the device with the given name, and finally
            // previousUsbDevice.
            setName("ConnectThread");
            device = null;
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

            if (TextUtils.isEmpty(deviceName)) {
                ZLogger.d("UsbDeviceName is empty. Trying to find Gp device...");
                for (String pseudoName : deviceList.keySet()) {
                    UsbDevice currentDevice = deviceList.get(pseudoName);
                    if (isDeviceAccepted(currentDevice)) {
                        device = currentDevice;
                        break;
                    }
                }
            } else {
                ZLogger.d("UsbDeviceName not empty. Trying to open it..." + deviceName);
                device = deviceList.get(deviceName);
            }
            if ((device == null) && (previousUsbDevice != null)) {
                ZLogger.d("use previousUsbDevice instead, " + previousUsbDevice.getDeviceName());
                device = previousUsbDevice;
            }
            if (device != null) {
                ZLogger.d(device.toString());
                // The device is remembered before the permission check, so a later connect()
                // triggered by the permission broadcast can find it again through the fallback.
                previousUsbDevice = device;
                // Without permission the thread ends right after the request. The state stays
                // STATE_CONNECTING until the permission receiver calls connect() or stop().
                if (!usbManager.hasPermission(device)) {

                    ZLogger.w("no permission, start to request permission");
                    UsbDevice currentUsbDevice = device;
                    device = null;
                    PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
                    // The request is sent only for devices that isDeviceAccepted allows. Otherwise
                    // no broadcast follows and the port stays in STATE_CONNECTING.
                    if (isDeviceAccepted(currentUsbDevice)) {
                        usbManager.requestPermission(currentUsbDevice, pi);
                    }
                } else {

                    // Open a connection to the device.

                    connection = usbManager.openDevice(device);

                    if (connection != null) {
                        // Reset the ConnectThread because we're done
                        synchronized (UsbPort.this) {
                            connectThread = null;
                        }
                        // Search the interfaces for one with both endpoints.
                        int count = device.getInterfaceCount();
                        UsbInterface tempIf;
                        for (int i = 0; i < count; i++) {
                            tempIf = device.getInterface(i);
                            // Only HID-class interfaces are claimed, with force set to true. Other
                            // interfaces are just logged.
                            if (tempIf.getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                                // Looking for HID interface
                                ZLogger.i(">> " + tempIf.toString());
                                if (connection.claimInterface(tempIf, true)) {
                                    // Looking for endpoints
                                    for (int j = 0; j < tempIf.getEndpointCount(); j++) {
                                        UsbEndpoint tmpEndPoint = tempIf.getEndpoint(j);
                                        // Under the USB address format, bit 7 gives the direction:
                                        // 0x02 is OUT endpoint 2 and 0x82 is IN endpoint 2. Any
                                        // other endpoint is ignored.
                                        if (tmpEndPoint.getAddress() == 0x02) {
                                            outEndpoint = tmpEndPoint;
                                            ZLogger.i(String.format(Locale.US, "address=0x%02X, type=%d, direction=%d", tmpEndPoint.getAddress(), tmpEndPoint.getType(), tmpEndPoint.getDirection()));
                                        } else if (tmpEndPoint.getAddress() == 0x82) {
                                            inEndpoint = tmpEndPoint;
                                            ZLogger.i(String.format(Locale.US, "address=0x%02X, type=%d, direction=%d", tmpEndPoint.getAddress(), tmpEndPoint.getType(), tmpEndPoint.getDirection()));
                                        } else {
                                            ZLogger.v(String.format(Locale.US, "address=0x%02X, type=%d, direction=%d", tmpEndPoint.getAddress(), tmpEndPoint.getType(), tmpEndPoint.getDirection()));
                                        }
                                    }
                                }
                                // Endpoints for writing and reading are found
                                if ((inEndpoint != null) && (outEndpoint != null)) {
                                    usbInterface = tempIf;
                                    break;
                                }
                            } else {
                                ZLogger.v(tempIf.toString());
                            }
                        }
                        if (usbInterface != null) {
                            UsbPort.this.connected(connection, usbInterface, inEndpoint, outEndpoint);
                            return;
                        } else {
                            ZLogger.w("no found special interface");
                            // connectThread is already cleared, so stop() would not close it
                            cancel();
                        }
                        // The state becomes STATE_DISCONNECTED before stop() runs. stop() then
                        // finds the state unchanged and tears down the receiver and any threads.
                        onConnectionFailed();
                        UsbPort.this.stop();
                    } else {
                        onConnectionFailed();
                        UsbPort.this.stop();
                    }
                }

            } else {
                // No device was found and there was no earlier one to fall back on, so the port is
                // stopped. stop() moves the state from STATE_CONNECTING to STATE_DISCONNECTED and
                // notifies the callback.
                ZLogger.w("Cannot find usb device");
                UsbPort.this.stop();
            }
        }

        /**
         * Releases the interface only if one was chosen, then closes the connection. After a
         * successful hand-off this thread is no longer referenced by the port, so the open
         * connection belongs to the ConnectedThread.
         */
        public void cancel() {
            try {
                if (connection != null) {
                    if (usbInterface != null) {
                        connection.releaseInterface(usbInterface);
                    }
                    connection.close();
                    connection = null;
                }
            } catch (Exception e) {
                ZLogger.e(e.toString());
            }
        }

    }
}
