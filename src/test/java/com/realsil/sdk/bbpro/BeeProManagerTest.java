/*
 * Runs the headset jobs end to end under Robolectric. Each test binds BumblebeeService in setUp,
 * attaches a HeadsetStandIn to one remote device over SPP or GATT, and drives BeeProManager or the
 * BumblebeeTool it hands out. Every callback the manager makes is written as a short string into a
 * shared queue, and await reads that queue in order, so each test is a sequence of calls and the
 * reports they must produce. State that outlives one test, such as the TTS singleton and the
 * manager's static settings, is set or reset around each test. The last tests follow a caller ID
 * from TtsManager through a test engine and the AAC encoder to the voice chunks the headset
 * receives.
 */
package com.realsil.sdk.bbpro;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;

import com.realsil.sdk.bbpro.core.transportlayer.SppTransportLayer;
import com.realsil.sdk.bbpro.standin.HeadsetStandIn;
import com.realsil.sdk.bbpro.tts.BaseTtsEngine;
import com.realsil.sdk.bbpro.tts.TtsCallback;
import com.realsil.sdk.bbpro.tts.TtsManager;
import com.realsil.sdk.bbpro.tts.codec.AudioCodec;
import com.realsil.sdk.dfu.quality.QualityTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The headset jobs through BeeProManager / BumblebeeTool with BumblebeeService bound, against
 * HeadsetStandIn over SPP and GATT.
 */
@RunWith(RobolectricTestRunner.class)
public class BeeProManagerTest {
    private static final String ADDRESS = "00:11:22:33:AA:BB";

    /**
     * Reports from the recorder are written on whichever thread calls back and read by await; a
     * blocking queue lets the test thread wait for them with a timeout.
     */
    private final LinkedBlockingQueue<String> reports = new LinkedBlockingQueue<>();
    private ServiceController<BumblebeeService> service;
    private BeeProManager manager;
    private BumblebeeTool tool;
    private HeadsetStandIn headset;
    private BluetoothDevice device;

    /**
     * Turns each callback into a line such as "state 1 512" (connect type, then state) or "ack 4
     * 0" (opcode, then status), which are the strings the tests await; the service connection
     * callback instead keeps the tool for the tests to use.
     */
    private final BumblebeeCallback recorder = new BumblebeeCallback() {
        @Override
        public void onServiceConnectionStateChanged(boolean connected, BumblebeeTool bumblebeeTool) {
            tool = bumblebeeTool;
        }

        @Override
        public void onConnectionStateChanged(BluetoothDevice device, int connectType, int state) {
            reports.add("state " + connectType + " " + state);
        }

        @Override
        public void onReportLeAddr(String addr) {
            reports.add("leAddr " + addr);
        }

        @Override
        public void onReportName(String name) {
            reports.add("name " + name);
        }

        @Override
        public void onAckReceived(int opcode, byte status) {
            reports.add("ack " + opcode + " " + status);
        }

        @Override
        public void onDspAudioEqReport(byte eqSampleRate, byte[] eqData) {
            reports.add("eq " + eqSampleRate + " " + Arrays.toString(eqData));
        }

        @Override
        public void onMotoModeParametersReport(int onTime, int offTime, int count) {
            reports.add("motor " + onTime + " " + offTime + " " + count);
        }
    };

    @Before
    public void bind() throws ReflectiveOperationException {
        resetTts();
        Application app = RuntimeEnvironment.getApplication();
        // as on a device: unbinding does not report a disconnected service
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // The manager's static settings are set on every run, before getInstance, so each test
        // starts from the same values.
        BeeProManager.SERVER_ROLE_ENABLED = false;
        BeeProManager.MODULE_SUPPORTED = 7;
        service = Robolectric.buildService(BumblebeeService.class).create();
        // Makes bindService on the application return the real service's binder, so the manager
        // talks to a live BumblebeeService.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BumblebeeService.class), service.get().onBind(new Intent()));
        manager = BeeProManager.getInstance(app);
        manager.addManagerCallback(recorder);
        // The bind result is delivered by a posted message; idling the main looper runs it, so by
        // this point the recorder has been handed the tool.
        shadowOf(Looper.getMainLooper()).idle();
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
    }

    @After
    public void unbind() throws ReflectiveOperationException {
        // Disconnects both connect types, 1 and 2, because a test may have used either, before the
        // manager and the service go away.
        manager.disconnect(1);
        manager.disconnect(2);
        manager.destroy();
        service.destroy();
        if (headset != null) {
            headset.detach();
        }
        // the unbinds post their disconnects: run them here, while the bound component is known
        shadowOf(Looper.getMainLooper()).idle();
        resetTts();
    }

