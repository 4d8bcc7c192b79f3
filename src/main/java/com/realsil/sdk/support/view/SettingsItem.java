/*
 * Builds a vertical, clickable row by inflating rtk_view_settings_item into itself, then fills its
 * title and sub-title from the android:title and android:summary attributes. Later setSubTitle
 * calls change the sub-title text and its visibility together.
 */
package com.realsil.sdk.support.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.realsil.sdk.support.R;

/**
 * Clickable settings row: a title (android:title) and a sub-title (android:summary) that is
 * hidden while empty.
 */
public class SettingsItem extends LinearLayout {
    private TextView titleView;
    private TextView subTitleView;

    public SettingsItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // 16 dp in pixels: at density 2.0 this gives 32 px left and right and 16 px top and
        // bottom.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding / 2, padding, padding / 2);
        setClickable(true);
        // Must come before the lookups below, since the two text views exist only once the layout
        // is inflated into this row.
        inflate(context, R.layout.rtk_view_settings_item, this);
        titleView = findViewById(R.id.tv_settings_title);
        subTitleView = findViewById(R.id.tv_settings_subtitle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingsItem);
        titleView.setText(a.getText(R.styleable.SettingsItem_android_title));
        // Runs only after subTitleView is assigned; a missing summary attribute gives null, which
        // hides the sub-title.
        setSubTitle(a.getText(R.styleable.SettingsItem_android_summary));
        a.recycle();
    }

    /**
     * null or empty hides the sub-title.
     */
    public void setSubTitle(CharSequence text) {
        subTitleView.setText(text);
        // GONE rather than INVISIBLE, so an empty sub-title takes no space in the row.
        subTitleView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public void setSubTitle(@StringRes int resId) {
        // getText keeps any styling in the string resource.
        setSubTitle(getContext().getText(resId));
    }

    public void setSubTextColor(int color) {
        subTitleView.setTextColor(color);
    }
}
