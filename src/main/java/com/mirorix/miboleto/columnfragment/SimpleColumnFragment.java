/*
 * Shows one numbered bet as a grid of pickable numbers in which the user must check exactly
 * mNumbersQt of them. Left and right arrows ask the host to move between bets. Grid position 0
 * shows the bet number, and the entries of mNumbersOrder follow from position 1, so reading a
 * checked position back subtracts one. A click listener enforces the pick count by unchecking any
 * extra pick and reports entering or leaving the complete state, while a layout listener sizes the
 * cells square and centers the grid once its dimensions are known.
 */
package com.mirorix.miboleto.columnfragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.mirorix.miboleto.R;
import com.mirorix.miboleto.adapter.GridViewAdapter;
import com.mirorix.miboleto.ui.CustomGridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SimpleColumnFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SimpleColumnFragment extends Fragment {
    /**
     * Bundle keys shared by newInstance, which writes the arguments, and onCreate, which reads
     * them back.
     */
    private static final String ARG_PARAM1 = "numbersOrder";
    private static final String ARG_PARAM2 = "numbersQt";
    private static final String ARG_PARAM3 = "betNumber";
    private static final String ARG_PARAM4 = "totalBets";

    /**
     * getCombination parses each checked label here with Integer.parseInt, so every entry must be
     * numeric text.
     */
    private List<String> mNumbersOrder;
    private int mNumbersQt;
    private int mBetNumber;
    private int mTotalBets;

    public OnSelectedCombinationListener onSelectedCombinationListener;
    public OnArrowClick onArrowClickListener;

    private ArrayList<Integer> selectedNumbers = new ArrayList<>();

    /**
     * True while exactly mNumbersQt positions are checked; it lets the false notification go out
     * only once when the count drops below the limit.
     */
    private boolean completedCombination = false;

    private CustomGridView primitivaGrid;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param numbersOrder List to the numbers to display and store on the grid.
     * @param numbersQt Quantity of numbers to choose.
     * @param betNumber Number of the bet.
     * @param totalBets Total number ob bets.
     * @return A new instance of columns fragment.
     */
    public static SimpleColumnFragment newInstance(String[] numbersOrder, int numbersQt, int betNumber, int totalBets) {
        SimpleColumnFragment fragment = new SimpleColumnFragment();
        Bundle args = new Bundle();
        args.putStringArray(ARG_PARAM1, numbersOrder);
        args.putInt(ARG_PARAM2, numbersQt);
        args.putInt(ARG_PARAM3, betNumber);
        args.putInt(ARG_PARAM4, totalBets);
        fragment.setArguments(args);
        return fragment;
    }

    public SimpleColumnFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Arrays.asList gives a fixed-size list backed by the stored array.
            mNumbersOrder = Arrays.asList(getArguments().getStringArray(ARG_PARAM1));
            mNumbersQt = getArguments().getInt(ARG_PARAM2);
            mBetNumber = getArguments().getInt(ARG_PARAM3);
            mTotalBets = getArguments().getInt(ARG_PARAM4);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_simple_column, container, false);
        // initUI must run first because it finds primitivaGrid, which both setLayoutDimension and
        // buildColumn use.
        initUI(v);
        setLayoutDimension();
        buildColumn();
        return v;
    }

    /**
     * Initialise the UI of the fragment.
     * @param v Root view.
     */
    public void initUI(View v){
        ImageView rightArrow = (ImageView) v.findViewById(R.id.right_arrow);
        ImageView leftArrow  = (ImageView) v.findViewById(R.id.left_arrow);

        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host receives the direction as the string "right" or "left".
                onArrowClickListener.onArrowClick("right");
            }
        });

        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onArrowClickListener.onArrowClick("left");
            }
        });

        primitivaGrid = (CustomGridView) v.findViewById(R.id.primitivaGrid);

        // Multiple-choice mode lets the GridView track checked positions itself, and the code
        // reads them back through getCheckedItemPositions.
        primitivaGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);

        // More than 55 numbers switches the grid to six columns; otherwise it keeps the column
        // count from the layout.
        if(mNumbersOrder.size() > 55)
            primitivaGrid.setNumColumns(6);

        //hide arrows
        if(mTotalBets == 1){
            // With a single bet there is nowhere to move, so both arrows are hidden.
            rightArrow.setVisibility(View.INVISIBLE);
            leftArrow.setVisibility(View.INVISIBLE);
        }else{
            // The first bet hides only the left arrow and the last bet hides only the right one;
            // bets in between keep both.
            if(mBetNumber == 1)
                leftArrow.setVisibility(View.INVISIBLE);
            else if (mBetNumber == mTotalBets){
                rightArrow.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Set the dimensions of the row views to adapt to the dimensions of the fragment.
     */
    public void setLayoutDimension(){
        // The sizes are computed in a global layout callback because the grid only has a measured
        // width and height after layout.
        primitivaGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int columnWidth, columnHeight, horizontal_padding, vertical_padding, min;
                // Cell width is the grid width minus the gaps between columns, divided by the
                // column count. For example, 700px with 7 columns and spacing 10 gives (700 - 60)
                // / 7 = 91. Cell height is computed the same way using getmNumRows.
                columnWidth = (primitivaGrid.getWidth() - ((primitivaGrid.getNumColumns() - 1) * primitivaGrid.getVerticalSpacing())) / primitivaGrid.getNumColumns();
                columnHeight = (primitivaGrid.getHeight() - ((primitivaGrid.getmNumRows() - 1) * primitivaGrid.getHorizontalSpacing())) / primitivaGrid.getmNumRows();

                // The smaller side keeps the cells square and fitting both ways. Below
                // getmMinColumnWidth, the columns stretch instead of taking a fixed width.
                min = Math.min(columnHeight, columnWidth);

                if (min < primitivaGrid.getmMinColumnWidth()) {
                    primitivaGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
                }else{
                    primitivaGrid.setStretchMode(GridView.NO_STRETCH);
                    primitivaGrid.setColumnWidth(min);
                }

                // Each side gets half of the leftover space, which centers the grid. Continuing
                // the example with column width 91: (700 - (637 + 60)) / 2 = 1. The vertical
                // padding uses the column width as row height because the cells are square.
                horizontal_padding = (primitivaGrid.getWidth() - ((primitivaGrid.getColumnWidth() * primitivaGrid.getNumColumns()) + ((primitivaGrid.getNumColumns() - 1) * primitivaGrid.getVerticalSpacing()))) / 2;
                vertical_padding = (primitivaGrid.getHeight() - ((primitivaGrid.getColumnWidth() * primitivaGrid.getmNumRows()) + ((primitivaGrid.getmNumRows() - 1) * primitivaGrid.getHorizontalSpacing()))) / 2;

                primitivaGrid.setPadding(horizontal_padding, vertical_padding, horizontal_padding, vertical_padding);
            }
        });
    }

    /**
     * Sets the adapter for the grid.
     */
    public void buildColumn(){
        List<String> numbers = new ArrayList<>();
        // The bet number is the first grid item, which is why number positions start at 1.
        numbers.add(Integer.toString(mBetNumber));
        numbers.addAll(mNumbersOrder);

        GridViewAdapter adapter = new GridViewAdapter(getContext(), R.layout.number_layout, numbers);

        primitivaGrid.setAdapter(adapter);

        primitivaGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                SparseBooleanArray seleccionados = primitivaGrid.getCheckedItemPositions();

                Log.i("NUMBERS", seleccionados.toString());

                // Reaching exactly the limit marks the bet complete; with mNumbersQt 6, the sixth
                // pick sends true.
                if (primitivaGrid.getCheckedItemCount() == mNumbersQt){
                    completedCombination = true;
                    if (onSelectedCombinationListener != null)
                        onSelectedCombinationListener.selectedCombination(true);
                }else if(primitivaGrid.getCheckedItemCount() > mNumbersQt) {
                    // A pick beyond the limit is unchecked at once, so the count returns to the
                    // limit and the state stays complete without another notification.
                    primitivaGrid.setItemChecked(i, false);
                }else{
                    // Below the limit, false is sent only when the bet was complete before this
                    // click.
                    if (completedCombination) {
                        completedCombination = false;
                        if (onSelectedCombinationListener != null)
                            onSelectedCombinationListener.selectedCombination(false);
                    }
                }
            }
        });
    }

    /**
     * Clean all the selected number.
     */
    public void clean(){
        // The sparse array can also hold false entries for positions that were unchecked, so only
        // entries whose value is true are cleared.
        SparseBooleanArray seleccionados = primitivaGrid.getCheckedItemPositions();

        if (seleccionados != null) {
            int size = seleccionados.size();
            for(int i=0;i < size;i++){
                if (seleccionados.valueAt(i))
                    primitivaGrid.setItemChecked(seleccionados.keyAt(i), false);
            }
        }
    }

    /**
     * Method to return the numbers selected.
     * @return ArrayList of ints including the numbers.
     */
    public ArrayList<Integer> getCombination(){
        ArrayList<Integer> combination = new ArrayList<>();

        // Position minus one maps a grid position to its mNumbersOrder index; for example,
        // position 1 reads the first entry. Numbers come out in the sparse array's ascending key
        // order.
        SparseBooleanArray seleccionados = primitivaGrid.getCheckedItemPositions();
        int size = seleccionados.size();

        for (int i=0;i < size;i++){
            if(seleccionados.valueAt(i))
                combination.add(Integer.parseInt(mNumbersOrder.get(seleccionados.keyAt(i)-1)));
        }

        return combination;
    }

    public boolean isCompletedCombination() {
        return completedCombination;
    }

    public void setCompletedCombination(boolean completedCombination) {
        this.completedCombination = completedCombination;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context must implement both listener interfaces; if either cast fails, a
            // ClassCastException is thrown and the attach fails.
            onSelectedCombinationListener = (OnSelectedCombinationListener) context;
            onArrowClickListener = (OnArrowClick) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement DialogListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onSelectedCombinationListener = null;
        onArrowClickListener = null;
    }

    /**
     * Receives true when exactly mNumbersQt numbers are checked, and false when the count drops
     * below that again.
     */
    public interface OnSelectedCombinationListener {
        void selectedCombination(boolean selected);
    }

    public interface OnArrowClick{
        void onArrowClick(String arrow);
    }
}
