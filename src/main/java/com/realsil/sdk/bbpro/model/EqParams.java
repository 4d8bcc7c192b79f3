/*
 * Carries six ints of DSP state and moves them between Android components as a Parcelable.
 * writeToParcel writes the fields in one fixed order, and the Parcel constructor reads them back
 * in that same order through the public constructor, so the two must change together. toString
 * prints the four version fields as hex.
 */
package com.realsil.sdk.bbpro.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * DSP parameters of event 515: audio setting index, sample rate and the DSP versions.
 */
public class EqParams implements Parcelable {
    private int audioSettingIndex;
    private int sampleRate;
    private int romVersion;
    private int ramVersion;
    private int patchVersion;
    private int eqVersion;

    public EqParams(int audioSettingIndex, int sampleRate, int romVersion, int ramVersion,
                    int patchVersion, int eqVersion) {
        this.audioSettingIndex = audioSettingIndex;
        this.sampleRate = sampleRate;
        this.romVersion = romVersion;
        this.ramVersion = ramVersion;
        this.patchVersion = patchVersion;
        this.eqVersion = eqVersion;
    }

    protected EqParams(Parcel in) {
        // Java evaluates arguments left to right, so the six readInt calls fill audioSettingIndex,
        // sampleRate, rom, ram, patch and eq in the order writeToParcel wrote them.
        this(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
    }

    /**
     * Android looks up this static CREATOR field to rebuild EqParams instances from a Parcel.
     */
    public static final Creator<EqParams> CREATOR = new Creator<EqParams>() {
        @Override
        public EqParams createFromParcel(Parcel in) {
            return new EqParams(in);
        }

        @Override
        public EqParams[] newArray(int size) {
            return new EqParams[size];
        }
    };

    @Override
    public int describeContents() {
        // No special contents such as file descriptors are flattened, so 0 is returned.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(audioSettingIndex);
        dest.writeInt(sampleRate);
        dest.writeInt(romVersion);
        dest.writeInt(ramVersion);
        dest.writeInt(patchVersion);
        dest.writeInt(eqVersion);
    }

    public int getAudioSettingIndex() {
        return audioSettingIndex;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getRomVersion() {
        return romVersion;
    }

    public int getRamVersion() {
        return ramVersion;
    }

    public int getPatchVersion() {
        return patchVersion;
    }

    public int getEqVersion() {
        return eqVersion;
    }

    @Override
    public String toString() {
        // %04x pads to four hex digits, so a romVersion of 0x102 prints as "0x0102".
        return String.format(Locale.US, "EqParams{audioSettingIndex=%d, sampleRate=%d, rom=0x%04x, "
                        + "ram=0x%04x, patch=0x%04x, eq=0x%04x}", audioSettingIndex, sampleRate,
                romVersion, ramVersion, patchVersion, eqVersion);
    }
}