    /** the singleton's handler thread does not outlive a Robolectric test */
    private static void resetTts() throws ReflectiveOperationException {
        // Closing stops the handler thread, and clearing the private static instance field makes
        // the next getInstance build a fresh TtsManager; this runs in both setUp and tearDown.
        TtsManager.getInstance(RuntimeEnvironment.getApplication()).close();
        Field instance = TtsManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Waits up to 10 seconds in total for an exact report. Each report read before it is consumed
     * and dropped, so a later await cannot match it again, and on timeout the failure lists every
     * report seen.
     */
    private void await(String report) throws InterruptedException {
        List<String> seen = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        String next;
        // poll waits only for the time left until the deadline; once that reaches zero or below,
        // poll returns null at once and the loop ends.
        while ((next = reports.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (next.equals(report)) {
                return;
            }
            seen.add(next);
        }
        throw new AssertionError("no \"" + report + "\" in " + seen);
    }

    @Test
    public void sppCommandsAndReports() throws Exception {
        headset = HeadsetStandIn.attachSpp(device);
        // The call returns a result with code 0 here; the test still waits for the state report
        // before it uses the link.
        assertEquals(0, manager.connect(1, device).code);
        await("state 1 512");
        assertTrue(manager.isConnected(1));

        manager.loadData(BeeProManager.LOAD_LE_ADDR);
        await("leAddr " + headset.leAddress);
        assertEquals(headset.leAddress, manager.getDeviceLeAddr());

        tool.getName(1, (byte) 1);
        await("name BBPro");
        tool.changeDeviceName(1, (byte) 1, "Bee 2");
        await("name Bee 2");
        assertEquals("Bee 2", tool.getDeviceName());

        tool.setVolumeUp(1);
        // The same ack string is awaited twice, once per command, because await consumes the first
        // match.
        await("ack 4 0");
        manager.triggerBleAdvertising();
        await("ack 4 0");
        assertEquals(9, headset.volume);
        assertTrue(headset.advertising);

        // 204 bytes come back in three event segments
        byte[] eq = new byte[204];
        for (int i = 0; i < eq.length; i++) {
            // The byte cast wraps values above 127, so 128 is stored as -128; the round trip must
            // match these signed bytes as Arrays.toString prints them.
            eq[i] = (byte) i;
        }
        tool.setDspAudioEQ(1, (byte) 3, eq);
        await("ack 516 0");
        tool.getDspAudioEQ(1);
        // The getter's reply must rebuild all 204 bytes from the segments and report the sample
        // rate byte 3 unchanged.
        await("eq 3 " + Arrays.toString(eq));

        tool.setVibratorMode(1, 1200, 300, 5);
        tool.getVibratorModeParameters(1);
        // Only the report is awaited; any ack for the set call is skipped over by await.
        await("motor 1200 300 5");

        // Asking over connect type 2 while only SPP is up returns code 32 instead of 0.
        assertEquals(32, tool.getName(2, (byte) 0).code);
        manager.disconnect(1);
        await("state 1 0");

        // a link the headset drops is reported, and the phone connects again
        manager.connect(1, device);
        await("state 1 512");
        headset.dropLink();
        await("state 1 0");
        // With the link gone, a command fails at once with the same code 32 that the unconnected
        // type gave.
        assertEquals(32, tool.setVolumeDown(1).code);
        manager.connect(1, device);
        await("state 1 512");
        tool.setVolumeDown(1);
        await("ack 4 0");
    }

    @Test
    public void refusedConnectKeepsTheLinkInUse() throws Exception {
        headset = HeadsetStandIn.attachSpp(device);
        // Takes the SPP transport singleton directly and opens the link, as another user of the
        // transport would, before the manager tries to connect.
        SppTransportLayer link = SppTransportLayer.getInstance();   // as the SPP update holds it
        assertTrue(link.connect(device, null));
        QualityTestSupport.await("the link up", () -> link.getState() == SppTransportLayer.STATE_CONNECTED);

        manager.connect(1, device);
        // The manager's connect ends in state 0 and must leave the existing link connected.
        await("state 1 0");
        assertEquals(SppTransportLayer.STATE_CONNECTED, link.getState());
        link.disconnect();
    }

    @Test
    public void callbackAddedLaterGetsTheTool() {
        // A one-element array lets the anonymous callback write the tool into a local that the
        // test reads afterward.
        BumblebeeTool[] told = new BumblebeeTool[1];
        manager.addManagerCallback(new BumblebeeCallback() {
            @Override
            public void onServiceConnectionStateChanged(boolean connected, BumblebeeTool bumblebeeTool) {
                told[0] = bumblebeeTool;
            }
        });
        // No looper idle has run since addManagerCallback, so the tool must be handed over during
        // the call itself, and it must be the same tool that setUp's recorder got.
        assertNotNull(told[0]);
        assertSame(tool, told[0]);
    }

    @Test
    public void serverListensAgainAfterADisconnect() throws Exception {
        // Turns on the service's SPP server mode for this test only; the finally block turns it
        // off again so that later tests start with it off.
        BumblebeeService.configure(null, true);
        Thread server = null;
        try {
            headset = HeadsetStandIn.attachSpp(device);
            manager.connect(1, device);
            await("state 1 512");
            manager.disconnect(1);
            await("state 1 0");
            // Polls for up to about 2 seconds, 200 rounds of 10 ms, for a live thread named
            // "bbpro-spp-server", which shows the server listens again after the disconnect.
            for (int i = 0; i < 200 && server == null; i++) {
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    if (thread.getName().equals("bbpro-spp-server")) {
                        server = thread;
                    }
                }
                Thread.sleep(10);
            }
        } finally {
            BumblebeeService.configure(null, false);
            // The server thread is stopped, then interrupted and joined, so it does not run on
            // into later tests.
            service.get().stopSppServerThread();
            if (server != null) {
                server.interrupt();   // the shadow's accept() does not end on close
                server.join(2000);
            }
        }
        assertNotNull(server);
    }

    @Test
    public void closingAnotherToolKeepsThisOneBound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Counts the application's bound connections first, so the check below compares against a
        // baseline that already holds the manager's binding.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        // one closed before its service connects, one after, and then collected
        BumblebeeTool.getBumblebeeProxy(app, new BumblebeeCallback()).close();
        BumblebeeTool other = BumblebeeTool.getBumblebeeProxy(app, new BumblebeeCallback());
        shadowOf(Looper.getMainLooper()).idle();
        other.close();
        // Calling finalize by hand runs what collection would run on a tool that is already
        // closed.
        other.finalize();
        shadowOf(Looper.getMainLooper()).idle();
        // Neither closed tool may have unbound anything, and the manager must still be able to
        // connect afterwards.
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());

