/*
 * A retained support fragment that runs a file pick and reports the chosen file's path through an
 * RxJava PublishSubject. A caller first hands it a subject with setSubject, then calls
 * openFileChooser, which starts a picker activity or, if none resolves, shows a dialog listing
 * file browsers. onActivityResult turns the returned URI into mFilePath: file URIs directly,
 * content URIs through FileUtils with fallbacks, and other schemes through an asynchronous
 * CursorLoader whose callbacks set mFilePath. Every outcome ends in onFileLoadedSuccess, which
 * emits mFilePath and completes, or onFileLoadedError, which completes with no value. If no
 * subject was set beforehand, both only log a warning.
 */
package com.realsil.sdk.support.file;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.FileUtils;
import com.realsil.sdk.support.R;

import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.util.Locale;

public class RxFileFragment extends Fragment {

    /**
     * Serves both as the startActivityForResult request code and as the loader id passed to
     * restartLoader.
     */
    public final static int REQUEST_CODE_SELECT_FILE = 0x25;
    /**
     * Bundle key under which onActivityResult hands the picked URI to onCreateLoader.
     */
    public final static String EXTRA_URI = "uri";

    /**
     * Completed by each success or error path, so one subject carries the result of one pick only.
     */
    private PublishSubject<String> subject;

    /**
     * Result path; cleared at the start of every RESULT_OK and on loader reset.
     */
    public String mFilePath;

    /**
     * Set only for URIs whose scheme is neither file nor content.
     */
    public Uri mFileStreamUri;

    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            // The bundle must carry the URI under EXTRA_URI, as built in onActivityResult.
            Uri openableUri = args.getParcelable(EXTRA_URI);

