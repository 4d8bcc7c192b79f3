/*
 * Stand-in for a BBPro headset (RWS earbuds) at the far end of the SPP (RFCOMM) or GATT link of
 * com.realsil.sdk.bbpro, on Robolectric's BluetoothSocket and BluetoothGatt shadows. It parses the
 * frames the transports send (0xAA | type | length LE16 | body, see BaseTransportLayer), acks every
 * command and answers with the events of the headset protocol, computed from what it is sent and
 * from its own state (names, battery, EQ, language, motor, MFB...).
 */
package com.realsil.sdk.bbpro.standin;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Attach with {@link #attachSpp(BluetoothDevice)} or {@link #attachGatt(BluetoothDevice)} before the
 * phone connects, {@link #detach()} at the end of the test. One worker thread reads the link,
 * dispatches each command to the {@link CommandHandler} registered for its opcode (replace or add
 * handlers with {@link #setCommandHandler}) and writes every answer. Both sides survive disconnect /
 * reconnect cycles; {@link #dropLink()} drops the link from the headset's side. One link at a time:
 * a second RFCOMM link is served once the first one is closed. For another protocol on the same
 * link, subclass and override {@link #receive(byte[])} / use {@link #sendRaw(byte[])}.
 */
public class HeadsetStandIn {
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final UUID GATT_SERVICE = UUID.fromString("0000fd00-5245-414c-5445-4b4242505230");
    public static final UUID GATT_TX = UUID.fromString("0000fd01-5245-414c-5445-4b4242505230");
    public static final UUID GATT_RX = UUID.fromString("0000fd02-5245-414c-5445-4b4242505230");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected static final byte SYNC = (byte) 0xAA;
    protected static final byte TYPE_COMMAND = 1;
    protected static final byte TYPE_EVENT = 2;
    protected static final byte TYPE_ACK = 3;
    private static final int EQ_SEGMENT = 100;

    /** Answers one command; reply through {@link #ack} and {@link #event}. */
    public interface CommandHandler {
        void onCommand(HeadsetStandIn headset, int opcode, byte[] params);
    }

    // state of the headset
    public volatile String leName = "BBPro LE";
    public volatile String brEdrName = "BBPro";
    /** as BluetoothHelper.convertMac prints it; sent least significant byte first */
    public volatile String leAddress = "C0:12:34:56:78:9A";
    public volatile int primaryBattery = 90;
    public volatile int secondaryBattery = 80;
    public volatile byte rwsState = 1;
    public volatile byte rwsChannel = 0;
    public volatile byte passthrough = 0;
    public volatile int volume = 8;
    public volatile boolean advertising;
    public volatile byte language = 0;
    public volatile byte supportedLanguages = 0x03;
    public volatile byte eqSampleRate = 2;
    public volatile byte[] eq = new byte[204];
    public volatile int eqIndex = 0;
    public volatile int eqSupportedIndexes = 0x000F;
    public volatile boolean motorEnabled = true;
    public volatile boolean vibrating;
    public volatile int motorOnTime = 1000;
    public volatile int motorOffTime = 500;
    public volatile int motorCount = 3;
    public volatile byte mfb = 0;
    public volatile byte[] otaDeviceInfo = {0x01, 0x05, 0x00, 0x11, 0x22};
    /** DSP params event 515: setting index, sample rate, ROM, RAM, patch, EQ version (LE32) */
    public volatile byte[] dspParams = {0, 2, 0x01, 0x01, 0, 0, 0x02, 0x01, 0, 0, 0x03, 0x01, 0, 0, 0x04, 0x01, 0, 0};
    /** voice file streamed by cmd 11 data chunks, and the chunk flags in order */
    public final ByteArrayOutputStream voiceFile = new ByteArrayOutputStream();
    public final List<Integer> voiceChunkFlags = new ArrayList<>();
    /** command payloads (opcode + params) in the order received */
    public final List<byte[]> commands = new ArrayList<>();

    private final BluetoothDevice mDevice;
    private final Map<Integer, CommandHandler> mHandlers = new ConcurrentHashMap<>();
    private final Map<Integer, Byte> mAckStatus = new ConcurrentHashMap<>();
    private final LinkedBlockingQueue<byte[]> mIncoming = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<byte[]> mOutgoing = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream mRx = new ByteArrayOutputStream();
    private volatile CountDownLatch mVoiceDone = new CountDownLatch(1);
    private volatile boolean mRunning = true;
    private Thread mWorker;

    // GATT link
    private volatile BluetoothGatt mGatt;
    private volatile BluetoothGattCallback mPhoneCallback;
    private volatile BluetoothGattCharacteristic mRxCharacteristic;
    private volatile int mGattPiece = 20;
    private volatile boolean mGattConnected;

    /** a headset that is not attached yet: subclass it to add commands or another framing */
    public HeadsetStandIn(BluetoothDevice device) {
        mDevice = device;
        installDefaultHandlers();
    }

    public static HeadsetStandIn attachSpp(BluetoothDevice device) {
        return new HeadsetStandIn(device).startSpp();
    }

    public static HeadsetStandIn attachGatt(BluetoothDevice device) {
        return new HeadsetStandIn(device).startGatt();
    }

    /** answers RFCOMM connects to this device from now on */
    public HeadsetStandIn startSpp() {
        grantBluetooth();
        // the socket the phone will get: created here so the worker knows it
        mSppSocket = newSocket();
        mWorker = new Thread(new Runnable() {
            @Override
            public void run() {
                runSpp();
            }
        }, "headset-spp");
        mWorker.start();
        return this;
    }

    /** answers GATT connects to this device from now on */
    public HeadsetStandIn startGatt() {
        grantBluetooth();
        shadowOf(mDevice).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                onNewGatt(gatt);
            }
        });
        mWorker = new Thread(new Runnable() {
            @Override
            public void run() {
                runGatt();
            }
        }, "headset-gatt");
        mWorker.start();
        return this;
    }

    public void detach() {
        mRunning = false;
        if (mWorker != null) {
            mWorker.interrupt();
            try {
                mWorker.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void setCommandHandler(int opcode, CommandHandler handler) {
        mHandlers.put(opcode, handler);
    }

    /** status of later acks of this opcode (0 success, 1/2 not supported, 4 busy, 5 error) */
    public void setAckStatus(int opcode, byte status) {
        mAckStatus.put(opcode, status);
    }

    public void ack(int opcode, byte status) {
        send(TYPE_ACK, new byte[]{(byte) opcode, (byte) (opcode >> 8), status});
    }

    public void event(int eventId, byte... params) {
        byte[] body = new byte[2 + params.length];
        body[0] = (byte) eventId;
        body[1] = (byte) (eventId >> 8);
        System.arraycopy(params, 0, body, 2, params.length);
        send(TYPE_EVENT, body);
    }

    /** an incoming call: event 5 (type 0, number) twice, as the headset announces it */
    public void announceCaller(String number) {
        mVoiceDone = new CountDownLatch(1);
        synchronized (voiceFile) {
            voiceFile.reset();
            voiceChunkFlags.clear();
        }
        byte[] text = number.getBytes(Charset.forName("UTF-8"));
        byte[] params = new byte[1 + text.length];
        System.arraycopy(text, 0, params, 1, text.length);
        event(5, params);
        event(5, params);
    }

    /** waits for the last chunk of the voice file (flag 0 or 3) */
    public boolean awaitVoice(long timeoutMs) throws InterruptedException {
        return mVoiceDone.await(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public byte[] leAddressBytes() {
        String[] parts = leAddress.split(":");
        byte[] address = new byte[6];
        for (int i = 0; i < 6; i++) {
            address[i] = (byte) Integer.parseInt(parts[5 - i], 16);
        }
        return address;
    }

    private static void grantBluetooth() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    protected void send(byte type, byte[] body) {
        byte[] frame = new byte[4 + body.length];
        frame[0] = SYNC;
        frame[1] = type;
        frame[2] = (byte) body.length;
        frame[3] = (byte) (body.length >> 8);
        System.arraycopy(body, 0, frame, 4, body.length);
        sendRaw(frame);
    }

    /** bytes to the phone as they are, on the worker thread */
    protected void sendRaw(byte[] bytes) {
        mOutgoing.offer(bytes);
    }

    // ---------------------------------------------------------------- SPP

    private volatile BluetoothSocket mSppSocket;
    private volatile BluetoothSocket mServing;

    private BluetoothSocket newSocket() {
        ShadowBluetoothDevice.reset();
        try {
            return mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void runSpp() {
        while (mRunning) {
            BluetoothSocket socket = mSppSocket;
            if (!socket.isConnected()) {
                if (!pause()) {
                    return;
                }
                continue;
            }
            mServing = socket;
            mSppSocket = newSocket();   // the phone's next connect gets a fresh socket
            serve(socket);
            mServing = null;
        }
    }

    private void serve(BluetoothSocket socket) {
        ShadowBluetoothSocket shadow = shadowOf(socket);
        InputStream fromPhone = shadow.getOutputStreamSink();
        OutputStream toPhone = shadow.getInputStreamFeeder();
        byte[] buffer = new byte[1024];
        try {
            while (mRunning && socket.isConnected()) {
                byte[] frame;
                while ((frame = mOutgoing.poll()) != null) {
                    toPhone.write(frame);
                    toPhone.flush();
                }
                int available = fromPhone.available();
                if (available > 0) {
                    int length = fromPhone.read(buffer, 0, Math.min(available, buffer.length));
                    receive(Arrays.copyOf(buffer, length));
                } else if (!pause()) {
                    break;
                }
            }
        } catch (IOException e) {
            // the phone side is gone
        }
        try {
            toPhone.close();   // the phone's reader sees the end of the stream
        } catch (IOException ignored) {
        }
        clearLink();   // nothing of this link reaches the next one
    }

    /** the headset drops the link (out of range, powered off) */
    public void dropLink() throws IOException, InterruptedException {
        BluetoothGatt gatt = mGatt;
        if (gatt != null && mGattConnected) {
            shadowOf(gatt).notifyDisconnection(mDevice.getAddress());
            return;
        }
        BluetoothSocket socket = mServing;
        for (long end = System.currentTimeMillis() + 5000; socket == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(2);   // the worker has not picked up the new link yet
            socket = mServing;
        }
        if (socket == null) {
            throw new IllegalStateException("no link to drop");
        }
        socket.close();
    }

    private boolean pause() {
        try {
            Thread.sleep(2);
            return mRunning;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private void clearLink() {
        mOutgoing.clear();
        mIncoming.clear();
        mRx.reset();
    }

    // ---------------------------------------------------------------- GATT

    private void onNewGatt(final BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(GATT_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(GATT_TX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(GATT_RX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(rx);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(rx);
        mRxCharacteristic = rx;
        mPhoneCallback = shadow.getGattCallback();
        shadow.setGattCallback(new Relay());
        mGatt = gatt;
        mGattPiece = 20;
        mIncoming.offer(new byte[0]);   // the worker brings the link up
    }

    private void runGatt() {
        try {
            while (mRunning) {
                byte[] data = mIncoming.poll(2, TimeUnit.MILLISECONDS);
                BluetoothGatt gatt = mGatt;
                if (data != null && data.length == 0 && gatt != null && !mGattConnected) {
                    clearLink();
                    mGattConnected = true;
                    shadowOf(gatt).notifyConnection(mDevice.getAddress());
                } else if (data != null) {
                    receive(data);
                }
                byte[] frame;
                // Notifications go out whenever the link is up, whether or not the phone has
                // written the CCCD descriptor. A GATT server following the Bluetooth specification
                // sends notifications only after the client has enabled them there.
                while (mGattConnected && (frame = mOutgoing.poll()) != null) {
                    for (int pos = 0; pos < frame.length; pos += mGattPiece) {
                        mRxCharacteristic.setValue(Arrays.copyOfRange(frame, pos, Math.min(frame.length, pos + mGattPiece)));
                        mPhoneCallback.onCharacteristicChanged(gatt, mRxCharacteristic);
                    }
                }
            }
        } catch (InterruptedException e) {
            // detached
        }
    }

    /** passes the shadow's callbacks on to the phone and takes the phone's writes */
    private class Relay extends BluetoothGattCallback {
        /**
         * Only these five callbacks reach the phone. Any other callback the shadow invokes, such
         * as a characteristic or descriptor read, lands in the empty default methods, whereas on a
         * device the app's callback receives every callback.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == 0) {
                mGattConnected = false;
            }
            mPhoneCallback.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mPhoneCallback.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mPhoneCallback.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            mGattPiece = mtu - 3;
            mPhoneCallback.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (GATT_TX.equals(characteristic.getUuid())) {
                mIncoming.offer(characteristic.getValue().clone());
            }
            mPhoneCallback.onCharacteristicWrite(gatt, characteristic, status);
        }
    }

    // ---------------------------------------------------------------- commands

    /** bytes from the phone, in any pieces; called on the worker thread */
    protected void receive(byte[] data) {
        mRx.write(data, 0, data.length);
        byte[] buf = mRx.toByteArray();
        int pos = 0;
        while (buf.length - pos >= 4) {
            if (buf[pos] != SYNC) {
                pos++;
                continue;
            }
            int length = (buf[pos + 2] & 0xFF) | ((buf[pos + 3] & 0xFF) << 8);
            if (buf.length - pos < 4 + length) {
                break;
            }
            if (buf[pos + 1] == TYPE_COMMAND && length >= 2) {
                dispatch(Arrays.copyOfRange(buf, pos + 4, pos + 4 + length));
            }
            pos += 4 + length;
        }
        mRx.reset();
        mRx.write(buf, pos, buf.length - pos);
    }

    /** one command payload (opcode LE16 + params) */
    protected void dispatch(byte[] payload) {
        synchronized (commands) {
            commands.add(payload);
        }
        int opcode = (payload[0] & 0xFF) | ((payload[1] & 0xFF) << 8);
        byte[] params = Arrays.copyOfRange(payload, 2, payload.length);
        CommandHandler handler = mHandlers.get(opcode);
        if (handler == null) {
            ack(opcode, (byte) 2);   // not supported
        } else {
            handler.onCommand(this, opcode, params);
        }
    }

    /** ack with the status set for this opcode (default 0); true when it is 0 */
    private boolean ackOk(int opcode) {
        Byte status = mAckStatus.get(opcode);
        ack(opcode, status == null ? 0 : status);
        return status == null || status == 0;
    }

    private static byte[] le16(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    private byte[] nameEvent(byte type) {
        byte[] name = (type == 0 ? leName : brEdrName).getBytes(Charset.forName("UTF-8"));
        byte[] params = new byte[1 + name.length];
        params[0] = type;
        System.arraycopy(name, 0, params, 1, name.length);
        return params;
    }

    private void installDefaultHandlers() {
        final Map<Integer, CommandHandler> handlers = new HashMap<>();
        handlers.put(4, new CommandHandler() {   // MMI
            @Override
            public void onCommand(HeadsetStandIn headset, int opcode, byte[] params) {
                switch (params.length > 0 ? params[0] & 0xFF : -1) {
                    case 0x30: volume++; break;
                    case 0x31: volume--; break;
                    case 0x65: passthrough ^= 1; break;
                    case 0x74: rwsChannel ^= 1; break;
                    case 0xA0: advertising = true; break;
                    default: break;
                }
                ackOk(opcode);
            }
        });
        handlers.put(8, new CommandHandler() {   // tone
            @Override
            public void onCommand(HeadsetStandIn headset, int opcode, byte[] params) {
                ackOk(opcode);
            }
        });
        handlers.put(11, new CommandHandler() {  // TTS: 0 voice ready, 1 voice data, 2 connected
            @Override
            public void onCommand(HeadsetStandIn headset, int opcode, byte[] params) {
                if (!ackOk(opcode)) {
                    return;
                }
                if (params.length >= 1 && params[0] == 0) {
                    event(14, (byte) 0);   // send the voice now
                } else if (params.length >= 4 && params[0] == 1) {
                    int length = (params[2] & 0xFF) | ((params[3] & 0xFF) << 8);
                    synchronized (voiceFile) {
                        voiceChunkFlags.add((int) params[1]);
                        voiceFile.write(params, 4, Math.min(length, params.length - 4));
                    }
                    if (params[1] == 0 || params[1] == 3) {
                        mVoiceDone.countDown();
                    }
                }
            }
        });
        handlers.put(21, new CommandHandler() {  // get prompt language
            @Override
            public void onCommand(HeadsetStandIn headset, int opcode, byte[] params) {
                ackOk(opcode);
                event(23, language, supportedLanguages);
            }
        });
        handlers.put(22, new CommandHandler() {  // set prompt language
            @Override
            public void onCommand(HeadsetStandIn headset, int opcode, byte[] params) {
                if (ackOk(opcode) && params.length > 0) {
                    language = params[0];
                    event(23, language, supportedLanguages);
                }
            }
        });
        handlers.put(23, new CommandHandler() {  // get name [type]
            @Override
            public void onCommand(HeadsetStandIn headset, int opcode, byte[] params) {
                ackOk(opcode);
                event(24, nameEvent(params.length > 0 ? params[0] : 1));
            }
        });
        handlers.put(24, new CommandHandler() {  // get status [index]
            @Override
            public void onCommand(HeadsetStandIn headset, int opcode, byte[] params) {
                ackOk(opcode);
                byte index = params.length > 0 ? params[0] : 0;
                switch (index) {
                    case 0: event(25, index, rwsState); break;
                    case 1: event(25, index, rwsChannel); break;
                    case 2: event(25, index, (byte) primaryBattery, (byte) secondaryBattery); break;
                    case 3: event(25, index, passthrough); break;
                    default: break;
                }
            }
        });
        handlers.put(26, new CommandHandler() {  // set name [type][name]
            @Override
            public void onCommand(HeadsetStandIn headset, int opcode, byte[] params) {
                if (ackOk(opcode) && params.length > 0) {
                    String name = new String(params, 1, params.length - 1, Charset.forName("UTF-8"));
                    if (params[0] == 0) {
                        leName = name;
                    } else {
                        brEdrName = name;
                    }
                    event(24, nameEvent(params[0]));
                }
            }
        });
        handlers.put(261, new CommandHandler() { // get LE address
            @Override
            public void onCommand(HeadsetStandIn headset, int opcode, byte[] params) {
                ackOk(opcode);
                event(260, leAddressBytes());
            }
        });
        handlers.put(515, new CommandHandler() { // get DSP params
            @Override
            public void onCommand(HeadsetStandIn headset, int opcode, byte[] params) {
                ackOk(opcode);
                event(515, dspParams);
            }
        });
        handlers.put(516, new CommandHandler() { // set EQ [sample rate][data]
            @Override
            public void onCommand(HeadsetStandIn headset, int opcode, byte[] params) {
                if (ackOk(opcode) && params.length > 0) {
                    eqSampleRate = params[0];
                    eq = Arrays.copyOfRange(params, 1, params.length);
                }
            }
        });
        handlers.put(517, new CommandHandler() { // get EQ: event 516 segments [rate][flag][data]
            @Override
            public void onCommand(HeadsetStandIn headset, int opcode, byte[] params) {
                ackOk(opcode);
                byte[] data = eq;
                for (int pos = 0; pos < data.length || pos == 0; pos += EQ_SEGMENT) {
                    int end = Math.min(data.length, pos + EQ_SEGMENT);
                    byte flag = data.length <= EQ_SEGMENT ? (byte) 0xFF
                            : pos == 0 ? 1 : end == data.length ? 3 : (byte) 2;
                    byte[] segment = new byte[2 + end - pos];
                    segment[0] = eqSampleRate;
                    segment[1] = flag;
                    System.arraycopy(data, pos, segment, 2, end - pos);
                    event(516, segment);
                    if (end == data.length) {
                        break;
                    }
                }
            }
        });
        handlers.put(518, new CommandHandler() { // clear EQ
            @Override
            public void onCommand(HeadsetStandIn headset, int opcode, byte[] params) {
                if (ackOk(opcode)) {
                    eq = new byte[204];
                }
            }
        });
        handlers.put(519, new CommandHandler() { // get EQ setting index
            @Override
            public void onCommand(HeadsetStandIn headset, int opcode, byte[] params) {
                if (ackOk(opcode)) {
                    byte[] current = le16(eqIndex);
                    byte[] supported = le16(eqSupportedIndexes);
                    event(517, current[0], current[1], supported[0], supported[1]);
                }
            }
        });
        handlers.put(520, new CommandHandler() { // set EQ setting index [LE16]
            @Override
            public void onCommand(HeadsetStandIn headset, int opcode, byte[] params) {
                if (ackOk(opcode) && params.length >= 2) {
                    eqIndex = (params[0] & 0xFF) | ((params[1] & 0xFF) << 8);
                }
            }
        });
        handlers.put(1536, new CommandHandler() { // OTA device info
            @Override
            public void onCommand(HeadsetStandIn headset, int opcode, byte[] params) {
                if (ackOk(opcode)) {
                    event(1536, otaDeviceInfo);
                }
            }
        });
        CommandHandler motor = new CommandHandler() {
            @Override
            public void onCommand(HeadsetStandIn headset, int opcode, byte[] params) {
                if (!ackOk(opcode)) {
                    return;
                }
                switch (opcode) {
                    case 2816: motorEnabled = true; break;
                    case 2817: motorEnabled = false; break;
                    case 2818: motorEnabled = !motorEnabled; break;
                    case 2819: event(2816, (byte) (motorEnabled ? 1 : 0)); break;
                    case 2820:
                        if (params.length >= 5) {
                            motorOnTime = (params[0] & 0xFF) | ((params[1] & 0xFF) << 8);
                            motorOffTime = (params[2] & 0xFF) | ((params[3] & 0xFF) << 8);
                            motorCount = params[4] & 0xFF;
                            vibrating = motorEnabled;
                        }
                        break;
                    case 2821: vibrating = false; break;
                    case 2822: event(2817, (byte) (vibrating ? 1 : 0)); break;
                    case 2823: {
                        byte[] on = le16(motorOnTime);
                        byte[] off = le16(motorOffTime);
                        event(2818, on[0], on[1], off[0], off[1], (byte) motorCount);
                        break;
                    }
                    default: break;
                }
            }
        };
        for (int opcode = 2816; opcode <= 2823; opcode++) {
            handlers.put(opcode, motor);
        }
        handlers.put(3072, new CommandHandler() { // set MFB
            @Override
            public void onCommand(HeadsetStandIn headset, int opcode, byte[] params) {
                if (ackOk(opcode) && params.length > 0) {
                    mfb = params[0];
                }
            }
        });
        handlers.put(3073, new CommandHandler() { // get MFB
            @Override
            public void onCommand(HeadsetStandIn headset, int opcode, byte[] params) {
                ackOk(opcode);
                event(3077, mfb);
            }
        });
        mHandlers.putAll(handlers);
    }
}
