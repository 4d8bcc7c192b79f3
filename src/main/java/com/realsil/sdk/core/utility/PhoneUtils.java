package com.realsil.sdk.core.utility;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.realsil.sdk.core.logger.ZLogger;

/**
 * Phone helpers.
 */
public final class PhoneUtils {
    private PhoneUtils() {
    }

    /**
     * The display name of the contact with this phone number, or null when there is none or the
     * contacts cannot be read (READ_CONTACTS).
     */
    public static String queryContact(Context context, String number) {
        if (context == null || TextUtils.isEmpty(number)) {
            return null;
        }
        // Uri.encode keeps characters such as '+' and '#' inside the path segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // When several contacts share the number, only the first row's name is returned.
                return cursor.getString(0);
            }
        } catch (Exception e) {
            ZLogger.w("query contact failed: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
