/*
 * Holds one prize row: a name, a winners count kept as text, and a prize amount, with plain
 * accessors.
 */
package com.mirorix.miboleto.model;

public class Prize {
	
	private String name;
	private String winners;
	private double prize;
	
	
	/**
	 * Turns the int count into text, so 12 becomes "12" and both constructors store winners the
	 * same way.
	 */
	public Prize(String name, int winners, double prize){
		
		this.name = name;
		this.winners = String.valueOf(winners);
		this.prize = prize;
	}
	
	public Prize(String name, String winners, double prize){
		
		this.name = name;
		this.winners = winners;
		this.prize = prize;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public String getWinners() {
		return winners;
	}


	public void setWinners(String winners) {
		this.winners = winners;
	}


	public double getPrize() {
		return prize;
	}


	public void setPrize(double prize) {
		this.prize = prize;
	}

}
