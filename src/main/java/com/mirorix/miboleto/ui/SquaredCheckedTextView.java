package com.mirorix.miboleto.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

/**
 * CheckedTextView as high as it is wide: a cell of the number grids.
 */
public class SquaredCheckedTextView extends CheckedTextView {

    public SquaredCheckedTextView(Context context) {
        super(context);
    }

    public SquaredCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
