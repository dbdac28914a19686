/*
 * Lists lottery tickets, each with a switch to pick it and plus/minus controls for its quantity,
 * and reports changes in the total count through OnLotteryChangeListener as signed differences.
 * The switch handler keeps two records of the selection in step: the selected flag on each
 * ReducedLottery and selectedList, which getSelectedItems exposes. Every handler looks up its item
 * through holder.getAdapterPosition() when the event fires, so a recycled holder acts on the row
 * it currently shows. context is captured in onCreateViewHolder, which RecyclerView always calls
 * before binding.
 */
package com.mirorix.miboleto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mirorix.miboleto.R;
import com.mirorix.miboleto.model.ReducedLottery;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LotteryRecyclerViewAdapter extends RecyclerView.Adapter<LotteryRecyclerViewAdapter.LotteryViewHolder> {
    private List<ReducedLottery> lotteryList;
    /**
     * Holds the same ReducedLottery objects as lotteryList. Removing one relies on remove(Object),
     * which matches with equals.
     */
    private ArrayList<ReducedLottery> selectedList;
    private OnLotteryChangeListener listener;
    private Context context;

    public LotteryRecyclerViewAdapter(List<ReducedLottery> lottery) {
        this.lotteryList = lottery;
        selectedList = new ArrayList<>();
    }

    @Override
    public LotteryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_lottery, parent, false);
        return new LotteryViewHolder(v, this);
    }

    @Override
    public void onBindViewHolder(final LotteryViewHolder holder, int position) {
        // The old listener is detached before setChecked so that restoring a recycled row's state
        // does not fire it. Otherwise the previous handler would change selectedList and report a
        // change nobody made.
        holder.lotterySwitch.setOnCheckedChangeListener(null);
        holder.lotterySwitch.setChecked(lotteryList.get(holder.getAdapterPosition()).isSelected());
        holder.lotterySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Switching on adds the ticket and reports +quantity; switching off removes it and
                // reports -quantity. For example, turning off a ticket with quantity 3 sends -3.
                if (isChecked) {
                    selectedList.add(lotteryList.get(holder.getAdapterPosition()));
                } else {
                    selectedList.remove(lotteryList.get(holder.getAdapterPosition()));
                }
                lotteryList.get(holder.getAdapterPosition()).setSelected(isChecked);
                notifyItemChanged(holder.getAdapterPosition());
                if (listener != null) {
                    listener.onLotteryChange(lotteryList.get(holder.getAdapterPosition()).getmQt() * (isChecked ? 1 : -1));
                }
            }
        });
        holder.qtLotteryLL.setVisibility(lotteryList.get(holder.getAdapterPosition()).isSelected() ? View.VISIBLE : View.GONE);
        String cad = lotteryList.get(holder.getAdapterPosition()).getmNumber();
        // A non-empty comment is appended in parentheses, so number "12345" with comment "serie 2"
        // reads "12345 (serie 2)".
        if (!lotteryList.get(holder.getAdapterPosition()).getComment().isEmpty()) {
            cad = cad + " ("+lotteryList.get(holder.getAdapterPosition()).getComment()+")";
        }
        holder.numLottery.setText(cad);
        holder.lotteryQt.setText(String.format(Locale.ITALIAN, "%d", lotteryList.get(holder.getAdapterPosition()).getmQt()));
        holder.remainingLottery.setText(String.format(Locale.ITALIAN, context.getString(R.string.remainingLotteryLabel), lotteryList.get(holder.getAdapterPosition()).getmAvailableQt()));
        holder.addLottery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The quantity is read back from the shown text; every change writes both that
                // text and setmQt, so the two agree. Growth stops at getmAvailableQt(): with 5
                // available and 5 shown, a tap changes nothing and reports 0.
                int amount = Integer.parseInt(holder.lotteryQt.getText().toString());
                int dif = 0;
                if (amount < lotteryList.get(holder.getAdapterPosition()).getmAvailableQt()) {
                    holder.lotteryQt.setText(String.format(Locale.ITALIAN, "%d", ++amount));
                    lotteryList.get(holder.getAdapterPosition()).setmQt(amount);
                    dif++;
                }
                if (listener != null) {
                    listener.onLotteryChange(dif);
                }
            }
        });

        holder.subtractLottery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int amount = Integer.parseInt(holder.lotteryQt.getText().toString());
                int dif = 0;
                // The lower bound is 1, so a tap at 1 leaves the quantity as it is and still calls
                // the listener with a difference of 0.
                if (amount > 1 ) {
                    holder.lotteryQt.setText(String.format(Locale.ITALIAN, "%d", --amount));
                    lotteryList.get(holder.getAdapterPosition()).setmQt(amount);
                    dif--;
                }
                if (listener != null) {
                    listener.onLotteryChange(dif);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return lotteryList.size();
    }

    /**
     * Returns the live list rather than a copy, so callers see later toggles and the effect of
     * clearSelectedLottery.
     */
    public ArrayList<ReducedLottery> getSelectedItems() {
        return selectedList;
    }

    /**
     * Only selectedList is emptied. The selected flags on the items stay true, so those switches
     * still show as on when rebound.
     */
    public void clearSelectedLottery() {
        selectedList.clear();
    }

    public void setOnLotteryChangeListener(OnLotteryChangeListener listener) {
        this.listener = listener;
    }

    public static class LotteryViewHolder extends RecyclerView.ViewHolder {

        public SwitchCompat lotterySwitch;
        public LinearLayout qtLotteryLL;
        public TextView numLottery;
        public TextView remainingLottery;
        public TextView lotteryQt;
        public TextView addLottery;
        public TextView subtractLottery;
        public LotteryRecyclerViewAdapter parent;

        public LotteryViewHolder(View itemView, LotteryRecyclerViewAdapter parent) {
            super(itemView);

            this.parent = parent;

            lotterySwitch = (SwitchCompat) itemView.findViewById(R.id.lotterySwitch);
            qtLotteryLL = (LinearLayout) itemView.findViewById(R.id.qtLotteryLL);
            numLottery = (TextView) itemView.findViewById(R.id.numLottery);
            remainingLottery = (TextView) itemView.findViewById(R.id.remainingLottery);
            lotteryQt = (TextView) itemView.findViewById(R.id.lotteryQt);
            addLottery = (TextView) itemView.findViewById(R.id.addLottery_button);
            subtractLottery = (TextView) itemView.findViewById(R.id.subtractLottery_button);
        }
    }

    public interface OnLotteryChangeListener {
        /**
         * difference is the signed change in the total ticket count: ±quantity for a switch
         * toggle, and +1, -1 or 0 for the quantity buttons.
         */
        void onLotteryChange(int difference);
    }
}
