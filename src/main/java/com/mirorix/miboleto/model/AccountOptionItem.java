/*
 * Holds a text and an int image value for one account option entry, which are set together by the
 * two-argument constructor or one at a time through the setters.
 */
package com.mirorix.miboleto.model;

public class AccountOptionItem {
    private String accountOptionText;
    private int accountOptionImage;

    /**
     * Leaves the text null and the image 0 until the setters are called.
     */
    public AccountOptionItem () {

    }

    public AccountOptionItem (String accountOptionText, int accountOptionImage) {
        this.accountOptionText = accountOptionText;
        this.accountOptionImage = accountOptionImage;
    }

    public String getAccountOptionText() {
        return accountOptionText;
    }

    public void setAccountOptionText(String accountOptionText) {
        this.accountOptionText = accountOptionText;
    }

    public int getAccountOptionImage() {
        return accountOptionImage;
    }

    public void setAccountOptionImage(int accountOptionImage) {
        this.accountOptionImage = accountOptionImage;
    }
}
