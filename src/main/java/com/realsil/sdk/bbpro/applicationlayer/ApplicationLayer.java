/*
 * Connects the app to a Bluetooth device over one of two transports and carries commands and
 * events between them. The connect type given at construction picks GATT (BLE) or SPP (BR/EDR),
 * and connect and sendCommand both branch on that fixed type. Outgoing packets are built by
 * CommandContract and all go through sendCommand, including the voice packets that TtsManager
 * produces through mTTSCallback. Incoming traffic enters through mTransportCallback: acks go to
 * processAckPacket and events to processDataPacket, and each result reaches either TtsManager or
 * the ApplicationLayerCallback. Two pieces of state outlive a single packet: funcationIndicator, a
 * bitmask refreshed from some acks, and tempAudioEqData, a buffer that collects split EQ reports.
 */
package com.realsil.sdk.bbpro.applicationlayer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.realsil.sdk.bbpro.BeeProManager;
import com.realsil.sdk.bbpro.ConstantParam;
import com.realsil.sdk.bbpro.core.protocol.CommandContract;
import com.realsil.sdk.bbpro.core.protocol.EventContract;
import com.realsil.sdk.bbpro.core.protocol.params.Parameters;
import com.realsil.sdk.bbpro.core.transportlayer.AckPacket;
import com.realsil.sdk.bbpro.core.transportlayer.BaseTransportLayer;
import com.realsil.sdk.bbpro.core.transportlayer.SppTransportLayer;
import com.realsil.sdk.bbpro.core.transportlayer.TransportLayerCallback;
import com.realsil.sdk.bbpro.core.transportlayer.TransportLayerPacket;
import com.realsil.sdk.bbpro.transportlayer.GattTransportLayer;
import com.realsil.sdk.bbpro.tts.TtsCallback;
import com.realsil.sdk.bbpro.tts.TtsManager;
import com.realsil.sdk.core.logger.ZLogger;

import java.io.UnsupportedEncodingException;

/**
 * Owns one transport of the chosen type plus the shared TtsManager; callers construct it, call
 * connect, then issue commands, and finish with destroy or release so the callback stops receiving
 * events.
 */
public class ApplicationLayer {
    private static final String TAG = "ApplicationLayer";
    private static final boolean D = true;

    /**
     * Bit flags combined in funcationIndicator; each is a distinct power of two (or zero for the
     * initial empty mask), so bits can be tested and set independently with & and |.
     */
    public static final int INDICATOR_FUNC_INIT = 0;
    public static final int INDICATOR_FUNC_EQ_INDEX = 1;
    public static final int INDICATOR_FUNC_OTA_OVER_SPP = 2;
    public static final int INDICATOR_FUNC_MOTOR= 4;
    public static final int INDICATOR_FUNC_TONE_AND_TALK= 8;

    private Context mContext;
    private TtsManager mTTS = null;
    private ApplicationLayerCallback mCallback;
    private GattTransportLayer mGattTransportLayer;
    private SppTransportLayer mSppTransportLayer;

    /**
     * Fixed at construction; a value other than TYPE_BLE or TYPE_BR_EDR makes connect and
     * sendCommand return false without touching any transport.
     */
    private int mConnectType;
    /**
     * Starts at INDICATOR_FUNC_INIT (0); processAckPacket sets or clears the EQ_INDEX,
     * OTA_OVER_SPP and MOTOR bits from the status of specific acks.
     */
    private int funcationIndicator = INDICATOR_FUNC_INIT;

    /**
     * Carries partial EQ data between successive DSP audio EQ report packets; null whenever no
     * report is in progress.
     */
    private byte[] tempAudioEqData;

    /**
     * Only the transport matching connectType is created here, which for SPP also registers
     * mTransportCallback; the TTS manager is fetched last so its callback is attached before any
     * TTS event can arrive.
     */
    public ApplicationLayer(Context context, int connectType, ApplicationLayerCallback callback) {
        mContext = context;
        mCallback = callback;
        mConnectType = connectType;

        if (connectType == ConstantParam.TYPE_BLE) {
            getGattTransportLayer();
        } else if (connectType == ConstantParam.TYPE_BR_EDR) {
            getSppTransportLayer();
        }

        getTtsManager();
    }

    /**
     * The language is passed straight to TtsManager and the method always returns 0, whatever
     * TtsManager does with it.
     */
    public int setTtsLanguage(byte language) {
        getTtsManager().setTtsLanguage(language);

        return 0;
    }

