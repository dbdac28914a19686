/*
 * Holds one recurring lottery bet order and turns its raw fields into display values. Callers set
 * mGameID and then call setGameType(), which fills in the game name, icon, logo, allowed days and
 * bet price. Both getNumBets and the day lists depend on those values. Chosen days go through two
 * steps: callers fill the live list from getmSelectedDays(), then setSelectedDaysString() packs it
 * into a digit string, and getSelectedDaysLabel() expands that string back into Spanish day names.
 * The number lists are held by reference, so the lists passed in or handed out are the ones kept.
 */
package com.mirorix.miboleto.model;

import com.mirorix.miboleto.R;
import com.mirorix.miboleto.utils.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

public class Subscription implements Serializable {

    private String name = "";
    private int subscriptionID=0;
    private int mGameID;
    private int mTicketID=0;
    private Double mAmount;
    private String mGameType;
    private int mGameIc;
    private int mGameLogo;

    /**
     * Stays 0.0 until setGameType() matches mGameID 2, 3, 4 or 5, and getNumBets returns 0 while
     * it is zero.
     */
    private double betPrice=0.0;

    /**
     * Filled only by setGameType(). Bonoloto (4) uses one-letter codes, and the other games use
     * full day names, which is why setSelectedDaysString() accepts both forms.
     */
    private String[] availableDays;
    /**
     * Callers fill this list in place through getmSelectedDays(). It only reaches
     * selectedDaysString when setSelectedDaysString() is called afterwards.
     */
    private ArrayList<String> mSelectedDays = new ArrayList<>();
    /**
     * One digit per chosen day, 1 for Monday through 7 for Sunday, in weekday order, for example
     * "46" for Thursday and Saturday.
     */
    private String selectedDaysString="";
    private boolean subscribed;

    private ArrayList<ArrayList<Integer>> combinations = new ArrayList<>();
    /**
     * Kept apart from combinations so a game with a second number set can carry it.
     * getCombinationsStars and setCombinationsStars expose it by reference.
     */
    protected ArrayList<ArrayList<Integer>> combinationsStars = new ArrayList<>();
    private int clave;

    private boolean joker=false;

    public int getSubscriptionID() {
        return subscriptionID;
    }

    public void setSubscriptionID(int subscriptionID) {
        this.subscriptionID = subscriptionID;
    }

    public int getmGameID() {
        return mGameID;
    }

    public void setmGameID(int mGameID) {
        this.mGameID = mGameID;
    }

    public int getmTicketID() {
        return mTicketID;
    }

    public void setmTicketID(int mTicketID) {
        this.mTicketID = mTicketID;
    }

    public Double getmAmount() {
        return mAmount;
    }

