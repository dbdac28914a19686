/*
 * Sets up the fourteen-match pools game on top of Game and computes its bet count and price.
 * getNumBets combines the inherited multiple index with indexTripleBets and the two pleno
 * selections. getPrice multiplies that count by betPrice and replaces the superclass price
 * entirely. Parceling appends the triple table, the pleno selections, the triple index and
 * combinationsStars after Game's fields, and reads them back in the same order.
 */
package com.mirorix.miboleto.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.mirorix.miboleto.utils.Constants;

import java.util.ArrayList;

public class Quiniela extends Game {

	private int[] triple;
	private int indexTripleBets;
	private int pleno1Selected;
	private int pleno2Selected;

	protected ArrayList<ArrayList<Integer>> combinationsStars = new ArrayList<>();


	public Quiniela()
	{
		super();

		indexTripleBets = 14;
		pleno1Selected = 1;
		pleno2Selected = 1;

		numSimple = 14;
		numbers = new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
		multiple = new int[] {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384};
		triple = new int[] {9, 8, 8, 7, 6, 6, 5, 5, 4, 3, 3, 2, 1, 1, 0};
		maxColumns = 8;
		minBets = 2;
		betPrice = Constants.QuinielaBetPrice;
		indexMultiple = 0;
	}


	/**
	 * Field initializers run before this body, so combinationsStars is a fresh empty list that
	 * readFromParcel then fills.
	 */
	private Quiniela(Parcel in) {

		readFromParcel(in);
	}


	public void setIndexTripleBets(int indexTripleBets) {
		this.indexTripleBets = indexTripleBets;
	}


	@Override
	public int getNumBets() {
		int numBets = this.numBets;

		// Multiple bets count 2^numbers[indexMultiple] times 3^triple[indexTripleBets]. With
		// indexMultiple 2 and indexTripleBets 0 that is 4 × 19683 = 78732, while the default
		// triple index 14 gives 3^0 = 1, so only the doubles count.
		if(!isSimple())
			numBets = (int)Math.round(Math.pow(2, numbers[indexMultiple]) * Math.pow(3, triple[indexTripleBets]));

		// Both pleno factors start at 1, so they leave the count unchanged until they are set.
		return numBets * pleno1Selected * pleno2Selected;
	}


	@Override
	public double getPrice() {
		price = betPrice * getNumBets();
		return price;
	}


	public void setPleno1Selected(int pleno1Selected) {
		this.pleno1Selected = pleno1Selected;
	}

	public int getPleno2Selected() {
		return pleno2Selected;
	}


	public void setPleno2Selected(int pleno2Selected) {
		this.pleno2Selected = pleno2Selected;
	}


	public int getPleno1Selected() {
		return pleno1Selected;
	}

	public int[] getTriple() {
		return triple;
	}

	public int getIndexTripleBets() {
		return indexTripleBets;
	}



	@Override
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);



        triple = in.createIntArray();
        pleno1Selected = in.readInt();
        pleno2Selected = in.readInt();
        indexTripleBets = in.readInt();
        in.readList(combinationsStars, ArrayList.class.getClassLoader());
	}


	@Override
	public void writeToParcel(Parcel parcel, int i) {
		super.writeToParcel(parcel, i);


        parcel.writeIntArray(triple);
        parcel.writeInt(pleno1Selected);
        parcel.writeInt(pleno2Selected);
        parcel.writeInt(indexTripleBets);
        parcel.writeList(combinationsStars);
	}

	public static final Parcelable.Creator<Quiniela> CREATOR = new Parcelable.Creator<Quiniela>() {
		@Override
		public Quiniela createFromParcel(Parcel in) {
			return new Quiniela(in);
		}

		@Override
		public Quiniela[] newArray(int size) {
			return new Quiniela[size];
		}
	};
}
