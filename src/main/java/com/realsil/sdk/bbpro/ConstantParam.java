/*
 * Holds fixed paths and connection type codes. Both save paths are built once, when the class
 * loads, under external storage if mounted and an app data path otherwise.
 */
package com.realsil.sdk.bbpro;

import android.os.Environment;

public class ConstantParam {
    /**
     * 缓存文件名
     */
    private static final String CACHE_DIR_NAME = "BBPro";
    /**
     * 日志文件保存路径
     */
    public static final String LOG_SAVE_CACHE = getBaseCacheDir() + "saveLog/";
    /**
     * 语音文件保存路径
     */
    public static final String VOICE_FILE_SAVE_CACHE = getBaseCacheDir() + "saveVoiceFile/";
    /**
     * 包名
     */
    public static final String PACKAGE_NAME = "io.cordova.BradeLix";
    /**
     * 连接类型，未定
     */
    public static final int TYPE_NONE = 0;
    /**
     * 连接类型，BR/EDR
     */
    public static final int TYPE_BR_EDR = 1;
    /**
     * 连接类型，低功耗
     */
    public static final int TYPE_BLE = 2;

    /**
     * 获取储存的Dir
     *
     * @return
     */
    private static String getBaseCacheDir() {
        String baseCacheDir;
        String sdStatus = Environment.getExternalStorageState();
        // Checked only at class load, so later mounting or removal of storage never changes the
        // root. With storage mounted, the log path ends in /BBPro/saveLog/.
        if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
            baseCacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + CACHE_DIR_NAME + "/";
        } else {
            baseCacheDir = "/data/data/" + PACKAGE_NAME + "/" + CACHE_DIR_NAME + "/";
        }
        return baseCacheDir;
    }
}
