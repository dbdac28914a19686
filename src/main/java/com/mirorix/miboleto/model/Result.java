/*
 * Holds the drawn values of one raffle result, with fields for number lists, single extra numbers,
 * a number with its series and fraction, and million codes. Callers fill combination,
 * combinationStars and pleno15 through their getters, since those lists have no setters.
 * setGameType and setGameTypeLogo both derive the game name from mGameID but pick different
 * drawables, so whichever runs last decides mGameIc.
 */
package com.mirorix.miboleto.model;

import com.mirorix.miboleto.R;
import com.mirorix.miboleto.utils.Utils;

import java.util.ArrayList;
import java.util.Date;

public class Result {

	private int mRaffleID;
	private String mDateLabel;
	private Date mDate;
	private int mGameID;
	private int mGameIc;
	private String mGameType;
	private String millionCode;
	private String millionRainCode;

	private int complementario;
	private int reintegro;
	private int clave;
	
	private ArrayList<Integer> combination;
	private ArrayList<Integer> combinationStars;
	private ArrayList<Integer> pleno15;
	private ArrayList<String> matches;

	private ArrayList<String> millionRainCodes;
	private String jokerNumber;
	private String number;
	private String serie;
	private String fraction;





	/**
	 * Only strings and lists are initialised here. mGameType, mDateLabel and jokerNumber stay
	 * null, and the int fields stay 0, until a setter runs.
	 */
	public Result() {


		millionCode = "";
		millionRainCode = "";
		number = "";
		serie = "";
		fraction = "";
		combination = new ArrayList<>();
		combinationStars = new ArrayList<>();
		pleno15 = new ArrayList<>();
		matches = new ArrayList<>();

		millionRainCodes = new ArrayList<>();

	}


	/**
	 * Maps IDs 1 to 6 to a name and a small icon; other IDs, including the default 0, leave both
	 * fields unchanged.
	 */
	public void setGameType() {
		
		switch (mGameID) {
		case 1:			
			mGameType = "Lotería";
			mGameIc = R.drawable.ic_loteria;;
			break;
		case 2:			
			mGameType = "Primitiva";
			mGameIc = R.drawable.ic_primitiva;
			break;
		case 3:			
			mGameType = "Euromillon";
			mGameIc = R.drawable.ic_euromillon;
			break;
		case 4:			
			mGameType = "Bonoloto";
			mGameIc = R.drawable.ic_bonoloto;
			break;
		case 5:			
			mGameType = "Gordo";
			mGameIc = R.drawable.ic_gordo;
			break;
		case 6:			
			mGameType = "Quiniela";
			mGameIc = R.drawable.ic_quiniela;
			break;

		}
		
	}


	/**
	 * Uses the same ID mapping and names as setGameType, but assigns logo drawables instead of
	 * icons.
	 */
	public void setGameTypeLogo() {

		switch (mGameID) {
			case 1:
				mGameType = "Lotería";
				mGameIc = R.drawable.logo_loteria;
				break;
			case 2:
				mGameType = "Primitiva";
				mGameIc = R.drawable.logo_primitiva;
				break;
			case 3:
				mGameType = "Euromillon";
				mGameIc = R.drawable.logo_euromillones;
				break;
			case 4:
				mGameType = "Bonoloto";
				mGameIc = R.drawable.logo_bonoloto;
				break;
			case 5:
				mGameType = "Gordo";
				mGameIc = R.drawable.logo_gordo;
				break;
			case 6:
				mGameType = "Quiniela";
				mGameIc = R.drawable.logo_quiniela;
				break;

		}

	}

	public ArrayList<String> getMatches() {
		return matches;
	}

	public void setMatches(ArrayList<String> matches) {
		this.matches = matches;
	}

	public String getmGameType() {
		return mGameType;
	}
	
	public void setmGameType(String mGameType) {
		this.mGameType = mGameType;
	}


	public int getmRaffleID() {
		return mRaffleID;
	}


	public void setmRaffleID(int mRaffleID) {
		this.mRaffleID = mRaffleID;
	}


	public String getmDateLabel() {
		return mDateLabel;
	}


	public void setmDateLabel(String mDateLabel) {
		this.mDateLabel = mDateLabel;
	}


	public int getmGameIc() {
		return mGameIc;
	}
	
	public void setmGameIc(int mGameIc) {
		this.mGameIc = mGameIc;
	}	
	
	public int getmGameID() {
		return mGameID;
	}
	
	public void setmGameID(int mGameID) {
		this.mGameID = mGameID;
	}


	public Date getmDate() {
		return mDate;
	}


	/**
	 * Parses the string with the single-argument Utils.stringToDate, unlike the closing-date parse
	 * in RaffleListItem.
	 */
	public void setmDate(String mDate) {

		this.mDate = Utils.stringToDate(mDate);
	}


	public int getComplementario() {
		return complementario;
	}


	public void setComplementario(int complementario) {
		this.complementario = complementario;
	}


	public String getJokerNumber() {
		return jokerNumber;
	}


	public void setJokerNumber(String jokerNumber) {
		this.jokerNumber = jokerNumber;
	}


	public int getReintegro() {
		return reintegro;
	}


	public void setReintegro(int reintegro) {
		this.reintegro = reintegro;
	}


	public int getClave() {
		return clave;
	}


	public void setClave(int clave) {
		this.clave = clave;
	}


	/**
	 * Returns the live list, so adding to it changes this Result; the other list getters behave
	 * the same way.
	 */
	public ArrayList<Integer> getCombination() {
		return combination;
	}


	public ArrayList<Integer> getCombinationStars() {

		return combinationStars;
	}

	public ArrayList<Integer> getPleno15() {
		return pleno15;
	}

	public String getNumber() {
		return number;
	}


	public void setNumber(String number) {
		this.number = number;
	}


	public String getSerie() {
		return serie;
	}


	public void setSerie(String serie) {
		this.serie = serie;
	}


	public String getFraction() {
		return fraction;
	}


	public void setFraction(String fraction) {
		this.fraction = fraction;
	}

	public String getMillionCode() {
		return millionCode;
	}

	public void setMillionCode(String millionCode) {
		this.millionCode = millionCode;
	}

	public String getMillionRainCode() {
		return millionRainCode;
	}


	public ArrayList<String> getMillionRainCodes(){

		return millionRainCodes;
	}

	/**
	 * Replaces the single code, which is kept apart from the millionRainCodes list that
	 * addMillionRainCode grows.
	 */
	public void setMillionRainCode(String millionRainCode) {
		this.millionRainCode = millionRainCode;
	}

	/**
	 * Appends without any check, so duplicates are kept and the order of the calls is preserved.
	 */
	public void addMillionRainCode(String code){

		millionRainCodes.add(code);
	}
}
