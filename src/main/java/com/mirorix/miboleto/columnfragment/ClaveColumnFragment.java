/*
 * Shows one bet column as two multiple-choice grids, one of numbers and one of clave values, and
 * tracks when exactly the required count is picked in each. newInstance packs the game ID,
 * required counts, bet number and bet total into arguments that onCreate reads back. onCreateView
 * then runs initUI, setLayoutDimension and buildColumns in that order, because the later two rely
 * on the row count, label lists and layout ID chosen in initUI. The host context must implement
 * both listener interfaces: it hears when the whole combination becomes or stops being complete,
 * and which arrow was tapped. getCombinationNumbers and getCombinationStars read the picked values
 * back.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

import androidx.fragment.app.Fragment;

import com.mirorix.miboleto.R;
import com.mirorix.miboleto.adapter.GridViewAdapter;
import com.mirorix.miboleto.ui.CustomGridView;
import com.mirorix.miboleto.utils.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ClaveColumnFragment extends Fragment {

    private static final String ARG_PARAM1 = "gameType";
    private static final String ARG_PARAM2 = "numbersQt";
    private static final String ARG_PARAM3 = "claveQt";
    private static final String ARG_PARAM4 = "betNumber";
    private static final String ARG_PARAM5 = "totalBets";

    private int mGameID;
    private int mNumbersQt;
    private int mClaveQt;
    private int mBetNumber;
    private int mTotalBets;
    /**
     * Labels in grid order; picked positions are mapped back through these lists and parsed as
     * integers, so every entry must be numeric text.
     */
    private List<String> mNumbersOrder;
    private List<String> mClaveOrder;

    public CustomGridView numbersGridView;
    public GridView claveGridView;

    /**
     * Item layout for the clave grid, assigned only in the game-5 branch of initUI.
     */
    private int claveLayoutID;

    /**
     * Each flag is true while its grid holds exactly the required number of picks; the column is
     * complete only when both are.
     */
    private boolean completedNumbersCombination = false;
    private boolean completedClaveCombination = false;

    public OnSelectedCombinationListener onSelectedCombinationListener;
    public OnArrowClick onArrowClickListener;

    public interface OnArrowClick {
        void onArrowClick(String tag);
    }

    public interface OnSelectedCombinationListener {
        void completedCombination(boolean state);
    }

    public ClaveColumnFragment() {
    }

    /**
     * Values passed as arguments are kept when the system re-creates the fragment, which the empty
     * constructor alone cannot do.
     */
    public static ClaveColumnFragment newInstance(int gameID, int numbersQt,
                                                  int claveQt, int betNumber, int totalBets) {

        ClaveColumnFragment fragment = new ClaveColumnFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, gameID);
        args.putInt(ARG_PARAM2, numbersQt);
        args.putInt(ARG_PARAM3, claveQt);
        args.putInt(ARG_PARAM4, betNumber);
        args.putInt(ARG_PARAM5, totalBets);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments every value stays 0, and initUI then matches no game.
        if (getArguments() != null) {
            mGameID = getArguments().getInt(ARG_PARAM1);
            mNumbersQt = getArguments().getInt(ARG_PARAM2);
            mClaveQt = getArguments().getInt(ARG_PARAM3);
            mBetNumber = getArguments().getInt(ARG_PARAM4);
            mTotalBets = getArguments().getInt(ARG_PARAM5);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_clave_column, container, false);

        initUI(v);
        setLayoutDimension();
        buildColumns();

        return v;
    }

    public void initUI(View v) {

        numbersGridView = (CustomGridView) v.findViewById(R.id.numbersGrid);
        numbersGridView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        claveGridView = (GridView) v.findViewById(R.id.starsGrid);
        claveGridView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        ImageView rightArrow = (ImageView) v.findViewById(R.id.right_arrow);
        ImageView leftArrow = (ImageView) v.findViewById(R.id.left_arrow);

        // Arrow taps reach the host as "right" or "left" through the listener set in onAttach.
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

        // Only game ID 5 is handled; buildColumns needs the label lists and clave layout that this
        // branch sets.
        switch (mGameID) {

            case 5:

                mNumbersOrder = Arrays.asList(Constants.numbers54);
                mClaveOrder = Arrays.asList(Constants.stars10);

                numbersGridView.setmNumRows(10);
                numbersGridView.setNumColumns(6);

                claveGridView.setLayoutParams(new TableLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 6f));

                claveLayoutID = R.layout.clave_layout;

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lp.setMargins(0, 0, 0, 0);
                leftArrow.setLayoutParams(lp);

                // INVISIBLE keeps the left arrow's space while left_view is removed; the right
                // side is hidden too only when there is a single bet.
                leftArrow.setVisibility(View.INVISIBLE);
                v.findViewById(R.id.left_view).setVisibility(View.GONE);

                if (mTotalBets == 1) {

                    v.findViewById(R.id.right_view).setVisibility(View.GONE);
                    rightArrow.setVisibility(View.INVISIBLE);
                }
            break;
        }
    }

    public void setLayoutDimension() {

        // The listener runs after each layout pass, when the grid's real width and height are
        // known.
        numbersGridView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Space left after the gaps is divided among cells: a 700 by 1000 px grid
                        // with 6 columns, 10 rows, 12 px horizontal and 10 px vertical spacing
                        // gives (700-60)/6 = 106 wide and (1000-90)/10 = 91 high, so cells become
                        // 91 px squares.
                        int columnWidth = (numbersGridView.getWidth() - ((numbersGridView.getNumColumns() - 1) * numbersGridView.getHorizontalSpacing())) / numbersGridView.getNumColumns();
                        int columnHeight = (numbersGridView.getHeight() - ((numbersGridView.getmNumRows() - 1) * numbersGridView.getVerticalSpacing())) / numbersGridView.getmNumRows();

                        // Square cells sized to fit both dimensions
                        int width = Math.min(columnHeight, columnWidth);

                        // Below the grid's minimum width, cells are not shrunk; the spacing
                        // stretches instead, and the clave grid copies the numbers grid's column
                        // width so both line up.
                        if (width < numbersGridView.getmMinColumnWidth()) {
                            numbersGridView.setStretchMode(GridView.STRETCH_SPACING);
                            claveGridView.setColumnWidth(numbersGridView.getColumnWidth());

                        } else {
                            numbersGridView.setStretchMode(GridView.NO_STRETCH);
                            numbersGridView.setColumnWidth(width);
                            claveGridView.setColumnWidth(width);
                        }

                        // Center the grid horizontally
                        int horizontal_padding = (numbersGridView.getWidth() -
                                ((numbersGridView.getColumnWidth() * (numbersGridView.getNumColumns()) +
                                        ((numbersGridView.getNumColumns() - 1) * numbersGridView.getHorizontalSpacing())))) / 2;

                        // With 6 cells of 91 px and 5 gaps of 12 px, the cells and gaps take 606
                        // of 700 px, leaving 47 px of padding per side.
                        numbersGridView.setPadding(horizontal_padding, 0, horizontal_padding, 0);
                    }
                }
        );
    }

    public void buildColumns() {

        // First cell shows the bet number, followed by the selectable numbers
        List<String> numbers = new ArrayList<>();
        // Position 0 holds the bet number, so each selectable number sits one position after its
        // index in mNumbersOrder.
        numbers.add(Integer.toString(mBetNumber));
        numbers.addAll(mNumbersOrder);

        GridViewAdapter numbersAdapter = new GridViewAdapter(getContext()
                , R.layout.number_layout, numbers);
        numbersGridView.setAdapter(numbersAdapter);

        // In multiple-choice mode the tapped item is already toggled when this runs, so the
        // checked count includes it.
        numbersGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int item, long id) {

                // Reaching the quota marks the numbers complete, and the host is told only if the
                // clave grid is complete too.
                if (numbersGridView.getCheckedItemCount() == mNumbersQt) {

                    completedNumbersCombination = true;

                    if (isCompletedCombination() && onSelectedCombinationListener != null)
                        onSelectedCombinationListener.completedCombination(true);

                } else if (numbersGridView.getCheckedItemCount() > mNumbersQt) {
                    // A pick beyond the quota is undone at once: with a quota of 5, the sixth tap
                    // unchecks that same item, leaving 5 and the flag still true.
                    numbersGridView.setItemChecked(item, false);

                } else {

                    // The check runs before the flag is cleared, so the host hears false only when
                    // a complete column loses a pick.
                    if (isCompletedCombination() && onSelectedCombinationListener != null)
                        onSelectedCombinationListener.completedCombination(false);

                    if (completedNumbersCombination)
                        completedNumbersCombination = false;
                }
            }
        });

        ArrayAdapter<String> claveAdapter = new ArrayAdapter<>(getContext(), claveLayoutID, mClaveOrder);
        claveGridView.setAdapter(claveAdapter);

        claveGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int item, long id) {

                claveGridView.getCheckedItemPositions();

                // Same quota rules as the numbers grid, using mClaveQt.
                if (claveGridView.getCheckedItemCount() == mClaveQt) {

                    completedClaveCombination = true;

                    if (isCompletedCombination() && onSelectedCombinationListener != null)
                       onSelectedCombinationListener.completedCombination(true);

                } else if (claveGridView.getCheckedItemCount() > mClaveQt) {
                    claveGridView.setItemChecked(item, false);

                } else {

                    if (isCompletedCombination() && onSelectedCombinationListener != null)
                        onSelectedCombinationListener.completedCombination(false);

                    if (completedClaveCombination)
                        completedClaveCombination = false;
                }
            }
        });
    }

    /**
     * Unchecks every checked position in both grids, leaves the completion flags unchanged, and
     * does not notify the host.
     */
    public void clean() {

        SparseBooleanArray seleccionados = numbersGridView.getCheckedItemPositions();

        if (seleccionados != null && seleccionados.size() != 0) {
            // Unchecking stores false under the existing key rather than removing it, so the array
            // size stays fixed during the loop.
            for (int i = 0, l = seleccionados.size(); i < l; i++) {
                if (seleccionados.valueAt(i)) {
                    numbersGridView.setItemChecked(seleccionados.keyAt(i), false);
                }
            }
        }

        SparseBooleanArray seleccionadosStars = claveGridView.getCheckedItemPositions();

        if (seleccionadosStars != null && seleccionadosStars.size() != 0) {

            for (int i = 0, l = seleccionadosStars.size(); i < l; i++) {
                if (seleccionadosStars.valueAt(i)) {
                    claveGridView.setItemChecked(seleccionadosStars.keyAt(i), false);
                }
            }
        }
    }

    public ArrayList<Integer> getCombinationNumbers() {

        ArrayList<Integer> combination = new ArrayList<>();

        SparseBooleanArray seleccionados = numbersGridView.getCheckedItemPositions();
        // The array also keeps false entries for positions that were unchecked, hence the valueAt
        // test.
        int i = 0, l = seleccionados.size();

        for (; i < l; i++) {
            if (seleccionados.valueAt(i)) {

                // Grid positions are shifted by one because of the bet number cell
                combination.add(Integer.parseInt(mNumbersOrder.get(seleccionados.keyAt(i) - 1)));
            }
        }

        return combination;
    }

    public ArrayList<Integer> getCombinationStars() {

        ArrayList<Integer> combination = new ArrayList<>();
        SparseBooleanArray seleccionados = claveGridView.getCheckedItemPositions();

        for (int i = 0, l = seleccionados.size(); i < l; i++) {
            if (seleccionados.valueAt(i)) {
                // Clave positions index mClaveOrder directly, since that grid has no leading cell.
                combination.add(Integer.parseInt(mClaveOrder.get(seleccionados.keyAt(i))));
            }
        }

        return combination;
    }

    public boolean isCompletedCombination() {

        return completedClaveCombination && completedNumbersCombination;
    }

    /**
     * Sets both flags together without touching either grid's checks or notifying the host.
     */
    public void setCompletedCombination(boolean state) {

        completedNumbersCombination = state;
        completedClaveCombination = state;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {

            // Both casts must succeed; a host missing either interface causes a ClassCastException
            // whose message is built from the context's toString.
            onSelectedCombinationListener = (OnSelectedCombinationListener) context;
            onArrowClickListener = (OnArrowClick) context;
        } catch (ClassCastException e) {

            throw new ClassCastException(context.toString()
                    + " must implement DialogListener");
        }
    }

    @Override
    public void onDetach(){

        super.onDetach();
        // Once detached, the fragment keeps no reference to the host.
        onSelectedCombinationListener = null;
        onArrowClickListener = null;
    }
}
