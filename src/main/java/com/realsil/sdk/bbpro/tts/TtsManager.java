/*
 * Turns incoming caller ID data into a spoken audio prompt and streams it out in packets. A phone
 * number that arrives twice in a row, or a caller name, is queued to a private handler thread,
 * which asks the configured engine to synthesize it. The engine callback stores the resulting file
 * name and reports the voice as ready. A later send request makes the same thread read that file
 * in 512-byte chunks, handing each to the callback and blocking until an ack, an abort or a
 * 5-second timeout. The state field, the caller ID counter and the abort flag are shared between
 * the callers' threads and the handler thread.
 */
package com.realsil.sdk.bbpro.tts;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.realsil.sdk.bbpro.ConstantParam;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.PhoneUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

public class TtsManager {

    private static final String TAG = "TtsManager";
    private static final boolean DEBUG = true;

    public static final int TTS_ENGINE_IFLY = 0;
    public static final int TTS_ENGINE_BAIDU = 1;
    public static final int ERR_NO_TTS_ENGINE = 1;

    private static final int MSG_START_SYNTHESIZE = 1;
    private static final int MSG_EVENT_REQ_TTS = 3;

    public static final int STA_ORIGIN_STATE = 0x00;
    public static final int STATE_TTS_SYNTHESIZE = 1;
    public static final int STA_READY_FOR_VOICE = 2;
    public static final int STA_SEND_VOICE_DATA = 3;

    /**
     * Volatile so that the double-checked locking in getInstance sees a fully built object; only
     * the Context of the first call is ever kept.
     */
    private static volatile TtsManager mInstance;
    private int mState = STA_ORIGIN_STATE;
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private Context mContext;
    private TtsCallback mCallback = null;

    private int mCallerIdCount = 0;
    private String mCallerId = null;
    private String mFileName = null;

    private static final String REG_EX = "[/\\:*\"<>|?]";
    private int BUFFER_SIZE = 512;
    /**
     * Monitor used to pass acks from receiveAck, resume and abortTTS to the handler thread blocked
     * in sendVoiceData.
     */
    private final Object mAckLock = new Object();
    private boolean mAckReceived;   // whether receive ack status
    private final int MAX_ACK_WAIT_TIME = 5000; //5s
    /**
     * Set by abortTTS and clearAll and cleared only at the start of a send; the send loop checks
     * it after each packet's wait, so an abort ends the transfer at the next packet boundary.
     */
    private boolean aborted = false; //whether abort Tts data send.

    private BaseTtsEngine mTtsEngine;
    private byte mTtsLanguage = 0;
    private static final int CALLER_ID_INIT = 0;
    private static final int CALLER_ID_SAVE_CALLER_ID = 1;
    private static final int CALLER_ID_SAVE_CALLER_NAME = 2;

    public static String parseState(int state) {
        switch (state) {
            case STATE_TTS_SYNTHESIZE:
                return "STATE_TTS_SYNTHESIZE";
            case STA_ORIGIN_STATE:
                return "STA_ORIGIN_STATE";
            case STA_READY_FOR_VOICE:
                return "STA_READY_FOR_VOICE";
            case STA_SEND_VOICE_DATA:
                return "STA_SEND_VOICE_DATA";
        }
        return "Unknown";
    }

    public static TtsManager getInstance(Context context) {
        if (mInstance == null) {
            //防止多个线程同时创建
            synchronized (TtsManager.class) {
                if (mInstance == null) {
                    mInstance = new TtsManager(context);
                }
            }
        }
        return mInstance;
    }

