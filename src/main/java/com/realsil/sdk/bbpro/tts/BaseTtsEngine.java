/*
 * Abstract base for speech engines: initialize stores the context, loads the default shared
 * preferences and creates the cache directory, and subclasses implement synthesis and playback.
 * Once a subclass has set mFileName, convertPcm2Aac runs an AudioCodec on that file. It turns the
 * outcome into a TtsResult, which notifyTtsResult hands to the registered callback.
 */
package com.realsil.sdk.bbpro.tts;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.realsil.sdk.bbpro.ConstantParam;
import com.realsil.sdk.bbpro.tts.codec.AudioCodec;
import com.realsil.sdk.bbpro.tts.utils.TtsUtils;
import com.realsil.sdk.core.logger.ZLogger;

public abstract class BaseTtsEngine {
    public static final int LANGUAGE_EN = 0;
    public static final int LANGUAGE_ZH = 1;
    protected static final boolean DBG = true;
    protected Context mContext;
    protected SharedPreferences mSharedPreferences;
    /**
     * Null until a subclass sets it; convertPcm2Aac passes it to the codec and reports it back on
     * success.
     */
    protected String mFileName = null;
    protected String mDestDir;
    protected boolean isInitialized = false;
    protected TtsEngineCallback mTtsEngineCallback;
    private AudioCodec mAudioCodec;

    /**
     * Must run before convertPcm2Aac or any work that writes to mDestDir, since the context,
     * preferences and cache directory are set only here.
     */
    public void initialize(Context context) {
        mContext = context;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mDestDir = ConstantParam.VOICE_FILE_SAVE_CACHE;
        TtsUtils.createFileDir(mDestDir);
    }

    public abstract void release();

    public abstract void synthesize(String content, byte format);

    protected void convertPcm2Aac() {
        // A new AudioCodec for every conversion, since its frame counters are never reset.
        mAudioCodec = new AudioCodec();

        mAudioCodec.start(mFileName, new AudioCodec.OnAudioConvertListener() {
            @Override
            public void onError() {
                ZLogger.w("pcm to aac error");
                // Status 4 marks a failed conversion, while success uses 0.
                notifyTtsResult(new TtsResult(4, "convert pcm to aac error"));
            }

            @Override
            public void onSuccess(String filename) {
                ZLogger.i("pcm to aac completed");
                TtsResult ttsResult = new TtsResult(0, "convert pcm to aac success");
                // The reported name is mFileName, not the filename argument the codec passes in.
                ttsResult.filename = mFileName;
                notifyTtsResult(ttsResult);
            }
        });
    }

    public abstract void speak(String content);

    public abstract void stop();

    public abstract void pause();

    public abstract void resume();


    public void setTtsEngineCallback(TtsEngineCallback textToSpeechCallback) {
        mTtsEngineCallback = textToSpeechCallback;
    }

    public void notifyTtsResult(TtsResult ttsResult) {

        // With no callback registered, the result is silently dropped.
        if (mTtsEngineCallback != null) {
            mTtsEngineCallback.onTtsResult(ttsResult);
        }
    }

    public static abstract class TtsEngineCallback {
        /**
         * Has a concrete no-op body, so a subclass overrides it only when it wants results.
         */
        public void onTtsResult(TtsResult ttsResult) {
        }
    }
}
