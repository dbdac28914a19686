/*
 * Builds one betting column of selectable rows and reports to the host activity when every row has
 * a pick. onAttach takes the host as all three listeners, onCreate reads the bundle, and
 * onCreateView inflates the layout and adds the rows. Bet 1 gets sixteen rows: fourteen with three
 * single-pick options, plus two pleno rows that allow several picks. Other bets get only the
 * fourteen rows. Row listeners update the counters and completion flags shared with
 * isCompletedCombination, and getCombination and getPleno15 read the picks back from the built
 * views.
 */
package com.mirorix.miboleto.columnfragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mirorix.miboleto.R;
import com.mirorix.miboleto.ui.MultiChoiceHorizontalLayout;
import com.mirorix.miboleto.utils.Constants;
import com.mirorix.miboleto.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;

public class QuinielaColumnFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "matchesOrder";
    /**
     * Bundle keys that pair with the getters in onCreate; each key must match on both sides or the
     * field keeps its default of zero or null.
     */
    private static final String ARG_PARAM2 = "numbersQt";
    private static final String ARG_PARAM3 = "betNumber";
    private static final String ARG_PARAM4 = "totalBets";

    private ArrayList<String> mMatchesOrder;
    private int mNumbersQt;
    private int mBetNumber;
    private int mTotalBets;

    /**
     * The host context is assigned to these in onAttach and they are cleared in onDetach, so row
     * and arrow callbacks reach the activity only while the fragment is attached.
     */
    public OnSelectedCombinationListener onSelectedCombinationListener;
    public OnArrowClick onArrowClickListener;
    public OnPlenoChangeListener onPlenoChangeListener;


    private LinearLayout mQuinielaLL;
    private ArrayList<Integer> selectedNumbers = new ArrayList<>();
    private String selectedResult;
    private boolean completedCombination = false;
    /**
     * Counts first selections among the fourteen block rows. When it reaches 14, every block row
     * has been picked once.
     */
    private int blockItems = 0;
    /**
     * Hold the current pick counts of the two pleno rows, read from the row views on each change
     * rather than incremented.
     */
    private int pleno1Items = 0;
    private int pleno2Items = 0;
    /**
     * Row count. buildColumn lowers it to 14 for bets other than 1, and clean and getPleno15 loop
     * up to it.
     */
    private int size = 16;
    /**
     * Both flags must be true for isCompletedCombination to report a full column.
     */
    private boolean completedBlockCombination = false;
    private boolean completedPlenoCombination = false;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param matchesOrder Labels of the rows.
     * @param numbersQt Quantity of numbers to choose.
     * @param betNumber Number of the bet.
     * @param totalBets Total number of bets.
     * @return A new instance of fragment QuinielaColumnFragment.
     */
    public static QuinielaColumnFragment newInstance(ArrayList<String> matchesOrder, int numbersQt, int betNumber, int totalBets) {
        // matchesOrder must hold at least as many labels as rows are built (16 for bet 1, else 14).
        // betNumber is the 1-based bet number and totalBets the bet count; both drive arrow
        // visibility and the row count.
        QuinielaColumnFragment fragment = new QuinielaColumnFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_PARAM1, matchesOrder);
        args.putInt(ARG_PARAM2, numbersQt);
        args.putInt(ARG_PARAM3, betNumber);
        args.putInt(ARG_PARAM4, totalBets);
        fragment.setArguments(args);
        return fragment;
    }

    public QuinielaColumnFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mMatchesOrder = getArguments().getStringArrayList(ARG_PARAM1);
            mNumbersQt = getArguments().getInt(ARG_PARAM2);
            mBetNumber = getArguments().getInt(ARG_PARAM3);
            mTotalBets = getArguments().getInt(ARG_PARAM4);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is not attached to the container here, because the fragment manager adds it
        // after onCreateView returns.
        View v = inflater.inflate(R.layout.fragment_quiniela_column, container, false);

        // initUI must run first, because buildColumn adds rows into the mQuinielaLL it finds.
        initUI(v);
        buildColumn();

        return v;
    }

    public void initUI(View v){
        mQuinielaLL = (LinearLayout) v.findViewById(R.id.quinielaLL);
        ImageView rightArrow = (ImageView) v.findViewById(R.id.right_arrow);
        ImageView leftArrow = (ImageView) v.findViewById(R.id.left_arrow);

        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onArrowClickListener.onArrowClick("right");
            }
        });

        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onArrowClickListener.onArrowClick("left");
            }
        });

        // Bet 1 hides the left arrow and the last bet hides the right one. Because this is an
        // else-if, a single bet with totalBets 1 hides only the left arrow.
        if(mBetNumber == 1){
            leftArrow.setVisibility(View.INVISIBLE);
        }else if(mBetNumber == mTotalBets){
            rightArrow.setVisibility(View.INVISIBLE);
        }
    }


    public void buildColumn(){
        LayoutInflater vi;
        vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // One LayoutParams object with a 3dp top margin is shared by every row added below.
        lp.setMargins(0, Utils.convertDpToPixel(3, getContext()), 0, 0);

        // Bets other than 1 have no pleno rows, so the pleno part is marked complete up front.
        // Their completion then depends on the fourteen block rows alone.
        if(mBetNumber != 1){
            size = 14;
            this.completedPlenoCombination = true;
        }

        for(int i = 0; i < size; i++) {
            final View rowView = View.inflate(getContext(), R.layout.row_quiniela, null);
            TextView matchTV = (TextView) rowView.findViewById(R.id.matchTV);
            final MultiChoiceHorizontalLayout quinielaHL = (MultiChoiceHorizontalLayout) rowView.findViewById(R.id.quiniela_selection_layout);
            matchTV.setText(mMatchesOrder.get(i));

            if(i < 14){
                quinielaHL.drawValues(Arrays.copyOfRange(Constants.quiniela_simple_options, 0, 3), R.layout.item_quiniela_checkedtv, 1);
                quinielaHL.setOnChangeSelectedItemlistener(new MultiChoiceHorizontalLayout.OnChangeSelectedItem() {
                    @Override
                    public void onChangeSelectedItem(int id, int position, boolean isFirstSelection) {
                        selectedResult = Constants.quiniela_simple_options[position];
                        // Only a row's first pick counts, so switching the pick in an already
                        // answered row does not raise blockItems. For example, fourteen first
                        // picks make it 14, while changing row 3 afterwards leaves it at 14.
                        if(isFirstSelection){
                            blockItems++;
                            if(blockItems == 14){
                                completedBlockCombination = true;
                                if(isCompletedCombination()){
                                    // Completion is reported through completedCombination for bet
                                    // 1 and through selectedCombination for every other bet.
                                    if(mBetNumber == 1){
                                        onSelectedCombinationListener.completedCombination(true);
                                    }else
                                        onSelectedCombinationListener.selectedCombination(true);
                                }
                            }
                        }
                    }
                });
            }else if(i == 14){
                // Both pleno rows show the first four pleno options. This row allows at most four
                // picks, and the next row's cap is the full length of pleno15_options.
                quinielaHL.drawValues(Arrays.copyOfRange(Constants.pleno15_options, 0, 4), R.layout.item_quiniela_checkedtv, 1);
                quinielaHL.setMaxSelectableItems(4);
                quinielaHL.setOnChangeSelectedItemlistener(new MultiChoiceHorizontalLayout.OnChangeSelectedItem() {
                    @Override
                    public void onChangeSelectedItem(int id, int position, boolean isFirstSelection) {
                        selectedResult = Constants.pleno15_options[position];
                        // The count is taken after the change, so it reflects additions and
                        // removals alike.
                        pleno1Items = quinielaHL.getSelectedCount();
                        if(isFirstSelection){
                            // The pleno part is complete once each pleno row has a pick; more picks
                            // make a multiple pleno. A pleno row keeps at least one pick, so the
                            // check is needed on a first selection only.
                            if(pleno1Items > 0 && pleno2Items > 0){
                                completedPlenoCombination = true;
                                if(isCompletedCombination()){
                                    if(mBetNumber == 1){
                                        onSelectedCombinationListener.completedCombination(true);
                                    }else
                                        onSelectedCombinationListener.selectedCombination(true);
                                }
                            }
                        }
                        // Fires on every change to either pleno row, not only on first picks, and
                        // passes both current counts each time.
                        onPlenoChangeListener.plenoChange(pleno1Items, pleno2Items);
                    }
                });
            }else if(i == 15){
                quinielaHL.drawValues(Arrays.copyOfRange(Constants.pleno15_options, 0, 4), R.layout.item_quiniela_checkedtv, 1);
                quinielaHL.setMaxSelectableItems(Constants.pleno15_options.length);
                quinielaHL.setOnChangeSelectedItemlistener(new MultiChoiceHorizontalLayout.OnChangeSelectedItem() {
                    @Override
                    public void onChangeSelectedItem(int id, int position, boolean isFirstSelection) {
                        selectedResult = Constants.pleno15_options[position];
                        pleno2Items = quinielaHL.getSelectedCount();
                        if(isFirstSelection){
                            // Same rule as row 14. The part counts as complete once both pleno
                            // rows hold at least one pick, whichever row is picked last.
                            if(pleno1Items > 0 && pleno2Items > 0){
                                completedPlenoCombination = true;
                                if(isCompletedCombination()){
                                    if(mBetNumber == 1){
                                        onSelectedCombinationListener.completedCombination(true);
                                    }else
                                        onSelectedCombinationListener.selectedCombination(true);
                                }
                            }
                        }

                        onPlenoChangeListener.plenoChange(pleno1Items, pleno2Items);
                    }
                });
            }

            mQuinielaLL.addView(rowView, lp);
        }

    }

    /**
     * Sets the counters back to zero so the next first pick in each row counts again, and clears
     * every row's picks. The completion flags are changed separately through
     * setCompletedCombination.
     */
    public void clean(){
        blockItems = 0;
        pleno1Items = 0;
        pleno2Items = 0;

        for(int i = 0; i < size; i++) {
            View rowView = mQuinielaLL.getChildAt(i);
            MultiChoiceHorizontalLayout quinielaHL = (MultiChoiceHorizontalLayout) rowView.findViewById(R.id.quiniela_selection_layout);
            quinielaHL.allSelected(false);
        }
    }

    /**
     * Reads only the fourteen block rows. A row's last selected position is mapped so that
     * position 0 gives 1 and position 1 gives 0, and any other position is added unchanged. For
     * example, picks in positions 0, 1 and 2 yield 1, 0 and 2.
     */
    public ArrayList<Integer> getCombination(){
        MultiChoiceHorizontalLayout v;
        ArrayList<Integer> combination = new ArrayList<>();
        for(int i = 0; i < 14; i++){
            v = (MultiChoiceHorizontalLayout)mQuinielaLL.getChildAt(i).findViewById(R.id.quiniela_selection_layout);
            int pos = v.getLastSelectedPosition();
            if(pos == 0){
                combination.add(1);
            }else if(pos == 1){
                combination.add(0);
            }else{
                combination.add(pos);
            }
        }

        return combination;
    }

    /**
     * Covers rows 14 up to size. For bets other than 1, size is 14, so the list comes back empty.
     * For bet 1 it holds two entries, each built by Utils.getPlenoIndex from all the picked
     * positions of one pleno row.
     */
    public ArrayList<Integer> getPleno15(){
        MultiChoiceHorizontalLayout v;
        ArrayList<Integer> pleno15 = new ArrayList<>();
        for(int i = 14; i < size; i++){
            v = (MultiChoiceHorizontalLayout)mQuinielaLL.getChildAt(i).findViewById(R.id.quiniela_selection_layout);
            pleno15.add(Utils.getPlenoIndex(v.getAllSelectedPositions()));
        }

        return pleno15;
    }

    public boolean isCompletedCombination(){
        return completedPlenoCombination && completedBlockCombination;
    }

    /**
     * Always sets the block flag. The pleno flag is set only for bet 1, because other bets keep
     * the true value set in buildColumn.
     */
    public void setCompletedCombination(boolean state){
        this.completedBlockCombination = state;

        if(mBetNumber == 1)
            this.completedPlenoCombination = state;
    }

    public int getmBetNumber(){
        return mBetNumber;
    }

    /**
     * The host context must implement all three listener interfaces. If any cast fails, a
     * ClassCastException with a new message is thrown instead.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            onSelectedCombinationListener = (OnSelectedCombinationListener) context;
            onArrowClickListener = (OnArrowClick) context;
            onPlenoChangeListener = (OnPlenoChangeListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement DialogListener");
        }
    }

    /**
     * Dropping the references here keeps the fragment from holding the activity after detachment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        this.onSelectedCombinationListener = null;
        this.onArrowClickListener = null;
        this.onPlenoChangeListener = null;
    }


    /**
     * Implemented by the host. Completion is reported through selectedCombination for bets other
     * than 1 and through completedCombination for bet 1, and in this class both are called only
     * with true.
     */
    public interface OnSelectedCombinationListener {
        void selectedCombination(boolean allSelected);
        void completedCombination(boolean allSelected);
    }

    public interface OnArrowClick{
        /**
         * Receives "right" or "left", depending on which arrow was tapped.
         */
        void onArrowClick(String direction);
    }

    public interface OnPlenoChangeListener{
        /**
         * Receives the current pick counts of the first and second pleno rows.
         */
        void plenoChange(int current1, int current2);
    }

}
