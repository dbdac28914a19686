/*
 * Shows one bet column as two multiple-choice grids, numbers headed by the bet's own number and
 * stars, and tells the host when exactly the required count is picked in both. newInstance stores
 * the arguments, onCreate reads them, and onCreateView then runs initUI, setLayoutDimension and
 * buildColumns in that order, because the later two use the grids and order lists that initUI
 * sets. Two completion flags are shared by both click listeners, isCompletedCombination and
 * setCompletedCombination. The host context must implement both listener interfaces; onAttach
 * takes it as the listener and onDetach releases it, and arrow taps reach it as "left" or "right".
 */
package com.mirorix.miboleto.columnfragment;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TableLayout;

import androidx.fragment.app.Fragment;

import com.mirorix.miboleto.R;
import com.mirorix.miboleto.adapter.GridViewAdapter;
import com.mirorix.miboleto.ui.CustomGridView;
import com.mirorix.miboleto.utils.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StarsColumnFragment extends Fragment {
    // the fragment initialization parameters, e.g. GAME_TYPE
    private static final String ARG_PARAM1 = "gameType";
    private static final String ARG_PARAM2 = "numbersQt";
    private static final String ARG_PARAM3 = "starsQt";
    private static final String ARG_PARAM4 = "betNumber";
    private static final String ARG_PARAM5 = "totalBets";

    /**
     * Values read from the arguments; mBetNumber is this column's 1-based position among
     * mTotalBets columns, and the two counts are how many numbers and stars complete a pick.
     */
    private int mGameID;
    private int mNumbersQt;
    private int mStarsQt;
    private int mBetNumber;
    private int mTotalBets;
    /**
     * Cell labels for the two grids; getCombinationNumbers and getCombinationStars map checked
     * positions back through these lists.
     */
    private List<String> mNumbersOrder;
    private List<String> mStarsOrder;
    /**
     * Item layout for star cells, chosen in initUI and used when buildColumns creates the star
     * adapter.
     */
    private int starsLayoutID;
    public CustomGridView numbersGridView;
    public GridView starsGridView;
    /**
     * Set when a grid reaches its required count and cleared when it drops below; both must be
     * true for a completed combination.
     */
    private boolean completedNumbersCombination = false;
    private boolean completedStarsCombination = false;
    public OnSelectedCombinationListener onSelectedCombinationListener;
    public OnArrowClick onArrowClickListener;

    public interface OnSelectedCombinationListener{
        void completedCombination(boolean state);
    }

    public interface OnArrowClick{
        void onArrowClick(String arrow);
    }

    /**
     * Packs the values into the arguments Bundle, which the framework keeps when it recreates the
     * fragment, so onCreate can read them back.
     */
    public static StarsColumnFragment newInstance(int gameID, int numbersQt, int starsQt, int betNumber, int totalBets) {
        StarsColumnFragment fragment = new StarsColumnFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, gameID);
        args.putInt(ARG_PARAM2, numbersQt);
        args.putInt(ARG_PARAM3, starsQt);
        args.putInt(ARG_PARAM4, betNumber);
        args.putInt(ARG_PARAM5, totalBets);
        fragment.setArguments(args);
        return fragment;
    }

    public StarsColumnFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every field stays 0.
        if (getArguments() != null) {
            mGameID = getArguments().getInt(ARG_PARAM1);
            mNumbersQt = getArguments().getInt(ARG_PARAM2);
            mStarsQt = getArguments().getInt(ARG_PARAM3);
            mBetNumber = getArguments().getInt(ARG_PARAM4);
            mTotalBets = getArguments().getInt(ARG_PARAM5);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_stars_column, container, false);
        // initUI must run first: it finds the grids and fills the order lists that the next two
        // calls use.
        initUI(v);
        setLayoutDimension();
        buildColumns();
        return v;
    }

    /**
     * Binds the number and star grids and the arrows, and configures them
     * for the game type.
     */
    public void initUI(View v) {

        numbersGridView = v.findViewById(R.id.numbersGrid);
        numbersGridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
        starsGridView = v.findViewById(R.id.starsGrid);
        starsGridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
        ImageView rightArrow = v.findViewById(R.id.right_arrow);
        ImageView leftArrow = v.findViewById(R.id.left_arrow);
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

        // Only game 3 sets the order lists, a 9-row by 6-column number grid, a star grid weighted
        // 5 and the star cell layout.
        if(mGameID==3)
        {
            mNumbersOrder = Arrays.asList(Constants.numbers50Eur);
            mStarsOrder = Arrays.asList(Constants.stars12);
            numbersGridView.setmNumRows(9);
            numbersGridView.setNumColumns(6);
            starsGridView.setLayoutParams( new TableLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 5.0f));
            starsLayoutID = R.layout.star_layout;
            // Arrows follow the column position: one bet hides both, the first hides left, the
            // last hides right; with 3 bets, bet 2 shows both.
            if(mTotalBets==1){
                rightArrow.setVisibility(View.INVISIBLE);
                leftArrow.setVisibility(View.INVISIBLE);
            }
            else {
                if(mBetNumber==1) {
                    leftArrow.setVisibility(View.INVISIBLE);
                }
                else if(mBetNumber == mTotalBets)
                {
                    rightArrow.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    public void setLayoutDimension(){
        // Sizes depend on the laid-out width and height, so the work waits for a global layout
        // pass; the listener is never removed, so it reruns on every pass.
        numbersGridView.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Splits width minus the gaps between columns; width 600, 6 columns, spacing 12
                // gives (600-60)/6 = 90.
                final int columnWidth = (numbersGridView.getWidth()-
                        (numbersGridView.getNumColumns()-1) * numbersGridView.getVerticalSpacing())/
                        numbersGridView.getNumColumns();
                // Same split for rows; height 900, 9 rows, spacing 12 gives (900-96)/9 = 89, so
                // square cells take the smaller, 89.
                final int rowHeight = (numbersGridView.getHeight()-
                        (numbersGridView.getmNumRows()-1)*numbersGridView.getHorizontalSpacing())/
                        numbersGridView.getmNumRows();
                final int baseWidth = Math.min(rowHeight, columnWidth);
                // Below the grid's minimum width, columns stretch to fill the width and the star
                // grid copies the resulting column width; otherwise both grids use the square
                // size.
                if(baseWidth < numbersGridView.getmMinColumnWidth()){
                    numbersGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
                    starsGridView.setColumnWidth(numbersGridView.getColumnWidth());
                }
                else{
                    numbersGridView.setStretchMode(GridView.NO_STRETCH);
                    numbersGridView.setColumnWidth(baseWidth);
                    starsGridView.setColumnWidth(baseWidth);
                }
                // Centres the columns by splitting the leftover width equally; with 89-wide cells,
                // (600-(534+60))/2 = 3 on each side.
                int horizontal_padding = (numbersGridView.getWidth()-
                        (numbersGridView.getColumnWidth()*numbersGridView.getNumColumns()+
                                (numbersGridView.getNumColumns()-1) * numbersGridView.getVerticalSpacing()))/2;
                numbersGridView.setPadding(horizontal_padding,0,horizontal_padding,0);
            }
        });
    }

    public void buildColumns(){
        // Using the GridViewAdapter for the layout of the GridView and view
        List<String> numbers = new ArrayList<>();
        // Position 0 holds the bet number, so every number cell sits one position after its index
        // in mNumbersOrder.
        numbers.add(Integer.toString(mBetNumber));
        numbers.addAll(mNumbersOrder);
        GridViewAdapter numbersAdapter = new GridViewAdapter(getContext(),
                R.layout.number_layout, numbers);
        numbersGridView.setAdapter(numbersAdapter);
        numbersGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The checked count is read after the click has toggled the cell. Equal marks
                // numbers done and reports true only if stars are also done; above the limit the
                // clicked cell is unchecked again, so at most mNumbersQt stay checked.
                if(numbersGridView.getCheckedItemCount() == mNumbersQt) {
                    completedNumbersCombination = true;
                    if (isCompletedCombination() && onSelectedCombinationListener != null)
                        onSelectedCombinationListener.completedCombination(true);
                }
                else if(numbersGridView.getCheckedItemCount() > mNumbersQt){
                    numbersGridView.setItemChecked(position, false);
                }
                else {
                    // The flag is still set here, so false is reported only when an uncheck breaks
                    // a combination that was complete, and only then is the flag cleared.
                    if (isCompletedCombination() && onSelectedCombinationListener != null)
                        onSelectedCombinationListener.completedCombination(false);
                    if (completedNumbersCombination)
                        completedNumbersCombination = false;
                }
            }
        });

        ArrayAdapter<String> starsAdaptor = new ArrayAdapter<>(getContext(),
                starsLayoutID, mStarsOrder);
        starsGridView.setAdapter(starsAdaptor);
        starsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                starsGridView.getCheckedItemPositions();
                // Same rule for stars against mStarsQt; star positions map straight to mStarsOrder
                // with no header cell.
                if(starsGridView.getCheckedItemCount() == mStarsQt) {
                    completedStarsCombination = true;
                    if (isCompletedCombination() && onSelectedCombinationListener != null)
                        onSelectedCombinationListener.completedCombination(true);
                }
                else if(starsGridView.getCheckedItemCount() > mStarsQt){
                    starsGridView.setItemChecked(position, false);
                }
                else {
                    if (isCompletedCombination() && onSelectedCombinationListener != null)
                        onSelectedCombinationListener.completedCombination(false);
                    if (completedStarsCombination)
                        completedStarsCombination = false;
                }
            }
        });
    }

    /**
     * Unchecks every checked cell in both grids; the completion flags are left as they are, so
     * setCompletedCombination resets them separately.
     */
    public void clean() {
        SparseBooleanArray seleccionados = numbersGridView.getCheckedItemPositions();
        if(seleccionados!=null && seleccionados.size()!=0) {
            // The size is read once before the loop, and each entry is tested with valueAt because
            // the array can hold positions mapped to false.
            int size = seleccionados.size();
            for (int i=0; i<size; i++)
                if(seleccionados.valueAt(i))
                    numbersGridView.setItemChecked(seleccionados.keyAt(i), false);
        }

        seleccionados = starsGridView.getCheckedItemPositions();
        // Stops early when no star is checked.
        if(seleccionados==null || seleccionados.size()==0) return;
        int size = seleccionados.size();
        for (int i=0; i<size; i++)
            if(seleccionados.valueAt(i))
                starsGridView.setItemChecked(seleccionados.keyAt(i), false);
    }

    /**
     * Collects the chosen numbers by parsing their labels, so mNumbersOrder must hold integer
     * strings; results follow ascending grid position.
     */
    public ArrayList<Integer> getCombinationNumbers(){
        ArrayList<Integer> combination = new ArrayList<>();
        SparseBooleanArray seleccionados = numbersGridView.getCheckedItemPositions();
        int size = seleccionados.size();
        for (int i=0; i<size; i++)
            if(seleccionados.valueAt(i))
                combination.add(Integer.parseInt(mNumbersOrder.get(seleccionados.keyAt(i)-1)));
        return combination;
    }

    public ArrayList<Integer> getCombinationStars(){
        ArrayList<Integer> combination = new ArrayList<>();
        SparseBooleanArray seleccionados = starsGridView.getCheckedItemPositions();
        int size = seleccionados.size();
        for (int i=0; i<size; i++)
            if(seleccionados.valueAt(i))
                combination.add(Integer.parseInt(mStarsOrder.get(seleccionados.keyAt(i))));
        return combination;
    }

    public boolean isCompletedCombination(){
        // True only when both grids hold exactly their required counts.
        return (completedStarsCombination && completedNumbersCombination) ;
    }

    /**
     * Sets both flags together, for example to false after clean() so the next full pick is
     * reported again.
     */
    public void setCompletedCombination(boolean state){
        completedNumbersCombination=state;
        completedStarsCombination=state;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The same context serves both callbacks; if it lacks either interface, the
        // ClassCastException is thrown again with the context in its message.
        try {
            onSelectedCombinationListener = (OnSelectedCombinationListener) context;
            onArrowClickListener = (OnArrowClick) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()+ " must implement DialogListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host references keeps a detached fragment from holding or calling the host;
        // the combination callbacks check for null first.
        onSelectedCombinationListener = null;
        onArrowClickListener = null;
    }
}
