package com.mirorix.miboleto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.mirorix.miboleto.R;
import com.mirorix.miboleto.model.Subscription;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionListItemAdapter extends BaseAdapter implements  Filterable {

    private List<Subscription> items;
    private Context context;
    private ImageView ic_game;
    private TextView mNameTV, mDaysTV, mAmountTV;
    private List<Subscription> originalItems = new ArrayList<>();
    private TextView noSubscriptionsTV;
    public OnSwitchClickListener onSwitchClickListener;
    /**
     * Set by a touch on any row's switch and cleared by the next checked change on any row.
     */
    private boolean isTouched = false;
    /**
     * Stays -1 until the first touch; afterwards it holds the last touched row.
     */
    private int touchedPos = -1;
    /**
     * Holds the switch of the last bound row only, since initUI overwrites it on every getView.
     */
    private SwitchCompat subscriptionSwitch;

    public SubscriptionListItemAdapter(Context context, List<Subscription> items, TextView noSubscriptionsTV){
        this.context = context;
        this.items = items;
        this.noSubscriptionsTV = noSubscriptionsTV;

        cloneItems(items);
    }

    /**
     * Clears and refills originalItems without changing items; later changes to the source list
     * reach filters only after another call.
     */
    public void cloneItems(List<Subscription> items) {
        this.originalItems.clear();

        for (final Subscription game: items) {
            originalItems.add(game);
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            rowView = inflater.inflate(R.layout.row_subscription_list, parent, false);
        }

        // initUI must run before setValue, which writes through the fields it sets.
        initUI(rowView);
        setValue(position);

        return rowView;
    }

    public void initUI(View rowView){
        ic_game = (ImageView) rowView.findViewById(R.id.gameIc);
        mNameTV = (TextView) rowView.findViewById(R.id.name_TV);
        mAmountTV = (TextView) rowView.findViewById(R.id.amountTV);
        mDaysTV = (TextView) rowView.findViewById(R.id.days_TV);
        subscriptionSwitch = (SwitchCompat) rowView.findViewById(R.id.subscriptionState);
    }

    public void setValue(int position){
        final Subscription item = items.get(position);

        ic_game.setImageResource(item.getmGameIc());
        mNameTV.setText(item.getName());
        mDaysTV.setText(item.getSelectedDaysLabel());
        mAmountTV.setText(item.getAmountLabel());
        // The listener left from an earlier bind is dropped first, so this setChecked on a
        // recycled view reports nothing, even after a touch that toggled nothing.
        subscriptionSwitch.setOnCheckedChangeListener(null);
        subscriptionSwitch.setChecked(item.isSubscribed());
        // Records the touch and its position so the checked-change listener can tell a user toggle
        // from a change made in code.
        subscriptionSwitch.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                isTouched = true;
                touchedPos = position;

                // Returning false leaves the event to the switch, so the touch still toggles it.
                return false;
            }
        });
        subscriptionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The flag is cleared before the position check, so a change whose position
                // differs still uses up the touch. Touching row 2 stores 2, and when row 2's
                // switch then changes, its listener sees position 2 and calls onSwitchClick(2).
                if (isTouched) {
                    isTouched = false;
                    if (touchedPos == position && onSwitchClickListener != null)
                        onSwitchClickListener.onSwitchClick(position);
                }
            }
        });
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @SuppressWarnings("unchecked")

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                items = (List<Subscription>) results.values;
                notifyDataSetChanged();

                if (items.size() == 0){
                    noSubscriptionsTV.setVisibility(View.VISIBLE);
                    String state;
                    if ("Todos".equals(constraint.toString()))
                        state = "almacenado";
                    else if ("Activos".equals(constraint.toString()))
                        state = "activo";
                    else {
                        String game = constraint.toString().toLowerCase();
                        state = String.format("de %s almacenado",game);
                    }

                    // The state word fills the placeholder of the noSubscriptionsLabel string
                    // resource.
                    noSubscriptionsTV.setText(String.format(context.getString(R.string.noSubscriptionsLabel),state));
                }else
                    noSubscriptionsTV.setVisibility(View.GONE);
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<Subscription> filteredSubscriptions = new ArrayList<>();

                String s = constraint.toString();

                for (int i = 0; i < originalItems.size(); i++) {
                    Subscription game = originalItems.get(i);
                    // With "Activos", subscribed items are kept; the other branch still runs for
                    // unsubscribed ones, where it keeps an item only if its game type is itself
                    // "Activos". The branches exclude each other, so no item is added twice.
                    if (s.equals("Activos") && game.isSubscribed()) {
                        filteredSubscriptions.add(game);
                    }else if (game.getmGameType().equals(s) || s.equals("Todos")) {
                        filteredSubscriptions.add(game);
                    }
                }
                results.count = filteredSubscriptions.size();
                results.values = filteredSubscriptions;

                return results;
            }
        };
    }

    public void setOnSwitchClickListener(OnSwitchClickListener onSwitchClickListener) {
        this.onSwitchClickListener = onSwitchClickListener;
    }

    /**
     * Receives the position, within the current list, of the row whose switch the user toggled.
     */
    public interface OnSwitchClickListener{
        void onSwitchClick(int pos);
    }
}
