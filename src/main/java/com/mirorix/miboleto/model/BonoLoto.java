/*
 * Sets up the Game tables for Bonoloto: 6 numbers for a simple bet, numMax 49, up to 8 columns and
 * at least 2 bets. In multiple mode, the numbers and multiple arrays pair up by index through
 * Game. Index 0 means 5 numbers and 44 bets, and index 5 means 11 numbers and 462 bets. For
 * parceling, reintegro is appended after the base fields, and reading follows that same order.
 */
package com.mirorix.miboleto.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.mirorix.miboleto.utils.Constants;

public class BonoLoto extends Game {

    private int reintegro;

    public BonoLoto() {
        super();
        numSimple = 6;
        multiple = new int[] {44, 7, 28, 84, 210, 462};
        numbers = new int[] {5, 7, 8, 9, 10, 11};
        numMax = 49;
        maxColumns = 8;
        minBets = 2;
        betPrice = Constants.BonolotoBetPrice;
    }

    /**
     * Used only by CREATOR. The implicit Game() runs first, then readFromParcel overwrites every
     * field.
     */
    private BonoLoto(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        reintegro = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt(reintegro);
    }

    public static final Parcelable.Creator<BonoLoto> CREATOR
            = new Parcelable.Creator<BonoLoto>() {
        public BonoLoto createFromParcel(Parcel in) {
            return new BonoLoto(in);
        }

        public BonoLoto[] newArray(int size) {
            return new BonoLoto[size];
        }
    };
}