    public int getConnectType(){
        return mConnectType;
    }

    public int getFuncationIndicator(){
        return funcationIndicator;
    }

    /**
     * The socket argument is handed to whichever transport the connect type selected; an unknown
     * type returns false.
     */
    public boolean connect(BluetoothDevice device, BluetoothSocket bluetoothSocket) {
        if (mConnectType == ConstantParam.TYPE_BLE) {
            return getGattTransportLayer().connect(device, bluetoothSocket);
        } else if (mConnectType == ConstantParam.TYPE_BR_EDR) {
            return getSppTransportLayer().connect(device, bluetoothSocket);
        }

        return false;
    }

    /**
     * The app callback is dropped first so no events from the teardown reach the app.
     */
    public void destroy() {
        ZLogger.v("destroy");
        mCallback = null;
        if (mGattTransportLayer != null) {
            mGattTransportLayer.destory();
        }

        // The SPP instance is shared, so this layer unregisters its own callback before
        // disconnecting, then forgets the instance; a later lazy getter call would fetch and
        // register again.
        if (mSppTransportLayer != null) {
            mSppTransportLayer.unregister(mTransportCallback);

            mSppTransportLayer.disconnect();
            mSppTransportLayer = null;
        }
    }

    /**
     * For a layer whose connect was refused: its callbacks are dropped, the shared SPP link (in use
     * by another) stays up.
     */
    public void release() {
        mCallback = null;
        if (mSppTransportLayer != null) {
            mSppTransportLayer.unregister(mTransportCallback);
            mSppTransportLayer = null;
        }
    }

    /**
     * TTS is aborted before the link goes down; the app callback stays set, so the resulting
     * connection-state change is still reported.
     */
    public void disconnect() {
        ZLogger.v("disconnect");
        getTtsManager().abortTTS();
        if (mGattTransportLayer != null) {
            mGattTransportLayer.disconnect();
        }

        if (mSppTransportLayer != null) {
            mSppTransportLayer.disconnect();
        }
    }

    /**
     * Run when the remote side drops the link; only TTS playback is stopped, and the transports
     * are left as they are.
     */
    private void closePassive() {
        ZLogger.v("closePassive");
        getTtsManager().abortTTS();
    }

    /**
     * Created lazily, one per layer, with this layer's transport callback bound at construction.
     */
    private GattTransportLayer getGattTransportLayer() {
        if (mGattTransportLayer == null) {
            mGattTransportLayer = new GattTransportLayer(mTransportCallback);
        }
        return mGattTransportLayer;
    }


    /**
     * SppTransportLayer.getInstance returns a shared instance, so this layer registers its
     * callback rather than owning the transport; destroy and release undo that registration.
     */
    private SppTransportLayer getSppTransportLayer() {
        if (mSppTransportLayer == null) {
            mSppTransportLayer = SppTransportLayer.getInstance();
            mSppTransportLayer.register(mTransportCallback);
        }
        return mSppTransportLayer;
    }

    /**
     * Receives everything from the transport; each super call runs first, then the event is routed
     * inside this class.
     */
    private TransportLayerCallback mTransportCallback = new TransportLayerCallback() {
        @Override
        public void onConnectionStateChanged(BluetoothDevice device, boolean connected, int
                newState) {
            super.onConnectionStateChanged(device, connected, newState);

            // Either a false connected flag or a DISCONNECTED state counts as a drop, and TTS is
            // aborted before the app is told.
            if (!connected || newState == BaseTransportLayer.STATE_DISCONNECTED) {
                closePassive();
            }

            if (mCallback != null) {
                mCallback.onConnectionStateChanged(device, ApplicationLayer.this, connected,
                        newState);
            }
        }

        @Override
        public void onAckReceive(AckPacket packet) {
            super.onAckReceive(packet);
            processAckPacket(packet);
        }

        @Override
        public void onDataReceive(TransportLayerPacket packet) {
            super.onDataReceive(packet);
            // Any exception from parsing an event is logged here, so a malformed packet does not
            // propagate back into the transport.
            try {
                processDataPacket(packet);
            } catch (Exception e) {
                ZLogger.e(e.toString());
            }
        }

        @Override
        public void onError(int errCode) {
            super.onError(errCode);
            if (mCallback != null) {
                mCallback.onError(errCode);
            }
        }
    };

