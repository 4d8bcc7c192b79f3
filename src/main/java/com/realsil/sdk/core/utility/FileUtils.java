/*
 * Collects static file helpers that share only ZLogger for reporting failures. getSavePath picks a
 * base folder from the context held by RtkCore, copyFromAssetsToSdcard streams an asset into a
 * file, and getPath turns a Uri into a path, handing content lookups to getDataColumn. I/O and
 * query failures are logged and turned into a null result or an early return rather than thrown.
 */
package com.realsil.sdk.core.utility;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.realsil.sdk.core.RtkCore;
import com.realsil.sdk.core.logger.ZLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers: suffixes, the app's save folders, content Uris to paths, asset copies.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /**
     * The extension after the last dot of the file name, without the dot; "" when there is none,
     * null for a null path.
     */
    public static String getSuffix(String path) {
        if (path == null) {
            return null;
        }
        // Only the last path segment is searched, so "/a.b/c" gives "" and "/x/fw.tar.bin" gives
        // "bin"; a name like ".hidden" gives "hidden".
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static boolean exists(String path) {
        // Null or empty paths count as absent.
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /**
     * The absolute folder {@code subDir} under the app's external files dir (the internal files
     * dir when there is no external storage; external storage root before RtkCore.initialize).
     * The folder is created; the result has no trailing separator.
     */
    public static String getSavePath(String subDir) {
        Context context = RtkCore.getContext();
        File base = null;
        if (context != null) {
            base = context.getExternalFilesDir(null);
            if (base == null) {
                base = context.getFilesDir();
            }
        }
        if (base == null) {
            base = Environment.getExternalStorageDirectory();
        }
        File dir = TextUtils.isEmpty(subDir) ? base : new File(base, subDir);
        // A failed mkdirs is only logged and the path is returned anyway, so callers may get a
        // folder that does not exist.
        if (!dir.exists() && !dir.mkdirs()) {
            ZLogger.w("can not create " + dir);
        }
        return dir.getAbsolutePath();
    }

    /**
     * Copies the asset {@code assetPath} to {@code destPath}, creating its folder. An existing
     * file is kept unless {@code overwrite}.
     */
    public static void copyFromAssetsToSdcard(Context context, boolean overwrite, String assetPath, String destPath) {
        File dest = new File(destPath);
        // With overwrite set, the FileOutputStream below truncates the existing file before the
        // copy.
        if (dest.exists() && !overwrite) {
            return;
        }
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            ZLogger.w("can not create " + parent);
            return;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(assetPath);
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[4096];
            int read;
            // read returns -1 at the end of the asset, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } catch (IOException e) {
            ZLogger.w("copy " + assetPath + " failed: " + e);
        } finally {
            // Both streams are closed even when opening or copying fails; close skips whichever
            // one is still null.
            close(in);
            close(out);
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                ZLogger.w(e.toString());
            }
        }
    }

    /**
     * The file path a "file" or "content" Uri (documents, downloads, media or a provider with a
     * _data column) stands for, or null when it cannot be found.
     */
    public static String getPath(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        // Document Uris exist from KitKat on and carry an id such as "primary:Download/fw.bin",
        // which is split on ':' into a volume or kind and the rest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            String authority = uri.getAuthority();
            String docId = DocumentsContract.getDocumentId(uri);
            String[] split = docId.split(":");
            if ("com.android.externalstorage.documents".equals(authority)) {
                // Only the primary volume maps to a path: "primary:Download/fw.bin" gives the
                // external storage root plus "/Download/fw.bin"; other volumes give null.
                if (split.length > 1 && "primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                return null;
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                // A "raw:" id already holds the path after its four-character prefix; any other id
                // must be numeric and is looked up in the public downloads table, and a
                // non-numeric one gives null.
                if (docId.startsWith("raw:")) {
                    return docId.substring(4);
                }
                try {
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    return getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if ("com.android.providers.media.documents".equals(authority)) {
                if (split.length < 2) {
                    return null;
                }
                Uri contentUri;
                // The kind before ':' picks the media table, and the part after it is matched
                // against _id, so "image:42" queries the images table for row 42.
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    contentUri = MediaStore.Files.getContentUri("external");
                }
                return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }
            // Document Uris of any other provider give null.
            return null;
        }
        // A plain content Uri is asked for its _data column directly, while a file Uri already
        // holds the path.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /**
     * Returns the _data value of the first matching row, or null when there is no row, no such
     * column, or the query throws; the cursor is closed on each of these paths.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        final String column = "_data";
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                return index >= 0 ? cursor.getString(index) : null;
            }
        } catch (Exception e) {
            ZLogger.w("query " + uri + " failed: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
