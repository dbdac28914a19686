/*
 * A horizontal strip of checkable child views that enforces a minimum and maximum number of
 * checked items and reports each click to one registered listener. Children are inflated either as
 * plain CheckedTextViews by drawValues or as icon-and-label tabs by drawTabs, and every child gets
 * this layout as its click handler. onClick, defaultSelected and allSelected all change the
 * checked states and the shared lastSelectedPosition and initialized fields. The query methods
 * cast each child to Checkable, so the inflated roots must implement it. With the default minimum
 * and maximum of one, the strip behaves as a single-choice selector.
 */
package com.mirorix.miboleto.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirorix.miboleto.R;
import com.mirorix.miboleto.utils.Utils;

import java.util.ArrayList;

public class MultiChoiceHorizontalLayout extends LinearLayout implements View.OnClickListener {

    /**
     * Index of the child most recently clicked or set by defaultSelected. A click updates it even
     * when the click changes no checked state.
     */
    private int lastSelectedPosition;
    /**
     * True once some child has been checked. It goes back to false when allSelected(false) runs or
     * when a click unchecks the last item and the minimum is zero. The false-to-true change is
     * what onClick reports as a first selection.
     */
    private boolean initialized = false;
    /**
     * Labels in the same order as the child positions. getSelectedText reads them, so this is only
     * valid after drawValues or drawTabs.
     */
    private String[] text;
    /**
     * Floor that a click cannot go below when unchecking. Zero lets the user clear the strip
     * entirely.
     */
    private int minSelectableItems = 1;
    private int maxSelectableItems = 1;
    /**
     * Single receiver of selection changes. Only the last listener set is kept, and a null
     * listener turns notifications off.
     */
    private OnChangeSelectedItem onChangeSelectedItemlistener;
    Context context;

    private ArrayList<Integer> selectedItemsPositions;

    public MultiChoiceHorizontalLayout(Context context) {
        super(context);
        this.context = context;
    }

    public MultiChoiceHorizontalLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public MultiChoiceHorizontalLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public void setMinSelectableItems(int minSelectableItems) {
        this.minSelectableItems = minSelectableItems;
    }

