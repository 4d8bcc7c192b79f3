/*
 * Carries data over UDP: a background thread binds a socket to the given host and port, passes
 * each datagram's bytes to the callback and remembers the sender as the reply target. sendData
 * sends to that remembered address from a fresh socket, so nothing can be sent until a datagram
 * has arrived. State changes go through changeState, which also informs the callback, and
 * disconnect stops the thread by flag and by closing the shared socket.
 */
package com.realsil.sdk.hrp.core;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.DataConverter;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Locale;

public class UDPChannel extends BaseDataChannel {
    private Context mContext;

    private String host = null;
    private int port = 0;

    /**
     * Written by the receive thread and closed from disconnect on the caller's thread, hence
     * volatile.
     */
    private volatile DatagramSocket socket = null;
    private DatagramPacket packet = null;
    /**
     * Datagrams longer than 4096 bytes are truncated to this size on receive.
     */
    private byte[] receiveBuffer = new byte[4096];
    private RxThread rxThread = null;
    private WifiManager wifiManager;
    private WifiManager.MulticastLock multicastLock;

    /**
     * Source of the most recent datagram; null until one arrives, which makes sendData return
     * false.
     */
    private InetAddress destAddress;
    private int remotePort;

    public UDPChannel(Context context, DataChannelCallback callback) {
        super(callback);
        mContext = context;

        if (null != mContext) {
            wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (null != wifiManager) {
                multicastLock = wifiManager.createMulticastLock("UDP WIFI");
            }
        }
    }

    @Override
    public synchronized boolean sendData(byte[] data) {
        if (data == null) {
            return true;
        }
        if (destAddress == null) {
            ZLogger.w("mDestInetAddress == null");
            return false;
        }
        ZLogger.v(String.format(Locale.US, "<< %s", DataConverter.bytes2Hex(data)));
        DatagramPacket pac = new DatagramPacket(data, data.length, destAddress, remotePort);
        DatagramSocket s;

        try {
            // Each send uses a new socket, so the packet leaves from a system-chosen port rather
            // than the port the receive thread listens on; the finally block closes it whether the
            // send succeeds or fails.
            s = new DatagramSocket();
        } catch (SocketException e) {
            ZLogger.e("create DatagramSocket failed: " + e.toString());
            e.printStackTrace();
            return false;
        }
        try {
            s.send(pac);
        } catch (IOException e) {
            ZLogger.e("send failed: " + e.toString());
            e.printStackTrace();
            return false;
        } finally {
            s.close();
        }
        return true;
    }

    /**
     * Always returns true; a bind failure shows up later only as a state change from
     * STATE_CONNECTING to STATE_DISCOONNECTED on the thread.
     */
    public boolean connect(String host, int port) {
        ZLogger.d(String.format(Locale.US, "%s:%d", host, port));
        this.host = host;
        this.port = port;
        rxThread = new RxThread();
        rxThread.start();
        return true;
    }

    @Override
    public void disconnect() {
        ZLogger.d("disconnect");
        // The flag alone could leave the thread waiting up to the receive timeout; closing the
        // socket makes a blocked receive fail at once and ends the loop.
        if (rxThread != null) {
            rxThread.cancel();
            rxThread = null;
        }
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    public void changeState(int state) {
        super.changeState(state);
        if (mCallback != null) {
            mCallback.onConnectionStateChanged(mState);
        }
    }

    private class RxThread extends Thread {
        private volatile boolean cancelled = false;

        @Override
        public void run() {
            changeState(STATE_CONNECTING);
            logD("[UDP]<< " + host + " :" + port);
            // The address is used as the local bind address, not a remote peer, so the socket is
            // never connected.
            InetSocketAddress socketAddress = new InetSocketAddress(host, port);
            try {
                socket = new DatagramSocket(socketAddress);
                // receive() times out so the cancel flag gets checked regularly
                socket.setSoTimeout(15000);
            } catch (SocketException e) {
                ZLogger.e(e.toString());
                release();
                return;
            }
            ZLogger.d("isBound:" + socket.isBound());
            ZLogger.d("isClosed:" + socket.isClosed());
            ZLogger.d("isConnected:" + socket.isConnected());
            changeState(STATE_CONNECTED);
            packet = new DatagramPacket(receiveBuffer, receiveBuffer.length);
            // The multicast lock is held only while each receive waits and is released in finally
            // even when receive throws.
            while (!Thread.currentThread().isInterrupted() && !cancelled) {
                try {
                    if (multicastLock != null) {
                        multicastLock.acquire();
                    }
                    socket.receive(packet);
                    if (packet == null) {
                        ZLogger.w("mDatagramPacket == null");
                    } else {
                        // The sender is recorded even for an empty datagram, so an empty packet
                        // still sets the reply target.
                        destAddress = packet.getAddress();
                        remotePort = packet.getPort();
                        ZLogger.v(String.format(">> %s", packet.getAddress().getHostAddress()));
                        if (packet.getLength() == 0) {
                            ZLogger.w("mDatagramPacket == null || mDatagramPacket.getLength() == 0");
                        } else if (!cancelled) {
                            // A copy is needed because the buffer is reused by the next receive;
                            // offset 0 and length 5, for example, yield a 5-byte array.
                            byte[] received = Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength());
                            if (mCallback != null) {
                                mCallback.onReceiveData(received);
                            }
                        }
                        // receive shrinks the packet length to the last datagram's size, so
                        // without this reset later datagrams would be cut to that size.
                        packet.setLength(receiveBuffer.length);
                    }
                } catch (IOException e) {
                    // Timeouts loop back to recheck the cancel flag; any other error ends the
                    // thread.
                    if (e instanceof SocketTimeoutException) {
                        continue;
                    }
                    e.printStackTrace();
                    ZLogger.e("Rx: " + e.toString());
                    if (socket != null) {
                        ZLogger.v(String.format("isBound:%b, isClosed:%b, isConnected:%b", socket.isBound(), socket.isClosed(), socket.isConnected()));
                    }
                    break;
                } finally {
                    if (multicastLock != null) {
                        multicastLock.release();
                    }
                }
            }
            release();
        }

        /**
         * Reached on bind failure and on loop exit; closes the socket and reports the disconnected
         * state to the callback.
         */
        private void release() {
            if (socket != null) {
                socket.close();
            }
            changeState(STATE_DISCOONNECTED);
            logD("[UDP]<< disconnected");
        }

        public void cancel() {
            cancelled = true;
        }
    }
}
