package com.realsil.sdk.dfu.model;

import com.realsil.sdk.dfu.image.BaseBinInputStream;
import com.realsil.sdk.dfu.image.SubFileInfo;

import java.util.List;
import java.util.Locale;

/**
 * What BinFactory.loadImageBinInfo found in a firmware file.
 */
public class BinInfo {
    public String path;
    public String fileName;
    public long fileSize;
    /**
     * the pack's ic type, or the single image's header ic type
     */
    public int icType;
    /**
     * When this is true, version stays unset and each image's version is in subFileInfos. When
     * false, subFileInfos is null.
     */
    public boolean isPackFile;
    /**
     * the single image's version (not set for a pack)
     */
    public int version;
    /**
     * every sub file of a pack (null for a single image)
     */
    public List<SubFileInfo> subFileInfos;
    /**
     * the sub files that pass the filters
     */
    public List<SubFileInfo> supportSubFileInfos;
    /**
     * every parsed image
     */
    public List<BaseBinInputStream> mBinInputStreams;
    /**
     * the images that pass the filters (bank rule, version check): the ones to send
     */
    public List<BaseBinInputStream> supportBinInputStreams;

    @Override
    public String toString() {
        // Null lists are printed as 0.
        return String.format(Locale.US, "BinInfo{fileName=%s, fileSize=%d, icType=%d, isPackFile=%b, version=0x%08X, "
                        + "subFiles=%d, images=%d, supportImages=%d}",
                fileName, fileSize, icType, isPackFile, version,
                subFileInfos == null ? 0 : subFileInfos.size(),
                mBinInputStreams == null ? 0 : mBinInputStreams.size(),
                supportBinInputStreams == null ? 0 : supportBinInputStreams.size());
    }
}
