/*
 * Binds a list of Ticket objects to rows inflated from row_ticket_list, showing the ticket's
 * state, game icon, a subscription marker, the stake in euros and the date. For each row, getView
 * reuses or inflates the view, then initUI looks up that row's views into shared adapter fields
 * and setValue fills them from the ticket at that position, so the two must run in that order. A
 * tap on a row's view button is passed to the registered listener with the row position.
 */
package com.mirorix.miboleto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirorix.miboleto.R;
import com.mirorix.miboleto.model.Ticket;
import com.mirorix.miboleto.utils.Utils;

import java.util.List;
import java.util.Locale;

public class TicketListItemAdapter extends BaseAdapter {

    private Context context;
    private List<Ticket> items;

    /**
     * Receives view-button taps; while it is null, taps are ignored.
     */
    public OnButtonViewClickListener onButtonViewClickListener;

    /**
     * These fields hold only the row currently being bound, because each getView call overwrites
     * them.
     */
    private TextView mStateTV;
    private ImageView ic_game;
    private ImageView ic_subscription;
    private TextView mBetTV;
    private TextView mDateTV;
    private TextView mViewButton;

    public TicketListItemAdapter(Context context,
                                 List<Ticket> items) {

        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The list position doubles as the ID, so IDs shift when the list changes.
        return position;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        // A recycled row already has the right layout, so only a missing row is inflated.
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.row_ticket_list, parent, false);
        }

        initUI(rowView);
        setValue(position);

        return rowView;
    }

    public void initUI(View rowView) {

        ic_game = (ImageView) rowView.findViewById(R.id.gameIc);
        ic_subscription = (ImageView) rowView.findViewById(R.id.subscriptionIV);
        mBetTV = (TextView) rowView.findViewById(R.id.bet_TV);
        mDateTV = (TextView) rowView.findViewById(R.id.date_TV);
        mStateTV = (TextView) rowView.findViewById(R.id.state_TV);
        mViewButton = (TextView) rowView.findViewById(R.id.view_button);
    }

    public void setValue(final int position) {

        Ticket item = items.get(position);

        mStateTV.setText(item.getState());
        ic_game.setImageResource(item.getmGameIc());

        // An ID of zero means no subscription; GONE also frees the icon's space.
        if (item.getIdSubscription() != 0) {
            ic_subscription.setVisibility(View.VISIBLE);
        } else {
            ic_subscription.setVisibility(View.GONE);
        }

        // The Italian locale uses a comma as decimal separator, so an amount of 2.5 shows as "2,50
        // €".
        String stake = String.format(Locale.ITALIAN, "%.2f", item.getmAmount()) + " \u20ac";
        mBetTV.setText(stake);
        mDateTV.setText(Utils.dateToString(item.getmDate()));

        // A new listener on every bind makes a recycled row report its current position, not an
        // earlier one.
        mViewButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (onButtonViewClickListener != null)
                    onButtonViewClickListener.onViewClick(position);
            }
        });
    }

    public void setOnButtonViewClickListener(
            OnButtonViewClickListener onButtonViewClickListener) {

        this.onButtonViewClickListener = onButtonViewClickListener;
    }

    public interface OnButtonViewClickListener {
        void onViewClick(int pos);
    }
}
