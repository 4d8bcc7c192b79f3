package com.realsil.stub.hrp;

import com.realsil.sdk.dfu.quality.QualityPrefHelper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the HRP test host (a PC or test rig, another program on the network) that drives
 * the phone's HRP remote test over UDP. It speaks the packet format of hrp.core on its own:
 * {@code [txSeq][rxSeq] 'Z' [len u16] [flags] [module] 00 00 [CRC8] payload [CRC16]}, all
 * little-endian, CRC-8 poly 0x07 init 0 over bytes 2..8, CRC-16 CCITT-FALSE over bytes 2 up to the
 * CRC16. It sends the start-OTA command (module 3, group 0x73, entry 0: the device address least
 * significant byte first, then the rounds as int32) to the phone's address and port that the app's
 * HRP settings hold (the phone's own network address), resends it every second until the phone
 * ACKs it, ACKs every packet of the phone with {@code {rxSeq, txSeq}} and
 * keeps the payloads of the phone's packets (its events) for {@link #nextEvent}.
 */
public class HrpHost {
    private final DatagramSocket mSocket;
    private final InetSocketAddress mPhone;
    private final BlockingQueue<byte[]> mEvents = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> mAcks = new LinkedBlockingQueue<>();
    private final Thread mReceiver;
    private int mTxSeq;
    private volatile int mLastPhoneTxSeq;

    /** a host that talks to the phone at the HRP address and port of the app's settings */
    public HrpHost() throws SocketException {
        QualityPrefHelper prefs = QualityPrefHelper.getInstance();
        mPhone = new InetSocketAddress(prefs.getHrpUdpIp(), Integer.parseInt(prefs.getHrpUdpPort()));
        mSocket = new DatagramSocket();
        mReceiver = new Thread(this::receive, "HrpHost");
        mReceiver.setDaemon(true);
        mReceiver.start();
    }

    /**
     * Sends start-OTA for the device at {@code address} ("AA:BB:CC:DD:EE:FF") and {@code rounds};
     * true once the phone has ACKed it.
     */
    public boolean startOta(String address, int rounds) throws IOException, InterruptedException {
        String[] parts = address.split(":");
        ByteBuffer params = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 5; i >= 0; i--) {
            params.put((byte) Integer.parseInt(parts[i], 16));
        }
        params.putInt(rounds);
        ByteBuffer payload = ByteBuffer.allocate(15).order(ByteOrder.LITTLE_ENDIAN);
        payload.put((byte) 0x73).putShort((short) 0).putShort((short) 10).put(params.array());
        byte[] packet = packet(mTxSeq, mLastPhoneTxSeq, 3, payload.array());
        mTxSeq = (mTxSeq + 1) % 255;
        for (int attempt = 0; attempt < 5; attempt++) {
            send(packet);
            byte[] ack = mAcks.poll(1, TimeUnit.SECONDS);
            if (ack != null && (ack[1] & 0xFF) == (packet[0] & 0xFF)) {
                return true;
            }
        }
        return false;
    }

    /** the payload of the phone's next packet, e.g. {@code 82 01 00 01 00 00}; null on timeout */
    public byte[] nextEvent(long timeoutMs) throws InterruptedException {
        return mEvents.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public void close() {
        mReceiver.interrupt();
        mSocket.close();
    }

    private void receive() {
        byte[] buffer = new byte[1024];
        while (!mSocket.isClosed()) {
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            try {
                mSocket.receive(datagram);
            } catch (IOException e) {
                return;
            }
            byte[] data = Arrays.copyOf(datagram.getData(), datagram.getLength());
            if (data.length == 2) {
                mAcks.add(data);
            } else if (data.length >= 9 && data[2] == 'Z') {
                int flags = data[5] & 0xFF;
                int start = (flags & 0x01) != 0 ? 10 : 9;
                int end = (flags & 0x02) != 0 ? data.length - 2 : data.length;
                mLastPhoneTxSeq = data[0] & 0xFF;
                try {
                    send(new byte[]{data[1], data[0]});
                } catch (IOException e) {
                    return;
                }
                mEvents.add(Arrays.copyOfRange(data, start, end));
            }
        }
    }

    private void send(byte[] data) throws IOException {
        mSocket.send(new DatagramPacket(data, data.length, mPhone));
    }

    /** a packet with both CRCs, seqId 0 */
    private static byte[] packet(int txSeq, int rxSeq, int module, byte[] payload) {
        byte[] packet = new byte[9 + 1 + payload.length + 2];
        packet[0] = (byte) txSeq;
        packet[1] = (byte) rxSeq;
        packet[2] = 'Z';
        packet[3] = (byte) (packet.length - 5);
        packet[4] = (byte) ((packet.length - 5) >> 8);
        packet[5] = 0x03;
        packet[6] = (byte) module;
        packet[9] = crc8(packet, 2, 7);
        System.arraycopy(payload, 0, packet, 10, payload.length);
        int crc = crc16(packet, 2, packet.length - 4);
        packet[packet.length - 2] = (byte) crc;
        packet[packet.length - 1] = (byte) (crc >> 8);
        return packet;
    }

    private static byte crc8(byte[] data, int offset, int length) {
        int crc = 0;
        for (int i = offset; i < offset + length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return (byte) crc;
    }

    private static int crc16(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
            }
        }
        return crc;
    }
}