    /**
     * Turns TtsManager output into device commands, sent through the same sendCommand path as app
     * commands.
     */
    private TtsCallback mTTSCallback = new TtsCallback() {
        @Override
        public void onVoiceReady() {
            // Voice-ready is a CMD_TTS packet whose two parameter bytes are TTS_VOICE_READY and 0.
            byte[] payload = CommandContract.buildPacket(CommandContract.CMD_TTS,
                    new byte[]{CommandContract.TTS_VOICE_READY, 0});
            sendCommand(payload);
        }

        @Override
        public void onPacketReady(byte flag, byte[] voicePacket) {
            // Each encoded voice chunk is framed with the flag supplied by TtsManager and the
            // chunk's own length.
            byte[] payload = CommandContract.prepareSendTTSEncodeDataPacket(flag, voicePacket,
                    voicePacket.length);
            sendCommand(payload);
        }

        @Override
        public void onAbort() {
            super.onAbort();
        }

        @Override
        public void onError(int errorCode) {
            super.onError(errorCode);
        }
    };

    /**
     * Some acks update funcationIndicator before being forwarded; every case except a CMD_TTS ack
     * consumed by TtsManager ends by notifying the app callback if one is set.
     */
    private void processAckPacket(AckPacket packet) {
        int toAckId = packet.getToAckId();
        byte ackStatus = packet.getStatus();
        switch (toAckId) {
            // When TtsManager is in its origin state the ack answers an app-issued TTS command and
            // goes to the app; otherwise it drives the running TTS exchange.
            case CommandContract.CMD_TTS: {
                ZLogger.v("ACK-CMD_TTS");
                if (getTtsManager().getState() == TtsManager.STA_ORIGIN_STATE) {
                    if (mCallback != null) {
                        mCallback.onAckReceived(toAckId, ackStatus);
                    }
                } else {
                    getTtsManager().receiveAck(packet.getStatus());
                }
                break;
            }

            // Ack for the packet sent by getOtaDeviceInfo: status 1 or 2 clears the OTA_OVER_SPP
            // bit, status 0 sets it, and any other status leaves it alone.
            case 1536: {
                ZLogger.v("ACK-CMD_OTA_GET_DEVICE_INFO");
                if(ackStatus == 2
                        || ackStatus == 1){
                    if((this.funcationIndicator & INDICATOR_FUNC_OTA_OVER_SPP)==INDICATOR_FUNC_OTA_OVER_SPP) {
                        // XOR is applied only after the bit was found set, so it always clears and
                        // never sets.
                        this.funcationIndicator = this.funcationIndicator ^ INDICATOR_FUNC_OTA_OVER_SPP;
                    }
                }else if(ackStatus == 0){
                    if((this.funcationIndicator & INDICATOR_FUNC_OTA_OVER_SPP)!=INDICATOR_FUNC_OTA_OVER_SPP) {
                        this.funcationIndicator = this.funcationIndicator | INDICATOR_FUNC_OTA_OVER_SPP;
                    }
                }
                ZLogger.d(String.format("funcationIndicator= 0x%04X", this.funcationIndicator));

                if(mCallback != null){
                    mCallback.onAckReceived(toAckId, ackStatus);
                }
                break;
            }

            // Ack for getVibratorStatus, handled like the OTA case but on the MOTOR bit: with the
            // mask at 0x0006 and status 2 it becomes 0x0002.
            case 2819:{
                ZLogger.v("ACK-CMD_MOTOR_GET_STATUS");
                if(ackStatus == 2
                        || ackStatus == 1){
                    if((this.funcationIndicator & INDICATOR_FUNC_MOTOR)==INDICATOR_FUNC_MOTOR) {
                        this.funcationIndicator  = this.funcationIndicator ^ INDICATOR_FUNC_MOTOR;
                    }
                }else if(ackStatus == 0){
                    if((this.funcationIndicator & INDICATOR_FUNC_MOTOR)!=INDICATOR_FUNC_MOTOR) {
                        this.funcationIndicator  = this.funcationIndicator|INDICATOR_FUNC_MOTOR;
                    }
                }
                ZLogger.d(String.format("funcationIndicator= 0x%04X", this.funcationIndicator));

                if(mCallback != null) {
                    mCallback.onAckReceived(toAckId, ackStatus);
                }
                break;
            }

            // Ack for getAudioEqSettingIndex: with the mask at 0x0007 and status 1 it becomes
            // 0x0006; a later status 0 restores 0x0007.
            case 519:{
                ZLogger.v("ACK-CMD_DSP_GET_AUDIO_EQ_SETTING_IDX");
                if(ackStatus == 2
                        || ackStatus == 1){
                    if((this.funcationIndicator & INDICATOR_FUNC_EQ_INDEX)==INDICATOR_FUNC_EQ_INDEX) {
                        this.funcationIndicator  = this.funcationIndicator ^ INDICATOR_FUNC_EQ_INDEX;
                    }
                }else if(ackStatus == 0){
                    if((this.funcationIndicator & INDICATOR_FUNC_EQ_INDEX)!=INDICATOR_FUNC_EQ_INDEX) {
                        this.funcationIndicator  = this.funcationIndicator | INDICATOR_FUNC_EQ_INDEX;
                    }
                }
                ZLogger.d(String.format("funcationIndicator= 0x%04X", this.funcationIndicator));

                if(mCallback != null) {
                    mCallback.onAckReceived(toAckId, ackStatus);
                }
                break;
            }

            // Ack for setAudioEqSettingIndex; after forwarding it, the index is queried again, and
            // that query's ack refreshes the EQ_INDEX bit.
            case 520:{
                ZLogger.v("ACK-CMD_DSP_SET_AUDIO_EQ_SETTING_IDX");
                if(mCallback != null) {
                    mCallback.onAckReceived(toAckId, ackStatus);
                }
                getAudioEqSettingIndex();
                break;
            }

            // Acks with no special handling go to the app unchanged.
            default: {
                if(mCallback != null) {
                    mCallback.onAckReceived(toAckId, ackStatus);
                }
                break;
            }
        }
    }

