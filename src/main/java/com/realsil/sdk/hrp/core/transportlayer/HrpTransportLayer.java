/*
 * Runs a stop-and-wait reliable link over a UDP channel. Outgoing payloads queue in sendQueue, and
 * a tx thread resends the head every second until a matching two-byte ack or a piggybacked rx
 * sequence removes it; after a retry limit it drops the head. Incoming frames are parsed,
 * acknowledged through the single pendingAck slot, and passed to an rx thread that delivers them
 * to LayerCallback. The UDP callback and both threads share the sequence counters and the queue,
 * mostly under the static lock. A header with both sequences 0xFF resets the numbering.
 */
package com.realsil.sdk.hrp.core.transportlayer;

import android.content.Context;
import android.text.TextUtils;

import com.realsil.sdk.core.base.BaseThread;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.DataConverter;
import com.realsil.sdk.hrp.core.DataChannelCallback;
import com.realsil.sdk.hrp.core.UDPChannel;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class HrpTransportLayer {
    /**
     * Static, so it is shared by every instance of this class.
     */
    private static final Object lock = new Object();
    private ArrayList<RemoteData> sendQueue = null;
    private RxThread rxThread;

    private LayerCallback layerCallback = null;
    public static final int MAX_SEQUENCE_ID = 0xFF;

    /**
     * Next tx sequence to stamp on an outgoing item; -1 until learned from the peer or reset.
     * lastRxSeq holds the tx sequence of the last accepted incoming frame; it serves as the rx
     * number in outgoing frames and to spot duplicates.
     */
    private int nextTxSeq = -1;
    private int lastRxSeq = -1;
    /**
     * At most one incoming frame waiting to be acknowledged; the tx thread sends and clears it
     * before each data send.
     */
    private RemoteData pendingAck = null;

    protected Context mContext;

    public HrpTransportLayer(Context ctx, LayerCallback callback) {
        mContext = ctx;
        layerCallback = callback;
        udpChannel = new UDPChannel(ctx, channelCallback);
        sendQueue = new ArrayList<>(100);
    }

    private TxThread txThread = null;
    private UDPChannel udpChannel = null;

    private Long lastTickNanos = System.nanoTime();

    private DataChannelCallback channelCallback = new DataChannelCallback() {
        @Override
        public void onReceiveData(byte[] value) {
            if (value == null) {
                return;
            }

            // Two-byte datagrams are acks; anything longer is a frame, and datagrams of one or
            // zero bytes are dropped.
            if (value.length == 2) {
                handleAck(value);
            } else if (value.length > 2) {
                handlePacket(value);
            }
        }

        @Override
        public void onConnectionStateChanged(int connectionState) {
            if (layerCallback != null) {
                layerCallback.onConnectionStateChanged(connectionState);
            }
        }
    };


    public boolean connect(String remoteIP, String remoteHostPort) {
        if (TextUtils.isEmpty(remoteIP)) {
            ZLogger.w("Ip should not null");
            return false;
        }
        if (TextUtils.isEmpty(remoteHostPort)) {
            ZLogger.w("port should not null");
            return false;
        }

        boolean connect;
        if (udpChannel == null) {
            udpChannel = new UDPChannel(this.mContext, channelCallback);
        }

        // A non-numeric port makes Integer.parseInt throw. The threads are started only once and
        // keep running even if the channel connect fails.
        connect = udpChannel.connect(remoteIP, Integer.parseInt(remoteHostPort));

        if (txThread == null) {
            txThread = new TxThread();
            txThread.start();
        }

        if (rxThread == null) {
            rxThread = new RxThread();
            rxThread.start();
        }

        return connect;

    }

    /**
     * Order matters: the channel is closed and nulled first, so a tx pass still running finds no
     * channel to send on. Then the thread is flagged to stop, pending sends are discarded and the
     * rx thread is cancelled. A later connect creates a new channel and new threads.
     */
    public void disconnect() {
        ZLogger.d("disconnect");
        if (null != udpChannel) {
            udpChannel.disconnect();
            udpChannel = null;
        }

        if (txThread != null) {
            txThread.stopTx();
            txThread = null;
        }

        synchronized (lock) {
            sendQueue.clear();
        }

        if (null != rxThread) {
            rxThread.cancel(true);
            rxThread.interrupt();
            rxThread = null;
        }
    }

    public void close() {
        ZLogger.d(true, "close");
        disconnect();
    }

    /**
     * Always returns true: the item is only queued, with its sequence numbers left at -1 until the
     * tx thread first sends it.
     */
    public boolean sendData(byte moduleId, byte[] cmd) {
        RemoteData item = new RemoteData(moduleId, cmd);
        synchronized (lock) {
            this.sendQueue.add(item);
        }
        return true;
    }

    private void handleAck(byte[] ack) {
        ZLogger.d(true, String.format("[ACK]>> %s", DataConverter.bytes2Hex(ack)));
        RemoteData item = null;
        synchronized (lock) {
            if (this.sendQueue.size() > 0) {
                item = this.sendQueue.get(0);
            }

            if (item != null) {
                // The ack's second byte must equal the head item's tx sequence; an item not yet
                // sent (-1) never matches. On a match the next tx sequence moves past it, e.g. an
                // ack for head 5 gives nextTxSeq 6.
                if (item.mTxSeq >= 0 && item.mTxSeq == (ack[1] & 0xff)) {
                    this.nextTxSeq = calcNextSN(item.mTxSeq);
                    this.sendQueue.remove(item);
                } else {
                    ZLogger.w(String.format("ignore ack, TX(%02X %02X)", item.mTxSeq, item.mRxSeq));
                }
            } else {
                ZLogger.v("no find pendding tx data");
            }
        }
    }

    private void handlePacket(byte[] packet) {
        ZLogger.d(">> " + DataConverter.bytes2Hex(packet));
        HrpTransportPacket hrpPacket = HrpTransportPacket.builder(packet);

        if (hrpPacket == null) {
            ZLogger.w(true, String.format("[ERR]>> %s", DataConverter.bytes2Hex(packet)));
            return;
        }

        ZLogger.d(">> " + hrpPacket.toString());

        RemoteData item = new RemoteData(hrpPacket.getModuleId(), packet[0] & 0xff, packet[1] & 0xff);

        // Both sequences 0xFF mark a reset: numbering restarts with nextTxSeq 0 and lastRxSeq
        // 0xFF, and the rx thread's queue is cleared before the reset frame itself is queued. A
        // repeated reset whose ack hasn't gone out yet is ignored.
        if (item.mTxSeq == MAX_SEQUENCE_ID && item.mRxSeq == MAX_SEQUENCE_ID) {
            if (pendingAck != null && pendingAck.mTxSeq == MAX_SEQUENCE_ID && pendingAck.mRxSeq == MAX_SEQUENCE_ID) {
                ZLogger.d("reset command already received, and ack not send over, ignore");
                return;
            }

            ZLogger.d("RESET ...");
            synchronized (lock) {
                pendingAck = item;
            }
            nextTxSeq = 0;
            lastRxSeq = MAX_SEQUENCE_ID;
            if (rxThread != null) {
                rxThread.clearQueue();
                rxThread.addQueue(hrpPacket);
            } else {
                ZLogger.w("RxThread not started");
            }
            return;
        }

        // While an ack is still owed, further frames are dropped without being acked.
        if (this.pendingAck != null) {
            ZLogger.w(true, String.format(Locale.US, "[IGNORE]>>currentACK no empty, txSeq=%d, rxSeq=%d", pendingAck.mRxSeq, pendingAck.mTxSeq));
            return;
        }
        // The slot is filled before the duplicate check, so a repeated frame is still acknowledged
        // but is not delivered twice.
        this.pendingAck = item;

        if (lastRxSeq == item.mTxSeq) {
            ZLogger.w(true, String.format(Locale.US, "[IGNORE]>> %s\ntxSeq=%02x, rxSeq=%02x", DataConverter.bytes2Hex(packet), nextTxSeq, lastRxSeq));
            return;
        }

        syncSeq(item.mTxSeq, item.mRxSeq);

        if (rxThread != null) {
            rxThread.addQueue(hrpPacket);
        } else {
            ZLogger.w("RxThread not started");
        }
    }


    /**
     * The incoming rx sequence acts as a piggybacked ack: if it equals the head item's tx
     * sequence, the head is removed and nextTxSeq advances. If nextTxSeq is still -1, numbering
     * starts one past the peer's rx value, e.g. rxSeq 3 gives 4.
     */
    private void syncSeq(int txSeq, int rxSeq) {
        RemoteData item = null;

        synchronized (lock) {
            if (this.sendQueue.size() > 0) {
                item = this.sendQueue.get(0);
            }
            if (item != null) {
                if (item.mTxSeq == rxSeq) {
                    this.sendQueue.remove(item);
                    this.nextTxSeq = calcNextSN(this.nextTxSeq);
                }
            }

            if (this.nextTxSeq < 0) {
                this.nextTxSeq = calcNextSN(rxSeq);
            }
        }

        this.lastRxSeq = txSeq;
    }

    /**
     * Sequence numbers run from 0 to 254 and wrap, keeping 0xFF free for reset: 254 becomes 255
     * after masking, and 255 % 255 gives 0.
     */
    public int calcNextSN(int val) {
        return simpleSN((val + 1) & 0xFF);
    }


    public int simpleSN(int val) {
        int sn = 0xff & val;
        sn = sn % (MAX_SEQUENCE_ID);
        return sn;
    }

    public void discardSendingPacket() {
        synchronized (lock) {
            this.sendQueue.clear();
        }
    }

    /**
     * Order of each pass: send any owed ack, then send the queue head, then sleep 1 s after a data
     * send or 100 ms when idle. The head stays queued until an ack removes it, so each pass
     * resends it.
     */
    private class TxThread extends Thread {
        private Boolean stopped = false;
        private RemoteData current = null;
        private RemoteData previous = null;
        private int retryCount = 0;

        @Override
        public void run() {
            ZLogger.d(true, "TxThread is run");

            while (!this.isInterrupted() && !isStopped()) {
                // if ack exists, send directly
                sendAck();
                current = null;

                synchronized (lock) {
                    if (sendQueue.size() > 0) {
                        current = sendQueue.get(0);
                    }
                }
                if (current != null) {
                    ZLogger.v(String.format(Locale.US, "<< [PAK %d] start %s",
                            retryCount, DataConverter.bytes2Hex(current.payload)));
                    lastTickNanos = System.nanoTime();

                    // The same numbered item is resent with a growing count; after the first send
                    // plus 30 resends it is dropped and the sequence moves on, and continue skips
                    // the sleep.
                    if (Objects.equals(previous, current)) {
                        if (retryCount >= 30) {
                            ZLogger.w("retrainsTimes:" + retryCount + " >= MAX_RETRAINS_TIMES: " + 30);
                            nextTxSeq = calcNextSN(current.mTxSeq);
                            synchronized (lock) {
                                sendQueue.remove(current);
                            }
                            continue;
                        } else {
                            retryCount++;
                        }
                    } else {
                        retryCount = 0;
                    }

                    sendPacket(current);
                    previous = current;

                    long duration = System.nanoTime() - lastTickNanos;
                    ZLogger.v(String.format(Locale.US, "<< [PAK %d] end (%s)",
                            retryCount, formatDuration(duration / 1000)));

                    lastTickNanos = System.nanoTime();
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                } else {
                    retryCount = 0;
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                }
            }

            ZLogger.d(true, "TxThread stop");
        }

        private void sendAck() {
            // The ack echoes the received pair swapped, rx byte first, which matches handleAck's
            // check of byte 1 against a sent tx sequence.
            RemoteData ack = pendingAck;
            if (ack == null) {
                return;
            }

            ZLogger.v(String.format(Locale.US, "<< [ACK] start (%s)", ack.toString()));

            lastTickNanos = System.nanoTime();
            sendData(new byte[]{(byte) (ack.mRxSeq & 0xff), (byte) (ack.mTxSeq & 0xff)});
            // a reset that came in meanwhile replaced it and still needs its own ack
            synchronized (lock) {
                if (pendingAck == ack) {
                    pendingAck = null;
                }
            }

            long duration = System.nanoTime() - lastTickNanos;
            ZLogger.v(String.format(Locale.US, "<< [ACK] end (%s)", formatDuration(duration / 1000)));

            lastTickNanos = System.nanoTime();
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }

        private boolean sendPacket(RemoteData txItem) {
            // Numbers are stamped once, on first send, and stored in the item, so resends reuse
            // the same pair.
            if (txItem.mTxSeq < 0) {
                txItem.mTxSeq = nextTxSeq;
            }
            if (txItem.mRxSeq < 0) {
                txItem.mRxSeq = lastRxSeq;
            }

            byte[] packet = HrpTransportPacket.encode((byte) (txItem.mTxSeq & 0xff),
                    (byte) (txItem.mRxSeq & 0xff), txItem.moduleId,
                    (byte) 0, false, false, txItem.payload);
            return sendData(packet);
        }

        private boolean sendData(byte[] packet) {
            UDPChannel channel = udpChannel;
            if (channel != null) {
                return channel.sendData(packet);
            } else {
                ZLogger.w("mUDPClient != null");
                return false;
            }
        }

        private boolean isStopped() {
            synchronized (this.stopped) {
                return this.stopped;
            }
        }

        public void stopTx() {
            synchronized (this.stopped) {
                stopped = true;
            }
        }


    }

    /**
     * Called with elapsed nanoseconds divided by 1000; the magnitude chooses the unit suffix.
     */
    private static String formatDuration(long duration) {
        if (duration >= 1000000) {
            return String.format(Locale.US, "%.2f sec", duration / 1000.0f);
        } else if (duration >= 1000) {
            return String.format(Locale.US, "%.2f msec", duration / 1000.0f);
        } else {
            return String.format(Locale.US, "%d nsec", duration);
        }
    }


    public interface LayerCallback {
        void onDataReceive(HrpTransportPacket packet);

        void onConnectionStateChanged(int connectionState);
    }

    /**
     * Takes queued frames and hands each non-null one to layerCallback on this thread until
     * cancelled or interrupted.
     */
    private class RxThread extends BaseThread<HrpTransportPacket> {
        @Override
        public void run() {
            ZLogger.d(true, "RxThread is running...");
            while (!Thread.currentThread().isInterrupted() && !isCanceled()) {
                final HrpTransportPacket packet = take();
                if (packet != null) {
                    if (layerCallback != null) {
                        layerCallback.onDataReceive(packet);
                    }
                }
            }
            ZLogger.d(true, "RxThread stop");
        }
    }

}
