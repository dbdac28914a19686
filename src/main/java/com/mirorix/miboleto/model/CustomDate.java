/*
 * Wraps a Date together with its day name, day number and month as strings, which Utils computes
 * once at construction. It also carries a selected flag, a special flag and an optional name.
 * There is no setter for the date, so those strings stay consistent with it.
 */
package com.mirorix.miboleto.model;

import com.mirorix.miboleto.utils.Utils;

import java.io.Serializable;
import java.util.Date;

public class CustomDate implements Serializable {

    private Date mDate;
    private String mDayName, mDayNumber, mMonth;
    private boolean selected;
    private boolean special;
    private String name;

    /**
     * Delegates to the two-argument constructor with selected false, which leaves special false
     * and name null.
     */
    public CustomDate(Date date) {
        this(date, false);
    }

    /**
     * Always starts unselected. The special flag and name come from the arguments.
     */
    public CustomDate(Date date, String name, boolean special) {
        this.mDate = date;
        this.mDayName = Utils.getDayofWeek(date);
        this.mDayNumber = Utils.getDayNumber(date);
        this.mMonth = Utils.getMonth(date);
        this.selected = false;
        this.special = special;
        this.name = name;
    }

    /**
     * Sets only the date-derived strings and selected, so special stays false and name stays null.
     */
    public CustomDate(Date date, boolean selected) {
        this.mDate = date;
        this.mDayName = Utils.getDayofWeek(date);
        this.mDayNumber = Utils.getDayNumber(date);
        this.mMonth = Utils.getMonth(date);
        this.selected = selected;
    }

    public Date getmDate() {
        return mDate;
    }

    public String getmDayName() {
        return mDayName;
    }

    public String getmDayNumber() {
        return mDayNumber;
    }

    public String getmMonth() {
        return mMonth;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSpecial() {
        return special;
    }

    public void setSpecial(boolean special) {
        this.special = special;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
