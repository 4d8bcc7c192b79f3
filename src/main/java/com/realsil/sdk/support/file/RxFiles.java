package com.realsil.sdk.support.file;

import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Reactive wrapper that attaches a headless RxFileFragment and turns a file pick into an
 * Observable of the selected path.
 */
public class RxFiles {
    public static final String TAG = RxFiles.class.getSimpleName();

    /**
     * Matches any MIME type.
     */
    public static final String RX_FILE_TYPE_ALL = "*/*";

    /**
     * Matches the file MIME type group.
     */
    public static final String RX_FILE_TYPE_FILE = "file/*";


    //region [Constructor]

    /**
     * Creates instance.
     *
     * @param activity activity
     */
    public RxFiles(@NonNull FragmentActivity activity) {
        // The fragment is created lazily on first request, so constructing this object performs no
        // fragment transaction.
        lazyFragment = createLazyFragment(activity.getSupportFragmentManager());
    }

    /**
     * Creates instance.
     *
     * @param fragment fragment
     */
    public RxFiles(@NonNull Fragment fragment) {
        lazyFragment = createLazyFragment(fragment.getChildFragmentManager());
    }

    //endregion

    @NonNull
    private Lazy<RxFileFragment> createLazyFragment(
            @NonNull final FragmentManager fragmentManager) {
        return new Lazy<RxFileFragment>() {
            private RxFileFragment fragment;

            @Override
            public synchronized RxFileFragment get() {
                if (fragment == null) {
                    fragment = getOrAddFragment(fragmentManager);
                }
                return fragment;
            }
        };
    }

    private RxFileFragment getOrAddFragment(@NonNull FragmentManager fragmentManager) {
        RxFileFragment fragment = findFragment(fragmentManager);
        boolean isNewInstance = fragment == null;
        // Reusing an existing fragment found under TAG keeps a single chooser host per
        // FragmentManager, including after recreation.
        if (isNewInstance) {
            fragment = new RxFileFragment();
            fragmentManager
                    .beginTransaction()
                    .add(fragment, TAG)
                    .commitNow();
        }
        return fragment;
    }

    private RxFileFragment findFragment(@NonNull FragmentManager fragmentManager) {
        return (RxFileFragment) fragmentManager.findFragmentByTag(TAG);
    }

    @VisibleForTesting
    Lazy<RxFileFragment> lazyFragment;

    @FunctionalInterface
    public interface Lazy<V> {
        V get();
    }

    /**
     * Opens the file chooser for any MIME type.
     *
     * @return emits the selected file path
     */
    public Observable<String> request() {
        PublishSubject<String> subject = PublishSubject.create();
        // The subject must be set before the chooser opens. Each call replaces the previous
        // subject, so an earlier pending request never receives a result.
        lazyFragment.get().setSubject(subject);
        lazyFragment.get().openFileChooser(RX_FILE_TYPE_ALL);
        return subject;
    }

    /**
     * Opens the file chooser with the given action for any MIME type.
     *
     * @param action action
     * @return emits the selected file path
     */
    public Observable<String> request(String action) {
        PublishSubject<String> subject = PublishSubject.create();
        lazyFragment.get().setSubject(subject);
        lazyFragment.get().openFileChooser(action, RX_FILE_TYPE_ALL);
        return subject;
    }

    /**
     * Opens the file chooser with the given action and MIME type.
     *
     * @param action action
     * @param mimeType mimeType
     * @return emits the selected file path
     */
    public Observable<String> request(String action, String mimeType) {
        PublishSubject<String> subject = PublishSubject.create();
        lazyFragment.get().setSubject(subject);
        lazyFragment.get().openFileChooser(action, mimeType);
        return subject;
    }
}
