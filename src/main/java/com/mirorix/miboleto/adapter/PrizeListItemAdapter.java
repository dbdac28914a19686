/*
 * Builds a flat list of rows from two prize lists. Main prizes take positions 0 to n-1, where n is
 * the size of prizesList. When the jocker list is non-empty, a header row at position n is
 * followed by the jocker prizes. getCount and getItem encode this layout, and setValue relies on
 * getItem returning null to draw the header. initUI refills the three widget fields from the
 * recycled or new row before each setValue.
 */
package com.mirorix.miboleto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mirorix.miboleto.R;
import com.mirorix.miboleto.model.Prize;
import com.mirorix.miboleto.utils.Utils;

import java.util.ArrayList;

/**
 * Shows one row per prize category: name, number of winners and prize amount. Jocker prizes, if
 * any, follow under a header row, as in PrizeListItemRVAdapter.
 */
public class PrizeListItemAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Prize> prizesList;
    private ArrayList<Prize> jockerPrizesList;
    private TextView categoryTV;
    private TextView winnersTV;
    private TextView prizeTV;

    public PrizeListItemAdapter(Context context, ArrayList<Prize> prizesList, ArrayList<Prize> jockerPrizesList) {
        this.context = context;
        this.prizesList = prizesList;
        this.jockerPrizesList = jockerPrizesList;
    }

    @Override
    public int getCount() {
        int count = prizesList.size();
        // A null or empty jocker list adds no rows, not even the header. For example, 6 main and 2
        // jocker prizes give 6 + 2 + 1 = 9 rows.
        if (jockerPrizesList!=null && jockerPrizesList.size()>0) {
            count += (jockerPrizesList.size()+1);
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // The position equal to prizesList.size() is the jocker header, which holds no prize.
        if (position < prizesList.size())
            return prizesList.get(position);
        // The 1 skips the header row. With 6 main prizes, position 7 maps to jocker index 7 - 1 -
        // 6 = 0.
        return position == prizesList.size() ? null : jockerPrizesList.get(position - 1 - prizesList.size());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View rowView = convertView;

        if (convertView == null) {
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.row_scrutiny, parent, false);
        }

        initUI(rowView);
        setValue(position);

        return rowView;
    }

    public void initUI(View rowView) {
        categoryTV = (TextView) rowView.findViewById(R.id.categoryTV);
        winnersTV = (TextView) rowView.findViewById(R.id.winnersTV);
        prizeTV = (TextView) rowView.findViewById(R.id.prizeTV);
    }

    public void setValue(int position) {
        Prize item = (Prize) getItem(position);
        // The header clears the winner and prize texts, because a recycled row may still show the
        // values of an earlier prize.
        if (item == null) {
            categoryTV.setText(R.string.row_scrutiny_jocker_header_text);
            winnersTV.setText("");
            prizeTV.setText("");
            return;
        }
        categoryTV.setText(item.getName());
        // %s renders winners through String.valueOf, whatever its type.
        winnersTV.setText(String.format("%s", item.getWinners()));
        // The prize is turned into a Double, formatted by Utils.decimalFormat, and shown with a
        // euro sign appended.
        prizeTV.setText(String.format("%s €", Utils.decimalFormat(Double.valueOf(item.getPrize()))));
    }
}
