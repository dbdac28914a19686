/*
 * Plain holder of one client's profile fields, with a getter and a setter for each field, no
 * validation and no behaviour of its own.
 */
package com.mirorix.miboleto.model;

/**
 * Profile of the client as ClientWS reads and sends it. The birthday is a date text and the
 * password is empty unless it is being changed.
 */
public class UserData {

    /**
     * Stays 0 until setUserId is called.
     */
    private int userId;
    /**
     * Every text field starts as an empty string, so a new object yields empty texts rather than
     * null. A setter passed null does store null, and no setter trims or checks its value.
     */
    private String email = "";
    private String telephone = "";
    private String name = "";
    private String surname = "";
    private String dni = "";
    private String birthday = "";
    private String address = "";
    private String city = "";
    private String province = "";
    private String postalCode = "";
    private String country = "";
    /**
     * Has the same empty default as the other fields. Nothing here clears it once set, so a value
     * stays until setPassword is called again.
     */
    private String password = "";

    public int getUserId() { return userId; }

    public void setUserId(int userId) { this.userId = userId; }

    public String getEmail() { return email; }

    public void setEmail(String email) { this.email = email; }

    public String getTelephone() { return telephone; }

    public void setTelephone(String telephone) { this.telephone = telephone; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getSurname() { return surname; }

    public void setSurname(String surname) { this.surname = surname; }

    public String getDni() { return dni; }

    public void setDni(String dni) { this.dni = dni; }

    public String getBirthday() { return birthday; }

    public void setBirthday(String birthday) { this.birthday = birthday; }

    public String getAddress() { return address; }

    public void setAddress(String address) { this.address = address; }

    public String getCity() { return city; }

    public void setCity(String city) { this.city = city; }

    public String getProvince() { return province; }

    public void setProvince(String province) { this.province = province; }

    public String getPostalCode() { return postalCode; }

    public void setPostalCode(String postalCode) { this.postalCode = postalCode; }

    public String getCountry() { return country; }

    public void setCountry(String country) { this.country = country; }

    public String getPassword() { return password; }

    public void setPassword(String password) { this.password = password; }
}
