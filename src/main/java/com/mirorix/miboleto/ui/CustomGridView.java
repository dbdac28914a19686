package com.mirorix.miboleto.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import com.mirorix.miboleto.utils.Utils;

/**
 * GridView of the number boards. It knows its number of rows, so the column fragments can size
 * square cells that fill it, and the narrowest cell below which the columns are stretched.
 */
public class CustomGridView extends GridView {

    private int mNumRows = 10;
    private int mMinColumnWidth;

    public CustomGridView(Context context) {
        this(context, null);
    }

    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMinColumnWidth = Utils.convertDpToPixel(24, context);
    }

    public int getmNumRows() {
        return mNumRows;
    }

    public void setmNumRows(int numRows) {
        this.mNumRows = numRows;
    }

    public int getmMinColumnWidth() {
        return mMinColumnWidth;
    }
}
