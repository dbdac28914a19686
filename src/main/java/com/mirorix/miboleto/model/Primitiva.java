/*
 * Sets up the six-number game on top of Game. The constructor fills the inherited sizing and price
 * fields, and getPrice adds a flat 1 when the joker option is on. Parceling appends the joker flag
 * and joker value after Game's own fields.
 */
package com.mirorix.miboleto.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.mirorix.miboleto.utils.Constants;

public class Primitiva extends Game {

	private boolean jokerState;
	private int joker;



	public Primitiva()
	{
		super();
		jokerState = false;
		joker = 0;
		numSimple = 6;
		multiple = new int[] {44, 7, 28, 84, 210, 462};
		numbers = new int[] {5, 7, 8, 9, 10, 11};
		numMax = 49;
		maxColumns = 8;
		minBets = 1;
		betPrice = Constants.PrimitivaBetPrice;
	}


	private Primitiva(Parcel in) {

		readFromParcel(in);
	}

    @Override
    public double getPrice() {

        // The returned value is dropped, and this code relies on the call leaving its result in
        // price; for example, a price of 2.0 becomes 3.0 with the joker on.
        super.getPrice();
        if(jokerState)
            price += 1;
        return price;
    }

    public boolean isJokerState() {
		return jokerState;
	}


	public void setJokerState(boolean jokerState) {
		this.jokerState = jokerState;
	}


	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void readFromParcel(Parcel in) {

		super.readFromParcel(in);
		// Reads in exactly the order writeToParcel writes: Game's fields first, then the boxed
		// flag, then joker.
		jokerState = (Boolean) in.readValue(Boolean.class.getClassLoader());
		joker = in.readInt();
	}


	@Override
	public void writeToParcel(Parcel parcel, int i) {

		super.writeToParcel(parcel, i);

		parcel.writeValue(jokerState);
		parcel.writeInt(joker);
	}

	public static final Parcelable.Creator<Primitiva> CREATOR = new Parcelable.Creator<Primitiva>() {
		@Override
		public Primitiva createFromParcel(Parcel in) {
			return new Primitiva(in);
		}

		@Override
		public Primitiva[] newArray(int size) {
			return new Primitiva[size];
		}
	};

}
