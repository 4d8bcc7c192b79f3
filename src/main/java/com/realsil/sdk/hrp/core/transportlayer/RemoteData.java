/*
 * Holds one transport-level item: a module id, payload bytes and the tx/rx sequence pair, where -1
 * means a number not yet assigned. Outgoing items are created with -1 and numbered when first
 * sent; incoming headers carry the numbers read from the packet.
 */
package com.realsil.sdk.hrp.core.transportlayer;

import com.realsil.sdk.core.utility.DataConverter;

import java.util.Arrays;

public class RemoteData {
    public byte moduleId;
    public byte[] payload;
    public int mTxSeq;
    public int mRxSeq;

    public RemoteData(byte moduleId, int txSeq, int rxSeq) {
        this.moduleId = moduleId;
        this.mTxSeq = txSeq;
        this.mRxSeq = rxSeq;
        this.payload = null;
    }

    public RemoteData(byte moduleId, byte[] payload) {
        this.moduleId = moduleId;
        this.mTxSeq = -1;
        this.mRxSeq = -1;
        this.payload = payload;
    }

    public RemoteData(byte moduleId, int txSeq, int rxSeq, byte[] payload) {
        this.moduleId = moduleId;
        this.mTxSeq = txSeq;
        this.mRxSeq = rxSeq;
        this.payload = payload;
    }


    /**
     * Equality ignores moduleId and compares both sequence numbers and the payload contents, so
     * the tx thread treats a resend of the same numbered item as equal to the previous one.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RemoteData) {
            RemoteData data = (RemoteData) obj;
            return this.mTxSeq == data.mTxSeq && this.mRxSeq == data.mRxSeq && Arrays.equals(this.payload, data.payload);
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * mTxSeq + mRxSeq) + Arrays.hashCode(payload);
    }

    @Override
    public String toString() {
        return String.format("[0x%04X, 0x%04X] %s", this.mTxSeq, this.mRxSeq, DataConverter.bytes2Hex(this.payload));
    }

}
