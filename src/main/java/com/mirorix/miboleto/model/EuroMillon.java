/*
 * Extends Game for EuroMillones by adding star selection alongside numbers. It uses 5 numbers and
 * 2 stars for a simple bet, numMax 50, up to 5 columns and at least 1 bet. A second index picks a
 * multiple star option, where stars[i] pairs with betStars[i]: 3 stars count as 3 bets, 4 as 6 and
 * 5 as 10. In multiple mode the number and star indexes combine to give the bet count, and the
 * price follows from that count. For parceling, the star fields are appended after the base fields
 * in one fixed order.
 */
package com.mirorix.miboleto.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.mirorix.miboleto.utils.Constants;

import java.util.ArrayList;

public class EuroMillon extends Game {

    private int[] stars;
    private int[] betStars;
    /**
     * readFromParcel appends into this list, so it must already exist when reading starts.
     */
    protected ArrayList<ArrayList<Integer>> combinationsStars = new ArrayList<>();
    private int starsSimple;
    /**
     * A value of -1 means no multiple star option has been chosen.
     */
    private int indexMultipleStars = -1;

    public EuroMillon() {
        super();
        numSimple = 5;
        starsSimple = 2;
        multiple = new int[] {6, 21, 56, 126, 252};
        numbers = new int[] {6, 7, 8, 9, 10};
        stars = new int[] {3, 4, 5};
        betStars = new int[] {3, 6, 10};
        numMax = 50;
        maxColumns = 5;
        minBets = 1;
        betPrice = Constants.EuromillonBetPrice;
    }

    /**
     * Reading here rather than through Game(Parcel) matters: by the time this body runs, the field
     * initializers have created combinationsStars.
     */
    private EuroMillon(Parcel in) {
        readFromParcel(in);
    }

    /**
     * For example, when not simple with indexMultipleStars 2, this returns 5. Otherwise it returns
     * the simple count of 2.
     */
    public int getStarsQt() {
        return !simple && indexMultipleStars >= 0 ? stars[indexMultipleStars] : starsSimple;
    }

    public ArrayList<ArrayList<Integer>> getCombinationsStars () { return combinationsStars; }

    public int getIndexMultipleStars() {
        return indexMultipleStars;
    }

    public void setIndexMultipleStars(int indexMultipleStars) {
        this.indexMultipleStars = indexMultipleStars;
    }

    /**
     * In multiple mode, an unset index on either side counts only the other side. With both set,
     * the counts multiply. For example, indexMultiple 1 (7 numbers, 21) and indexMultipleStars 0
     * (3 stars, 3) give 63 bets. At least one index must be set when not simple, or the array
     * lookup throws. In simple mode the result is whatever setNumBets last stored.
     */
    @Override
    public int getNumBets() {
        if (!isSimple()) {
            if (indexMultiple == -1) {
                numBets = betStars[indexMultipleStars];
            } else if (indexMultipleStars == -1) {
                numBets = multiple[indexMultiple];
            } else {
                numBets = multiple[indexMultiple] * betStars[indexMultipleStars];
            }
        }
        return numBets;
    }

    /**
     * Unlike Game.getPrice, this always prices through getNumBets, so star multiples are included.
     * For example, 63 bets cost 63 × betPrice.
     */
    @Override
    public double getPrice() {
        price = betPrice * getNumBets();
        return price;
    }

    public int getStarsSimple() {
        return starsSimple;
    }

    public int[] getStars () { return stars; }

    public int[] getBetStars() { return betStars; }

    /**
     * Fields are read in exactly the order writeToParcel writes them, after the base fields.
     */
    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        stars = in.createIntArray();
        betStars = in.createIntArray();
        starsSimple = in.readInt();
        indexMultipleStars = in.readInt();
        in.readList(combinationsStars, ArrayList.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeIntArray(stars);
        parcel.writeIntArray(betStars);
        parcel.writeInt(starsSimple);
        parcel.writeInt(indexMultipleStars);
        parcel.writeList(combinationsStars);
    }

    public static final Parcelable.Creator<EuroMillon> CREATOR
            = new Parcelable.Creator<EuroMillon>() {
        public EuroMillon createFromParcel(Parcel in) {
            return new EuroMillon(in);
        }

        public EuroMillon[] newArray(int size) {
            return new EuroMillon[size];
        }
    };
}
