/*
 * Sets up the Game tables for El Gordo: 5 numbers for a simple bet, numMax 54, up to 6 columns and
 * at least 1 bet. The multiple tables pair by index; for example, index 5 means 11 numbers and 462
 * bets. It adds a clave value, which is appended to the parcel after the base fields and read back
 * in the same order.
 */
package com.mirorix.miboleto.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.mirorix.miboleto.utils.Constants;

public class Gordo extends Game {

    private int clave;

    public Gordo() {
        super();
        numSimple = 5;
        multiple = new int[] {6, 21, 56, 126, 252, 462};
        numbers = new int[] {6, 7, 8, 9, 10, 11};
        numMax = 54;
        maxColumns = 6;
        minBets = 1;
        betPrice = Constants.GordoBetPrice;
    }

    public int getClave() {
        return clave;
    }

    public void setClave(int clave) {
        this.clave = clave;
    }

    /**
     * Used only by CREATOR. The implicit Game() runs first, then every field is overwritten from
     * the parcel.
     */
    private Gordo (Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        clave = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt(clave);
    }

    public static final Parcelable.Creator<Gordo> CREATOR
            = new Parcelable.Creator<Gordo>() {
        public Gordo createFromParcel(Parcel in) {
            return new Gordo(in);
        }

        public Gordo[] newArray(int size) {
            return new Gordo[size];
        }
    };
}
