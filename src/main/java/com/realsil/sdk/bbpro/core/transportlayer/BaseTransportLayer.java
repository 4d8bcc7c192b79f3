package com.realsil.sdk.bbpro.core.transportlayer;

import android.bluetooth.BluetoothDevice;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.DataConverter;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Framing, link state and command queue shared by the SPP and the GATT transport.
 * <p>
 * Frame (the same over RFCOMM and over the GATT characteristics, where a frame may be split over
 * several writes or notifications and is put together again from its length):
 * <pre>
 *   0xAA | type | length lo | length hi | body (length bytes)
 *   type 0x01 command, phone to headset: body = opcode (LE16) + parameters
 *   type 0x02 event,   headset to phone: body = event id (LE16) + parameters
 *   type 0x03 ack,     headset to phone: body = opcode of the command (LE16) + status (1 byte)
 * </pre>
 * Bytes before a sync byte 0xAA are skipped; frames of another type are dropped. The headset acks
 * every command. Commands are sent one at a time: the next one goes out when the ack of the
 * previous one arrived, or after {@link #ACK_TIMEOUT} ms.
 * <p>
 * The link state is reported as onConnectionStateChanged(device, true, 512) once the link is up,
 * and (device, false, 0) once on a failed connect, a drop or a disconnect.
 */
public abstract class BaseTransportLayer {
    public static final byte SYNC = (byte) 0xAA;
    public static final byte TYPE_COMMAND = 0x01;
    public static final byte TYPE_EVENT = 0x02;
    public static final byte TYPE_ACK = 0x03;
    public static final int HEADER_LENGTH = 4;

    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 256;
    public static final int STATE_CONNECTED = 512;

    protected static final long ACK_TIMEOUT = 2000;

    protected final List<TransportLayerCallback> mCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Volatile so sendCmd and getState can read it without a lock. Transitions happen under
     * synchronized (this).
     */
    protected volatile int mState = STATE_DISCONNECTED;
    protected BluetoothDevice mDevice;

    private final ByteArrayOutputStream mRxBuffer = new ByteArrayOutputStream();
    private final Object mAckLock = new Object();
    /**
     * -1 means no command awaits an ack. Guarded by mAckLock.
     */
    private int mPendingOpcode = -1;
    private Thread mSender;

    /**
     * Writes one whole frame to the link; called on the sender thread only.
     */
    protected abstract boolean writeFrame(byte[] frame);

    /**
     * Releases the link resources (socket, gatt); called once when the link goes down.
     */
    protected abstract void closeLink();

    public int getState() {
        return mState;
    }

    /**
     * The device of the link, the last one's when it is down.
     */
    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /**
     * Queues the command payload (opcode + parameters). False when the link is not up.
     */
    public boolean sendCmd(byte[] payload) {
        // Read once into a local because onLinkDown may null mSender concurrently.
        Thread sender = mSender;
        // The sender reads the first 2 bytes as the opcode, so shorter payloads are refused.
        if (mState != STATE_CONNECTED || sender == null || payload == null || payload.length < 2) {
            ZLogger.w("sendCmd rejected, state=" + mState);
            return false;
        }
        // The queue is unbounded, so offer succeeds. Commands still queued when the sender stops
        // are lost with it.
        return ((CommandSender) sender).queue.offer(payload);
    }

    /**
     * Only the low 16 bits of the body length are written, so a body must be at most 65535 bytes.
     * For example, a 5-byte event body gives the header AA 02 05 00.
     */
    public static byte[] frame(byte type, byte[] body) {
        byte[] frame = new byte[HEADER_LENGTH + body.length];
        frame[0] = SYNC;
        frame[1] = type;
        frame[2] = (byte) (body.length & 0xFF);
        frame[3] = (byte) ((body.length >> 8) & 0xFF);
        System.arraycopy(body, 0, frame, HEADER_LENGTH, body.length);
        return frame;
    }

    protected void notifyConnectionState(BluetoothDevice device, boolean connected, int newState) {
        for (TransportLayerCallback callback : mCallbacks) {
            callback.onConnectionStateChanged(device, connected, newState);
        }
    }

    /**
     * The link is up: starts the sender and reports 512.
     */
    protected void onLinkUp() {
        synchronized (this) {
            // Only a connecting link can come up, so a late callback after a disconnect does
            // nothing.
            if (mState != STATE_CONNECTING) {
                return;
            }
            synchronized (mRxBuffer) {
                // Drops leftover bytes of a previous link so they cannot prefix the first new
                // frame.
                mRxBuffer.reset();
            }
            // The sender starts before the state becomes 512, so sendCmd never sees a connected
            // link without a sender.
            mSender = new CommandSender();
            mSender.start();
            mState = STATE_CONNECTED;
        }
        ZLogger.d("link up: " + mDevice);
        notifyConnectionState(mDevice, true, STATE_CONNECTED);
    }

    /**
     * The link failed, dropped or was closed: reports (false, 0) once.
     */
    protected void onLinkDown() {
        BluetoothDevice device;
        synchronized (this) {
            // The check and the state change happen under one lock, so concurrent failures report
            // the disconnect only once.
            if (mState == STATE_DISCONNECTED) {
                return;
            }
            mState = STATE_DISCONNECTED;
            if (mSender != null) {
                // Wakes the sender from take, wait or tryAcquire. Its loop then ends.
                mSender.interrupt();
                mSender = null;
            }
            device = mDevice;
            closeLink();
        }
        ZLogger.d("link down: " + device);
        // Listeners are notified outside the lock, so a callback may call connect again.
        notifyConnectionState(device, false, STATE_DISCONNECTED);
    }

    /**
     * Bytes from the link, in any pieces; complete frames are reported.
     */
    protected void receiveData(byte[] data, int length) {
        // Frames are collected under the buffer lock and dispatched after it, so callbacks never
        // run holding it.
        List<byte[]> frames = new java.util.ArrayList<>();
        synchronized (mRxBuffer) {
            mRxBuffer.write(data, 0, length);
            byte[] buf = mRxBuffer.toByteArray();
            int pos = 0;
            while (pos < buf.length) {
                if (buf[pos] != SYNC) {
                    pos++;
                    continue;
                }
                // An incomplete header or body stays buffered from pos. For example, AA 02 05 00
                // plus 2 body bytes waits for 3 more.
                if (buf.length - pos < HEADER_LENGTH) {
                    break;
                }
                int bodyLength = (buf[pos + 2] & 0xFF) | ((buf[pos + 3] & 0xFF) << 8);
                if (buf.length - pos < HEADER_LENGTH + bodyLength) {
                    break;
                }
                frames.add(Arrays.copyOfRange(buf, pos, pos + HEADER_LENGTH + bodyLength));
                pos += HEADER_LENGTH + bodyLength;
            }
            // Only the unparsed tail is kept. Skipped bytes before a sync byte are discarded.
            mRxBuffer.reset();
            mRxBuffer.write(buf, pos, buf.length - pos);
        }
        for (byte[] frame : frames) {
            dispatchFrame(frame[1], Arrays.copyOfRange(frame, HEADER_LENGTH, frame.length));
        }
    }

    private void dispatchFrame(byte type, byte[] body) {
        // An ack body is the opcode plus status, 3 bytes. Shorter acks fall through and are
        // dropped.
        if (type == TYPE_ACK && body.length >= 3) {
            AckPacket ack = new AckPacket((body[0] & 0xFF) | ((body[1] & 0xFF) << 8), body[2]);
            ZLogger.v(ack.toString());
            synchronized (mAckLock) {
                // Only the ack of the pending opcode releases the sender. Other acks still reach
                // the callbacks.
                if (mPendingOpcode == ack.getToAckId()) {
                    mPendingOpcode = -1;
                    mAckLock.notifyAll();
                }
            }
            for (TransportLayerCallback callback : mCallbacks) {
                callback.onAckReceive(ack);
            }
        } else if (type == TYPE_EVENT && body.length >= 2) {
            TransportLayerPacket packet = new TransportLayerPacket(body);
            ZLogger.v("event " + packet.getOpcode() + ": "
                    + DataConverter.bytes2HexWithSeparate(packet.getParameters()));
            for (TransportLayerCallback callback : mCallbacks) {
                callback.onDataReceive(packet);
            }
        } else {
            ZLogger.w("drop frame type " + type + ", body " + DataConverter.bytes2HexWithSeparate(body));
        }
    }

    /**
     * Sends queued commands one at a time, each waiting for its ack.
     */
    private class CommandSender extends Thread {
        final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();

        CommandSender() {
            super("bbpro-sender");
        }

        @Override
        public void run() {
            try {
                while (!isInterrupted()) {
                    byte[] payload = queue.take();
                    // Little-endian, so bytes 0x18 0x00 give opcode 24.
                    int opcode = (payload[0] & 0xFF) | ((payload[1] & 0xFF) << 8);
                    synchronized (mAckLock) {
                        // Set before writing so an ack arriving before the wait starts is not
                        // lost.
                        mPendingOpcode = opcode;
                    }
                    ZLogger.v("send command " + opcode + ": " + DataConverter.bytes2HexWithSeparate(payload));
                    if (!writeFrame(frame(TYPE_COMMAND, payload))) {
                        ZLogger.w("write failed, opcode=" + opcode);
                        // A failed write is not retried and no ack is awaited. The next command
                        // follows.
                        continue;
                    }
                    synchronized (mAckLock) {
                        // The loop re-checks after spurious wakeups and waits only the time left.
                        // After 2000 ms without an ack the sender moves on.
                        long end = System.currentTimeMillis() + ACK_TIMEOUT;
                        long left;
                        while (mPendingOpcode == opcode && (left = end - System.currentTimeMillis()) > 0) {
                            mAckLock.wait(left);
                        }
                        if (mPendingOpcode == opcode) {
                            ZLogger.w("no ack for opcode " + opcode);
                            mPendingOpcode = -1;
                        }
                    }
                }
            } catch (InterruptedException e) {
                ZLogger.v("sender stopped");
            }
        }
    }
}
