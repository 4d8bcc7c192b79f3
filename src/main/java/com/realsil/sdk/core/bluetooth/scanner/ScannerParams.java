package com.realsil.sdk.core.bluetooth.scanner;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a {@link ScannerPresenter} scans for: LE (17) or classic (32) scanning, how long, and
 * which devices it reports. Parcelable, so screens pass it in an Intent.
 */
public class ScannerParams implements Parcelable {
    public static final int SCAN_MECHANISM_LE = 17;
    public static final int SCAN_MECHANISM_CLASSIC = 32;

    private static final long DEFAULT_SCAN_PERIOD = 10 * 1000;

    private int scanMechanism;
    private long scanPeriod = DEFAULT_SCAN_PERIOD;
    private boolean nameNullable = true;
    private String nameFilter;
    private String addressFilter;

    public ScannerParams(int scanMechanism) {
        this.scanMechanism = scanMechanism;
    }

    public ScannerParams(int scanMechanism, String nameFilter) {
        this(scanMechanism);
        this.nameFilter = nameFilter;
    }

    protected ScannerParams(Parcel in) {
        scanMechanism = in.readInt();
        scanPeriod = in.readLong();
        nameNullable = in.readByte() != 0;
        nameFilter = in.readString();
        addressFilter = in.readString();
    }

    public static final Creator<ScannerParams> CREATOR = new Creator<ScannerParams>() {
        @Override
        public ScannerParams createFromParcel(Parcel in) {
            return new ScannerParams(in);
        }

        @Override
        public ScannerParams[] newArray(int size) {
            return new ScannerParams[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(scanMechanism);
        dest.writeLong(scanPeriod);
        dest.writeByte((byte) (nameNullable ? 1 : 0));
        dest.writeString(nameFilter);
        dest.writeString(addressFilter);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getScanMechanism() {
        return scanMechanism;
    }

    public long getScanPeriod() {
        return scanPeriod;
    }

    /**
     * @param scanPeriod ms after which a scan stops by itself
     */
    public void setScanPeriod(long scanPeriod) {
        this.scanPeriod = scanPeriod;
    }

    /**
     * @param nameNullable false leaves out devices without a name
     */
    public void setNameNullable(boolean nameNullable) {
        this.nameNullable = nameNullable;
    }

    /**
     * @param nameFilter only devices of exactly this name; null for any
     */
    public void setNameFilter(String nameFilter) {
        this.nameFilter = nameFilter;
    }

    /**
     * @param addressFilter only the device of this address, compared ignoring case; null for any
     */
    public void setAddressFilter(String addressFilter) {
        this.addressFilter = addressFilter;
    }

    /**
     * Whether a device of this name and address passes the filters.
     */
    public boolean accept(String name, String address) {
        if (!nameNullable && (name == null || name.isEmpty())) {
            return false;
        }
        if (nameFilter != null && !nameFilter.isEmpty() && !nameFilter.equals(name)) {
            return false;
        }
        if (addressFilter != null && !addressFilter.isEmpty() && !addressFilter.equalsIgnoreCase(address)) {
            return false;
        }
        return true;
    }
}