    private TtsManager(Context context) {
        if (DEBUG) {
            ZLogger.v(true, "init " + TAG);
        }
        mContext = context;
        setState(STA_ORIGIN_STATE);
        getTtsEngine();
        mHandlerThread = new HandlerThread("tts-thread");
        mHandlerThread.start();
        // Synthesis and sending both run on this one thread, so a long packet transfer delays any
        // synthesis request queued behind it.
        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_START_SYNTHESIZE: {
                        textToSpeech((String) msg.obj);
                        break;
                    }
                    case MSG_EVENT_REQ_TTS: {
                        if (DEBUG) {
                            ZLogger.v(true, "MSG_EVENT_REQ_TTS");
                        }
                        // On success the state is reset and pending messages are dropped; on any
                        // failure abortTTS also notifies the callback with onAbort.
                        if (sendVoiceData()) {
                            ZLogger.d("sendVoiceData success");
                            clearAll();
                        } else {
                            ZLogger.w(true, "sendVoiceData fail, abort TTS");
                            abortTTS();
                        }
                        break;
                    }
                    default: {
                        ZLogger.d(true, "receive message : " + msg.what);
                        break;
                    }
                }
            }
        };
    }

    private synchronized void setState(int state) {
        if (DEBUG) {
            ZLogger.v(true, parseState(state));
        }
        mState = state;
    }

    public synchronized int getState() {
        return mState;
    }

    public void setTtsLanguage(byte language) {
        mTtsLanguage = language;
    }

    public void setCallback(TtsCallback callback) {
        mCallback = callback;
    }

    public void close() {
        ZLogger.d(true, "close");
        // Wakes a sender blocked on the ack lock before quitting the looper, so the handler thread
        // can return from sendVoiceData instead of sleeping out the timeout.
        abortTTS();
        mHandlerThread.quit();
    }

    /**
     * Also sets mAckReceived through notifyAck, so a packet wait in progress ends at once and the
     * loop then sees aborted and stops.
     */
    public synchronized void abortTTS() {
        ZLogger.v(true, "abortTTS start");
        setState(STA_ORIGIN_STATE);
        mCallerIdCount = CALLER_ID_INIT;
        mCallerId = null;
        mFileName = null;
        aborted = true;

        notifyAck();

        if (mCallback != null) {
            mCallback.onAbort();
        }
        ZLogger.d(true, "abortTTS end, aborted=" + aborted);
    }

    private synchronized void clearAll() {
        ZLogger.v(true, "clearAll start");
        // Unlike abortTTS, this drops every queued synthesis or send message, so nothing left over
        // from the finished prompt runs afterwards.
        mHandler.removeCallbacksAndMessages(null);
        setState(STA_ORIGIN_STATE);
        mCallerIdCount = CALLER_ID_INIT;
        mCallerId = null;
        mFileName = null;
        aborted = true;
        ZLogger.d(true, "clearAll end, aborted:" + aborted);
    }

    /**
     * 处理TTS请求 (0: 发送, 1: 中止)
     */
    public void processTtsReqAction(byte type) {
        switch (type) {
            case 0: {
                if (DEBUG) {
                    ZLogger.d(true, "TYPE_SEND_TTS");
                }
                // A second send request during a transfer is ignored; in any other state,
                // including before synthesis has finished, the request is queued and sendVoiceData
                // fails if no file name has been stored yet.
                if (getState() == STA_SEND_VOICE_DATA) {
                    ZLogger.w("state already on STA_SEND_VOICE_DATA, ignore: " + getState());
                } else {
                    sendMessageToHandler(MSG_EVENT_REQ_TTS, type, -1, null);
                }
                break;
            }
            case 1: {
                if (DEBUG) {
                    ZLogger.d(true, "TYPE_ABORT_TTS");
                }
                abortTTS();
                break;
            }
            default:
                ZLogger.w(true, "ignore type : " + type);
                break;
        }
    }

    /**
     * voice prompt resume sending voice data
     */
    public void resume() {
        // Same effect as notifyAck but callable from outside and without receiveAck's state check,
        // so the sender can be released with no ack.
        synchronized (mAckLock) {
            mAckReceived = true;
            mAckLock.notifyAll();
        }
    }

    /**
     * notify ack received
     */
    private void notifyAck() {
        try {
            synchronized (mAckLock) {
                mAckReceived = true;
                mAckLock.notifyAll();
            }
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }
    }

    /**
     * Receive ACK.
     */
    public void receiveAck(int ack) {
        // Acks that arrive outside a transfer are dropped, so a stale ack cannot release a later
        // packet early.
        if (getState() != STA_SEND_VOICE_DATA) {
            ZLogger.w(true, "ignore ack when not in STA_SEND_VOICE_DATA state：" + ack);
            return;
        }
        switch (ack) {
            case 0: {
                if (DEBUG) {
                    ZLogger.d(true, "ACK_SUCCESS");
                }
                notifyAck();
                break;
            }
            case 4: {
                // A busy ack does not wake the sender; the packet wait goes on until a later ack
                // or the 5-second timeout, after which the next packet is sent anyway.
                ZLogger.d(true, "ACK_STATUS_BUSY");
                break;
            }
            case 5: {
                ZLogger.d(true, "ACK_ERROR");
                // An error ack releases the wait just like success; the loop goes on with the next
                // packet rather than stopping.
                notifyAck();
                break;
            }
            default:
                ZLogger.w(true, "ack status=" + ack);
                break;
        }
    }

    public BaseTtsEngine getTtsEngine() {
        return mTtsEngine;
    }

    public void setTtsEngine(BaseTtsEngine ttsEngine) {
        mTtsEngine = ttsEngine;
        if (mTtsEngine != null) {
            // Without this registration the engine's results never reach the manager, so the state
            // would never reach STA_READY_FOR_VOICE.
            mTtsEngine.setTtsEngineCallback(mTextToSpeechCallback);
        }
    }

    private BaseTtsEngine.TtsEngineCallback mTextToSpeechCallback = new BaseTtsEngine.TtsEngineCallback() {
        @Override
        public void onTtsResult(TtsResult ttsResult) {
            super.onTtsResult(ttsResult);
            if (ttsResult.code == 0) {
                setState(STA_READY_FOR_VOICE);
                mFileName = ttsResult.filename;
                // Resetting the counter lets the next call's number be paired again from scratch.
                mCallerIdCount = CALLER_ID_INIT;  //reset
                if (mCallback != null) {
                    mCallback.onVoiceReady();
                }
            } else {
                ZLogger.w(true, "text to speech failed : " + ttsResult.toString());
                abortTTS();
            }
        }
    };

    /**
     * 连续两次收到相同号码后开始合成
     */
    public synchronized void receiveCallerIdPhone(String phone) {
        // The counter pairs repeats: "A", "B", "B" stores A, then on the mismatch stores B with
        // the count back at 1, then the matching B starts synthesis. After a match the count keeps
        // rising and later numbers are ignored until an abort, clearAll or synthesis result resets
        // it.
        mCallerIdCount++;
        ZLogger.d(true, String.format(Locale.US, "%d : phone=%s", mCallerIdCount, phone));
        switch (mCallerIdCount) {
            case 1:
                mCallerId = phone;
                ZLogger.d("save callerId: " + mCallerId);
                break;
            case 2:
                if (mCallerId.equals(phone)) {
                    // The contact name is spoken when the phone book lookup finds one, otherwise
                    // the raw number is.
                    String contactName = PhoneUtils.queryContact(mContext, mCallerId);
                    if (contactName != null) {
                        ZLogger.d("contactName=" + contactName);
                        sendMessageToHandler(MSG_START_SYNTHESIZE, -1, -1, contactName);
                    } else {
                        sendMessageToHandler(MSG_START_SYNTHESIZE, -1, -1, mCallerId);
                    }
                } else {
                    mCallerIdCount = CALLER_ID_SAVE_CALLER_ID;
                    mCallerId = phone;
                    ZLogger.d("save callerId: " + mCallerId);
                }
                break;
            default:
                ZLogger.d("ignore callerId: " + mCallerId + ", getCallerIdNum =" + mCallerIdCount);
                break;
        }
    }

    public synchronized void receiveCallerIdName(String name) {
        // After a matched number pair the count is 2, so a name arriving next makes it 3 and is
        // ignored; a name that comes earlier resets the count to 0 and is spoken instead, so a
        // number arriving later starts a new pairing.
        mCallerIdCount++;
        ZLogger.d(true, String.format(Locale.US, "%d : name=%s", mCallerIdCount, name));
        if (mCallerIdCount <= 2) {
            mCallerIdCount = CALLER_ID_INIT;
            ZLogger.v("mCallerIdCount: " + mCallerIdCount);
            StringBuilder callerIdProcess = new StringBuilder();
            int length = name.length();
            for (int i = 0; i < length; i++) {
                char ch = name.charAt(i);
                // REG_EX is used as a plain set of characters, not as a regular expression: every
                // character in that string, the square brackets and backslash included, is
                // stripped from the name.
                if (!REG_EX.contains(String.valueOf(ch))) {
                    callerIdProcess.append(ch);
                }
            }
            // A name made only of stripped characters ends up empty and starts no synthesis.
            if (callerIdProcess.length() >= 1) {
                if (DEBUG) {
                    ZLogger.d(true, "save contact : " + callerIdProcess.toString());
                }
                sendMessageToHandler(MSG_START_SYNTHESIZE, -1, -1, callerIdProcess.toString());
            }
        }
    }

    /**
     * 开始合成音频文件
     */
    private void textToSpeech(String contact) {
        // Repeat requests are dropped only while synthesis is in progress; from any other state,
        // including during a send, synthesis starts again.
        if (mState == STATE_TTS_SYNTHESIZE) {
            ZLogger.w("mState has alreay been set TTSConstant.STATE_TTS_SYNTHESIZE");
            return;
        }
        setState(STATE_TTS_SYNTHESIZE);
        if (getTtsEngine() != null) {
            getTtsEngine().synthesize(contact, mTtsLanguage);
        } else {
            ZLogger.w("TTS Engine was not set");
            if (mCallback != null) {
                mCallback.onError(ERR_NO_TTS_ENGINE);
            }
            // Reports onError first and then onAbort, and resets the caller ID state.
            abortTTS();
        }
    }

    /**
     * 发送已经合成好的音频文件
     * 分包传输
     */
    private boolean sendVoiceData() {
        // The state is set before the checks so that acks are accepted from the first packet on.
        setState(STA_SEND_VOICE_DATA);
        if (mFileName == null) {
            ZLogger.w(true, "mFileName invalid");
            return false;
        }
        BufferedInputStream inputStream = getInputStream(mFileName);
        if (inputStream == null) {
            ZLogger.w(true, "getInputStream fail");
            return false;
        }
        aborted = false;
        boolean isEnd = false;
        int packetNum = 0;
        byte type;
        boolean isStart = true;
        byte[] tmpBuffer = new byte[BUFFER_SIZE];
        int tmpLength;
        int available;
        do {
            try {
                tmpLength = inputStream.read(tmpBuffer);
                packetNum++;
                available = inputStream.available();
            } catch (IOException e) {
                e.printStackTrace();
                ZLogger.e(e.toString());
                try {
                    inputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                return false;
            }

            // available() is used to spot the last chunk. For a 1200-byte file: 512 bytes with 688
            // left gives type 1, 512 with 176 left gives type 2, and 176 with 0 left gives type 3.
            // A file of 512 bytes or less goes as one packet of type 0.
            if (available == 0) {    //last packet
                isEnd = true;
            }

            // An empty file reads -1 with nothing available, so no packet is sent, the loop ends
            // and the method still returns true.
            if (tmpLength != -1) {
                byte[] data = new byte[tmpLength];
                System.arraycopy(tmpBuffer, 0, data, 0, tmpLength);

                if (isStart) {
                    //start
                    if (isEnd) {
                        //start and end
                        type = 0;
                    } else {
                        type = 1;
                    }
                    isStart = false;
                } else {
                    if (isEnd) {
                        type = 3;
                    } else {
                        type = 2;
                    }
                }
                ZLogger.v(true, "send voice data packetNum=" + packetNum + ", type, " + type);
                // Each packet waits for its own ack.
                synchronized (mAckLock) {
                    // The flag is cleared before the packet goes out, so an ack that arrives
                    // during onPacketReady, even on the same thread, is kept and the wait below is
                    // skipped.
                    mAckReceived = false;
                }
                if (mCallback != null) {
                    mCallback.onPacketReady(type, data);
                }
                synchronized (mAckLock) {
                    if (!mAckReceived) {
                        ZLogger.v(true, "waitAck...");
                        try {
                            // The wait ends on an ack, on an abort or after MAX_ACK_WAIT_TIME
                            // milliseconds; a timeout is not treated as failure and the loop moves
                            // on to the next chunk.
                            mAckLock.wait(MAX_ACK_WAIT_TIME);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            ZLogger.e(e.toString());
                        }
                    }
                }
                if (aborted) {
                    ZLogger.w(true, "interrupted");
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return false;
                }
            } else {
                ZLogger.w("no data to send.");
            }
        } while (!isEnd);

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        ZLogger.d("send voice data finished.");
        return true;
    }

    /**
     * 根据文件名得到数据流
     */
    private BufferedInputStream getInputStream(String fileName) {
        ZLogger.d(true, "getInputStream with fileName : " + fileName);
        // Files are looked up by name in the voice cache folder with an .aac extension added, so
        // the engine's file name must not include the extension.
        String path = ConstantParam.VOICE_FILE_SAVE_CACHE + "/" + fileName + ".aac";
        File aacFile = new File(path);
        FileInputStream fis;
        try {
            fis = new FileInputStream(aacFile);
            return new BufferedInputStream(fis);
        } catch (FileNotFoundException e) {
            ZLogger.e(true, "FileNotFoundException");
        }
        return null;
    }

    /**
     * Used from caller threads to hand work to the handler thread, which keeps synthesis and the
     * blocking send off the callers.
     */
    private void sendMessageToHandler(int what, int arg1, int arg2, Object obj) {
        if (mHandler != null) {
            mHandler.sendMessage(mHandler.obtainMessage(what, arg1, arg2, obj));
        } else {
            ZLogger.w(true, "handler is null, can't send message");
        }
    }
}
