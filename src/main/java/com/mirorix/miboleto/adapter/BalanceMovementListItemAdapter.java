/*
 * Displays balance movements as ListView rows and narrows them by movement type through an Android
 * Filter. The constructor copies the incoming list into originalItems, which every filter pass
 * reads, while items is what getCount, getItem and getView show. publishResults swaps items for
 * the filtered list. When setShowNoItemsTV(true) has been called, an empty result reveals
 * noMovementsTV with a message chosen by the constraint text, and a non-empty result hides it.
 * Each row is bound through shared widget fields that initUI fills just before setValue reads
 * them.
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
import android.widget.TextView;

import com.mirorix.miboleto.R;
import com.mirorix.miboleto.model.BalanceMovementListItem;
import com.mirorix.miboleto.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BalanceMovementListItemAdapter extends BaseAdapter implements Filterable {

    private Context context;
    private List<BalanceMovementListItem> items;
    private List<BalanceMovementListItem> originalItems = new ArrayList<>();
    private TextView noMovementsTV;
    /**
     * These four fields point at the views of whichever row getView is binding, and each call
     * overwrites them. setValue must therefore run right after initUI for the same row.
     */
    private ImageView ic_movement;
    private TextView mMovementTypeTV;
    private TextView mDateTV;
    private TextView mMovementQtTV;
    /**
     * Stays false until setShowNoItemsTV(true) is called, and until then publishResults leaves
     * noMovementsTV untouched.
     */
    private boolean showNoItemsTV = false;

    public BalanceMovementListItemAdapter(Context context, List<BalanceMovementListItem> items, TextView noMovementsTV) {
        this.context = context;
        this.items = items;
        this.noMovementsTV = noMovementsTV;
        cloneItems(items);
    }

    /**
     * Refills originalItems with the same element references as the given list. It does not touch
     * items, so the visible rows change only on the next filter pass.
     */
    public void cloneItems(List<BalanceMovementListItem> items) {
        originalItems.clear();
        for (BalanceMovementListItem movement :
                items) {
            originalItems.add(movement);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;

        // A row is inflated only when no recycled view is offered; a recycled row is rebound with
        // the new position's data.
        if (convertView == null) {
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.row_balance_list, parent, false);
        }

        initUI(rowView);
        setValue(position);

        return rowView;
    }

    public void initUI(View rowView) {
        ic_movement = (ImageView) rowView.findViewById(R.id.movementIc);
        mMovementTypeTV = (TextView) rowView.findViewById(R.id.movementType_TV);
        mDateTV = (TextView) rowView.findViewById(R.id.date_TV);
        mMovementQtTV = (TextView) rowView.findViewById(R.id.movementQt_TV);
    }

    public void setValue(int position) {
        BalanceMovementListItem item = items.get(position);
        ic_movement.setImageResource(item.getmMovementIc());
        mMovementTypeTV.setText(item.getmMovementLabel());
        mDateTV.setText(Utils.dateToString(item.getmDate()));
        // The Italian locale gives a comma as the decimal separator, so an amount of 12.5 is shown
        // as "12,50 €".
        mMovementQtTV.setText(String.format(Locale.ITALIAN, "%.2f €", item.getmAmount()));
    }

    public void setShowNoItemsTV(boolean showNoItemsTV) {
        this.showNoItemsTV = showNoItemsTV;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // items now refers to the list built in performFiltering, so getCount, getItem and
                // setValue all work on the filtered rows from here on.
                items = (List<BalanceMovementListItem>) results.values;
                notifyDataSetChanged();
                if (showNoItemsTV) {
                    if (items.size() == 0) {
                        noMovementsTV.setVisibility(View.VISIBLE);
                        switch (constraint.toString()) {
                            case "Recarga":
                                noMovementsTV.setText(R.string.noRechargeLabel);
                                break;

                            case "Premios":
                                noMovementsTV.setText(R.string.noPrizesLabel);
                                break;

                            case "Retiradas":
                                noMovementsTV.setText(R.string.noTransferLabel);
                                break;

                            case "Jugadas":
                                noMovementsTV.setText(R.string.noBetsLabel);
                                break;

                            default:
                                noMovementsTV.setText(R.string.noMovementsLabel);
                                break;
                        }
                    } else {
                        noMovementsTV.setVisibility(View.GONE);
                    }
                }
            }



            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                ArrayList<BalanceMovementListItem> filteredMovements = new ArrayList<>();

                // "Todo" keeps every movement
                constraint = constraint.toString();
                // The scan runs over originalItems, not items, so each filter starts from the full
                // set. A movement is kept on an exact equals match with its type, so "Premios"
                // keeps only movements whose type is exactly "Premios".
                for (int i = 0; i < originalItems.size(); i++) {
                    BalanceMovementListItem movement = originalItems.get(i);
                    if (movement.getmMovementType().equals(constraint) || constraint.equals("Todo")) {
                        filteredMovements.add(movement);
                    }
                }

                results.count = filteredMovements.size();
                results.values = filteredMovements;

                return results;
            }
        };
    }
}
