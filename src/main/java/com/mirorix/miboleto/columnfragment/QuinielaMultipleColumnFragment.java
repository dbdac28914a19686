/*
 * Builds a sixteen-row quiniela column and tracks the bet as the user taps it. Each of the first
 * fourteen rows takes one to three of three outcomes, and the last two rows form the pleno al 15.
 * Per-row listeners keep shared counters of filled rows, doubles, triples and pleno choices. They
 * reject a selection that would push triples past the limit read from mTriplesQt for the current
 * number of doubles, and they mirror doubles and triples in two indicator rows. sendEvent and the
 * pleno listeners combine two completion flags and notify the host, while getCombination and
 * getPleno15 read the checked positions back as numeric codes.
 */
package com.mirorix.miboleto.columnfragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mirorix.miboleto.R;
import com.mirorix.miboleto.ui.MultiChoiceHorizontalLayout;
import com.mirorix.miboleto.utils.Constants;
import com.mirorix.miboleto.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link QuinielaMultipleColumnFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class QuinielaMultipleColumnFragment extends Fragment {
    /**
     * Bundle keys shared by newInstance, which writes the arguments, and onCreate, which reads
     * them back.
     */
    private static final String ARG_PARAM1 = "matchesOrder";
    private static final String ARG_PARAM2 = "doubleBets";
    private static final String ARG_PARAM3 = "tripleBets";

    private ArrayList<String> mMatchesOrder;
    /**
     * The two arrays are used as a pair: the triple limit is mTriplesQt[index], where index is
     * what Utils.getArrayIndex returns for numDoubles in mDoublesQt.
     */
    private int[] mDoublesQt;
    private int[] mTriplesQt;
    /**
     * Holds the row views in order, so child 0 to 13 are match rows and children 14 and 15 are the
     * pleno rows; clean, getCombination and getPleno15 find rows by this child index.
     */
    private LinearLayout mQuinielaLL;
    private LinearLayout mDoubleLL;
    private LinearLayout mTripleLL;

    public OnSelectedCombinationListener onSelectedCombinationListener;
    public OnItemChangeListener onItemChangeListener;

    private ArrayList<Integer> selectedNumbers = new ArrayList<>();
    private String selectedResult;

    private boolean completedCombination = false;
    /**
     * Number of match rows, among the first fourteen, that hold at least one selection; it reaches
     * 14 when every match row is filled.
     */
    private int blockItems = 0;
    /**
     * Counts of match rows that currently hold exactly two (doubles) or exactly three (triples)
     * selections.
     */
    private int numDoubles = 0;
    private int numTriples = 0;

    /**
     * Copies of the selected counts of rows 14 and 15, refreshed on every tap in those rows.
     */
    private int pleno1Items = 0;
    private int pleno2Items = 0;
    /**
     * Fourteen match rows plus two pleno rows; mMatchesOrder must hold at least this many labels
     * because buildColumn reads one per row by index.
     */
    private int size = 16;

    /**
     * The two halves of completion: the fourteen-row block and the pleno. isCompletedCombination
     * needs both.
     */
    private boolean completedBlockCombination = false;
    private boolean completedPlenoCombination = false;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param matchesOrder List ot the matches.
     * @param doublesBet List els doubles disponibles.
     * @param triplesBet Llista els triples disponibles.
     * @return A new instance of columns fragment.
     */
    public static QuinielaMultipleColumnFragment newInstance(ArrayList<String> matchesOrder, int[] doublesBet, int[] triplesBet) {
        // The arguments go into a Bundle so the framework can hand them back when it recreates the
        // fragment.
        QuinielaMultipleColumnFragment fragment = new QuinielaMultipleColumnFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_PARAM1, matchesOrder);
        args.putIntArray(ARG_PARAM2, doublesBet);
        args.putIntArray(ARG_PARAM3, triplesBet);
        fragment.setArguments(args);
        return fragment;
    }

    public QuinielaMultipleColumnFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // These values are read only here; buildColumn and every row listener depend on them.
            mMatchesOrder = getArguments().getStringArrayList(ARG_PARAM1);
            mDoublesQt = getArguments().getIntArray(ARG_PARAM2);
            mTriplesQt = getArguments().getIntArray(ARG_PARAM3);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_quiniela_multiple_column, container, false);
        // initUI must run before buildColumn, which appends rows to mQuinielaLL.
        initUI(v);
        buildColumn();
        return v;
    }

    public void initUI(View v){
        mQuinielaLL = (LinearLayout) v.findViewById(R.id.quinielaLL);
        mDoubleLL = (LinearLayout) v.findViewById(R.id.doubleLayout);
        mTripleLL = (LinearLayout) v.findViewById(R.id.tripleLayout);
    }

    /**
     * Initialise the Layout of the column.
     */
    public void buildColumn() {
        TextView matchTV;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A top margin of 3dp, shared by every row added below.
        lp.setMargins(0, Utils.convertDpToPixel(3,getContext()),0,0);

        for(int i=0;i < size;i++){
            View rowView;
            rowView =  View.inflate(getContext(), R.layout.row_quiniela, null);

            matchTV = (TextView) rowView.findViewById(R.id.matchTV);
            final MultiChoiceHorizontalLayout quinielaHL = (MultiChoiceHorizontalLayout) rowView.findViewById(R.id.quiniela_selection_layout);

            matchTV.setText(mMatchesOrder.get(i));

            // Match rows offer the first three simple options and allow anywhere from zero to
            // three of them.
            if (i < 14){
                quinielaHL.drawValues(Arrays.copyOfRange(Constants.quiniela_simple_options,0,3), R.layout.item_quiniela_checkedtv,1);
                quinielaHL.setMinSelectableItems(0);
                quinielaHL.setMaxSelectableItems(3);
                quinielaHL.setOnChangeSelectedItemlistener(new MultiChoiceHorizontalLayout.OnChangeSelectedItem() {
                    @Override
                    public void onChangeSelectedItem(int id, int position, boolean isFirstSelection) {
                        selectedResult = Constants.quiniela_simple_options[position];
                        // A row's first choice is a single, so it only counts the row as filled;
                        // doubles, triples and the indicators are left as they are.
                        if(isFirstSelection){
                            blockItems++;
                        }else{
                            int positionsQt = quinielaHL.getSelectedCount();
                            // The row was emptied, so it no longer counts toward the fourteen
                            // filled rows.
                            if(positionsQt == 0)
                                blockItems--;
                            else{
                                // If the tapped position is now checked, the tap added a choice;
                                // otherwise it removed one.
                                if(quinielaHL.isChildChecked(position)){
                                    // The row went from one choice to two, giving one more double.
                                    // If the triples already chosen exceed the limit for the new
                                    // double count, the count is rolled back and the tap undone.
                                    // Example: with numTriples 2 and numDoubles rising from 1 to
                                    // 2, a limit of 1 at that index gives 2 > 1, so the box is
                                    // unchecked again.
                                    if (positionsQt == 2){
                                        numDoubles++;

                                        int index = Utils.getArrayIndex(mDoublesQt,numDoubles);

                                        if(numTriples > mTriplesQt[index]){
                                            numDoubles--;
                                            ((Checkable)quinielaHL.getChildAt(position)).setChecked(false);
                                        }
                                    }else if(positionsQt == 3){
                                        // The row went from two choices to three, so one double
                                        // becomes a triple; the same limit check restores both
                                        // counters and unchecks the box when it fails.
                                        numDoubles--;
                                        numTriples++;

                                        int index = Utils.getArrayIndex(mDoublesQt,numDoubles);

                                        if(numTriples > mTriplesQt[index]){
                                            numDoubles++;
                                            numTriples--;

                                            ((Checkable)quinielaHL.getChildAt(position)).setChecked(false);
                                        }
                                    }
                                }else{
                                    // A choice was removed: three to two turns a triple back into
                                    // a double, and two to one drops a double. This path runs no
                                    // limit check.
                                    if (positionsQt == 2){
                                        numDoubles++;
                                        numTriples--;
                                    } else if (positionsQt == 1){
                                        numDoubles--;
                                    }
                                }
                            }

                            //update doubles and triples layout
                            updateDoubleTripleLL();
                            // The host receives the positions that getArrayIndex finds for the
                            // current counts, not the raw counts.
                            onItemChangeListener.doubleTripleChange(Utils.getArrayIndex(mDoublesQt,numDoubles),
                                                                    Utils.getArrayIndex(mTriplesQt,numTriples));
                        }

                        // Runs after every tap, first selections included, so block completion is
                        // re-evaluated each time.
                        sendEvent();
                    }
                });
            }else if (i == 14){
                // Row 14 is the first pleno row, with four options and up to four selections.
                quinielaHL.drawValues(Arrays.copyOfRange(Constants.pleno15_options,0,4), R.layout.item_quiniela_checkedtv,1);
                quinielaHL.setMaxSelectableItems(4);
                quinielaHL.setOnChangeSelectedItemlistener(new MultiChoiceHorizontalLayout.OnChangeSelectedItem() {
                    @Override
                    public void onChangeSelectedItem(int id, int position, boolean isFirstSelection) {
                        selectedResult = Constants.pleno15_options[position];
                        // Read after each tap, so pleno1Items always equals the row's current
                        // count.
                        pleno1Items = quinielaHL.getSelectedCount();
                        if(isFirstSelection){
                            // Pleno is complete once both pleno rows hold a choice; more choices
                            // make a multiple pleno. A pleno row keeps at least one choice, so this
                            // is checked only on a row's first selection.
                            if((pleno1Items > 0) && (pleno2Items > 0)){
                                completedPlenoCombination = true;
                                if(isCompletedCombination())
                                    onSelectedCombinationListener.completedCombination(true);
                            }
                        }
                        // The host receives both pleno counts on every tap in either pleno row.
                        onItemChangeListener.plenoChange(pleno1Items,pleno2Items);
                    }
                });
            }else if (i == 15){
                // Row 15 mirrors row 14 but writes its count to pleno2Items.
                quinielaHL.drawValues(Arrays.copyOfRange(Constants.pleno15_options,0,4), R.layout.item_quiniela_checkedtv,1);
                quinielaHL.setMaxSelectableItems(Constants.pleno15_options.length);
                quinielaHL.setOnChangeSelectedItemlistener(new MultiChoiceHorizontalLayout.OnChangeSelectedItem() {
                    @Override
                    public void onChangeSelectedItem(int id, int position, boolean isFirstSelection) {
                        selectedResult = Constants.pleno15_options[position];
                        pleno2Items = quinielaHL.getSelectedCount();

                        if(isFirstSelection){
                            if((pleno1Items > 0) && (pleno2Items > 0)){
                                completedPlenoCombination = true;
                                if(isCompletedCombination())
                                    onSelectedCombinationListener.completedCombination(true);
                            }
                        }
                        onItemChangeListener.plenoChange(pleno1Items,pleno2Items);
                    }
                });
            }

            // Rows are added in index order, which keeps child index equal to row index.
            mQuinielaLL.addView(rowView,lp);
        }
    }

    /**
     * Updates the view of the double and triple bets
     */
    public void updateDoubleTripleLL(){
        // Only the child whose one-based position equals numDoubles is checked. For example,
        // numDoubles 2 checks child 1 and unchecks the rest, and zero leaves none checked.
        for(int i = 0; i < mDoubleLL.getChildCount(); i++){
            if((i + 1)== numDoubles) {
                ((CheckedTextView) mDoubleLL.getChildAt(i)).setChecked(true);
            }else
                ((CheckedTextView) mDoubleLL.getChildAt(i)).setChecked(false);
        }

        // The triple indicators follow the same one-based rule with numTriples.
        for(int i = 0; i < mTripleLL.getChildCount(); i++){
            if((i + 1)== numTriples) {
                ((CheckedTextView) mTripleLL.getChildAt(i)).setChecked(true);
            }else
                ((CheckedTextView) mTripleLL.getChildAt(i)).setChecked(false);
        }
    }

    /**
     * Event to controll the status of the bet.
     */
    public void sendEvent(){
        // The block is complete when all fourteen match rows are filled and at least one of them
        // is a double or a triple.
        if ((blockItems == 14) && ((numDoubles > 0) || (numTriples > 0))){
            // True is sent only on the transition into the complete state, and only if the pleno
            // half is already complete, so repeated taps while complete send nothing.
            if(!completedBlockCombination){
                completedBlockCombination = true;
                if(isCompletedCombination()) {
                    Log.i("QUINIELA", "Completed combination true");
                    onSelectedCombinationListener.completedCombination(true);
                }
            }
        }else{
            // False is sent only if the whole combination was complete before this tap. Clearing
            // the flag afterwards lets the next completion notify again.
            if (isCompletedCombination()) {
                Log.i("QUINIELA", "Completed combination false");
                onSelectedCombinationListener.completedCombination(false);
            }

            completedBlockCombination = false;
        }
    }

    public void clean(){
        // Resets every shared counter before unchecking the rows.
        blockItems = 0;
        numDoubles = 0;
        numTriples = 0;

        pleno1Items = 0;
        pleno2Items = 0;

        MultiChoiceHorizontalLayout quinielaHL;
        for(int i=0;i < size;i++) {

            quinielaHL = (MultiChoiceHorizontalLayout) mQuinielaLL.getChildAt(i).findViewById(R.id.quiniela_selection_layout);
            quinielaHL.allSelected(false);
        }
        // Refreshes the indicators so none stays checked once the counters are zero.
        updateDoubleTripleLL();
    }

    /**
     * Returns the id's of the selected matches including doubles, triples and pleno al 15
     * @return ArrayList of ints that correspond to the id of the match selection.
     */
    public ArrayList<Integer> getCombination(){
        ArrayList<Integer> combination = new ArrayList<>();
        MultiChoiceHorizontalLayout v;
        int count, pos;
        ArrayList<Integer> positions;

        // Only the fourteen match rows are encoded here. Any count other than one or two, meaning
        // three or none, is coded 6.
        for(int i=0;i < 14;i++){
            v = (MultiChoiceHorizontalLayout) mQuinielaLL.getChildAt(i).findViewById(R.id.quiniela_selection_layout);
            count = v.getSelectedCount();
            positions = v.getAllSelectedPositions();

            // For a single choice, positions 0 and 1 are swapped to codes 1 and 0, and position 2
            // keeps code 2.
            if (count == 1){
                pos = v.getLastSelectedPosition();

                if(pos == 0)
                    combination.add(1);
                else if (pos == 1)
                    combination.add(0);
                else
                    combination.add(pos);

            }else if(count == 2){
                // A double is coded by the position it leaves out: missing 0 gives 5, missing 1
                // gives 4, and missing 2 gives 3. For example, positions 0 and 2 give 4.
                if(!positions.contains(0))
                    combination.add(5);
                else if(!positions.contains(1))
                    combination.add(4);
                else if(!positions.contains(2))
                    combination.add(3);
            }else
                combination.add(6);
        }
        return combination;
    }

    /**
     * Returns the id's of the results selected on the Pleno al 15.
     * @return ArrayList of ints containing the id of the results for every match.
     */
    public ArrayList<Integer> getPleno15(){
        ArrayList<Integer> pleno15 = new ArrayList<>();
        MultiChoiceHorizontalLayout v;
        ArrayList<Integer> positions;

        // Produces two entries, one per pleno row, each converted from that row's selected
        // positions by Utils.getPlenoIndex.
        for(int i=14;i < size;i++){
            v = (MultiChoiceHorizontalLayout) mQuinielaLL.getChildAt(i).findViewById(R.id.quiniela_selection_layout);
            positions = v.getAllSelectedPositions();

            pleno15.add(Utils.getPlenoIndex(positions));
        }

        return pleno15;
    }

    public boolean isCompletedCombination() {
        // Both parts are needed: the full 14-row block with a double or triple, and a choice in
        // each pleno row.
        return (completedPlenoCombination && completedBlockCombination);
    }

    /**
     * Sets both halves together, so the host can mark the whole combination complete or reset it
     * in one call.
     */
    public void setCompletedCombination(boolean state) {
        completedBlockCombination = state;
        completedPlenoCombination = state;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context must implement both listener interfaces; if either cast fails, a
            // ClassCastException is thrown and the attach fails.
            onSelectedCombinationListener = (OnSelectedCombinationListener) context;
            onItemChangeListener = (OnItemChangeListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement DialogListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the references to the host when the fragment detaches.
        onSelectedCombinationListener = null;
        onItemChangeListener = null;
    }

    /**
     * Of these callbacks, this fragment calls only completedCombination, with true or false as the
     * combined state changes.
     */
    public interface OnSelectedCombinationListener {
        void completedCombination(boolean completed);
        void selectedCombination(boolean selected);
    }

    /**
     * doubleTripleChange receives array indexes from getArrayIndex, while plenoChange receives the
     * raw selected counts of rows 14 and 15.
     */
    public interface OnItemChangeListener{
        void doubleTripleChange(int doubles, int triples);
        void plenoChange(int pleno1, int pleno2);
    }

}
