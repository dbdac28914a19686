/*
 * Holds six integer notification settings, one per kind (shop, validation, prize, transfer, update
 * and bote), as a plain mutable bean with a getter and a setter for each. The setters store
 * whatever int they are given, so no range or meaning is enforced here, and any checking of the
 * values is left to the code that reads or writes them.
 */
package com.mirorix.miboleto.model;

public class Notification {

    private int shopNotification;
    private int validationNotification;
    private int prizeNotification;
    private int transferNotification;
    private int updateNotification;
    private int boteNotification;


    /**
     * Every setting begins at the same value, 3, so a fresh object reports all six kinds alike
     * until a setter changes one.
     */
    public Notification() {
        shopNotification = 3;
        validationNotification = 3;
        prizeNotification = 3;
        transferNotification = 3;
        updateNotification = 3;
        boteNotification = 3;
    }

    public int getShopNotification() {
        return shopNotification;
    }

    public void setShopNotification(int shopNotification) {
        this.shopNotification = shopNotification;
    }

    public int getValidationNotification() {
        return validationNotification;
    }

    public void setValidationNotification(int validationNotification) {
        this.validationNotification = validationNotification;
    }

    public int getPrizeNotification() {
        return prizeNotification;
    }

    public void setPrizeNotification(int prizeNotification) {
        this.prizeNotification = prizeNotification;
    }

    public int getTransferNotification() {
        return transferNotification;
    }

    public void setTransferNotification(int transferNotification) {
        this.transferNotification = transferNotification;
    }

    public int getUpdateNotification() {
        return updateNotification;
    }

    public void setUpdateNotification(int updateNotification) {
        this.updateNotification = updateNotification;
    }

    public int getBoteNotification() {
        return boteNotification;
    }

    public void setBoteNotification(int boteNotification) {
        this.boteNotification = boteNotification;
    }
}
