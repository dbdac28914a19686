/*
 * Groups totals held as doubles (betsQt, earnings, prize and bote), a Result and two Prize lists.
 * All of these are read and replaced through plain accessors.
 */
package com.mirorix.miboleto.model;

import java.util.ArrayList;

public class Scrutiny {

	private double betsQt;
	private double earnings;
	private double prize;
	private double bote;

	private int mGameID;
	private int mGameIc;
	private String mGameType;
	private Result result;
    private ArrayList<Prize> prizeList;
	private ArrayList<Prize> jockerPrizeList;
	
	/**
	 * Only the two prize lists are created here, both empty; result stays null until setResult,
	 * and the totals start at 0.
	 */
	public Scrutiny() {

        prizeList = new ArrayList<Prize>();
		jockerPrizeList = new ArrayList<Prize>();

	}

	public double getBetsQt() {
		return betsQt;
	}

	public void setBetsQt(double betsQt) {
		this.betsQt = betsQt;
	}

	public double getEarnings() {
		return earnings;
	}
	
	public void setEarnings(double earnings) {
		this.earnings = earnings;
	}

	public double getPrize() {
		return prize;
	}

	public void setPrize(double prize) {
		this.prize = prize;
	}

	public double getBote() {
		return bote;
	}

	public void setBote(double bote) {
		this.bote = bote;
	}

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

	public ArrayList<Prize> getPrizeList() {
		return prizeList;
	}

	/**
	 * Stores the caller's list itself, so later changes the caller makes to it show through
	 * getPrizeList; the joker list setter works the same way.
	 */
	public void setPrizeList(ArrayList<Prize> prizeList) {
		this.prizeList = prizeList;
	}

	public ArrayList<Prize> getJockerPrizeList() {
		return jockerPrizeList;
	}

	public void setJockerPrizeList(ArrayList<Prize> jockerPrizeList) {
		this.jockerPrizeList = jockerPrizeList;
	}
}