    /**
     * Dispatches by opcode. Some parsers read getParameters and others getPayload; events whose
     * module check fails are logged and dropped, and unmatched opcodes go to onEventReported with
     * their raw parameters.
     */
    private void processDataPacket(TransportLayerPacket packet) {
        boolean eventResult = false;
        int opcode = packet.getOpcode();
        byte[] eventParams = packet.getParameters();
        byte[] payload = packet.getPayload();
        switch (opcode) {
            // Caller ID goes only to TtsManager, never to the app callback: type 0 is passed on as
            // a phone number and any other type as a name.
            case 5: {
                if(BeeProManager.isModuleSupported(1)) {
                    ZLogger.v(D, "EVENT_CALLER_ID");
                    EventContract.CallerId callerId = EventContract.CallerId.builderPacket(eventParams);
                    if (callerId != null) {
                        if (callerId.getType() == 0) {
                            getTtsManager().receiveCallerIdPhone(callerId.getCallerId());
                        } else {
                            getTtsManager().receiveCallerIdName(callerId.getCallerId());
                        }
                    }
                } else {
                    ZLogger.v("not supported TTS module");
                }
                break;
            }

            // The request type from the device is handed to TtsManager, which decides what to do
            // next.
            case 14: {
                if(BeeProManager.isModuleSupported(1)) {
                    ZLogger.v(D, ">> EVENT_REQ_TTS_ACTION");
                    EventContract.ReqTtsData action = EventContract.ReqTtsData.builderPacket(eventParams);
                    if (action != null) {
                        getTtsManager().processTtsReqAction(action.getType());
                    }
                }else{
                    ZLogger.v("not supported TTS module");
                }
                break;
            }

            case 15: {
                if(BeeProManager.isModuleSupported(1)) {
                    ZLogger.v(D, ">> EVENT_RESUME_TTS");
                    // TTS resumes only when the payload parses successfully; a failed parse leaves
                    // TtsManager untouched.
                    eventResult = EventContract.Resume.parse(payload);
                    if(eventResult){
                        getTtsManager().resume();
                    }
                }else{
                    ZLogger.v("not supported TTS module");
                }
                break;
            }

            // Handled without a module check: the TTS language is updated only when module 1 is
            // supported, but the app receives the report either way.
            case 23:{
                ZLogger.v(D, ">> EVENT_REPORT_PROMPT_LANGUAGE");
                EventContract.ReportPromptLan reportPromptLan = EventContract.ReportPromptLan.builder(payload);
                if(reportPromptLan != null) {
                    ZLogger.d(reportPromptLan.toString());
                    if(BeeProManager.isModuleSupported(1)) {
                        setTtsLanguage(reportPromptLan.getCurrentLanuage());
                    }else{
                        ZLogger.v("not supported TTS module");
                    }
                    if (mCallback != null) {
                        mCallback.onReceiveReportLan(reportPromptLan.getCurrentLanuage(),
                                reportPromptLan.getSupportedLanguage());
                    }
                }
                break;
            }

            // The raw name bytes are decoded as UTF-8 and trimmed; if there are no name bytes or
            // decoding fails, the app receives null along with the first parameter byte.
            case 24:{
                if(BeeProManager.isModuleSupported(4)) {
                    ZLogger.v(D, ">> EVENT_REPORT_NAME");
                    EventContract.ReportName reportName = EventContract.ReportName.builder(payload);
                    if (reportName != null) {
                        String name = null;
                        try {
                            if (reportName.name != null) {
                                name = new String(reportName.name, 0, reportName.name.length, "UTF-8");
                                ZLogger.d("name=" + name);
                                name = name.trim();
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        if (mCallback != null) {
                            mCallback.onReportName(eventParams[0], name);
                        }
                    }
                }else{
                    ZLogger.v("not supported function module");
                }
                break;
            }

            // Missing trailing status bytes are filled with 0: parameters {0x05} give (0x05, 0, 0)
            // and {0x05, 0x01} give (0x05, 0x01, 0); null or empty parameters produce no callback.
            case 25:{
                if(BeeProManager.isModuleSupported(4)) {
                    ZLogger.v(D, ">> EVENT_REPORT_STATUS");
                    if (eventParams != null) {
                        if (eventParams.length > 0) {
                            if (eventParams.length > 2) {
                                if (mCallback != null) {
                                    mCallback.onDeviceStatusChanged(eventParams[0],
                                            eventParams[1],
                                            eventParams[2]);
                                }
                            } else if (eventParams.length > 1) {
                                if (mCallback != null) {
                                    mCallback.onDeviceStatusChanged(eventParams[0],
                                            eventParams[1], (byte) 0x00);
                                }
                            } else {
                                if (mCallback != null) {
                                    mCallback.onDeviceStatusChanged(eventParams[0], (byte) 0x00,
                                            (byte) 0x00);
                                }
                            }
                        }
                    }
                }else{
                    ZLogger.v("not supported function module");
                }
                break;
            }

            // Raw DSP parameters are forwarded without parsing.
            case 515: {
                if(BeeProManager.isModuleSupported(4)) {
                    ZLogger.d(D, ">> EVENT_DSP_REPORT_PARAM");
                    if (mCallback != null) {
                        mCallback.onDspParamsReport(eventParams);
                    }
                }else{
                    ZLogger.v("not supported function module");
                }
                break;
            }

            // The idle event's parameters are likewise forwarded raw.
            case 513: {
                if(BeeProManager.isModuleSupported(4)) {
                    ZLogger.d(D, ">> EVENT_DSP_IDLE");
                    if (mCallback != null) {
                        mCallback.onDspIdle(eventParams);
                    }
                }else{
                    ZLogger.v("not supported function module");
                }
                break;
            }

            // Fragments are accumulated by parseEventDspReportAudioEq, and the app hears only
            // about a completed report.
            case 516: {
                if(BeeProManager.isModuleSupported(4)) {
                    ZLogger.d(D, ">> EVENT_DSP_REPORT_AUDIO_EQ");
                    parseEventDspReportAudioEq(eventParams);
                }else{
                    ZLogger.v("not supported function module");
                }
                break;
            }

            // Reports both the current index and the supported index set, as parsed from the
            // payload.
            case 517:{
                if(BeeProManager.isModuleSupported(4)) {
                    ZLogger.v(D, ">> EVENT_DSP_REPORT_AUDIO_SETTING_EQ_IDX");
                    EventContract.AudioEqSettingIndex audioEqSettingIndex = EventContract.AudioEqSettingIndex.builder(payload);
                    if (audioEqSettingIndex != null) {
                        ZLogger.d(audioEqSettingIndex.toString());
                        if (mCallback != null) {
                            mCallback.onDspAudioSettingIndexReport(audioEqSettingIndex.currentIndex, audioEqSettingIndex.supportedIndex);
                        }
                    }
                }else{
                    ZLogger.v("not supported function module");
                }
                break;
            }

            // Opcode 1536 here is the device-info event that carries the data; the ack with the
            // same id is handled separately in processAckPacket.
            case 1536:{
                if(BeeProManager.isModuleSupported(2)) {
                    ZLogger.v(D, ">> EVENT_OTA_GET_DEVICE_INFO");
                    if(mCallback != null) {
                        mCallback.onReportOtaDeviceInfo(eventParams);
                    }
                }else{
                    ZLogger.v("not supported ota module");
                }
                break;
            }

            // The LE address bytes are forwarded raw under the same module check as the OTA
            // device-info event.
            case 260: {
                if(BeeProManager.isModuleSupported(2)) {
                    ZLogger.v(D, ">> EVENT_LE_ADDR");
                    if(mCallback != null) {
                        mCallback.onReportLeAddr(eventParams);
                    }
                }else{
                    ZLogger.v("not supported ota module");
                }
                break;
            }

            // Only a first byte of 0x01 reads as enabled; any other value reads as disabled, and
            // an empty array produces no callback.
            case 2816:{
                if(BeeProManager.isModuleSupported(4)) {
                    ZLogger.v(D, ">> EVENT_REPORT_MOTOR_STATUS");
                    if (eventParams != null) {
                        if (eventParams.length > 0) {
                            if(mCallback != null) {
                                mCallback.onMotorStatusReport(eventParams[0]==0x01?true:false);
                            }
                        }
                    }
                }else{
                    ZLogger.v("not supported function module");
                }
                break;
            }

            // Uses the same single-byte rule as the motor status: 0x01 means true and anything
            // else means false.
            case 2817:{
                if(BeeProManager.isModuleSupported(4)) {
                    ZLogger.v(D, ">> EVENT_REPORT_MOTOR_VIBRATION_STATUS");
                    if (eventParams != null) {
                        if (eventParams.length > 0) {
                            if(mCallback != null) {
                                mCallback.onMotorVibrationStatusReport(eventParams[0]==0x01?true:false);
                            }
                        }
                    }
                }else{
                    ZLogger.v("not supported function module");
                }
                break;
            }

            case 2818:{
                if(BeeProManager.isModuleSupported(4)) {
                    ZLogger.v(D, ">> EVENT_REPORT_MOTOR_MODE_PARAMETERS");
                    if (eventParams !=null) {
                        // At least five bytes are required, and shorter reports are ignored; for
                        // example, bytes F4 01 64 00 03 give an on time of 500, an off time of 100
                        // and a count of 3.
                        if (eventParams.length > 4) {
                            if(mCallback != null) {
                                // little-endian 16-bit on/off times, then the vibration count
                                int pulseOnTime = (((eventParams[1]<<8&0xFF00) |(eventParams[0]&0xFF))&0xFFFF);
                                int pulseOffTime= (((eventParams[3]<<8&0xFF00) |(eventParams[2]&0xFF))&0xFFFF);
                                int vibratorCount = eventParams[4]&0xFF;
                                mCallback.onMotoModeParametersReport(pulseOnTime, pulseOffTime, vibratorCount);
                            }
                        }
                    }
                }else{
                    ZLogger.v("not supported function module");
                }
                break;
            }

            // All five key events share one callback, which receives the opcode itself as the key
            // identifier.
            case 3072:
            case 3073:
            case 3074:
            case 3075:
            case 3076:{
                if(BeeProManager.isModuleSupported(4)) {
                    ZLogger.v(D, ">> onToneAndTalkKeyEventReport"+opcode);
                    if(mCallback != null) {
                        mCallback.onToneAndTalkKeyEventReport(opcode);
                    }
                }else{
                    ZLogger.v("not supported function module");
                }
                break;
            }

            // Unlike the key events above it, this report skips the module check; only the first
            // parameter byte is passed on.
            case 3077:{
                ZLogger.v(D, ">> onToneAndTalkKeyEventReport"+opcode);
                if(eventParams!=null && eventParams.length>0) {
                    if(mCallback != null) {
                        mCallback.onToneAndTalkMfbSettingsReport(eventParams[0]);
                    }
                }
                break;
            }

            default: {
                if(mCallback != null){
                    mCallback.onEventReported(opcode, eventParams);
                }
                break;
            }
        }
    }

    /**
     * Fetched lazily, and every internal TTS use goes through here, so mTTSCallback is attached
     * before the first call into TtsManager.
     */
    private TtsManager getTtsManager() {
        if (mTTS == null) {
            mTTS = TtsManager.getInstance(mContext);
            mTTS.setCallback(mTTSCallback);
        }

        return mTTS;
    }

    /**
     * Rebuilds EQ data from a sequence of packets keyed by a flag; a packet that fails to parse
     * discards whatever was collected.
     */
    private void parseEventDspReportAudioEq(byte[] eventParams){
        AudioEqPacket audioEqPacket = AudioEqPacket.builder(eventParams);
        if(audioEqPacket == null){
            tempAudioEqData = null;
            return;
        }

        // EQ data may arrive split over several packets and is collected in tempAudioEqData
        switch (audioEqPacket.getFlag()){
            // Flag 1 starts a new report, replacing any leftover partial data.
            case 1:
                tempAudioEqData = audioEqPacket.getPayload();
                break;

            // Flag 2 appends this packet's data to what has been collected so far.
            case 2:
                tempAudioEqData = audioEqPacket.wrapper(tempAudioEqData);
                break;

            // Flag 3 is the last piece: it is appended, the whole report goes to the app with this
            // packet's sample rate, and the buffer is reset.
            case 3:{
                if (mCallback != null) {
                    mCallback.onDspAudioEqReport(audioEqPacket.getEqSampleRate(), audioEqPacket.wrapper(tempAudioEqData));
                }
                tempAudioEqData = null;
                break;
            }

            // Flag -1 is a report that fits in one packet; it is sent directly and any partial
            // data is dropped.
            case -1:
                tempAudioEqData= null;
                if (mCallback != null) {
                    mCallback.onDspAudioEqReport(audioEqPacket.getEqSampleRate(), audioEqPacket.getPayload());
                }
                break;

            // Unknown flags are ignored and keep the buffer as it is.
            default:
                break;
        }
    }

    /**
     * Like the other public command methods, this returns whether the transport accepted the
     * packet, not whether the device succeeded; the device's answer arrives later as an ack or
     * event.
     */
    public boolean getStatus(byte statusIndex) {
        // The map lookup is used only for the log text, and an index missing from the map just
        // logs null.
        ZLogger.v("statusIndex=" + Parameters.STATUS_INDEX_MAPS.get(statusIndex));
        return sendCommand(
                CommandContract.buildPacket((short) 24, statusIndex));
    }

    public boolean getLeAddr() {
        ZLogger.v("getLeAddr: ");
        return sendCommand(CommandContract.buildPacket((short) 261));
    }

    public boolean getName(byte type) {
        ZLogger.v("getName: " + type);
        return sendCommand(CommandContract.buildPacket((short) 23, type));
    }

    /**
     * The type and name are encoded together by CommandContract into a configuration packet.
     */
    public boolean changeDeviceName(byte type, String name) {
        ZLogger.v("type=" + type + ", name=" + name);
        byte[] payload = CommandContract.prepareSetConfigurationPacket(type, name);
        return sendCommand(payload);
    }

    public boolean setLanguage(byte language) {
        byte[] payload = CommandContract.buildPacket((short) 22,
                language);
        return sendCommand(payload);
    }

    public boolean getLanguage() {
        ZLogger.v("getLanguage: ");
        byte[] payload = CommandContract.buildPacket((short) 21);
        return sendCommand(payload);
    }

    /**
     * MMI commands carry a single action byte chosen by each wrapper below.
     */
    public boolean toggleDspPassthrough() {
        byte[] payload = CommandContract.builderCmdMmiPacket((byte) 101);
        return sendCommand(payload);
    }

    public boolean changeRwsChannelSetting() {
        byte[] payload = CommandContract.builderCmdMmiPacket((byte) 116);

        return sendCommand(payload);
    }

    public boolean updateIndicator(){
        byte[] payload = CommandContract.builderCmdMmiPacket((byte) 20);

        return sendCommand(payload);
    }

    public boolean setVolumeDown() {
        byte[] payload = CommandContract.builderCmdMmiPacket((byte) 49);
        return sendCommand(payload);
    }

    public boolean setVolumeUp() {
        byte[] payload = CommandContract.builderCmdMmiPacket((byte) 48);
        return sendCommand(payload);
    }

    public boolean triggerBleAdvertising() {
        // The byte value -96 is 0xA0 in unsigned form.
        byte[] payload = CommandContract.builderCmdMmiPacket((byte) -96);
        return sendCommand(payload);
    }

    public boolean getDspParams() {
        return sendCommand(CommandContract.buildPacket((short) 515));
    }

    public boolean setDspAudioEQ(byte sampleRate, byte[] eqData) {
        byte[] payload = CommandContract.builderDspSetAudioEQPacket(sampleRate, eqData);
        return sendCommand(payload);
    }

    public boolean getDspAudioEQ(){
        ZLogger.v("getDspAudioEQ: ");
        byte[] payload = CommandContract.buildPacket((short) 517);
        return sendCommand(payload);
    }

    public boolean clearDspAudioEQ() {
        byte[] payload = CommandContract.buildPacket((short) 518);
        return sendCommand(payload);
    }

    public boolean getAudioEqSettingIndex() {
        ZLogger.v("getAudioEqSettingIndex: ");
        byte[] payload = CommandContract.buildPacket((short) 519);
        return sendCommand(payload);
    }

    /**
     * The index is sent as two little-endian bytes: 258 becomes {0x02, 0x01}, and bits above 16
     * are dropped.
     */
    public boolean setAudioEqSettingIndex(int index){
        byte[] params ={(byte)(index&0xFF),(byte)((index>>8)&0xFF)};
        byte[] payload = CommandContract.buildPacket((short) 520,params);
        return sendCommand(payload);
    }

    /**
     * Only the low byte of mode is sent, so 256 goes out as 0.
     */
    public boolean sendATone(int mode) {
        byte[] tempByte = new byte[1];
        tempByte[0] = (byte) mode;

        return sendCommand(CommandContract.buildPacket((short) 8,
                tempByte));
    }

    /**
     * The result of sendCommand is discarded, so callers cannot tell whether the packet was
     * queued.
     */
    public void setTtsConnected() {
        byte[] payload = CommandContract.buildPacket(CommandContract.CMD_TTS,
                CommandContract.TTS_CONNECTED);
        sendCommand(payload);
    }

    /**
     * The single outgoing path for every command, including TTS data. The lazy getters mean a send
     * after destroy fetches the SPP instance again and re-registers this layer's callback.
     */
    public boolean sendCommand(byte[] payload) {
        if (mConnectType == ConstantParam.TYPE_BLE) {
            return getGattTransportLayer().sendCmd(payload);
        } else if (mConnectType == ConstantParam.TYPE_BR_EDR) {
            return getSppTransportLayer().sendCmd(payload);
        }

        return false;
    }

    /**
     * Its ack also refreshes the OTA_OVER_SPP bit in funcationIndicator.
     */
    public boolean getOtaDeviceInfo(){
        ZLogger.v("getOtaDeviceInfo: ");
        return sendCommand(CommandContract.buildPacket((short) 1536));
    }

    public boolean setVibratorEnable(){
        return sendCommand(CommandContract.buildPacket((short) 2816));
    }

    public boolean setVibratorDisable(){
        return sendCommand(CommandContract.buildPacket((short) 2817));
    }

    public boolean toggleVibratorAndVp(){
        return sendCommand(CommandContract.buildPacket((short) 2818));
    }

    /**
     * Its ack also refreshes the MOTOR bit in funcationIndicator.
     */
    public boolean getVibratorStatus(){
        ZLogger.v("getVibratorStatus: ");
        return sendCommand(CommandContract.buildPacket((short) 2819));
    }

    /**
     * Uses the same byte layout that processDataPacket reads for opcode 2818: 500, 100, 3 become
     * F4 01 64 00 03, and each time keeps only its low 16 bits.
     */
    public boolean setVibratorMode(int pulseOnTime, int pulseOffTime, int vibratorCount){
        byte[]params = new byte[5];
        params[0]=(byte)(pulseOnTime&0xFF);
        params[1]=(byte)((pulseOnTime>>8)&0xFF);
        params[2]=(byte)(pulseOffTime&0xFF);
        params[3]=(byte)((pulseOffTime>>8)&0xFF);
        params[4]=(byte)(vibratorCount&0xFF);

        return sendCommand(CommandContract.buildPacket((short) 2820,params));
    }

    public boolean stopVibration(){
        return sendCommand(CommandContract.buildPacket((short) 2821));
    }

    public boolean checkVibration(){
        return sendCommand(CommandContract.buildPacket((short) 2822));
    }

    public boolean getVibratorModeParameters(){
        return sendCommand(CommandContract.buildPacket((short) 2823));
    }

    /**
     * The single MFB byte is sent as-is with no range check.
     */
    public boolean setMfb(byte mfb){
        return sendCommand(CommandContract.buildPacket((short) 3072,new byte[]{mfb}));
    }

    public boolean getMfbSettings(){
        return sendCommand(CommandContract.buildPacket((short) 3073));
    }
}
