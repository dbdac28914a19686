/*
 * ListView adapter for draw results in which each row's game id decides which parts of one shared
 * row layout are filled or hidden. The view type is the game id minus one, with 6 types declared,
 * so the ListView hands getView recycled rows that last showed the same game. getView reuses or
 * inflates a row, initUI caches its child views in adapter fields and setValue fills them for the
 * game id. Filtering copies the cloneItems pattern: performFiltering reads originalItems,
 * publishResults replaces items and toggles noResultsTV. Scrutiny button taps reach
 * OnButtonScrutinyClickListener as a position.
 */
package com.mirorix.miboleto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mirorix.miboleto.R;
import com.mirorix.miboleto.model.Result;
import com.mirorix.miboleto.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ResultListItemAdapter extends BaseAdapter implements  Filterable {

    private List<Result> items;
    private Context context;
    private ImageView ic_game;
    private TextView mDateTV;
    private TextView mCombinationTV,mComplementarioTV,mReintegroTV, mSerieTV, mFractionTV, mJokerTV;
    private TextView mStarTV, mMillionTV, mMillionRainTV;
    private LinearLayout mLotteryLL, mCombination2LL, mMillionLL, mMillionRainLL;
    private LinearLayout mComplementarioLL, mReintegroLL, mJokerLL;
    private TextView mQuinielaTV;
    private TextView mScrutinyButton;
    private TextView noResultsTV;
    private List<Result> originalItems = new ArrayList<>();
    public OnButtonScrutinyClickListener onButtonScrutinyClickListener;

    public ResultListItemAdapter(Context context, List<Result> items, TextView noResultsTV ){
        this.context = context;
        this.items = items;
        this.noResultsTV = noResultsTV;

        cloneItems(items);
    }

    /**
     * Clears and refills originalItems without changing items; filters see only what this copied.
     */
    public void cloneItems(List<Result> items) {
        this.originalItems.clear();

        for (final Result game: items) {
            originalItems.add(game);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position in the current, possibly filtered, list.
        return position;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getViewTypeCount() {
        // Types run from 0 to 5, matching game ids 1 to 6; a game id outside that range gives a
        // type outside the declared count.
        return 6;
    }

    @Override
    public int getItemViewType(int position) {
        // Game id 3 gives type 2; getView adds the 1 back.
        return items.get(position).getmGameID()-1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        // The view type plus one is the game id, so type 2 gives game id 3, the Euromillon case.
        int gameId = getItemViewType(position) + 1;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            rowView = inflater.inflate(R.layout.row_result_list, parent, false);
        }

        // initUI must run before setValue, which writes only through the fields it sets.
        initUI(rowView);
        setValue(position, gameId);

        return rowView;
    }

    public void initUI(View rowView){

        ic_game = (ImageView) rowView.findViewById(R.id.gameIc);
        mDateTV = (TextView) rowView.findViewById(R.id.date_TV);
        mComplementarioLL = (LinearLayout) rowView.findViewById(R.id.complementarioLL);
        mReintegroLL  = (LinearLayout) rowView.findViewById(R.id.reintegroLL);
        mJokerLL = (LinearLayout) rowView.findViewById(R.id.jokerLL);
        mMillionLL = (LinearLayout) rowView.findViewById(R.id.millionLL);
        mMillionRainLL = (LinearLayout) rowView.findViewById(R.id.millionRainLL);

        mCombinationTV = (TextView) rowView.findViewById(R.id.combination_TV);
        mScrutinyButton = (TextView) rowView.findViewById(R.id.scrutiny_button);
        mCombination2LL = (LinearLayout) rowView.findViewById(R.id.combination2_LL);
        mComplementarioTV = (TextView) rowView.findViewById(R.id.complementarioTV);
        mReintegroTV = (TextView) rowView.findViewById(R.id.reintegroTV);
        mJokerTV = (TextView) rowView.findViewById(R.id.jokerTV);
        mStarTV = (TextView) rowView.findViewById(R.id.starTV);

        mMillionTV = (TextView) rowView.findViewById(R.id.millionTV);
        mMillionRainTV = (TextView) rowView.findViewById(R.id.millionRainTV);

        mQuinielaTV = (TextView) rowView.findViewById(R.id.quinielaTV);
        mLotteryLL = (LinearLayout) rowView.findViewById(R.id.lottery_LL);
        mSerieTV = (TextView) rowView.findViewById(R.id.serieTV);
        mFractionTV = (TextView) rowView.findViewById(R.id.fractionTV);

    }

    public void setValue(int position, int gameId){
        Result item = items.get(position);

        ic_game.setImageResource(item.getmGameIc());
        mDateTV.setText(Utils.getDateLabel(item.getmDate()));

        // Game 6 clears the combination text, game 1 shows the single number, and the rest use the
        // list's text form: "[4, 12, 33]" loses its brackets and each comma becomes a space,
        // giving "4  12  33" with two spaces between numbers.
        if(gameId == 6)
            mCombinationTV.setText("");
        else {
            if (gameId == 1)
                mCombinationTV.setText(item.getNumber());
            else{
                String combinacion = item.getCombination().toString().replace("[","").replace("]","").replace(","," ");
                mCombinationTV.setText(combinacion);
            }
        }

        // Each case sets only the views its game uses; since rows are recycled by type, a reused
        // row has already been set up for the same game.
        switch (gameId){
            case 1: //Loteria Nacional
                mCombinationTV.setVisibility(View.VISIBLE);
                mCombination2LL.setVisibility(View.GONE);

                // The serie and fraction block is shown only when both strings are non-empty.
                if (!item.getSerie().isEmpty() && !item.getFraction().isEmpty()){
                    mLotteryLL.setVisibility(View.VISIBLE);
                    mSerieTV.setText(item.getSerie());
                    mFractionTV.setText(item.getFraction());
                }else
                    mLotteryLL.setVisibility(View.GONE);

                break;
            case 2:
                // The complementario and reintegro are printed with %d and the joker number is set
                // as returned.
                mComplementarioTV.setText(String.format("%d", item.getComplementario()));
                mReintegroTV.setText(String.format("%d", item.getReintegro()));
                mJokerTV.setText(item.getJokerNumber());
                break;
            case 3: //Euromillon
                mCombination2LL.setVisibility(View.GONE);
                // Both stars are read, so at least two are required. With fewer, mStarTV is hidden,
                // so a recycled row shows no stars of another draw.
                if (item.getCombinationStars().size() > 1){
                    mStarTV.setText(String.format(" %d  %d", item.getCombinationStars().get(0), item.getCombinationStars().get(1)));
                    mStarTV.setVisibility(View.VISIBLE);
                }else { //Evitar error al consultar un registro de la bbdd que no tiene lo que se espera por cualquier error
                    // A result without two stars is logged to Crashlytics with its raffle id
                    // instead of failing the row.
                    FirebaseCrashlytics.getInstance().log("Euromillon sin estrellas. Id: "+item.getmRaffleID());
                    mStarTV.setVisibility(View.GONE);
                }

                if (!item.getMillionCode().isEmpty()){
                    mMillionTV.setText(item.getMillionCode());
                    mMillionLL.setVisibility(View.VISIBLE);
                }else
                    mMillionLL.setVisibility(View.GONE);

                // Only a fixed "Ver codigos" label is shown when codes exist; the codes themselves
                // are not put in the row.
                if (!item.getMillionRainCodes().isEmpty()){
                    mMillionRainTV.setText("Ver codigos");
                    mMillionRainLL.setVisibility(View.VISIBLE);
                }else
                    mMillionRainLL.setVisibility(View.GONE);
                break;
            case 4:
                // Same values as case 2, but the joker block is hidden.
                mComplementarioTV.setText(String.format("%d", item.getComplementario()));
                mReintegroTV.setText(String.format("%d", item.getReintegro()));
                mJokerLL.setVisibility(View.GONE);
                break;
            case 5:
                // The clave goes into the reintegro text view, and the complementario and joker
                // blocks are hidden.
                mReintegroTV.setText(String.format("%d", item.getClave()));
                mComplementarioLL.setVisibility(View.GONE);
                mJokerLL.setVisibility(View.GONE);
                break;
            case 6: //La Quiniela
                // The combination views are hidden and the quiniela view is made visible; its text
                // is not set here, so it shows what the layout holds.
                mCombinationTV.setVisibility(View.GONE);
                mCombination2LL.setVisibility(View.GONE);
                mQuinielaTV.setVisibility(View.VISIBLE);
                break;
        }

        // The captured position indexes items, the filtered list, so the listener gets a position
        // in what is on screen.
        mScrutinyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onButtonScrutinyClickListener != null)
                    onButtonScrutinyClickListener.onScrutinyClick(position);
            }
        });
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @SuppressWarnings("unchecked")

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // items now refers to the new list from performFiltering; getCount,
                // getItemViewType and setValue read it from here on.
                items = (List<Result>) results.values;
                notifyDataSetChanged();

                if (items.size() == 0)
                    noResultsTV.setVisibility(View.VISIBLE);
                else
                    noResultsTV.setVisibility(View.GONE);
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<Result> filteredResults = new ArrayList<>();

                String s = constraint.toString();

                for (int i = 0; i < originalItems.size(); i++) {
                    Result item = originalItems.get(i);
                    if (item.getmGameType().equals(s) || s.equals("Todos")) {
                        filteredResults.add(item);
                    }
                }
                results.count = filteredResults.size();
                results.values = filteredResults;

                return results;
            }
        };
    }

    public void setOnButtonScrutinyClickListener(OnButtonScrutinyClickListener onButtonScrutinyClickListener) {
        this.onButtonScrutinyClickListener = onButtonScrutinyClickListener;
    }

    /**
     * Receives the position, within the current list, of the row whose scrutiny button was tapped.
     */
    public interface OnButtonScrutinyClickListener{
        void onScrutinyClick(int pos);
    }
}
