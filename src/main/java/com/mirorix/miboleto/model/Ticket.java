/*
 * Holds one purchased or saved lottery ticket and derives its status text, list icon and grouped
 * code strings from its flags and lists. The int setters turn backend codes into booleans: paid
 * and checked are true for 1, and canceled is true for 0. setGameType() and getState() then read
 * those booleans with the same precedence, canceled first, then prized, validated, paid, and
 * finally saved. So the flags must be set before setGameType() is called, or the icon reflects the
 * old state. The code lists are returned live and are collapsed into range text on each getter
 * call.
 */
package com.mirorix.miboleto.model;

import android.util.Log;

import com.mirorix.miboleto.R;
import com.mirorix.miboleto.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class Ticket implements Serializable {

    private int mTicketID=0;
    private String mGameType;
    private int mGameIc;
    private int mGameID;
    private int numBets;
    private boolean hasPrize=false;
    private boolean suscription=false;

    private int mRaffleID;

    private double mPrize=0.0;
    private Date mDate;
    private Date creationDate;

    private String millionCode="";
    private  String millionRainCode="";
    private boolean simple;
    private boolean paid;
    private boolean validated;
    private boolean checked;
    private boolean canceled;
    /**
     * Counts kept separately from the combinations lists and only stored and returned here.
     * Nothing in this class checks them against the list sizes.
     */
    private int numNums = 0;
    private int numStars = 0;
    private ArrayList<ArrayList<Integer>> combinations = new ArrayList<>();
    protected ArrayList<ArrayList<Integer>> combinationsStars = new ArrayList<>();
    private int clave;
    private ArrayList<Integer> pleno15 = new ArrayList<>();
    private ArrayList<String> millionList=new ArrayList<>();
    private ArrayList<String> millionRainList=new ArrayList<>();
    private ArrayList<String> partidos = new ArrayList<>();

    private boolean millionRain;

    private boolean joker;
    /**
     * Read back only while joker is true. Otherwise getJokerNumber returns "NO" whatever is stored
     * here.
     */
    private String jokerNumber;
    private int reintegro;

    private Date millionDate;

    private double mAmount;
    private int idSubscription;

    public int getClave() {
        return clave;
    }

    public void setClave(int clave) {
        this.clave = clave;
    }

    public int getNumBets() {
        return numBets;
    }

    public void setNumBets(int numBets) {
        this.numBets = numBets;
    }

    public ArrayList<ArrayList<Integer>> getCombinations() {
        return combinations;
    }

    public ArrayList<ArrayList<Integer>> getCombinationsStars() {
        return combinationsStars;
    }

    public ArrayList<Integer> getPleno15() {
        return pleno15;
    }

    public void setPleno15(ArrayList<Integer> pleno15) {
        this.pleno15 = pleno15;
    }

    public String getmGameType() {
        return mGameType;
    }

    /**
     * Takes the name from Utils.getGameType and picks the icon variant by state, in this order:
     * canceled, then prized, then validated without prize, then paid, then saved. A canceled
     * ticket that also has a prize shows the canceled icon. Game IDs outside 1–6 leave mGameIc
     * unchanged, which is 0 on a new ticket.
     */
    public void setGameType(){
        mGameType= Utils.getGameType(mGameID);

        if (isCanceled()){
            switch (mGameID){
                case 1:
                    mGameIc=R.drawable.ic_loteria_canceled;
                    break;
                case 2:
                    mGameIc=R.drawable.ic_primitiva_canceled;
                    break;
                case 3:
                    mGameIc=R.drawable.ic_euromillon_canceled;
                    break;
                case 4:
                    mGameIc=R.drawable.ic_bonoloto_canceled;
                    break;
                case 5:
                    mGameIc=R.drawable.ic_gordo_canceled;
                    break;
                case 6:
                    mGameIc=R.drawable.ic_quiniela_canceled;
                    break;
            }
        }else if (hasPrize()){
            switch (mGameID){
                case 1:
                    mGameIc=R.drawable.ic_loteria_prized;
                    break;
                case 2:
                    mGameIc=R.drawable.ic_primitiva_prized;
                    break;
                case 3:
                    mGameIc=R.drawable.ic_euromillon_prized;
                    break;
                case 4:
                    mGameIc=R.drawable.ic_bonoloto_prized;
                    break;
                case 5:
                    mGameIc=R.drawable.ic_gordo_prized;
                    break;
                case 6:
                    mGameIc=R.drawable.ic_quiniela_prized;
                    break;
            }

        }else if (isValidated()){
            //validated without prize
            switch (mGameID){
                case 1:
                    mGameIc=R.drawable.ic_loteria;
                    break;
                case 2:
                    mGameIc=R.drawable.ic_primitiva;
                    break;
                case 3:
                    mGameIc=R.drawable.ic_euromillon;
                    break;
                case 4:
                    mGameIc=R.drawable.ic_bonoloto;
                    break;
                case 5:
                    mGameIc=R.drawable.ic_gordo;
                    break;
                case 6:
                    mGameIc=R.drawable.ic_quiniela;
                    break;
            }

        }else if (isPaid()){
            switch (mGameID){
                case 1:
                    mGameIc=R.drawable.ic_loteria_paid;
                    break;
                case 2:
                    mGameIc=R.drawable.ic_primitiva_paid;
                    break;
                case 3:
                    mGameIc=R.drawable.ic_euromillon_paid;
                    break;
                case 4:
                    mGameIc=R.drawable.ic_bonoloto_paid;
                    break;
                case 5:
                    mGameIc=R.drawable.ic_gordo_paid;
                    break;
                case 6:
                    mGameIc=R.drawable.ic_quiniela_paid;
                    break;
            }

        }else{
            //saved
            switch (mGameID){
                case 1:
                    mGameIc=R.drawable.ic_loteria_saved;
                    break;
                case 2:
                    mGameIc=R.drawable.ic_primitiva_saved;
                    break;
                case 3:
                    mGameIc=R.drawable.ic_euromillon_saved;
                    break;
                case 4:
                    mGameIc=R.drawable.ic_bonoloto_saved;
                    break;
                case 5:
                    mGameIc=R.drawable.ic_gordo_saved;
                    break;
                case 6:
                    mGameIc=R.drawable.ic_quiniela_saved;
                    break;
            }

        }

    }

    public int getIdSubscription() {
        return idSubscription;
    }

    public void setIdSubscription(int idSubscription) {
        this.idSubscription = idSubscription;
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

    /**
     * The first matching case wins. A prize only shows as "Premiado" once the ticket is validated.
     * An unvalidated prized ticket falls through to "Pendiente" if paid.
     */
    public String getState(){
        String sTexto="";

        if (isCanceled()){
            sTexto="Cancelado";
        }else if (hasPrize()&&isValidated()) {
            sTexto = "Premiado";
        } else if (isChecked()&&isValidated()) {
            sTexto = "Sin premio";
        } else if (isValidated()) {
            sTexto = "Validado";
        } else {
            if (isPaid()){
                sTexto = "Pendiente";
            }else{
                // Only game 6 gets a label when unpaid. Every other unpaid, unvalidated,
                // uncanceled ticket returns "".
                if (mGameID==6){
                    Log.i("Celebracion",getmDate().toString());
                    Log.i("HOY",new Date().toString());
                    // Compares the draw date with the current moment, so a saved ticket turns from
                    // "Guardado" to "Caducado" once its date passes. This branch reads mDate,
                    // which must already be set through setmDate.
                    if (getmDate().before(new Date())){
                        sTexto = "Caducado";
                    }else {
                        sTexto = "Guardado";
                    }
                }
            }
        }

        return sTexto;

    }

    public int getmRaffleID() {
        return mRaffleID;
    }

    public void setmRaffleID(int mRaffleID) {
        this.mRaffleID = mRaffleID;
    }

    public Date getmDate() {
        return mDate;
    }

    /**
     * The date arrives as text and is parsed by Utils.stringToDate, which also receives systemID.
     * There is no setter taking a Date.
     */
    public void setmDate(String dateString, int systemID) {
        this.mDate=Utils.stringToDate(dateString,systemID);
    }

    public ArrayList<String> getPartidos() {
        return partidos;
    }

    public void setPartidos(ArrayList<String> partidos) {
        this.partidos = partidos;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public int getmGameIc() {
        return mGameIc;
    }

    public boolean hasSuscription() {
        return suscription;
    }

    public void setSuscription(boolean suscription) {
        this.suscription = suscription;
    }

    public boolean isSimple() {
        return simple;
    }

    public void setSimple(boolean simple) {
        this.simple = simple;
    }

    public boolean isPaid() {
        return paid;
    }

    /**
     * Only the code 1 counts as paid. Any other value, including 0, means unpaid.
     */
    public void setPaid(int paidID) {
        this.paid = paidID==1;
    }

    public boolean isValidated() {
        return validated;
    }

    public void setValidated(boolean validated) {
        this.validated = validated;
    }

    public boolean isCanceled(){
        return canceled;
    }

    /**
     * Here the meaning is reversed compared with setPaid and setChecked: state 0 marks the ticket
     * canceled, and any other value leaves it active.
     */
    public void setCanceled(int stateID){
        this.canceled= stateID==0;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Only the code 1 marks the ticket checked, and getState combines this with validated.
     */
    public void setChecked(int checkedID) {
        this.checked = checkedID==1;
    }

    public boolean hasPrize() {
        return hasPrize;
    }



    public void setHasPrize(boolean hasPrize) {
        this.hasPrize = hasPrize;
    }

    public boolean isJoker(){
        return joker;
    }

    public void setJoker(boolean joker){
        this.joker=joker;
    }

    public String getJokerNumber() {
        String s;
        if (isJoker()){
            s=jokerNumber;
        }else{
            s="NO";
        }
        return s;
    }

    public void setJokerNumber(String jokerNumber) {
        this.jokerNumber = jokerNumber;
    }

    public ArrayList<String> getMillionList() {
        return millionList;
    }

    public ArrayList<String> getMillionRainList() {
        return millionRainList;
    }

    /**
     * Collapses the list into one line per run of codes that share their first three characters,
     * written as "first-last". Each code needs at least three characters for substring(0,3). With
     * an empty list, the last stored text is returned, which starts as "".
     */
    public String getMillionCode(){
        String prev;
        String lastCode;
        if (!millionList.isEmpty()){
            if (millionList.size()==1){
                millionCode=millionList.get(0);
            }else{
                millionCode=millionList.get(0);
                // Example trace: with ["ABC01","ABC02","ABC03","XYZ10"], the first three share
                // "ABC" and are skipped. At "XYZ10", "-ABC03" closes the run, "\nXYZ10" opens a
                // new line, and the last code equals lastCode, so the result is
                // "ABC01-ABC03\nXYZ10".
                lastCode=millionCode;
                for (int i=1;i<millionList.size();i++){
                    prev=lastCode.substring(0,3);
                    String actualCode=millionList.get(i);

                    if (!actualCode.startsWith(prev)){
                        // Writes the closing "-previous" only when the run had more than one code.
                        // A single code therefore stays alone on its line.
                        if (!millionList.get(i-1).equalsIgnoreCase(lastCode)){
                            millionCode=millionCode+"-"+millionList.get(i-1);
                        }
                        millionCode=millionCode+"\n"+actualCode;
                        lastCode=actualCode;
                    }if (i==millionList.size()-1){
                        if (!actualCode.equalsIgnoreCase(lastCode)){
                            millionCode=millionCode+"-"+millionList.get(i);
                        }
                    }
                }
            }
        }
        return millionCode;
    }

    public boolean isMillionRain() {
        return millionRain;
    }

    public void setMillionRain(boolean millionRain) {
        this.millionRain = millionRain;
    }

    /**
     * Works the same way as getMillionCode, but groups by a four-character prefix. Each code
     * therefore needs at least four characters.
     */
    public String getMillionRainCode() {
        String prev;
        String lastCode;
        if (!millionRainList.isEmpty()){
            if (millionRainList.size()==1){
                millionRainCode=millionRainList.get(0);
            }else{
                millionRainCode=millionRainList.get(0);
                lastCode=millionRainCode;
                for (int i=1;i<millionRainList.size();i++){

                    // lastCode is always the first code of the current run, so the prefix comes
                    // from the run's opening code and not from the code just before.
                    prev=lastCode.substring(0,4);
                    String actualCode=millionRainList.get(i);
                    if (!actualCode.startsWith(prev)){
                        if (!millionRainList.get(i-1).equalsIgnoreCase(lastCode)){
                            millionRainCode=millionRainCode+"-"+millionRainList.get(i-1);
                        }
                        millionRainCode=millionRainCode+"\n"+actualCode;
                        lastCode=actualCode;
                    }if (i==millionRainList.size()-1){
                        if (!actualCode.equalsIgnoreCase(lastCode)){
                            millionRainCode=millionRainCode+"-"+millionRainList.get(i);
                        }
                    }

                }
            }
        }
        return millionRainCode;
    }

    public Date getMillionDate() {
        return millionDate;
    }

    public void setMillionDate(Date millionDate) {
        this.millionDate = millionDate;
    }

    public double getmAmount() {
        return mAmount;
    }

    public void setmAmount(double mAmount) {
        this.mAmount = mAmount;
    }

    public int getReintegro() {
        return reintegro;
    }

    public void setReintegro(int reintegro) {
        this.reintegro = reintegro;
    }

    public int getNumNums() {
        return numNums;
    }

    public void setNumNums(int numNums) {
        this.numNums = numNums;
    }

    public int getNumStars() {
        return numStars;
    }

    public void setNumStars(int numStars) {
        this.numStars = numStars;
    }

    public double getmPrize() {
        return mPrize;
    }

    public void setmPrize(double mPrize) {
        this.mPrize = mPrize;
    }
}