    /**
     * Applies the flag to the children that exist now, so views added later by drawValues or
     * drawTabs keep their own clickable state.
     */
    public void setChildrenClickable(boolean state) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setClickable(state);
        }
    }

    public void drawValues(String[] values, int layout) {
        drawValues(values, layout, 10);
    }

    /**
     * Inserts each view at index i, so calling this on a non-empty layout puts the new views in
     * front of the existing ones. All children share one LayoutParams instance.
     */
    public void drawValues(String[] values, int layout, int margin) {
        text = values;

        LayoutParams lp = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // The margin is given in dp here, 10 by default, and Utils converts it to pixels; drawTabs
        // uses its margin as raw pixels instead.
        int marginPx = Utils.convertDpToPixel(margin, context);
        lp.setMargins(marginPx, 0, marginPx, 0);

        for (int i = 0; i < values.length; i++) {
            // The layout resource must inflate to a CheckedTextView at its root, or this cast
            // fails.
            CheckedTextView ctv = (CheckedTextView) View.inflate(context, layout, null);
            // Ids are offset by a fixed base so that value i gets id i + 755, for example 755, 756
            // and 757 for three values.
            ctv.setId(i + 755);
            ctv.setText(values[i]);
            ctv.setOnClickListener(this);
            addView(ctv, i, lp);
        }
    }

    public void drawTabs(String[] values, int[] images, int layout, int marginTab) {
        text = values;

        LayoutParams lp = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // Unlike drawValues, marginTab goes straight into setMargins and is not converted from dp.
        lp.setMargins(marginTab, 0, marginTab, 0);

        for (int i = 0; i < values.length; i++) {
            View v = View.inflate(context, layout, null);
            v.setId(i + 5896);
            // The tab layout must contain views with ids text1 and icon. The images array needs at
            // least as many entries as values, because it is indexed in step with values.
            TextView tv = (TextView) v.findViewById(R.id.text1);
            ImageView iv = (ImageView) v.findViewById(R.id.icon);
            tv.setText(values[i]);
            iv.setImageResource(images[i]);
            v.setOnClickListener(this);
            addView(v, i, lp);
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public int getLastSelectedPosition() {
        return lastSelectedPosition;
    }

    /**
     * Returns the checked positions in ascending order, or an empty list when nothing is checked.
     */
    public ArrayList<Integer> getAllSelectedPositions() {
        ArrayList<Integer> selected = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            if (((Checkable) getChildAt(i)).isChecked()) {
                selected.add(i);
            }
        }
        return selected;
    }

    public boolean isChildChecked(int position) {
        return ((Checkable) getChildAt(position)).isChecked();
    }

    public String getSelectedText(int position) {
        return text[position];
    }

    /**
     * Unchecks everything first, which also resets initialized, and then marks the strip
     * initialized so that later clicks are not reported as a first selection. The listener is
     * always told that this is a first selection.
     */
    public void defaultSelected(int position) {
        allSelected(false);
        initialized = true;
        ((Checkable) getChildAt(position)).setChecked(true);
        lastSelectedPosition = position;
        if (onChangeSelectedItemlistener != null) {
            onChangeSelectedItemlistener.onChangeSelectedItem(getId(), position, true);
        }
    }

    /**
     * Same as the one-argument form, but the listener is notified only when change is true.
     */
    public void defaultSelected(int position, boolean change) {
        allSelected(false);
        initialized = true;
        ((Checkable) getChildAt(position)).setChecked(true);
        lastSelectedPosition = position;
        if (change && onChangeSelectedItemlistener != null) {
            onChangeSelectedItemlistener.onChangeSelectedItem(getId(), position, true);
        }
    }

    /**
     * Checks or unchecks every child without regard to minSelectableItems or maxSelectableItems.
     * initialized follows the flag.
     */
    public void allSelected(boolean selected) {
        initialized = selected;
        for (int i = 0; i < getChildCount(); i++) {
            ((Checkable) getChildAt(i)).setChecked(selected);
        }
    }

    public void setMaxSelectableItems(int maxSelectableItems) {
        this.maxSelectableItems = maxSelectableItems;
    }

    public int getSelectedCount() {
        int count = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (((Checkable) getChildAt(i)).isChecked()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void onClick(View view) {
        // Position is taken from the child index, not from the view id.
        lastSelectedPosition = indexOfChild(view);

        Checkable ctv = (Checkable) view;
        boolean isFirstSelection = false;
        // Single-choice mode. Checking an unchecked child clears all the others. Clicking the
        // child that is already checked does nothing unless the minimum is zero.
        if (maxSelectableItems == 1) {
            if (!ctv.isChecked()) {
                // Only the click that moves the strip from empty to having a selection is flagged
                // as first.
                if (!initialized) {
                    initialized = true;
                    isFirstSelection = true;
                }
                ctv.setChecked(true);
                for (int i = 0; i < getChildCount(); i++) {
                    if (i != lastSelectedPosition) {
                        ((Checkable) getChildAt(i)).setChecked(false);
                    }
                }
            } else {
                //si no tiene nada seleccionado debe volver al modo inicial
                if (minSelectableItems == 0) {
                    // Returns to the empty state so that the next check is reported as a first
                    // selection again.
                    initialized = false;
                    ctv.setChecked(false);
                }
            }
        } else {
            // Multi-choice mode. Example with min 1 and max 3: if two items are checked, clicking
            // one of them unchecks it; clicking the last remaining item keeps it checked because
            // the count equals the minimum.
            if (getSelectedCount() <= maxSelectableItems) {
                if (ctv.isChecked()) {
                    // The clicked child is already checked, so setChecked(true) leaves it
                    // unchanged and keeps the minimum.
                    if (getSelectedCount() == minSelectableItems) {
                        ctv.setChecked(true);
                    } else if (getSelectedCount() == 1 && minSelectableItems == 0) {
                        // el ultimo caso es si tiene uno solo y lo pueden desmarcar completamente
                        ctv.setChecked(false);
                        initialized = false;
                    } else {
                        ctv.setChecked(false);
                    }
                } else {
                    // New items are accepted only below the cap. With max 3 and three items
                    // checked, clicking an unchecked child is ignored.
                    if (getSelectedCount() < maxSelectableItems) {
                        if (!initialized) {
                            initialized = true;
                            isFirstSelection = true;
                        }
                        ctv.toggle();
                    }
                }
            }
        }
        // Fires on every click, including clicks that changed nothing, so listeners should re-read
        // the checked state rather than assume a toggle.
        if (onChangeSelectedItemlistener != null) {
            onChangeSelectedItemlistener.onChangeSelectedItem(getId(), lastSelectedPosition, isFirstSelection);
        }
    }

    public void setOnChangeSelectedItemlistener(OnChangeSelectedItem onChangeSelectedItemlistener) {
        this.onChangeSelectedItemlistener = onChangeSelectedItemlistener;
    }

    public interface OnChangeSelectedItem {
        void onChangeSelectedItem(int id, int position, boolean isFirstSelection);
    }
}
