/*
 * Shows CustomDate entries as checkable cells in a RecyclerView and reports taps through an
 * optional OnItemClickListener. Each DateViewHolder keeps its adapter so that a click can fetch
 * whichever listener is set at that moment. A tap toggles the cell's checked state in the view and
 * passes the new state and the adapter position to the listener. The adapter never writes that
 * state back into CustomDate, so the listener must update the model if the choice should survive
 * rebinding, because setDatos restores the checked state from isSelected().
 */
package com.mirorix.miboleto.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mirorix.miboleto.R;
import com.mirorix.miboleto.model.CustomDate;
import com.mirorix.miboleto.ui.CheckedLinearLayout;

import java.util.List;

public class DateRecyclerViewAdapter extends RecyclerView.Adapter<DateRecyclerViewAdapter.DateViewHolder> {

    private List<CustomDate> dates;

    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(DateViewHolder holder, int position, boolean checked);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public OnItemClickListener getOnItemClickListener() {
        return listener;
    }

    public DateRecyclerViewAdapter(List<CustomDate> dates) {

        this.dates = dates;
    }

    @Override
    public DateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_raffle_date, parent, false);
        // The holder gets the adapter rather than the listener, so a listener set after the
        // holders exist is still used.
        return new DateViewHolder(v, this);
    }

    @Override
    public void onBindViewHolder(DateViewHolder holder, int position) {
        holder.setDatos(dates.get(position));
    }

    @Override
    public int getItemCount() {
        return dates.size();
    }

    public static class DateViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public CheckedLinearLayout cll;
        DateRecyclerViewAdapter parent;
        TextView dayNameTV;
        TextView dayNumberTV;
        TextView monthTV;

        DateViewHolder(View itemView, DateRecyclerViewAdapter parent) {

            super(itemView);
            itemView.setClickable(true);
            itemView.setOnClickListener(this);
            this.parent = parent;

            cll = (CheckedLinearLayout) itemView.findViewById(R.id.dateCLL);
            dayNameTV = (TextView) itemView.findViewById(R.id.day_name_TV);
            dayNumberTV = (TextView) itemView.findViewById(R.id.day_number_TV);
            monthTV = (TextView) itemView.findViewById(R.id.month_TV);
        }

        public void setDatos(CustomDate element) {

            // The background is reset on every bind, so a recycled cell never keeps the special or
            // plain look of the date it showed before.
            if (element.isSpecial()) {
                cll.setBackgroundResource(R.drawable.selector_number_special);
            } else {
                cll.setBackgroundResource(R.drawable.selector_number);
            }
            cll.setChecked(element.isSelected());

            dayNameTV.setText(element.getmDayName());
            dayNumberTV.setText(element.getmDayNumber());
            monthTV.setText(element.getmMonth());
        }

        @Override
        public void onClick(View v) {

            // The click listener is registered on itemView, so this cast requires the root of
            // item_raffle_date to be a CheckedLinearLayout.
            CheckedLinearLayout cllView = (CheckedLinearLayout) v;
            cllView.toggle();
            OnItemClickListener listener = this.parent.getOnItemClickListener();
            if (listener != null) {
                // getAdapterPosition() returns RecyclerView.NO_POSITION (-1) while the item is
                // being removed or the adapter has pending updates, and that value is passed on
                // unchanged.
                listener.onItemClick(this, this.getAdapterPosition(), cllView.isChecked());
            }
        }
    }
}
