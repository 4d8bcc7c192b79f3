/*
 * Connects an HRP transport link to the application. Outgoing data is sent under the profile
 * module. Incoming packets are filtered down to a start-OTA command, which is forwarded to the
 * LayerCallback together with the transport's connection state changes. The transport layer is
 * built in the constructor, and connect builds it again if close has dropped it. After close,
 * sendData returns false until connect is called again.
 */
package com.realsil.sdk.dfu.quality.hrp;

import android.content.Context;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.hrp.core.module.HrpModule;
import com.realsil.sdk.hrp.core.transportlayer.HrpPayload;
import com.realsil.sdk.hrp.core.transportlayer.HrpTransportLayer;
import com.realsil.sdk.hrp.core.transportlayer.HrpTransportPacket;

public class HrpApplicationLayer {

    protected Context mContext;
    private LayerCallback appCallback;
    private HrpTransportLayer transportLayer;

    public interface LayerCallback {
        void onStartOta(byte[] advAddr, int testTimes);

        void onConnectionStateChanged(int state);
    }

    public HrpApplicationLayer(Context context, LayerCallback callback) {
        this.mContext = context;
        this.appCallback = callback;
        // transportCallback is a field initializer, so it already holds its object when the
        // constructor body passes it here.
        this.transportLayer = new HrpTransportLayer(this.mContext, this.transportCallback);
    }

    public boolean connect(String ip, String port) {
        if (transportLayer == null) {
            transportLayer = new HrpTransportLayer(this.mContext, this.transportCallback);
        }
        return transportLayer.connect(ip, port);
    }

    public void disconnect() {
        if (transportLayer != null) {
            transportLayer.disconnect();
        }
    }

    public void close() {
        if (transportLayer != null) {
            transportLayer.close();
            // Nulling the reference is what makes a later connect build a fresh transport layer;
            // disconnect keeps the same instance and only drops the link.
            transportLayer = null;
        }
    }

    public boolean sendData(byte[] data) {
        if (transportLayer != null) {
            // module 3: OTA
            return transportLayer.sendData(HrpModule.PROFILE, data);
        }

        return false;
    }

    private HrpTransportLayer.LayerCallback transportCallback = new HrpTransportLayer.LayerCallback() {
        @Override
        public void onDataReceive(HrpTransportPacket packet) {
            handlePacket(packet);
        }

        @Override
        public void onConnectionStateChanged(int state) {
            if (appCallback != null) {
                appCallback.onConnectionStateChanged(state);
            }
        }
    };

    private void handlePacket(HrpTransportPacket packet) {
        // Packets from any other module are logged and dropped before their payload is read.
        if (packet.getModuleId() != HrpModule.PROFILE) {
            ZLogger.w(true, "ignore module:" + packet.getModuleId());
            return;
        }

        HrpPayload payload = packet.getHrpPayload();
        // Only payloads in command group 115 go on; other groups, and packets without a payload,
        // are ignored without a log.
        if (payload != null && payload.getCmdGroup() == 115) {
            handlePayload(payload);
        }
    }

    private void handlePayload(HrpPayload payload) {
        ZLogger.v(payload.toString());
        // Only entry 0 is acted on; any other entry is logged by the line above and then ignored.
        int cmdEntry = payload.getCmdEntry();
        // entry 0: start OTA, payload = 6-byte address + test times
        if (cmdEntry == 0) {
            byte[] address = payload.getPayloadArray(0, 6);
            int testTimes = payload.getPayloadInt(6);
            if (appCallback != null) {
                appCallback.onStartOta(address, testTimes);
            } else {
                ZLogger.w("no callback registed");
            }
        }
    }
}