            // The DATA column is not returned by every provider; that case is handled through the
            // -1 index check below.
            String[] projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE,MediaStore.MediaColumns.DATA};
            return new CursorLoader(getContext(), openableUri, projection, null, null, null);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
            // Only the first row is read. A null or empty cursor completes the subject with no
            // value.
            if (data != null && data.moveToNext()) {
                final String fileName = data.getString(data.getColumnIndex(OpenableColumns.DISPLAY_NAME));

                final int fileSize = data.getInt(data.getColumnIndex(OpenableColumns.SIZE));

                String filePath = null;
                int dataIndex = data.getColumnIndex(MediaStore.MediaColumns.DATA);
                // A -1 index means the provider has no DATA column, so filePath stays null.
                if (dataIndex != -1) {
                    filePath = data.getString(dataIndex);
                }
                ZLogger.d("onLoadFinished:fileName=" + fileName + "fileSize=" + fileSize + "filePath=" + filePath + "dataIndex=" + dataIndex);
                // Overwrites the path that onActivityResult got from FileUtils with the provider's
                // DATA value.
                mFilePath = filePath;
                ZLogger.d("mFilePath= " + mFilePath);


                onFileLoadedSuccess();
            } else {
                onFileLoadedError();
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {
            // A reset drops both results and completes the subject without emitting.
            mFilePath = null;
            mFileStreamUri = null;
            onFileLoadedError();
        }
    };

    /**
     * Emits the current mFilePath once and then completes; on an already completed PublishSubject
     * both calls have no effect.
     */
    public void onFileLoadedSuccess() {
        if (subject == null) {
            ZLogger.w("no subject found");
            return;
        }
        ZLogger.v("onNext "+mFilePath);
        subject.onNext(mFilePath);
        subject.onComplete();
    }

    /**
     * Completes without a value, so subscribers see an empty completion for a cancel or a failed
     * lookup rather than onError.
     */
    public void onFileLoadedError() {
        if (subject == null) {
            ZLogger.w("no subject found");
            return;
        }
        subject.onComplete();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the instance, and with it the subject and fields, across configuration changes
        // while the picker activity is in front.
        setRetainInstance(true);
    }

    /**
     * Returns the subject.
     *
     * @return PublishSubject
     */
    public PublishSubject<String> getSubject() {
        return subject;
    }

    /**
     * Sets subject.
     *
     * @param subject subject
     */
    public void setSubject(@NonNull PublishSubject<String> subject) {
        this.subject = subject;
    }

    private String toSafeString(Uri uri) {
        String scheme = uri.getScheme();
        String ssp = uri.getSchemeSpecificPart();
        if (scheme != null) {
            if (scheme.equalsIgnoreCase("tel") || scheme.equalsIgnoreCase("sip")
                    || scheme.equalsIgnoreCase("sms") || scheme.equalsIgnoreCase("smsto")
                    || scheme.equalsIgnoreCase("mailto")) {
                final StringBuilder builder = new StringBuilder(64);
                builder.append(scheme);
                builder.append(':');
                if (ssp != null) {
                    for (int i = 0; i < ssp.length(); i++) {
                        char c = ssp.charAt(i);
                        // Only -, @ and . survive; every other character, digits included, becomes
                        // x.
                        if (c == '-' || c == '@' || c == '.') {
                            builder.append(c);
                        } else {
                            builder.append('x');
                        }
                    }
                }
                return builder.toString();
            } else if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")
                    || scheme.equalsIgnoreCase("ftp")) {
                // Drops the path and query. A port of -1 means none was given, so no colon segment
                // is added.
                ssp = "//" + (uri.getHost() != null ? uri.getHost() : "")
                        + (uri.getPort() != -1 ? ":" + uri.getPort() : "")
                        + "/...";
            }
        }
        final StringBuilder builder = new StringBuilder(64);
        if (scheme != null) {
            builder.append(scheme);
            builder.append(':');
        }
        if (ssp != null) {
            builder.append(ssp);
        }
        return builder.toString();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SELECT_FILE) {
            if (resultCode == Activity.RESULT_OK) {
                // Cleared first so that values from an earlier pick cannot leak into this one.
                mFilePath = null;
                mFileStreamUri = null;

                // Relies on a RESULT_OK intent carrying a data URI.
                Uri uri = data.getData();
                String scheme = uri.getScheme();

                ZLogger.v(toSafeString(uri));
                ZLogger.d(String.format(">> %s\n%s\t%s\n%s\t%s\n%s",
                        uri.getAuthority(), uri.getEncodedAuthority(),
                        uri.getHost(), uri.getPath(), uri.getEncodedPath(),
                        uri.getLastPathSegment()));
                ZLogger.v(String.format(Locale.US, ">>[%s:][//%s:%d][%s][?%s][#%s] ", scheme, uri.getHost(),
                        uri.getPort(), uri.getPath(), uri.getQuery(), uri.getFragment()));

                // A file URI already holds a filesystem path, so no lookup is needed.
                if ("file".equals(scheme)) {
                    mFilePath = uri.getPath();
                    ZLogger.d("RxFile, mFilePath= " + mFilePath);
                    onFileLoadedSuccess();
                } else if ("content".equals(scheme)) {
                    // For content URIs, FileUtils is tried first; the fallbacks below run only
                    // when it yields an empty path.
                    mFilePath = FileUtils.getPath(getContext(), uri);
                    if (TextUtils.isEmpty(mFilePath)) {
                        // The last path segment is tried as a path; it is kept only if a file
                        // exists there.
                        mFilePath = uri.getLastPathSegment();
                        File file = new File(mFilePath);
                        if (file.exists()) {
                            ZLogger.d(String.format(Locale.US, "> %s\n%s\n%d", file.getPath(), file.getName(),
                                    file.length()));
                        } else {
                            // Otherwise the whole URI path is tried instead.
                            mFilePath = uri.getPath();
                            if (TextUtils.isEmpty(mFilePath)) {
                                mFilePath = uri.getPath();
                                file = new File(mFilePath);
                                if (file.exists()) {
                                    ZLogger.d(String.format(Locale.US, ">>> %s\n%s\n%d", file.getPath(), file.getName(),
                                            file.length()));
                                } else {
                                    ZLogger.d(">>>file not exist");
                                }
                            } else {
                                file = new File(mFilePath);
                                if (file.exists()) {
                                    ZLogger.d(String.format(Locale.US, ">>>> %s\n%s\n%d", file.getPath(), file.getName(),
                                            file.length()));
                                } else {
                                    // Removes every /file_share occurrence and checks again; for
                                    // example, /file_share/storage/a.bin becomes /storage/a.bin.
                                    mFilePath = mFilePath.replace("/file_share", "");
                                    file = new File(mFilePath);
                                    if (file.exists()) {
                                        ZLogger.d(String.format(Locale.US, ">>> %s\n%s\n%d", file.getPath(), file.getName(),
                                                file.length()));
                                    } else {
                                        mFilePath = mFilePath.replace("/file_share", "");
                                    }
                                }
                            }
                        }
                    } else {
                        // File existence is only logged here; the path is kept whether or not the
                        // file exists.
                        File file = new File(mFilePath);
                        if (file.exists()) {
                            ZLogger.d(String.format(Locale.US, ">> %s\n%s\n%d", file.getPath(), file.getName(),
                                    file.length()));
                        } else {
                            ZLogger.d(">> file not exist");
                        }
                    }
                    ZLogger.d("RxFile, mFilePath= " + mFilePath);
                    // The content branch always reports success, even when no existing file was
                    // found.
                    onFileLoadedSuccess();
                } else {
                    // Defaults to the returned URI and is replaced by Intent.EXTRA_STREAM when the
                    // result extras contain it.
                    mFileStreamUri = uri;
                    mFilePath = FileUtils.getPath(getContext(), uri);

                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        if (bundle.containsKey(Intent.EXTRA_STREAM)) {
                            mFileStreamUri = bundle.getParcelable(Intent.EXTRA_STREAM);
                        }
                    }
                    ZLogger.d(toSafeString(mFileStreamUri));
                    // Get the real path from the URI
                    Bundle querys = new Bundle();
                    querys.putParcelable(EXTRA_URI, uri);
                    // restartLoader discards any earlier loader with this id, so each pick queries
                    // again; the result then arrives later through loaderCallbacks instead of
                    // here.
                    getLoaderManager().restartLoader(REQUEST_CODE_SELECT_FILE, querys, loaderCallbacks);
                }
            } else {
                // A cancel or any other result code completes the subject without a value.
                onFileLoadedError();
            }
        }
    }

    /**
     * Opens the chooser with {@link Intent#ACTION_GET_CONTENT}.
     *
     * @param mimeType mimeType
     */
    public void openFileChooser(String mimeType) {
        // Returns nothing, so the caller cannot tell that the fragment was not attached.
        openFileChooser(Intent.ACTION_GET_CONTENT, mimeType);
    }

    /**
     * Opens a file chooser for the given action and MIME type, or offers a list of
     * file browsers when no chooser can handle the request.
     *
     * @return false if the fragment is not attached
     */
    public boolean openFileChooser(String action, String type) {
        // Returns before any intent is built, so this call gives the subject nothing to emit or
        // complete.
        if (getContext() == null) {
            return false;
        }
        Intent intent = new Intent(action);
        intent.setType(type);
        // CATEGORY_OPENABLE asks only for URIs that can be opened as streams.
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        PackageManager packageManager = getContext().getPackageManager();
        // With no activity able to handle the intent, the dialog branch below lets the user pick a
        // file browser instead.
        if (packageManager != null && intent.resolveActivity(packageManager) != null) {
            startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);
        } else {
            View linearLayout = getLayoutInflater().inflate(R.layout.rtk_file_explorer_view, null);
            ListView listView = linearLayout.findViewById(android.R.id.list);
            listView.setAdapter(new FileExplorerAdapter(getContext()));
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // The first entry is preselected so that OK has a position to launch.
            listView.setItemChecked(0, true);

            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.rtk_alert_no_filebrowser_title)
                    .setView(linearLayout)
                    .setNegativeButton(R.string.rtk_cancel, (dialog, which) -> dismissDialog(dialog, which))
                    .setPositiveButton(R.string.rtk_ok, (dialog, which) -> {
                        // The chosen browser is started with startActivity, not for a result, so
                        // its outcome does not come back through onActivityResult.
                        launchSelectedBrowser(listView, intent, dialog, which);
                    }).show();
        }
        return true;
    }

    private static void dismissDialog(DialogInterface dialogInterface, int id) {
        dialogInterface.dismiss();
    }

    /**
     * Launches the file browser chosen by the user.
     *
     * @param listView The list of file browser choices
     * @param intent   The file chooser intent that could not be resolved
     */
    @SuppressWarnings("ConstantConditions")
    private void launchSelectedBrowser(ListView listView, Intent intent, DialogInterface dialogInterface, int id) {
        // getCheckedItemPosition returns -1 when no entry is checked; that case launches nothing.
        int positionChecked = listView.getCheckedItemPosition();
        if (positionChecked >= 0) {
            String[] fileBrowserActions = getResources().getStringArray(R.array.rtk_app_file_browser_action);
            // The checked position is used directly as the index into the
            // rtk_app_file_browser_action array, so the list entries must follow the array's
            // order.
            String fileBrowserAction = fileBrowserActions[positionChecked];
            Intent intentBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(fileBrowserAction));
            // The browser is started only if some activity can handle its VIEW URI; otherwise the
            // dialog just closes.
            if (intentBrowser.resolveActivity(getContext().getPackageManager()) != null) {
                startActivity(intentBrowser);
            }
        }
    }
}
