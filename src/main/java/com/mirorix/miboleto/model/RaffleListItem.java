/*
 * Describes one raffle row for a list and builds its display text. Raw values arrive through
 * setters, two of which parse date strings with Utils, and setGameType then turns mGameID into a
 * game name and an icon. The three label methods share one choice: the raffle name if set, else
 * the formatted bote amount in euros, else the upper-cased game name. getLimitLabel adds a
 * closing-time label only when the closing date formats the same as now.
 */
package com.mirorix.miboleto.model;

import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

import com.mirorix.miboleto.R;
import com.mirorix.miboleto.utils.Utils;

import java.util.Calendar;
import java.util.Date;

public class RaffleListItem {

	
	private int mRaffleID;	
	private int mState;
	private int mGameID;
	private Date mDate;
	private Date mClosingDate;
	private int mGameIc;
	private String mGameType;
	private String mBote;
	private boolean mOutlineBote;
	private String mRaffleName;
	private boolean special;
	

	/**
	 * mBote and mGameType start null. The label methods therefore need mBote set whenever the
	 * raffle name is empty, and setGameType matched to a known ID whenever the bote is empty too.
	 */
	public RaffleListItem() {
		
		mGameID = 0;
		mRaffleName = "";
		mOutlineBote = false;
		special = false;

	}		
	
	public String getmRaffleName() {
		return mRaffleName;
	}

	public void setmRaffleName(String mRaffleName) {
		this.mRaffleName = mRaffleName;
	}

	public String getmGameType() {
		return mGameType;
	}
		
	public void setGameType() {
		
		// Only IDs 1 to 6 are mapped; any other ID, including the default 0, leaves the type and
		// the icon as they were.
		switch (mGameID) {
		case 1:			
			mGameType = "Lotería";
			mGameIc = R.drawable.ic_loteria;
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


	public int getmGameIc() {
		return mGameIc;
	}


	public void setmGameIc(int mGameIc) {
		this.mGameIc = mGameIc;
	}


	public String getmBote() {
		return mBote;
	}

	public String getBoteLabel(){

		String text;


		if(!mRaffleName.isEmpty())
			text = mRaffleName;

		else if(!mBote.isEmpty())
			text = Utils.decimalFormat(mBote) + "  €";
		else
			text = getmGameType().toUpperCase();

		return text;
	}


	public void setBoteText(TextView textView){

		// Both fonts are loaded from the app assets on every call, and the bold one is applied
		// only to the amount.
		Typeface face2= Typeface.createFromAsset(textView.getContext().getAssets(),
				"SohoGothicPro-Bold.otf");

		Typeface face=Typeface.createFromAsset(textView.getContext().getAssets(),
				"SohoGothicPro-Regular.otf");

		String text;


		if(!mRaffleName.isEmpty()) {
			text = mRaffleName;
			textView.setTypeface(face);
		}

		else if(!mBote.isEmpty()){
			text = Utils.decimalFormat(mBote) + "  €";
			textView.setTypeface(face2);
		}
		else {
			text = getmGameType().toUpperCase();
			textView.setTypeface(face);
		}

		textView.setText(text);
	}


	public Spanned getBoteLabel2(){

		Spanned label;
		String text;



		// The chosen text, a raffle name included, is parsed as HTML, and only the amount is
		// bolded through its tags.
		if(!mRaffleName.isEmpty())
			text = mRaffleName;

		else if(!mBote.isEmpty())
			text = "<b>" + Utils.decimalFormat(mBote) + "  €</b>";
		else
			text = getmGameType().toUpperCase();

		// The overload that takes flags exists from Android N; older versions use the
		// single-argument form.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			label =  Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
		else
			label = Html.fromHtml(text);

		return label;
	}



	public void setmBote(String mBote) {
		this.mBote = mBote;
	}



	public String getLimitLabel(){

		String text = "";
		String limitHour = "";
		String minutes;

		String actualDate = Utils.dateToString(new Date());
		String closingDate;

		if(getmClosingDate() == null)
			return text;

		closingDate = Utils.dateToString(getmClosingDate());

		// A label is built only when the Utils.dateToString forms of now and of the closing date
		// are equal; otherwise the result stays empty.
		if(closingDate.equals(actualDate)){

			Calendar cal = Calendar.getInstance();
			cal.setTime(getmClosingDate());


			int min = cal.get(Calendar.MINUTE);


			// Pads the minutes to two digits while the hour stays unpadded, so 8:05 gives "Límite
			// 8:05" and 21:30 gives "Límite 21:30".
			if(min < 10){
				minutes = "0" + Integer.toString(min);
			}
			else
				minutes = Integer.toString(min);

			limitHour = String.format("%d:%s", cal.get(Calendar.HOUR_OF_DAY), minutes);
			text = "Límite " + limitHour;
		}

		return text;
	}



	public int getmRaffleID() {
		return mRaffleID;
	}


	public void setmRaffleID(int mRaffleID) {
		this.mRaffleID = mRaffleID;
	}


	public int getmState() {
		return mState;
	}


	public void setmState(int mState) {
		this.mState = mState;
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


	public void setmDate(String mDate) {

		this.mDate = Utils.stringToDate(mDate);
	}


	public Date getmClosingDate() {
		return mClosingDate;
	}


	public void setmClosingDate(String mClosingDate) {

		// An empty string keeps the earlier closing date, which is null at first, and a null date
		// makes getLimitLabel return an empty label.
		if(!mClosingDate.isEmpty())
			this.mClosingDate = Utils.stringToDate(mClosingDate, 2);
	}


	public boolean ismOutlineBote() {
		return mOutlineBote;
	}


	public void setmOutlineBote(boolean mOutlineBote) {
		this.mOutlineBote = mOutlineBote;
	}


	public boolean isSpecial() {
		return special;
	}


	public void setSpecial(boolean special) {
		this.special = special;
	}	
}
