/*
 * Checks HrpTransportLayer and its packet format, partly over loopback UDP. The first test opens
 * the layer on a free local port, acts as the peer with its own DatagramSocket and steps through
 * four exchanges: an incoming packet that is delivered and ACKed, an outgoing packet compared byte
 * for byte, a corrupted packet refused in silence, and the intact packet then accepted. The other
 * tests feed HrpTransportPacket.builder broken input, check the CRC8 and CRC16 check values, and
 * probe HrpPayload's bound on reads. START_OTA is the payload they share.
 */
package com.realsil.sdk.hrp.core.transportlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.realsil.sdk.hrp.core.BaseDataChannel;
import com.realsil.sdk.hrp.core.algorithm.CRC16;
import com.realsil.sdk.hrp.core.algorithm.CRC8;
import com.realsil.sdk.hrp.core.module.HrpModule;
import com.realsil.sdk.hrp.core.module.profile.OtaEvent;
import com.realsil.sdk.hrp.core.protocol.HrpEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HrpTransportLayerTest {
    // start OTA: group 0x73, entry 0, 6-byte address + 3 rounds
    private static final byte[] START_OTA = HrpEvent.encode((byte) 0x73, 0,
            new byte[]{1, 2, 3, 4, 5, 6, 3, 0, 0, 0});

    @Test
    public void packetCrossesUdpBothWaysAndCorruptOneIsRefused() throws Exception {
        // The probe takes a free loopback port and closes at once, leaving the port for the layer.
        // The peer then sends to that port as the app address.
        InetAddress local = InetAddress.getByName("127.0.0.1");
        int port;
        try (DatagramSocket probe = new DatagramSocket(0, local)) {
            port = probe.getLocalPort();
        }
        // The callback runs on the layer's threads, so packets pass through a blocking queue. A
        // latch released on STATE_CONNECTED tells the test when the layer is ready.
        final BlockingQueue<HrpTransportPacket> delivered = new LinkedBlockingQueue<>();
        final CountDownLatch connected = new CountDownLatch(1);
        HrpTransportLayer layer = new HrpTransportLayer(RuntimeEnvironment.getApplication(),
                new HrpTransportLayer.LayerCallback() {
                    @Override
                    public void onDataReceive(HrpTransportPacket packet) {
                        delivered.add(packet);
                    }

                    @Override
                    public void onConnectionStateChanged(int state) {
                        if (state == BaseDataChannel.STATE_CONNECTED) {
                            connected.countDown();
                        }
                    }
                });
        InetSocketAddress app = new InetSocketAddress(local, port);
        try (DatagramSocket peer = new DatagramSocket(0, local)) {
            // With a 3 s timeout, a reply that never comes fails with SocketTimeoutException
            // instead of hanging the test.
            peer.setSoTimeout(3000);
            assertTrue(layer.connect("127.0.0.1", String.valueOf(port)));
            assertTrue(connected.await(5, TimeUnit.SECONDS));

            // peer -> app with both CRCs: delivered and ACKed {rxSeq, txSeq}
            send(peer, app, HrpTransportPacket.encode((byte) 0, (byte) 0x10, HrpModule.PROFILE, (byte) 0,
                    true, true, START_OTA));
            HrpTransportPacket in = delivered.poll(3, TimeUnit.SECONDS);
            assertNotNull(in);
            assertEquals(HrpModule.PROFILE, in.getModuleId());
            assertEquals(0x73, in.getHrpPayload().getCmdGroup());
            assertEquals(0, in.getHrpPayload().getCmdEntry());
            assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, in.getHrpPayload().getPayloadArray(0, 6));
            // The rounds bytes 3, 0, 0, 0 after the 6-byte address read as 3, so the low byte
            // comes first.
            assertEquals(3, in.getHrpPayload().getPayloadInt(6));
            // The peer sent txSeq 0 and rxSeq 0x10, so the ACK echoes them as {0x10, 0x00}.
            assertArrayEquals(new byte[]{0x10, 0x00}, receive(peer));

            // app -> peer: txSeq = peer rxSeq + 1, rxSeq = peer txSeq, sync 'Z', len, no CRCs, module 3
            layer.sendData(HrpModule.PROFILE, OtaEvent.prepareStartResult((byte) 0));
            // The whole frame is compared, so a change in sequence numbering, header layout or
            // payload encoding fails here.
            assertArrayEquals(new byte[]{0x11, 0x00, 0x5A, 0x0A, 0x00, 0x00, 0x03, 0x00, 0x00,
                    (byte) 0x82, 0x01, 0x00, 0x01, 0x00, 0x00}, receive(peer));
            // The peer acknowledges the app's packet with {0x00, 0x11} before the next exchange.
            send(peer, app, new byte[]{0x00, 0x11});

            // a payload byte flipped: CRC16 fails, nothing delivered, no ACK
            byte[] next = HrpTransportPacket.encode((byte) 1, (byte) 0x11, HrpModule.PROFILE, (byte) 0,
                    true, true, START_OTA);
            byte[] corrupt = next.clone();
            // length - 3 is the last payload byte, just before the two trailing CRC16 bytes.
            // Flipping its low bit breaks only the CRC16.
            corrupt[corrupt.length - 3] ^= 0x01;
            send(peer, app, corrupt);
            assertNull(delivered.poll(1, TimeUnit.SECONDS));
            // Silence is the expected outcome, so the wait is cut to 300 ms. The timeout exception
            // is the passing path, and fail runs only if a datagram arrives.
            peer.setSoTimeout(300);
            try {
                fail("answered a corrupt packet: " + Arrays.toString(receive(peer)));
            } catch (SocketTimeoutException expected) {
                // refused silently
            }

            // the same packet intact is taken
            peer.setSoTimeout(3000);
            // The intact packet keeps the same sequence numbers, peer txSeq 1 and rxSeq 0x11, and
            // is taken and ACKed as {0x11, 0x01}.
            send(peer, app, next);
            assertNotNull(delivered.poll(3, TimeUnit.SECONDS));
            assertArrayEquals(new byte[]{0x11, 0x01}, receive(peer));
        } finally {
            // Disconnects in finally, so the layer's socket is closed even when an assertion
            // fails.
            layer.disconnect();
        }
    }

    @Test
    public void parseRefusesBrokenPacketsAndKeepsTheHeaderFields() {
        // Built with txSeq 1, rxSeq 2, module TESTER and seq id 5, so the parsed header fields can
        // be checked one by one.
        byte[] good = HrpTransportPacket.encode((byte) 1, (byte) 2, HrpModule.TESTER, (byte) 5,
                true, true, START_OTA);
        HrpTransportPacket packet = HrpTransportPacket.builder(good);
        assertNotNull(packet);
        // module ids above 0x1F, such as TESTER (0x3F), survive encoding
        assertEquals(HrpModule.TESTER, packet.getModuleId());
        assertEquals(5, packet.getSeqId());
        assertArrayEquals(START_OTA, packet.getPayload());

        byte[] badHeader = good.clone();
        badHeader[7] = 1; // reserved byte under the CRC8
        byte[] badSync = good.clone();
        // Changes the sync byte away from 0x5A, the byte 'Z' the first test expects.
        badSync[2] = 0x5B;
        assertNull(HrpTransportPacket.builder(badHeader));
        assertNull(HrpTransportPacket.builder(badSync));
        // A packet cut to its first 8 bytes must be refused as well.
        assertNull(HrpTransportPacket.builder(Arrays.copyOf(good, 8)));
        // without CRCs, a datagram shorter than its length field is a cut packet
        byte[] plain = HrpTransportPacket.encode((byte) 1, (byte) 2, HrpModule.PROFILE, (byte) 0,
                false, false, START_OTA);
        assertNotNull(HrpTransportPacket.builder(plain));
        // Dropping the last 4 bytes of a packet without CRCs leaves less data than its length
        // field claims, so it is refused.
        assertNull(HrpTransportPacket.builder(Arrays.copyOf(plain, plain.length - 4)));

        // the CRCs the peer must use: CRC-8 poly 0x07 init 0, CRC-16 CCITT-FALSE
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        // Check values over the ASCII string 123456789: 0xF4 for this CRC-8 and 0x29B1 for CRC-16
        // CCITT-FALSE.
        assertEquals((byte) 0xF4, CRC8.calcCrc8(check));
        assertEquals(0x29B1, CRC16.calcCrc16(check));
    }

    @Test
    public void payloadByteBeyondTheEndIsNotRead() {
        // The payload holds 10 bytes, the 6 address bytes and 3, 0, 0, 0, so index 9 is the last
        // one and reads 0.
        HrpPayload payload = HrpPayload.builder(START_OTA);
        assertEquals(0, payload.getPayloadByte(9)); // the last one
        try {
            // Index 10 is one past the end and must throw NumberFormatException.
            payload.getPayloadByte(10);
            fail();
        } catch (NumberFormatException expected) {
            // the guard's answer, not an ArrayIndexOutOfBoundsException
        }
    }

    private static void send(DatagramSocket peer, InetSocketAddress app, byte[] data) throws Exception {
        peer.send(new DatagramPacket(data, data.length, app));
    }

    private static byte[] receive(DatagramSocket peer) throws Exception {
        // A 512-byte buffer is enough for the frames in these tests. copyOf trims it to the
        // datagram's real length, so arrays compare exactly.
        DatagramPacket packet = new DatagramPacket(new byte[512], 512);
        peer.receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }
}
