/*
 * Converts a PCM file in the voice cache directory into a file of length-prefixed AAC frames on a
 * background thread, and reports the outcome through OnAudioConvertListener. start hands the base
 * name to ConvertRunnable. Its run first calls prepare, which pads the PCM, opens both files,
 * writes a placeholder header and configures the encoder. It then pushes zero buffers and the
 * file's contents through offerEncoder, appends an end marker, patches the header and calls
 * release. offerEncoder writes each encoded frame as a two-byte length plus data, dropping the
 * first skipFrameNo outputs and counting the rest. The streams, codec and counters are instance
 * fields shared by these methods.
 */
package com.realsil.sdk.bbpro.tts.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.realsil.sdk.bbpro.ConstantParam;
import com.realsil.sdk.bbpro.tts.utils.TtsUtils;
import com.realsil.sdk.core.logger.ZLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class AudioCodec
{
    private final static boolean DBG = false;
    private final static String TAG = "AudioCodec";

    /**
     * Number of leading encoder outputs offerEncoder drops, and also the number of zero-filled
     * buffers run queues before the real PCM.
     */
    private static final int skipFrameNo = 2;
    /**
     * Encoder settings (mono, 16000 Hz, 32000 bit/s), used only when prepare builds the
     * MediaFormat.
     */
    private static final int VALUE_BIT_RATE = 32000;
    private static final int VALUE_CHANNEL_COUNT = 1;
    private static final int VALUE_SAMPLE_RATE = 16000;
    /**
     * Size of each PCM chunk read and queued; a chunk must fit in a codec input buffer, whose
     * maximum prepare sets to 100 * 1024 bytes.
     */
    private static final int BUFFER_SIZE = 2048;

    private OnAudioConvertListener mOnAudioConvertListener;

    private BufferedInputStream inputStream = null;
    private RandomAccessFile outFile = null;
    private MediaCodec mediaCodec = null;

    /**
     * Counts dropped outputs; once it equals skipFrameNo it stops growing and every later output
     * is written.
     */
    private int frameNoFlag = 0;
    /**
     * Frames actually written; only its low 16 bits reach the header.
     */
    private int frameNum = 0;
    /**
     * Set when an encoded frame could not be written, so the conversion ends through onError.
     */
    private boolean frameWriteFailed = false;

    /**
     * Both callbacks run on the conversion thread started by start, not on the caller's thread.
     */
    public interface OnAudioConvertListener
    {
        public void onSuccess(String filename);

        public void onError();
    }

    private class ConvertRunnable implements Runnable
    {

        private String fileName = "";

        public ConvertRunnable(String filename)
        {
            this.fileName = filename;
        }

        @Override
        public void run()
        {
            // Stays false unless every step through closing the output succeeded and no frame
            // write failed, so any IOException in the try ends in onError.
            boolean isSuccess = false;
            // prepare() returns false when the input or output file cannot be opened, the header
            // cannot be written or the encoder cannot be created.
            if (!prepare(fileName))
            {
                // Closes whatever prepare managed to open or create before reporting the failure.
                release();
                if (mOnAudioConvertListener != null)
                    mOnAudioConvertListener.onError();
                return;
            }
            ZLogger.d(DBG, "convert pcm to aar");
            int num = 0;
            int count = -1;
            // feed zero frames first; the first encoded frames are skipped
            byte[] buffer = new byte[BUFFER_SIZE];
            for (int i = 0; i < BUFFER_SIZE; i++)
            {
                buffer[i] = 0;
            }
            for (int i = 0; i < skipFrameNo; i++)
            {
                num++;
                ZLogger.v(DBG, "pcm to aac, num : " + num);
                offerEncoder(buffer);
            }
            try
            {
                while ((count = inputStream.read(buffer)) != -1)
                {
                    num++;
                    ZLogger.v(DBG, "pcm to inter, num : " + num + ", count: " + count);
                    // A short read is copied down to count bytes so the encoder gets exactly the
                    // bytes read. For example, a 5000-byte file plus 3277 padding bytes gives 8277
                    // bytes, which are read as four full 2048-byte chunks and then one 85-byte
                    // copy.
                    offerEncoder(count == buffer.length ? buffer : Arrays.copyOf(buffer, count));
                }
                inputStream.close();
                // append end marker
                byte[] endLine = {(byte) 0xFF, (byte) 0xFF};
                outFile.write(endLine, 0, 2);
                // Measured after the end marker, so the stored length covers the header, all
                // frames and the marker.
                long totalLen = outFile.length();
                ZLogger.v(DBG, "total len - outFile.length() = " + totalLen + ", outFile.getFilePointer(): " + outFile.getFilePointer());
                // Big-endian 3-byte file length followed by a 2-byte frame count. For example,
                // length 70000 (0x011170) and 300 frames (0x012C) give 01 11 70 01 2C; higher bits
                // of either value are dropped.
                byte[] reHeader = new byte[5];
                reHeader[0] = (byte) ((totalLen >> 16) & 0xff);
                reHeader[1] = (byte) ((totalLen >> 8) & 0xff);
                reHeader[2] = (byte) (totalLen & 0xff);
                reHeader[3] = (byte) ((frameNum >> 8) & 0xff);
                reHeader[4] = (byte) (frameNum & 0xff);
                // Seeking to 1 leaves the first header byte untouched and overwrites the five
                // placeholder zeros.
                outFile.seek(1);
                outFile.write(reHeader, 0, 5);
                outFile.close();
                isSuccess = !frameWriteFailed;
            }
            catch (IOException e)
            {
                ZLogger.e(e.toString());
            }
            // Runs on both paths before the callback, so the listener is notified only after the
            // encoder is released.
            release();
            if (isSuccess)
            {
                if (mOnAudioConvertListener != null)
                    mOnAudioConvertListener.onSuccess(fileName);
            }
            else
            {
                if (mOnAudioConvertListener != null)
                    mOnAudioConvertListener.onError();
            }

        }
    }

    /**
     * Always returns true at once; failures in prepare or in encoding arrive later, only through
     * onError.
     */
    public boolean start(String filename, OnAudioConvertListener listener)
    {
        // convert on a new thread
        mOnAudioConvertListener = listener;
        new Thread(new ConvertRunnable(filename)).start();
        return true;
    }

    private boolean prepare(String filename)
    {
        String pcmFilename = filename + ".pcm";
        String aacFilename = filename + ".aac";
        ZLogger.i(DBG, "prepare: " + pcmFilename + " to " + aacFilename);
        // append zero data to the pcm file
        appendZeroData(pcmFilename);
        // open the pcm input file
        inputStream = openInputStream(pcmFilename);
        ZLogger.d(DBG, "pcm inputStream create");
        // open rw output file
        outFile = openOutputFile(aacFilename);
        // Both opens are tried before this check; on false, run calls release, which closes
        // whichever one did open.
        if (inputStream == null || outFile == null)
        {
            return false;
        }
        try
        {
            ZLogger.d(DBG, "aac outputFile create , start at " + outFile.getFilePointer());
            // write header, bytes 1..5 are rewritten after encoding
            byte[] headBytes = new byte[] { (byte) 0xB8, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x33,
                    0x18,
                    0x10,
            };
            // The output was truncated to zero length when opened, so these ten bytes start the
            // file.
            outFile.write(headBytes, 0, 10);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            ZLogger.e("file write error");
            return false;
        }
        // encoder creating
        try
        {
            // If creation throws, mediaCodec stays null and release skips it; the catch handles
            // only IOException.
            mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            MediaFormat mediaFormat = new MediaFormat();
            mediaFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
            mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, VALUE_CHANNEL_COUNT);
            mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, VALUE_SAMPLE_RATE);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, VALUE_BIT_RATE);
            mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 100 * 1024);
            mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();
            ZLogger.d(DBG, "mediaCodec create");
        }
        catch (IOException e)
        {
            e.printStackTrace();
            ZLogger.e(e.toString());
            return false;
        }
        return true;
    }

    /**
     * Queues one chunk, then drains whatever encoded output is ready. It waits without limit for
     * an input buffer (timeout -1), waits up to 10000 microseconds for the first output, and then
     * polls with timeout 0. Any negative index, including the codec's informational codes, ends
     * the drain, so output can lag input and arrive during a later call.
     */
    private synchronized void offerEncoder(byte input[])
    {
        ZLogger.v(DBG, input.length + " is coming");
        ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
        ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();
        int inputBufferIndex = mediaCodec.dequeueInputBuffer(-1);
        ZLogger.v(DBG, "inputBufferIndex:" + inputBufferIndex);
        if (inputBufferIndex >= 0)
        {
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            inputBuffer.limit(input.length);
            inputBuffer.put(input);
            mediaCodec.queueInputBuffer(inputBufferIndex, 0, input.length, 0, 0);
        }
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 10000);
        while (outputBufferIndex >= 0)
        {
            int outBitsSize = bufferInfo.size;
            ZLogger.v(DBG, "outputBufferIndex:" + outputBufferIndex + ", outBitsSize :"
                    + outBitsSize);
            // For example, 371 bytes of AAC become a 373-byte packet that starts with 0x01 0x73.
            int outPacketSize = outBitsSize + 2; // 2-byte length prefix
            byte[] outData = new byte[outPacketSize];
            ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
            outputBuffer.position(bufferInfo.offset);
            outputBuffer.limit(bufferInfo.offset + outBitsSize);
            addADTStoPacket(outData, outBitsSize);
            outputBuffer.get(outData, 2, outBitsSize);
            outputBuffer.position(bufferInfo.offset);
            try
            {
                // Dropped outputs still go through the release at the end of the loop, so the
                // codec gets every buffer back.
                if (frameNoFlag == skipFrameNo)
                {
                    outFile.write(outData, 0, outData.length);
                    frameNum++;
                }
                else
                {
                    frameNoFlag++;
                    ZLogger.d(DBG, "skip the frame: " + frameNoFlag);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                ZLogger.e(e.toString());
                // A failed write does not stop encoding; run checks this flag after the input is
                // used up and reports onError.
                frameWriteFailed = true;
            }
            ZLogger.v(DBG, outData.length + " bytes written");
            mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
            outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
        }
    }

    /**
     * Each member is touched only if non-null, so this works after a partial prepare. It also runs
     * after run has already closed both files, and every exception is caught and printed.
     */
    private void release()
    {
        ZLogger.d(DBG, "release");
        try
        {
            if (mediaCodec != null)
            {
                mediaCodec.stop();
                mediaCodec.release();
            }
            if (inputStream != null)
                inputStream.close();
            if (outFile != null)
                outFile.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // Write the 2-byte big-endian length of the raw AAC data
    // at the beginning of the packet.
    private void addADTStoPacket(byte[] packet, int packetLen)
    {
        ZLogger.v(DBG, "addADTStoPacket");
        // Only the low 16 bits of packetLen are kept, high byte first.
        int packetLenH = (packetLen >> 8) & 0xff;
        int packetLenL = (packetLen & 0xff);
        packet[0] = (byte) packetLenH;
        packet[1] = (byte) packetLenL;
    }

    private BufferedInputStream openInputStream(String filename)
    {
        ZLogger.d(DBG, "openInputStream : " + filename);
        BufferedInputStream inputFileStream = null;
        // A missing file yields null, and prepare() then fails, so the conversion ends through
        // onError.
        String filePath = ConstantParam.VOICE_FILE_SAVE_CACHE + "/" +filename;
        File pcmFile = new File(filePath);
        try
        {
            inputFileStream = new BufferedInputStream(new FileInputStream(pcmFile));
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            ZLogger.e("FileNotFoundException");
        }

        return inputFileStream;
    }

    private RandomAccessFile openOutputFile(String filename)
    {
        // open rw output file
        RandomAccessFile outputFile = null;
        try
        {
            File aacFile = new File(ConstantParam.VOICE_FILE_SAVE_CACHE, filename);
            TtsUtils.touch(aacFile);
            outputFile = new RandomAccessFile(aacFile, "rw");
            // "rw" keeps an older, longer file's tail; the header length is read from the file
            outputFile.setLength(0);
            ZLogger.i(DBG, filename);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ZLogger.e("FileNotFoundException");
        }
        return outputFile;
    }

    /**
     * 在pcm文件末尾追加约0.1s的0数据
     */
    private void appendZeroData(String filename)
    {
        ZLogger.d(DBG, "appendZeroData");
        byte[] content = new byte[3277];
        for (int i = 0; i < 3277; i++)
        {
            content[i] = 0;
        }
        // Opens in append mode, so each call on the same name adds another 3277 zero bytes to the
        // file.
        File f = new File(ConstantParam.VOICE_FILE_SAVE_CACHE, filename);
        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(f, true)))
        {
            out.write(content);
            out.flush();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            ZLogger.e("FileNotFoundException, " + e.getMessage());
        }
        catch (IOException e)
        {
            e.printStackTrace();
            ZLogger.e("pcm file append write error, " + e.getMessage());
        }
    }
}
