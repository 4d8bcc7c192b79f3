/*
 * Backs a list with one single-choice row per entry of the string array
 * R.array.rtk_app_file_browser_name. The array is read once in the constructor, and the count,
 * item and row text all index that same array, so a row's position, item and id line up.
 */
package com.realsil.sdk.support.file;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.realsil.sdk.support.R;

/**
 * Single-choice rows naming the file-browser apps, in the order of
 * R.array.rtk_app_file_browser_action.
 */
public class FileExplorerAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final String[] names;

    public FileExplorerAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        names = context.getResources().getStringArray(R.array.rtk_app_file_browser_name);
    }

    @Override
    public int getCount() {
        return names.length;
    }

    @Override
    public Object getItem(int position) {
        return names[position];
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, e.g. the third row has id 2.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // android.R.layout.simple_list_item_single_choice has a CheckedTextView as its root,
            // which the cast below relies on; a recycled view is reused as is.
            convertView = inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        }
        ((CheckedTextView) convertView).setText(names[position]);
        return convertView;
    }
}
