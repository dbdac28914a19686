/*
 * Holds a lottery number as text, with an available count, a requested quantity, a selected flag
 * and a comment, all reached through plain accessors. It implements Serializable.
 */
package com.mirorix.miboleto.model;

import java.io.Serializable;

public class ReducedLottery implements Serializable {

	private String mNumber;
	private int mQt;
	private int mAvailableQt;
	private boolean selected;

	private String comment;
	
	/**
	 * Both constructors start the requested quantity at 1; this one leaves the number and the
	 * comment null and the available count at 0.
	 */
	public ReducedLottery() {
		
		mQt = 1;
	}
	
	public ReducedLottery(String mNumber, int available, String comment) {
		
		super();
		this.mNumber = mNumber;
		this.mAvailableQt = available;
		this.mQt = 1;
		this.selected = false;
		this.comment = comment;
	}
	
	public String getmNumber() {
		return mNumber;
	}
	
	public void setmNumber(String mNumber) {
		this.mNumber = mNumber;
	}
	
	public int getmQt() {
		return mQt;
	}
	
	public void setmQt(int mQt) {
		this.mQt = mQt;
	}
	
	public int getmAvailableQt() {
		return mAvailableQt;
	}
	
	public void setmAvailableQt(int mAvailableQt) {
		this.mAvailableQt = mAvailableQt;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public String getComment() {
		return comment;
	}
	
	public void setComment(String comment) {
		this.comment = comment;
	}
}
