/*
 * A Serializable record of one lottery ticket. It holds the draw date, a name, the number as text,
 * the serie and fraction, raffle and lottery ids, a raffle label, and a special price. It also has
 * validated, canceled, checked and hasPrize flags and a prize amount. Every field is set
 * independently through its setter, so no field is derived from another.
 */
package com.mirorix.miboleto.model;

import java.io.Serializable;
import java.util.Date;

public class Lottery implements Serializable {

    private Date date;
    private String name;
    private String number;
    private int serie;
    private int raffleID, lotteryID;
    private String raffleLabel;
    private int fraction;
    private double specialPrice;
    private boolean validated;
    private boolean canceled;
    private boolean checked;
    private boolean hasPrize;
    private double prize;

    /**
     * canceled and checked are not set here and so keep the Java default of false. date, number
     * and raffleLabel stay null until set.
     */
    public Lottery () {
        name = "";
        lotteryID = 0;
        specialPrice = 0.0;
        validated = false;
        hasPrize = false;
        prize = 0.0;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getSerie() {
        return serie;
    }

    public void setSerie(int serie) {
        this.serie = serie;
    }

    public int getFraction() {
        return fraction;
    }

    public void setFraction(int fraction) {
        this.fraction = fraction;
    }

    public void setSpecialPrice (double specialPrice) { this.specialPrice = specialPrice; }

    /**
     * Returns specialPrice, which is the only price this class stores. It is 0.0 unless
     * setSpecialPrice is called.
     */
    public double getPrice () { return specialPrice; }

    public int getRaffleID() {
        return raffleID;
    }

    public void setRaffleID(int raffleID) {
        this.raffleID = raffleID;
    }

    public String getRaffleLabel() {
        return raffleLabel;
    }

    public void setRaffleLabel(String raffleLabel) {
        this.raffleLabel = raffleLabel;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getLotteryID() { return lotteryID; }

    public void setLotteryID(int lotteryID) { this.lotteryID = lotteryID; }

    public boolean isValidated() {
        return validated;
    }

    public void setValidated(boolean validated) {
        this.validated = validated;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean hasPrize() {
        return hasPrize;
    }

    /**
     * Not tied to prize: setting a prize amount does not change this flag, so callers must keep
     * the two consistent themselves.
     */
    public void setHasPrize(boolean hasPrize) {
        this.hasPrize = hasPrize;
    }

    public double getPrize() {
        return prize;
    }

    public void setPrize(double prize) {
        this.prize = prize;
    }
}
