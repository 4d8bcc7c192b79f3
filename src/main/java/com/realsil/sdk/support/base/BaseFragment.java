package com.realsil.sdk.support.base;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Fragment whose subclasses keep their inflated view in rootView.
 */
public class BaseFragment extends Fragment {
    /**
     * Null until a subclass inflates and assigns it.
     */
    protected View rootView;
}
