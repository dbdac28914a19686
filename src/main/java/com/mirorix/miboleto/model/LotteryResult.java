/*
 * Holds the published result of a lottery draw. This includes a name, the date parsed from text,
 * raffle id, serie and fraction as strings, and the first, second and third prize amounts with
 * their winning numbers. It also has a special prize flag with an amount, a list of reintegro
 * values and a url. The constructor gives most text fields non-null defaults, and the caller fills
 * in the rest through setters.
 */
package com.mirorix.miboleto.model;

import com.mirorix.miboleto.utils.Utils;

import java.util.ArrayList;
import java.util.Date;

public class LotteryResult {
    private String name;
    private Date date;
    /**
     * serie and fraction start as empty strings; raffleID stays null until it is set.
     */
    private String raffleID, serie, fraction;
    private String firstPrizeTitle;
    private double firstPrize;
    private String firstPrizeNumber;
    private boolean specialPrize;
    private double specialPrizeQt;
    private double secondPrize;
    private String secondPrizeNumber;
    private double thirdPrize;
    private String thirdPrizeNumber;
    private ArrayList<String> reintegros;
    private String url;

    /**
     * name, date, raffleID, firstPrizeNumber and secondPrizeNumber stay null, and every amount
     * stays 0.0 until set. The first prize title has a fixed default.
     */
    public LotteryResult() {
        this.serie = "";
        this.fraction = "";
        this.specialPrize = false;
        this.firstPrizeTitle = "Primer Premio";
        this.thirdPrizeNumber = "";
        this.reintegros = new ArrayList<>();
        this.url = "";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFirstPrizeTitle() {
        return firstPrizeTitle;
    }

    public void setFirstPrizeTitle(String title) {
        this.firstPrizeTitle = title;
    }

    public double getFirstPrize() {
        return firstPrize;
    }

    public void setFirstPrize(double firstPrize) {
        this.firstPrize = firstPrize;
    }

    public String getFirstPrizeNumber() {
        return firstPrizeNumber;
    }

    public void setFirstPrizeNumber(String firstPrizeNumber) {
        this.firstPrizeNumber = firstPrizeNumber;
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

    public double getSpecialPrizeQt() {
        return specialPrizeQt;
    }

    public void setSpecialPrizeQt(double specialPrizeQt) {
        this.specialPrizeQt = specialPrizeQt;
    }

    public double getSecondPrize() {
        return secondPrize;
    }

    public void setSecondPrize(double secondPrize) {
        this.secondPrize = secondPrize;
    }

    public String getSecondPrizeNumber() {
        return secondPrizeNumber;
    }

    public void setSecondPrizeNumber(String secondPrizeNumber) {
        this.secondPrizeNumber = secondPrizeNumber;
    }

    public double getThirdPrize() {
        return thirdPrize;
    }

    public void setThirdPrize(double thirdPrize) {
        this.thirdPrize = thirdPrize;
    }

    public String getThirdPrizeNumber() {
        return thirdPrizeNumber;
    }

    public void setThirdPrizeNumber(String thirdPrizeNumber) {
        this.thirdPrizeNumber = thirdPrizeNumber;
    }

    /**
     * Returns the list itself, so additions made by the caller change this result directly.
     */
    public ArrayList<String> getReintegros() {
        return reintegros;
    }

    /**
     * Replaces the reference, so passing null here makes getReintegros return null.
     */
    public void setReintegros(ArrayList<String> reintegros) {
        this.reintegros = reintegros;
    }

    public String getRaffleID() {
        return raffleID;
    }

    public void setRaffleID(String raffleID) {
        this.raffleID = raffleID;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Accepts text and stores the Date that Utils.stringToDate returns. The getter returns that
     * Date, not the original text.
     */
    public void setDate(String date) {
        this.date = Utils.stringToDate(date);
    }

    public boolean hasSpecialPrize() {
        return specialPrize;
    }

    /**
     * Independent of specialPrizeQt: setting an amount does not turn this flag on.
     */
    public void setSpecialPrize(boolean specialPrize) {
        this.specialPrize = specialPrize;
    }

    public String getUrl() { return url; }

    public void setUrl(String url) { this.url = url; }
}
