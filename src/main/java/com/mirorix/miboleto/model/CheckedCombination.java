/*
 * A Serializable holder for the outcome of checking a combination. It holds one list of integer
 * lists for numbers and one for stars, a pleno15 list, and the reintegro and joker values. The
 * constructor creates all three lists, so the getters return empty lists, not null, until
 * something is added. Numbers and stars have no setters; callers fill the lists returned by the
 * getters directly, which changes this object's own lists.
 */
package com.mirorix.miboleto.model;

import java.io.Serializable;
import java.util.ArrayList;

public class CheckedCombination implements Serializable {

    private ArrayList<ArrayList<Integer>> checkedCombinationNumbers;
    private ArrayList<ArrayList<Integer>> checkedCombinationStars;
    private ArrayList<Integer> pleno15;
    private int reintegro;
    private int joker;

    public CheckedCombination() {
        checkedCombinationNumbers = new ArrayList<>();
        checkedCombinationStars = new ArrayList<>();
        pleno15 = new ArrayList<>();
    }

    public ArrayList<ArrayList<Integer>> getCheckedCombinationNumbers() {
        return checkedCombinationNumbers;
    }

    public ArrayList<ArrayList<Integer>> getCheckedCombinationStars() {
        return checkedCombinationStars;
    }

    public ArrayList<Integer> getPleno15() { return pleno15; }

    /**
     * Replaces the list reference itself, so a null passed here makes getPleno15 return null.
     */
    public void setPleno15(ArrayList<Integer> pleno15) { this.pleno15 = pleno15; }

    public int getReintegro() {
        return reintegro;
    }

    public void setReintegro(int reintegro) {
        this.reintegro = reintegro;
    }

    public int getJoker() {
        return joker;
    }

    public void setJoker(int joker) {
        this.joker = joker;
    }
}
