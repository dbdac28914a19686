/*
 * Feeds a RecyclerView one flat sequence built from two lists: the rows of prizesList first, then,
 * when jockerPrizesList is non-null and non-empty, a header row followed by its rows.
 * getItemViewType maps a position to type 1, 0 or 2 by comparing it with prizesList.size().
 * onCreateViewHolder inflates the layout for that type, and onBindViewHolder picks the list and
 * index from the holder's class. Both prize holders show the amount through Utils.decimalFormat
 * with " €" appended.
 */
package com.mirorix.miboleto.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mirorix.miboleto.R;
import com.mirorix.miboleto.model.Prize;
import com.mirorix.miboleto.utils.Utils;

import java.util.ArrayList;

public class PrizeListItemRVAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Must be non-null: getItemCount, getItemViewType and onBindViewHolder all call size() or
     * get() on it.
     */
    private ArrayList<Prize> prizesList;
    /**
     * May be null or empty; then only the prizesList rows are counted and no header is shown.
     */
    private ArrayList<Prize> jockerPrizesList;

    public PrizeListItemRVAdapter(ArrayList<Prize> prizesList, ArrayList<Prize> jockerPrizesList){
        this.prizesList = prizesList;
        this.jockerPrizesList = jockerPrizesList;
    }

    // ViewHolder
    private static class PrizeViewHolder extends RecyclerView.ViewHolder {

        private TextView nombre;
        private TextView acertantes;
        private TextView premio;

        PrizeViewHolder(View itemView) {
            super(itemView);
            nombre = (TextView) itemView.findViewById(R.id.categoryTV);
            acertantes = (TextView) itemView.findViewById(R.id.winnersTV);
            premio = (TextView) itemView.findViewById(R.id.prizeTV);

        }

        public void setDatos(Prize element) {
            nombre.setText(element.getName());
            acertantes.setText(String.valueOf(element.getWinners()));
            // The raw prize value goes through Double.valueOf and then Utils.decimalFormat before
            // the euro sign is added.
            premio.setText(String.format("%s €", Utils.decimalFormat(Double.valueOf(element.getPrize()))));
        }
    }

    private static class JockerPrizeViewHolder extends RecyclerView.ViewHolder {

        private TextView nombre;
        private TextView premio;

        JockerPrizeViewHolder(View itemView) {
            super(itemView);
            nombre = (TextView) itemView.findViewById(R.id.categoryTV);
            premio = (TextView) itemView.findViewById(R.id.prizeTV);

        }

        public void setDatos(Prize element) {
            nombre.setText(element.getName());
            premio.setText(String.format("%s €", Utils.decimalFormat(Double.valueOf(element.getPrize()))));
        }
    }

    /**
     * Binds nothing; the header row shows only what its layout holds, and onBindViewHolder skips
     * it.
     */
    private static class HeaderViewHolder extends RecyclerView.ViewHolder {

        private HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = null;

        // Any type other than 1 or 2 falls to the header branch, which is how type 0 from
        // getItemViewType is handled.
        switch (viewType){
            case 1: // Prize
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_scrutiny, parent, false);
                return new PrizeViewHolder(itemView);

            case 2: // JockerPrize
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_scrutiny_jocker, parent, false);
                return new JockerPrizeViewHolder(itemView);
            default: // Header
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_scrutiny_jocker_header, parent, false);
                return new HeaderViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The second-list index drops the first list's rows and the header. With 3 prizes,
        // position 4 gives 4 - 1 - 3 = 0, the first jocker prize, while position 3 is the header
        // and is left unbound.
        if (holder instanceof PrizeViewHolder)
            ((PrizeViewHolder) holder).setDatos(prizesList.get(position));
        else if (holder instanceof JockerPrizeViewHolder)
            ((JockerPrizeViewHolder) holder).setDatos(jockerPrizesList.get(position -1 - prizesList.size()));

    }

    @Override
    public int getItemViewType(int position) {
        // With 3 prizes, positions 0 to 2 give type 1, position 3 gives type 0 and positions from
        // 4 give type 2. When the second list is empty the count stops at 3, so types 0 and 2 are
        // not requested.
        if (position < prizesList.size())
            return 1; //Prize
        else if (position == prizesList.size())
            return 0; // Header
        else
            return 2; // JockerPrize

    }

    @Override
    public int getItemCount() {
        int returnSize = prizesList.size();

        // The extra 1 is the header row, added only together with a non-empty second list, so a
        // header never appears alone.
        if (jockerPrizesList != null && jockerPrizesList.size() > 0)
            returnSize += jockerPrizesList.size()+1;

        return returnSize;
    }


}
