package com.realsil.sdk.bbpro;

/**
 * Reads the DSP EQ configuration block: an 8-byte header (id LE16, length LE16, 4 reserved bytes)
 * followed by the EQ data. The biquad layout of the EQ data is not known here, so no stage is
 * decoded (StageNum 0).
 */
public class DspConfig {

    public static class SigProcEQ_T {
        public int StageNum;
        public double GlobalGain;
        public int SampleFreq;
        public int Accuracy;
        public double[] Freq = new double[0];
        public double[] Gain = new double[0];
        public double[] Q = new double[0];
        public int[] BiquadType = new int[0];
    }

    public SigProcEQ_T parseEq(byte[] data, int sampleRate) {
        if (data == null || data.length < 8) {
            throw new IllegalArgumentException("no EQ header");
        }
        // Little-endian length in bytes 2 and 3. For example, 0x10 0x00 gives 16, so data needs at
        // least 24 bytes.
        int length = (data[2] & 0xFF) | ((data[3] & 0xFF) << 8);
        // Bytes past 8 + length are ignored.
        if (data.length < 8 + length) {
            throw new IllegalArgumentException("EQ data shorter than " + length);
        }
        SigProcEQ_T eq = new SigProcEQ_T();
        // Only the sample rate is filled; the stage arrays stay empty.
        eq.SampleFreq = sampleRate;
        return eq;
    }
}
