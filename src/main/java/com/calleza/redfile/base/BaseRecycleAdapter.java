/*
 * Generic base for RecyclerView adapters that keeps its items in an ArrayList and takes the item
 * count from it; subclasses supply view holder creation and binding.
 */
package com.calleza.redfile.base;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

abstract public class BaseRecycleAdapter<T> extends RecyclerView.Adapter {

    protected ArrayList<T> items = new ArrayList<>();

    @Override
    public int getItemCount() {
        // items is protected and not final, so a subclass may set it to null; the count then reads
        // 0 instead of throwing.
        return null == items ? 0 : items.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List payloads) {
        super.onBindViewHolder(holder, position, payloads);
    }
}
