/*
 * The abstract Parcelable base for a game's bet setup. Subclass constructors fill in numSimple,
 * the parallel multiple and numbers tables, numMax, maxColumns, minBets and betPrice. The simple
 * flag and indexMultiple decide the mode. In simple mode, numBets comes from setNumBets. In
 * multiple mode, index i means numbers[i] chosen and multiple[i] bets. getNumBets and getPrice
 * derive their values from these. Parcel writing and reading use one fixed field order, which
 * subclasses extend by appending their own fields.
 */
package com.mirorix.miboleto.model;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class Game implements Parcelable {

    protected boolean simple;
    protected int numSimple, indexMultiple, numMax, numColumns, maxColumns, numBets, minBets;
    protected int[] multiple, numbers;
    protected double betPrice, price;

    /**
     * New games start in simple mode with no multiple option selected (-1).
     */
    protected Game() {
        simple = true;
        indexMultiple = -1;
    }

    protected Game (Parcel in) {
        readFromParcel(in);
    }

    public void setNumBets(int numBets) {
        this.numBets = numBets;
    }

    public int getMinBets () { return minBets; }

    public void setNumColumns (int numColumns) {
        this.numColumns = numColumns;
    }

    public int getNumColumns () { return numColumns; }

    public int getNumMax () { return numMax; }

    public boolean isSimple() {
        return simple;
    }

    public void setSimple(boolean simple) {
        this.simple = simple;
    }

    /**
     * In multiple mode, numBets is overwritten with the table value, which requires indexMultiple
     * to be a valid index. In simple mode, numBets is returned as last set.
     */
    public int getNumBets() {
        if (!isSimple()) {
            numBets = multiple[indexMultiple];
        }

        return numBets;
    }

    public int getMaxColumns() { return maxColumns; }

    /**
     * For example, in Bonoloto multiple mode with index 2 the price is 28 × betPrice. In simple
     * mode it is betPrice × numBets.
     */
    public double getPrice() {
        if (simple) {
            price = betPrice * numBets;
        } else {
            price = betPrice * multiple[indexMultiple];
        }

        return price;
    }

    public int getNumSimple() {
        return numSimple;
    }

    public int[] getMultiple() {
        return multiple;
    }

    public int[] getNumbers() {
        return numbers;
    }

    public int getIndexMultiple() {
        return indexMultiple;
    }

    public void setIndexMultiple(int indexMultiple) {
        this.indexMultiple = indexMultiple;
    }

    /**
     * The -1 check falls back to numSimple until a multiple option is chosen, even when simple is
     * false.
     */
    public int getNumbersQt() {
        return !simple && indexMultiple >= 0 ? numbers[indexMultiple] : numSimple;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // simple is written as a boxed value, and readFromParcel casts readValue back to boolean.
        // The two field orders must stay identical.
        parcel.writeValue(simple);
        parcel.writeInt(numSimple);
        parcel.writeIntArray(multiple);
        parcel.writeIntArray(numbers);
        parcel.writeInt(indexMultiple);
        parcel.writeInt(numMax);
        parcel.writeInt(numColumns);
        parcel.writeInt(maxColumns);
        parcel.writeInt(numBets);
        parcel.writeInt(minBets);
        parcel.writeDouble(betPrice);
        parcel.writeDouble(price);
    }

    public void readFromParcel(Parcel in) {
        simple = (boolean) in.readValue(Boolean.class.getClassLoader());
        numSimple = in.readInt();
        multiple = in.createIntArray();
        numbers = in.createIntArray();
        indexMultiple = in.readInt();
        numMax = in.readInt();
        numColumns = in.readInt();
        maxColumns = in.readInt();
        numBets = in.readInt();
        minBets = in.readInt();
        betPrice = in.readDouble();
        price = in.readDouble();
    }
}