        headset = HeadsetStandIn.attachSpp(device);
        assertEquals(0, manager.connect(1, device).code);
        await("state 1 512");
    }

    @Test
    public void voiceFileThatCannotBeOpenedEndsInError() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A directory takes the name blocked.aac in the voice cache, and the test expects the
        // codec's output for "blocked" to fail where it stands.
        File dir = new File(ConstantParam.VOICE_FILE_SAVE_CACHE, "blocked.aac");
        assertTrue(dir.isDirectory() || dir.mkdirs());
        CountDownLatch error = new CountDownLatch(1);
        new AudioCodec().start("blocked", new AudioCodec.OnAudioConvertListener() {
            @Override
            public void onSuccess(String filename) {
            }

            @Override
            public void onError() {
                error.countDown();
            }
        });
        // onError must come within 5 seconds; onSuccess does nothing, so only the error path can
        // release the latch.
        assertTrue(error.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void gattConnectAndCommand() throws Exception {
        headset = HeadsetStandIn.attachGatt(device);
        // The same flow runs over GATT, connect type 2, with its own state report.
        assertEquals(0, manager.connect(2, device).code);
        await("state 2 512");

        tool.getName(2, (byte) 0);
        await("name BBPro LE");
        tool.triggerBleAdvertising(2);
        await("ack 4 0");
        // Type 1 has no link in this test, so the address request on it returns 32.
        assertEquals(32, tool.getLeAddr(1).code);
        headset.dropLink();
        await("state 2 0");
    }

    @Test
    public void callerIdStreamsVoiceFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the platform's AAC encoder: every 2048-byte PCM buffer becomes a 200-byte frame
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
                    byte[] frame = new byte[200];
                    in.get(new byte[in.remaining()]);
                    out.put(frame);
                }));
        // The test engine is initialized with the application and set on the TtsManager singleton
        // before any call arrives.
        TestEngine engine = new TestEngine();
        engine.initialize(RuntimeEnvironment.getApplication());
        TtsManager.getInstance(RuntimeEnvironment.getApplication()).setTtsEngine(engine);

        headset = HeadsetStandIn.attachSpp(device);
        manager.connect(1, device);
        await("state 1 512");
        headset.announceCaller("10086");

        // awaitVoice waits up to 10 seconds for the whole voice; its bytes must equal the
        // voice.aac that was written to the cache.
        assertTrue(headset.awaitVoice(10000));
        assertEquals("10086", engine.text);
        byte[] file = Files.readAllBytes(new File(ConstantParam.VOICE_FILE_SAVE_CACHE, "voice.aac").toPath());
        assertArrayEquals(file, headset.voiceFile.toByteArray());
        int chunks = (file.length + 511) / 512;
        assertTrue(chunks > 2);
        assertEquals(chunks, headset.voiceChunkFlags.size());
        assertEquals(1, (int) headset.voiceChunkFlags.get(0));
        assertEquals(3, (int) headset.voiceChunkFlags.get(chunks - 1));

        // the next, shorter call gets a voice file of its own: no frame or byte of the first one
        TtsManager tts = TtsManager.getInstance(RuntimeEnvironment.getApplication());
        // Waits up to 5 seconds for TtsManager to return to its origin state, so the next call
        // starts a new voice instead of joining the first.
        for (int i = 0; i < 500 && tts.getState() != TtsManager.STA_ORIGIN_STATE; i++) {
            Thread.sleep(10);   // the phone finishes the first voice
        }
        headset.announceCaller("110");
        assertTrue(headset.awaitVoice(10000));
        byte[] voice = headset.voiceFile.toByteArray();
        // Bytes 4 and 5 hold the frame count, high byte first; for example, 0x00 and 0x07 give 7.
        int frames = ((voice[4] & 0xFF) << 8) | (voice[5] & 0xFF);
        assertEquals(7, frames);
        // The file is 10 header bytes, then 202 bytes per frame (the encoder's 200 plus 2), then 2
        // more: 10 + 202 * 7 + 2 = 1426 bytes.
        assertEquals(10 + 202 * frames + 2, voice.length);

        // a busy ack holds the next chunk back, also after the acks of earlier voices
        headset.setCommandHandler(11, (h, opcode, params) -> {
            h.ack(opcode, params[0] == 1 ? (byte) 4 : 0);
            if (params[0] == 0) {
                h.event(14, (byte) 0);
            } else {
                h.voiceChunkFlags.add((int) params[1]);
            }
        });
        for (int i = 0; i < 500 && tts.getState() != TtsManager.STA_ORIGIN_STATE; i++) {
            Thread.sleep(10);
        }
        headset.announceCaller("110");
        // Sleeps 1.5 seconds and then expects exactly one recorded flag: the status 4 ack must
        // hold back the next chunk, even though acks from the earlier voices were handled before.
        Thread.sleep(1500);
        assertEquals(1, headset.voiceChunkFlags.size());
    }

    @Test
    public void callerIdWithoutEngineLeavesTheNextOneToTheEngine() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TtsManager tts = TtsManager.getInstance(RuntimeEnvironment.getApplication());
        CountDownLatch error = new CountDownLatch(1);
        tts.setCallback(new TtsCallback() {
            @Override
            public void onError(int errorCode) {
                error.countDown();
            }
        });
        // With no engine set, the call must end in onError within 5 seconds; the same number is
        // passed twice here and again below.
        tts.receiveCallerIdPhone("10086");
        tts.receiveCallerIdPhone("10086");
        assertTrue(error.await(5, TimeUnit.SECONDS));
        for (int i = 0; i < 500 && tts.getState() != TtsManager.STA_ORIGIN_STATE; i++) {
            Thread.sleep(10);
        }

        // Once TtsManager is back in its origin state, setting an engine must let the next call
        // reach it; the loop waits up to 5 seconds for synthesize to record the text.
        TestEngine engine = new TestEngine();
        engine.initialize(RuntimeEnvironment.getApplication());
        tts.setTtsEngine(engine);
        tts.receiveCallerIdPhone("110");
        tts.receiveCallerIdPhone("110");
        for (int i = 0; i < 500 && engine.text == null; i++) {
            Thread.sleep(10);
        }
        assertEquals("110", engine.text);
    }

    /** writes 0.1 s of 16 kHz mono PCM per character of the text */
    private static class TestEngine extends BaseTtsEngine {
        /**
         * Holds the text given to synthesize, which the tests read after the voice is done.
         */
        String text;

        @Override
        public void synthesize(String content, byte format) {
            text = content;
            // mFileName is set before the write, so the PCM lands as voice.pcm in mDestDir before
            // convertPcm2Aac runs.
            mFileName = "voice";
            try (FileOutputStream out = new FileOutputStream(new File(mDestDir, mFileName + ".pcm"))) {
                // Writes 3200 zero bytes per character: 16000 samples a second times 0.1 s times 2
                // bytes a sample. A three-digit number gives 9600 bytes.
                out.write(new byte[content.length() * 3200]);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            convertPcm2Aac();
        }

        @Override
        public void release() {
        }

        @Override
        public void speak(String content) {
        }

        @Override
        public void stop() {
        }

        @Override
        public void pause() {
        }

        @Override
        public void resume() {
        }
    }
}
