/*
 * Backs a grid of number cells built from a string list and only restyles the views that
 * ArrayAdapter's getView fills with text. A one-character string gets a dark grey background, an
 * empty string becomes a transparent cell, and any other string uses the number selector. Empty
 * cells and position 0 are reported as disabled.
 */
package com.mirorix.miboleto.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.mirorix.miboleto.R;
import com.mirorix.miboleto.ui.SquaredCheckedTextView;

import java.util.List;

public class GridViewAdapter extends ArrayAdapter<String> {
    private List<String> mNumbers;

    public GridViewAdapter(Context context, int layoutID, List<String> objects) {
        super(context, layoutID, objects);
        this.mNumbers = objects;
    }

    public GridViewAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
        super(context, resource, textViewResourceId, objects);
        this.mNumbers = objects;
    }

    @Override
    public boolean isEnabled(int position) {
        // For example, with ["X", "", "07"], position 0 is disabled by rule, position 1 is
        // disabled as empty, and position 2 is enabled.
        return (position != 0) && !this.mNumbers.get(position).equals("");
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        SquaredCheckedTextView tv = (SquaredCheckedTextView) view;

        // The order of these branches matters only in form: "" has length 0, so it skips the first
        // branch and reaches the empty check.
        if (this.mNumbers.get(position).length() == 1) {
            tv.setBackgroundResource(R.color.dark_grey);
        } else if (this.mNumbers.get(position).equals("")) {
            tv.setBackgroundColor(Color.TRANSPARENT);
        } else {
            tv.setBackgroundResource(R.drawable.selector_number);
        }

        return tv;
    }

    @Override
    public int getCount() {
        return this.mNumbers.size();
    }

    @Override
    public long getItemId(int position) {
        // Every cell reports id 0, so ids cannot tell cells apart; use the position instead.
        return 0;
    }
}
