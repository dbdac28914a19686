/*
 * ListView adapter for raffle rows that can be narrowed by game type. items is the list on screen;
 * originalItems holds a copy of the item references made by cloneItems, and performFiltering reads
 * that copy, so a filter does not start from the previous result. publishResults swaps items for
 * the filtered list, shows or hides noRafflesTV and refreshes the list. getView reuses or inflates
 * a row, initUI stores its child views in adapter fields and setValue fills them at once, so those
 * fields point at the last bound row. Play button taps reach OnButtonRowClickListener as a
 * position.
 */
package com.mirorix.miboleto.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirorix.miboleto.R;
import com.mirorix.miboleto.model.RaffleListItem;
import com.mirorix.miboleto.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class RaffleListItemAdapter extends BaseAdapter implements  Filterable {

    private List<RaffleListItem> items;
    private Context context;
    private ImageView ic_game;
    private TextView mBoteTV, mDateTV, mLimitTV;
    private TextView mPlayButton;
    private TextView noRafflesTV;
    private List<RaffleListItem> originalItems = new ArrayList<>();
    public OnButtonRowClickListener onButtonRowClickListener;

    public RaffleListItemAdapter(Context context, List<RaffleListItem> items, TextView noRafflesTV){
        this.context = context;
        this.items = items;
        this.noRafflesTV = noRafflesTV;

        cloneItems(items);
    }

    /**
     * Clears and refills originalItems without touching items. Filters read only this copy, so
     * entries added to the source list later stay out of filter results until this runs again.
     */
    public void cloneItems(List<RaffleListItem> items) {
        this.originalItems.clear();

        for (final RaffleListItem game: items) {
            originalItems.add(game);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position in the current, possibly filtered, list, so the same raffle can
        // get another id after filtering.
        return position;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            rowView = inflater.inflate(R.layout.row_game_list, parent, false);
        }

        // initUI must run first: setValue writes through the fields it sets.
        initUI(rowView);
        setValue(position);

        return rowView;
    }

    public void initUI(View rowView){
        ic_game = (ImageView) rowView.findViewById(R.id.gameIc);
        mBoteTV = (TextView) rowView.findViewById(R.id.bote_TV);
        mDateTV = (TextView) rowView.findViewById(R.id.dateRaffle_TV);
        mLimitTV = (TextView) rowView.findViewById(R.id.limit_TV);
        mPlayButton = (TextView) rowView.findViewById(R.id.play_button);

    }

    public void setValue(final int position){
        final RaffleListItem item = items.get(position);

        ic_game.setImageResource(item.getmGameIc());
        mDateTV.setText(Utils.dateToString(item.getmDate()));
        mLimitTV.setText(item.getLimitLabel());
        item.setBoteText(mBoteTV);
        // An empty bote with no outline bote gets 14sp, anything else 20sp. Both branches set a
        // size, so a reused row does not keep the size from its previous raffle.
        if (item.getmBote().isEmpty() && !item.ismOutlineBote())
            mBoteTV.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
        else
            mBoteTV.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);

        // A fresh listener is set on every bind and captures this position, which indexes items,
        // the filtered list, not originalItems.
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onButtonRowClickListener != null)
                    onButtonRowClickListener.onPlayClick(position);
            }
        });
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @SuppressWarnings("unchecked")

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // items now refers to the new ArrayList built in performFiltering, so getCount and
                // getItem work on the filtered rows from here on.
                items = (List<RaffleListItem>) results.values;
                if (items.size() == 0)
                    noRafflesTV.setVisibility(View.VISIBLE);
                else
                    noRafflesTV.setVisibility(View.GONE);

                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<RaffleListItem> filteredRaffles = new ArrayList<>();

                String s = constraint.toString();

                for (int i = 0; i < originalItems.size(); i++) {
                    RaffleListItem game = originalItems.get(i);
                    if (game.getmGameType().equals(s) || s.equals("Todos")) {
                        filteredRaffles.add(game);
                    }
                }
                results.count = filteredRaffles.size();
                results.values = filteredRaffles;

                return results;
            }
        };
    }

    public void setOnButtonRowClickListener(OnButtonRowClickListener onButtonRowClickListener) {
        this.onButtonRowClickListener = onButtonRowClickListener;
    }

    /**
     * Receives the position, within the current list, of the row whose play button was tapped.
     */
    public interface OnButtonRowClickListener{
       void onPlayClick(int pos);
    }
}
