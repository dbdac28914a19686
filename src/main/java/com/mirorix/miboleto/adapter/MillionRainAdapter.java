/*
 * Shows a list of strings, one per row, each as the text of the TextView that is the root of the
 * inflated item layout. Every position reports the same view type, so RecyclerView keeps a single
 * pool of MillionRainViewHolder. onBindViewHolder still checks the holder's type before it casts.
 */
package com.mirorix.miboleto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mirorix.miboleto.R;

import java.util.ArrayList;

public class MillionRainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<String> millionRainCodes;
    private Context context;

    public MillionRainAdapter(Context context, ArrayList<String> millionRain) {
        this.millionRainCodes = millionRain;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_millionrain, parent, false);
        return new MillionRainViewHolder(itemView, context);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MillionRainViewHolder) {
            ((MillionRainViewHolder) holder).setDatos(this.millionRainCodes.get(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Because the type is constant, any recycled holder can be rebound to any position.
        return 1;
    }

    @Override
    public int getItemCount() {
        return this.millionRainCodes.size();
    }

    private static class MillionRainViewHolder extends RecyclerView.ViewHolder {
        private Context context;

        private MillionRainViewHolder(View itemView, Context context) {
            super(itemView);
            this.context = context;
        }

        /**
         * This cast requires the root view of item_millionrain to be a TextView.
         */
        public void setDatos(String element) {
            ((TextView) itemView).setText(element);
        }
    }
}