    public void setmAmount(Double mAmount) {
        this.mAmount = mAmount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<ArrayList<Integer>> getCombinations() {
        return combinations;
    }

    public ArrayList<ArrayList<Integer>> getCombinationsStars() {
        return combinationsStars;
    }

    public int getClave() {
        return clave;
    }

    public void setClave(int clave) {
        this.clave = clave;
    }

    public boolean hasJoker() { return joker; }

    public void setJoker(boolean joker) { this.joker = joker; }

    /**
     * Divides the amount by the price of one bet and rounds to the nearest whole bet. For
     * instance, if betPrice were 1.0 and mAmount 5.0, a Primitiva call with applyJoker true gives
     * round(4.0/1.0) = 4, and without the joker it gives 5.
     */
    public int getNumBets(boolean applyJoker){
        int num=0;
        double amount=mAmount;
        // For Primitiva (2), one unit of the amount is treated as the joker surcharge and taken
        // off before dividing.
        if (mGameID==2&&applyJoker) amount--;
        // Without this guard, a subscription whose setGameType() has not matched its game would
        // divide by zero and give infinity or NaN before the int cast.
        if (betPrice!=0.0) num=(int)Math.round(amount/betPrice);
        return num;
    }

    /**
     * Builds the label from the digits in selectedDaysString rather than from mSelectedDays. The
     * output is always in Monday-to-Sunday order, whatever the digit order. A repeated digit adds
     * its day only once, and an empty string returns "".
     */
    public String getSelectedDaysLabel(){

        String selectedDays="";

        // Bonoloto with three or more days gets short names joined by ", ", so "135" becomes "Lun,
        // Mie, Vie". With only two days, such as "24", it falls to the else branch and reads
        // "Martes y Jueves".
        if (getmGameID()==4 && selectedDaysString.length()>2){

            String separator = ", ";

            if (selectedDaysString.contains("1")){
                selectedDays = "Lun";
            }

            if (selectedDaysString.contains("2")){
                if (selectedDays.isEmpty()){
                    selectedDays = "Mar";}
                else{
                    selectedDays = selectedDays+separator+"Mar";}
            }

            if (selectedDaysString.contains("3")){
                if (selectedDays.isEmpty()){
                    selectedDays = "Mie";}
                else{
                    selectedDays = selectedDays+separator+"Mie";}
            }

            if (selectedDaysString.contains("4")){
                if (selectedDays.isEmpty()){
                    selectedDays = "Jue";}
                else{
                    selectedDays = selectedDays+separator+"Jue";}
            }

            if (selectedDaysString.contains("5")){
                if (selectedDays.isEmpty()){
                    selectedDays = "Vie";}
                else{
                    selectedDays = selectedDays+separator+"Vie";}
            }

            if (selectedDaysString.contains("6")){
                if (selectedDays.isEmpty()){
                    selectedDays = "Sab";}
                else{
                    selectedDays = selectedDays+separator+"Sab";}
            }

            if (selectedDaysString.contains("7")){
                if (selectedDays.isEmpty()){
                    selectedDays = "Dom";}
                else{
                    selectedDays = selectedDays+separator+"Dom";}
            }

        }else {

            // Each later day is appended with " y ", so three days give "Lunes y Miércoles y
            // Viernes" rather than a comma list.
            String separator = " y ";


            if (selectedDaysString.contains("1")) {
                selectedDays = "Lunes";
            }

            if (selectedDaysString.contains("2")) {
                if (selectedDays.isEmpty()) {
                    selectedDays = "Martes";
                } else {
                    selectedDays = selectedDays + separator + "Martes";
                }
            }

            if (selectedDaysString.contains("3")) {
                if (selectedDays.isEmpty()) {
                    selectedDays = "Miércoles";
                } else {
                    selectedDays = selectedDays + separator + "Miércoles";
                }
            }

            if (selectedDaysString.contains("4")) {
                if (selectedDays.isEmpty()) {
                    selectedDays = "Jueves";
                } else {
                    selectedDays = selectedDays + separator + "Jueves";
                }
            }

            if (selectedDaysString.contains("5")) {
                if (selectedDays.isEmpty()) {
                    selectedDays = "Viernes";
                } else {
                    selectedDays = selectedDays + separator + "Viernes";
                }
            }

            if (selectedDaysString.contains("6")) {
                if (selectedDays.isEmpty()) {
                    selectedDays = "Sábado";
                } else {
                    selectedDays = selectedDays + separator + "Sábado";
                }
            }

            if (selectedDaysString.contains("7")) {
                if (selectedDays.isEmpty()) {
                    selectedDays = "Domingo";
                } else {
                    selectedDays = selectedDays + separator + "Domingo";
                }
            }
        }
        return selectedDays;
    }

    /**
     * Rebuilds the digit string from scratch on each call, so days removed from mSelectedDays
     * disappear too. It must run after the list is filled and before getSelectedDaysLabel() is
     * used. Example: ["Jueves","Sábado"] gives "46", and ["L","X","V"] gives "135".
     */
    public void setSelectedDaysString() {
        selectedDaysString="";

        if (mSelectedDays.contains("Lunes")||mSelectedDays.contains("L")){
            selectedDaysString= "1";
        }

        if (mSelectedDays.contains("Martes")||mSelectedDays.contains("M")){
            selectedDaysString+= "2";}

        if (mSelectedDays.contains("Miércoles")||mSelectedDays.contains("X")){
            selectedDaysString+= "3";}

        if (mSelectedDays.contains("Jueves")||mSelectedDays.contains("J")){
            selectedDaysString+= "4";}

        if (mSelectedDays.contains("Viernes")||mSelectedDays.contains("V")){
            selectedDaysString+= "5";}

        // "S" maps to Saturday only. Tuesday's single letter is "M" and Wednesday's is "X",
        // matching the Bonoloto codes in setGameType().
        if (mSelectedDays.contains("Sábado")||mSelectedDays.contains("S")){
            selectedDaysString+= "6";}

        if (mSelectedDays.contains("Domingo")||mSelectedDays.contains("D")){
            selectedDaysString+= "7";}
    }

    /**
     * Stores the digit string as given, with no check against the 1–7 scheme. Any other characters
     * are ignored by getSelectedDaysLabel().
     */
    public void setSelectedDaysString(String selectedDays) {
        selectedDaysString=selectedDays;
    }

    public String getSelectedDaysString() {
        return selectedDaysString;
    }

    public String getmGameType() {
        return mGameType;
    }

    public ArrayList<String> getmSelectedDays() {
        return mSelectedDays;
    }

    /**
     * The Italian locale uses a comma as the decimal separator, so 2.5 becomes "2,50 €".
     */
    public String getAmountLabel(){
        return String.format(Locale.ITALIAN,"%.2f €",getmAmount());
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public int getmGameIc() {
        return mGameIc;
    }

    /**
     * Derives every game-specific field from mGameID, so setmGameID must come first. For an ID
     * other than 2, 3, 4 or 5, mGameType, the icons, availableDays and betPrice keep their earlier
     * values.
     */
    public void setGameType(){
        switch (mGameID){
            case 2:
                mGameType="Primitiva";
                mGameIc= R.drawable.ic_primitiva;
                mGameLogo=R.drawable.logo_primitiva;
                availableDays = new String[]{"Jueves","Sábado"};
                betPrice=Constants.PrimitivaBetPrice;
                break;
            case 4:
                mGameType="Bonoloto";
                mGameIc=R.drawable.ic_bonoloto;
                mGameLogo=R.drawable.logo_bonoloto;
                availableDays = new String[]{"L","M","X","J","V","S"};
                betPrice=Constants.BonolotoBetPrice;
                break;
            case 3:
                mGameType="Euromillon";
                mGameIc=R.drawable.ic_euromillon;
                mGameLogo=R.drawable.logo_euromillones;
                availableDays = new String[]{"Martes","Viernes"};
                betPrice=Constants.EuromillonBetPrice;
                break;
            case 5:
                mGameType="Gordo";
                mGameIc=R.drawable.ic_gordo;
                mGameLogo=R.drawable.logo_gordo;
                availableDays = new String[]{"Domingo"};
                betPrice=Constants.GordoBetPrice;
                break;
        }

    }

    public int getmGameLogo() {
        return mGameLogo;
    }

    public String[] getAvailableDays() {
        return availableDays;
    }



    public void setCombinations(ArrayList<ArrayList<Integer>> combinations) {
        this.combinations = combinations;
    }

    public void setCombinationsStars(ArrayList<ArrayList<Integer>> combinationsStars) {
        this.combinationsStars = combinationsStars;
    }

}
