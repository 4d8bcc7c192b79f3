/*
 * Holds decoded EQ stages as parallel frequency, Q and gain arrays; the no-argument form gives
 * zero stages with empty arrays. The arrays are stored and returned by reference, so callers share
 * them.
 */
package com.realsil.sdk.bbpro.model;

/**
 * EQ stages decoded from the DSP EQ data.
 */
public class AudioEq {
    private int stageNum;
    private double[] freq;
    private double[] q;
    private double[] gain;

    public AudioEq() {
        this(0, new double[0], new double[0], new double[0]);
    }

    public AudioEq(int stageNum, double[] freq, double[] q, double[] gain) {
        this.stageNum = stageNum;
        this.freq = freq;
        this.q = q;
        this.gain = gain;
    }

    public int getStageNum() {
        return stageNum;
    }

    public double[] getFreq() {
        return freq;
    }

    public double[] getQ() {
        return q;
    }

    public double[] getGain() {
        return gain;
    }
}
