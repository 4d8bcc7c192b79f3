package com.realsil.stub.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.realsil.sdk.dfu.algorithm.CRC16;
import com.realsil.sdk.dfu.core.gatt.GattDfuProfile;
import com.realsil.sdk.dfu.image.DfuFileBuilder;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for a Bluetooth LE device that takes firmware updates over GATT (the device side of
 * GattDfuTask's protocol). In app mode it offers the OTA service (enter-OTA, device info, MAC,
 * versions); in OTA mode also the DFU service (control point + data); in both the Battery Service
 * (level 100 unless a run sets it). Its BluetoothDevice carries the name it advertises. It
 * answers control-point writes with notifications {@code 10 opcode status ...} computed from what
 * it was sent, acks every write (status 13 for one longer than the link's MTU - 3), checks each
 * buffer's length and CRC (over the bytes as they arrived) when it offers buffer check, decrypts
 * the header and the first 16 bytes of each data packet when it has an AES key, checks each
 * image (id and length against the header of START_DFU) on VALIDATE,
 * drops the link on enter-OTA, activation and reset, and advertises while no client is connected.
 * Callbacks come on a thread of the device, never on the caller's.
 * <p>
 * Use: {@code @Config(shadows = ShadowDfuBluetoothGatt.class)}, then
 * {@code GattDfuDevice.attach("00:11:22:33:44:55")} before connecting, {@link #detachAll()} after.
 */
public class GattDfuDevice {
    private static final Map<String, GattDfuDevice> DEVICES = new ConcurrentHashMap<>();
    private static final UUID APP_VERSION = GattDfuProfile.Ota.OTA_APP_VERSION_CHARACTERISTIC_UUID;
    private static final UUID PATCH_VERSION = GattDfuProfile.Ota.OTA_PATCH_VERSION_CHARACTERISTIC_UUID;
    private static final UUID BATTERY_LEVEL = GattDfuProfile.Bas.BATTERY_LEVEL_CHARACTERISTIC;
    private static final String NAME = "DfuDevice";

    /** A client connection: its callback, its copy of the GATT database, its CCCD. */
    private static class Link {
        final BluetoothGattCallback callback;
        List<BluetoothGattService> services = Collections.emptyList();
        boolean connected;
        boolean notifying;
        int mtu = 23;

        Link(BluetoothGattCallback callback) {
            this.callback = callback;
        }
    }

    private final String mAddress;
    private final BluetoothDevice mDevice;
    private final ExecutorService mRadio;
    private final Map<BluetoothGatt, Link> mLinks = new ConcurrentHashMap<>();
    private final Thread mAdvertiser;
    private volatile boolean mAttached = true;

    private int mIcType = 5;
    private volatile int mBatteryLevel = 100;
    private boolean mBootInOtaMode;
    private volatile boolean mOtaMode;
    private int mPacketDelayMs;
    private int mLostPacket;
    private int mBufferCheckSize;
    private int mBufferCheckPacketSize;
    private int mBufferStart;
    private byte[] mAesKey;

    private byte[] mHeader;
    private int mImageId = -1;
    private ByteArrayOutputStream mPayload = new ByteArrayOutputStream();
    /** the data since the last buffer check, as it arrived */
    private ByteArrayOutputStream mRaw = new ByteArrayOutputStream();
    private int mPacketCount;
    private final Map<Integer, byte[]> mValidated = new ConcurrentHashMap<>();
    private final Map<Integer, byte[]> mActive = new ConcurrentHashMap<>();
    private volatile int mEnterOtaCount;
    private volatile int mConnectCount;

    /**
     * Attaches a device at the address: connectGatt() to it reaches this device.
     */
    public static GattDfuDevice attach(String address) {
        GattDfuDevice device = new GattDfuDevice(address);
        DEVICES.put(address, device);
        return device;
    }

    static GattDfuDevice find(String address) {
        return address == null ? null : DEVICES.get(address);
    }

    public static void detachAll() {
        for (GattDfuDevice device : DEVICES.values()) {
            device.mAttached = false;
            device.mAdvertiser.interrupt();
            device.mRadio.shutdownNow();
        }
        DEVICES.clear();
    }

    private GattDfuDevice(String address) {
        mAddress = address;
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        mRadio = Executors.newSingleThreadExecutor(r -> new Thread(r, "GattDfuDevice-" + address));
        ShadowBluetoothDevice shadowDevice = Shadow.extract(mDevice);
        // as a phone's stack names a device from its advertisement
        shadowDevice.setName(NAME);
        shadowDevice.setGattConnectionInterceptor(gatt ->
                onConnect(gatt, ((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback()));
        mAdvertiser = new Thread(this::advertise, "GattDfuDevice-adv-" + address);
        mAdvertiser.setDaemon(true);
        mAdvertiser.start();
    }

    /** ic type in the device info (default 5, bee2). */
    public GattDfuDevice setIcType(int icType) {
        mIcType = icType;
        return this;
    }

    /** Battery Service level, percent */
    public GattDfuDevice setBatteryLevel(int level) {
        mBatteryLevel = level;
        return this;
    }

    /** true: the device boots into OTA mode (offers the DFU service at once, work mode 16). */
    public GattDfuDevice setOtaMode(boolean otaMode) {
        mBootInOtaMode = otaMode;
        mOtaMode = otaMode;
        return this;
    }

    /** time the device takes to store one data packet */
    public GattDfuDevice setPacketDelayMs(int delayMs) {
        mPacketDelayMs = delayMs;
        return this;
    }

    /**
     * Offers buffer check (ic 4 and up): data in buffers of maxBufferSize bytes, each checked by
     * the CRC the host sends (0x0A) against what arrived.
     */
    public GattDfuDevice setBufferCheck(int maxBufferSize, int packetSize) {
        mBufferCheckSize = maxBufferSize;
        mBufferCheckPacketSize = packetSize;
        return this;
    }

    /** Encrypted transfers: AES-256 mode 0 with this key (the first 16 bytes of each packet). */
    public GattDfuDevice setAesKey(byte[] key) {
        mAesKey = key;
        return this;
    }

    /** the n-th data packet of an image (from 1) is acked but lost on the air */
    public GattDfuDevice losePacket(int n) {
        mLostPacket = n;
        return this;
    }

    /** header + payload of the image the device validated and activated, null if none */
    public byte[] getActiveImage(int imageId) {
        return mActive.get(imageId);
    }

    /** header + payload of a validated image still waiting for activation */
    public byte[] getValidatedImage(int imageId) {
        return mValidated.get(imageId);
    }

    public int getEnterOtaCount() {
        return mEnterOtaCount;
    }

    public int getConnectCount() {
        return mConnectCount;
    }

    public boolean isOtaMode() {
        return mOtaMode;
    }

    // ---------------------------------------------------------------- client calls

    void onConnect(BluetoothGatt gatt, BluetoothGattCallback callback) {
        final Link link = new Link(callback);
        mLinks.put(gatt, link);
        radio(() -> {
            // a link takes a while: the caller has its client in hand before the report
            try {
                // Every connect succeeds after a fixed 50 ms here. A real connectGatt() can fail
                // or time out, and then Android reports a disconnected state with an error status.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            mConnectCount++;
            link.connected = true;
            link.callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
    }

    void onDisconnect(BluetoothGatt gatt) {
        radio(() -> {
            Link link = mLinks.get(gatt);
            if (link != null && link.connected) {
                link.connected = false;
                link.callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    void onClose(BluetoothGatt gatt) {
        mLinks.remove(gatt);
    }

    boolean onDiscoverServices(BluetoothGatt gatt) {
        return call(gatt, link -> {
            link.services = buildServices();
            link.callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        });
    }

    List<BluetoothGattService> getServices(BluetoothGatt gatt) {
        Link link = mLinks.get(gatt);
        return link == null ? Collections.<BluetoothGattService>emptyList() : link.services;
    }

    boolean onWriteDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        final byte[] value = descriptor.getValue();
        return call(gatt, link -> {
            link.notifying = value != null && value.length > 0 && value[0] != 0;
            link.callback.onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
        });
    }

    boolean onRequestMtu(BluetoothGatt gatt, int mtu) {
        return call(gatt, link -> {
            // The MTU is capped at a fixed 247 on this device. A real peer answers with its own
            // limit, and Android reports the lower of the two sides' values.
            link.mtu = Math.min(mtu, 247);
            link.callback.onMtuChanged(gatt, link.mtu, BluetoothGatt.GATT_SUCCESS);
        });
    }

    boolean onRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        return call(gatt, link -> {
            characteristic.setValue(readValue(characteristic.getUuid()));
            link.callback.onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        });
    }

    boolean onWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // the caller reuses its buffer: take the bytes now
        final byte[] value = characteristic.getValue() == null ? null : characteristic.getValue().clone();
        return call(gatt, link -> {
            if (value != null && value.length > link.mtu - 3) {
                // longer than an ATT write can carry
                link.callback.onCharacteristicWrite(gatt, characteristic, 13);
                return;
            }
            UUID uuid = characteristic.getUuid();
            byte[] reply = null;
            boolean dropLink = false;
            if (GattDfuProfile.Ota.OTA_CONTROL_ENTER_OTA_MODE_CHARACTERISTIC.equals(uuid)) {
                dropLink = value != null && value.length > 0 && value[0] == 0x01;
            } else if (GattDfuProfile.Dfu.DFU_DATA_CHARACTERISTIC.equals(uuid)) {
                receiveData(value);
            } else if (GattDfuProfile.Dfu.DFU_CONTROL_POINT_CHARACTERISTIC.equals(uuid)) {
                reply = command(value);
                dropLink = value != null && value.length > 0 && (value[0] == 0x04 || value[0] == 0x05);
            }
            link.callback.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            if (reply != null && link.notifying) {
                characteristic.setValue(reply);
                link.callback.onCharacteristicChanged(gatt, characteristic);
            }
            if (dropLink) {
                reboot(value);
            }
        });
    }

    // ---------------------------------------------------------------- the device

    private interface LinkTask {
        void run(Link link);
    }

    /** false (not started) when the client is not connected */
    private boolean call(BluetoothGatt gatt, LinkTask task) {
        final Link link = mLinks.get(gatt);
        if (link == null || !link.connected) {
            return false;
        }
        radio(() -> {
            if (link.connected) {
                task.run(link);
            }
        });
        return true;
    }

    private void radio(Runnable runnable) {
        if (!mRadio.isShutdown()) {
            mRadio.execute(runnable);
        }
    }

    private List<BluetoothGattService> buildServices() {
        List<BluetoothGattService> services = new ArrayList<>();
        BluetoothGattService ota = new BluetoothGattService(GattDfuProfile.Ota.OTA_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        if (!mOtaMode) {
            ota.addCharacteristic(new BluetoothGattCharacteristic(GattDfuProfile.Ota.OTA_CONTROL_ENTER_OTA_MODE_CHARACTERISTIC,
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        for (UUID uuid : new UUID[]{GattDfuProfile.Ota.OTA_DEVICE_INFO_CHARACTERISTIC_UUID,
                GattDfuProfile.Ota.OTA_DEVICE_MAC_CHARACTERISTIC_UUID, PATCH_VERSION, APP_VERSION}) {
            ota.addCharacteristic(new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ));
        }
        services.add(ota);
        BluetoothGattService battery = new BluetoothGattService(GattDfuProfile.Bas.BATTERY_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        battery.addCharacteristic(new BluetoothGattCharacteristic(BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ));
        services.add(battery);
        if (mOtaMode) {
            BluetoothGattService dfu = new BluetoothGattService(GattDfuProfile.Dfu.DFU_SERVICE,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic controlPoint = new BluetoothGattCharacteristic(
                    GattDfuProfile.Dfu.DFU_CONTROL_POINT_CHARACTERISTIC,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            controlPoint.addDescriptor(new BluetoothGattDescriptor(GattDfuProfile.CLIENT_CHARACTERISTIC_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
            dfu.addCharacteristic(controlPoint);
            dfu.addCharacteristic(new BluetoothGattCharacteristic(GattDfuProfile.Dfu.DFU_DATA_CHARACTERISTIC,
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            services.add(dfu);
        }
        return services;
    }

    /** ic type, OTA v0, AES if keyed, buffer check if offered, mechanism 1, a 256 KiB temp buffer */
    private byte[] deviceInfo() {
        return DfuFileBuilder.deviceInfo(mIcType, 0, (mBufferCheckSize > 0 ? 0x04 : 0) | (mAesKey != null ? 0x01 : 0),
                1, mBufferCheckSize, 64,
                0, 0, 0, 0, mOtaMode ? 16 : 0);
    }

    private byte[] readValue(UUID uuid) {
        if (GattDfuProfile.Ota.OTA_DEVICE_INFO_CHARACTERISTIC_UUID.equals(uuid)) {
            return deviceInfo();
        }
        if (BATTERY_LEVEL.equals(uuid)) {
            return new byte[]{(byte) mBatteryLevel};
        }
        if (GattDfuProfile.Ota.OTA_DEVICE_MAC_CHARACTERISTIC_UUID.equals(uuid)) {
            // most significant byte first, in the order of the address
            String[] parts = mAddress.split(":");
            byte[] mac = new byte[6];
            for (int i = 0; i < 6; i++) {
                mac[i] = (byte) Integer.parseInt(parts[i], 16);
            }
            return mac;
        }
        int version = APP_VERSION.equals(uuid) ? activeVersion(768) : activeVersion(512);
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(version).array();
    }

    private int activeVersion(int imageId) {
        byte[] image = mActive.get(imageId);
        return image == null ? 0 : ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
    }

    private static int u16(byte[] value, int offset) {
        return (value[offset] & 0xFF) | ((value[offset + 1] & 0xFF) << 8);
    }

    private static int u32(byte[] value, int offset) {
        return ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt(offset);
    }

    private void receiveData(byte[] value) {
        if (mPacketDelayMs > 0) {
            try {
                Thread.sleep(mPacketDelayMs);
            } catch (InterruptedException e) {
                return;
            }
        }
        mPacketCount++;
        if (value != null && mHeader != null && mPacketCount != mLostPacket) {
            mRaw.write(value, 0, value.length);
            mPayload.write(decrypt(value, 0), 0, value.length);
        }
    }

    /** a copy with the 16 bytes from offset decrypted, when keyed and long enough */
    private byte[] decrypt(byte[] value, int offset) {
        byte[] plain = value.clone();
        if (mAesKey != null && value.length - offset >= 16) {
            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(mAesKey, "AES"));
                cipher.doFinal(value, offset, 16, plain, offset);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return plain;
    }

    /** handles a control-point command; the notification to send, or null */
    private byte[] command(byte[] value) {
        if (!mOtaMode || value == null || value.length == 0) {
            return null;
        }
        int opcode = value[0] & 0xFF;
        switch (opcode) {
            case 0x01: {
                // header (12 of the 16 bytes); a header of another ic is refused
                if (value.length < 17) {
                    return new byte[]{0x10, 0x01, 0x03};
                }
                mHeader = Arrays.copyOfRange(decrypt(value, 1), 1, 13);
                mImageId = u16(mHeader, 2);
                mPayload = new ByteArrayOutputStream();
                mRaw = new ByteArrayOutputStream();
                mPacketCount = 0;
                mBufferStart = 0;
                return new byte[]{0x10, 0x01, (byte) ((mHeader[0] & 0xFF) == mIcType ? 1 : 2)};
            }
            case 0x02: {
                // receive from offset (12 = payload byte 0): keep what came before it
                if (value.length >= 7 && mHeader != null && u16(value, 1) == mImageId) {
                    int kept = Math.min(Math.max(u32(value, 3) - 12, 0), mPayload.size());
                    byte[] payload = Arrays.copyOf(mPayload.toByteArray(), kept);
                    mPayload = new ByteArrayOutputStream();
                    mPayload.write(payload, 0, payload.length);
                    mRaw = new ByteArrayOutputStream();
                    mBufferStart = kept;
                }
                return null;
            }
            case 0x03: {
                boolean valid = value.length >= 3 && mHeader != null && u16(value, 1) == mImageId
                        && mPayload.size() == u32(mHeader, 8);
                if (valid) {
                    ByteArrayOutputStream image = new ByteArrayOutputStream();
                    image.write(mHeader, 0, 12);
                    image.write(mPayload.toByteArray(), 0, mPayload.size());
                    mValidated.put(mImageId, image.toByteArray());
                }
                return new byte[]{0x10, 0x03, (byte) (valid ? 1 : 5)};
            }
            case 0x06: {
                int id = value.length >= 3 ? u16(value, 1) : -1;
                int offset = id == mImageId && mHeader != null ? 12 + mPayload.size() : 0;
                ByteBuffer reply = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN);
                reply.put((byte) 0x10).put((byte) 0x06).put((byte) 1).putShort((short) activeVersion(id)).putInt(offset);
                return reply.array();
            }
            case 0x07:
                return new byte[]{0x10, 0x07, 1};
            case 0x09: {
                if (mIcType < 4 || mBufferCheckSize <= 0) {
                    return new byte[]{0x10, 0x09, 2};
                }
                ByteBuffer reply = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN);
                reply.put((byte) 0x10).put((byte) 0x09).put((byte) 1)
                        .putShort((short) mBufferCheckSize).putShort((short) mBufferCheckPacketSize);
                return reply.array();
            }
            case 0x0A: {
                // the buffer since the last check: kept when length and CRC match, else dropped
                if (value.length < 5 || mHeader == null) {
                    return new byte[]{0x10, 0x0A, 3};
                }
                byte[] payload = mPayload.toByteArray();
                byte[] raw = mRaw.toByteArray();
                mRaw = new ByteArrayOutputStream();
                int length = payload.length - mBufferStart;
                boolean valid = length == u16(value, 1)
                        && CRC16.calcCrc16(raw, 0, length) == u16(value, 3);
                if (valid) {
                    mBufferStart = payload.length;
                } else {
                    mPayload = new ByteArrayOutputStream();
                    mPayload.write(payload, 0, mBufferStart);
                }
                ByteBuffer reply = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN);
                reply.put((byte) 0x10).put((byte) 0x0A).put((byte) (valid ? 1 : 5)).putInt(12 + mBufferStart);
                return reply.array();
            }
            case 0x0D: {
                byte[] info = deviceInfo();
                byte[] reply = new byte[3 + info.length];
                reply[0] = 0x10;
                reply[1] = 0x0D;
                reply[2] = 1;
                System.arraycopy(info, 0, reply, 3, info.length);
                return reply;
            }
            case 0x04:
            case 0x05:
                return null;
            default:
                // the bee1 buffer commands (0x0B, 0x0C) are not offered
                return new byte[]{0x10, (byte) opcode, 2};
        }
    }

    /**
     * After enter-OTA (0x01 on the OTA characteristic), activation (0x04, with 0x01: stay in OTA
     * mode) or reset (0x05): drop every link and come back in the new mode.
     */
    private void reboot(byte[] command) {
        int opcode = command[0] & 0xFF;
        boolean enterOta = !mOtaMode;
        if (enterOta) {
            mEnterOtaCount++;
        } else if (opcode == 0x04) {
            mActive.putAll(mValidated);
        }
        mValidated.clear();
        mHeader = null;
        mImageId = -1;
        mOtaMode = enterOta || (opcode == 0x04 && command.length > 1 && command[1] == 0x01) || mBootInOtaMode;
        for (Map.Entry<BluetoothGatt, Link> entry : mLinks.entrySet()) {
            Link link = entry.getValue();
            if (link.connected) {
                link.connected = false;
                // 19: remote user terminated connection
                link.callback.onConnectionStateChange(entry.getKey(), 19, BluetoothProfile.STATE_DISCONNECTED);
            }
        }
    }

    private boolean hasLink() {
        for (Link link : mLinks.values()) {
            if (link.connected) {
                return true;
            }
        }
        return false;
    }

    /** every 100 ms without a link: an advertisement to every running LE scan */
    private void advertise() {
        byte[] name = NAME.getBytes();
        byte[] record = new byte[5 + name.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (name.length + 1);
        record[4] = 0x09;
        System.arraycopy(name, 0, record, 5, name.length);
        while (mAttached) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            if (hasLink()) {
                continue;
            }
            try {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
                for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowAdapter.getLeScanCallbacks())) {
                    // Every advertisement here has the fixed RSSI of -50. In a real scan the RSSI
                    // varies with the signal.
                    callback.onLeScan(mDevice, -50, record);
                }
                if (adapter.getBluetoothLeScanner() != null) {
                    ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
                    ScanResult result = new ScanResult(mDevice, ScanRecord.parseFromBytes(record), -50,
                            TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis()));
                    for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
                        callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }
            } catch (RuntimeException e) {
                // a scan started or stopped meanwhile: next round
            }
        }
    }
}
