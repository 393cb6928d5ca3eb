/*
 * Supplies suggestion strings to an auto-complete view, narrowing them with a case-insensitive
 * substring match on what the user typed. Two lists are kept: fullList, the rows currently shown,
 * and mOriginalValues, a copy of the starting list that every search runs against. The filter from
 * getFilter builds a new list, and publishResults swaps it into fullList on the activity's UI
 * thread and then notifies the view.
 */
package com.belmelia.soln.cnzmcq.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteAdapter extends ArrayAdapter<String> implements
        Filterable {
    private ArrayList<String> fullList;
    private ArrayList<String> mOriginalValues;
    private AutoCompleteAdapter.ArrayFilter mFilter;
    private Activity activity;

    public AutoCompleteAdapter(Context context, int resource,
                                      int textViewResourceId, Activity activity, List<String> objects) {
        super(context, resource, textViewResourceId, objects);
        // The cast requires objects to be an ArrayList; any other List type throws
        // ClassCastException here.
        fullList = (ArrayList<String>) objects;
        // A separate copy, so replacing fullList with filter results never shrinks the set that
        // later searches start from.
        mOriginalValues = new ArrayList<String>(fullList);
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return fullList.size();
    }

    @Override
    public String getItem(int position) {
        return fullList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Row drawing is left to ArrayAdapter, using the resource and textViewResourceId given to
        // the constructor.
        return super.getView(position, convertView, parent);
    }

    @Override
    public Filter getFilter() {
        // Created on first request and reused, so every call returns the same filter.
        if (mFilter == null) {
            mFilter = new AutoCompleteAdapter.ArrayFilter();
        }
        return mFilter;
    }

    private class ArrayFilter extends Filter {
        private Object lock = new Object();

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            if (mOriginalValues == null) {
                synchronized (lock) {
                    mOriginalValues = new ArrayList<String>(fullList);
                }
            }

            // A null or empty constraint restores the whole original list, copied so the shown
            // list is not the snapshot object itself.
            if (prefix == null || prefix.length() == 0) {
                synchronized (lock) {
                    ArrayList<String> list = new ArrayList<String>(
                            mOriginalValues);
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                // Matches anywhere in the item, not only at its start: with items Apple and Grape,
                // typing "AP" becomes "ap" and keeps both.
                String prefixString = prefix.toString().toLowerCase();

                ArrayList<String> values = mOriginalValues;
                int count = values.size();

                ArrayList<String> newValues = new ArrayList<String>(count);

                for (int i = 0; i < count; i++) {
                    String item = values.get(i);
                    if (item.toLowerCase().contains(prefixString)) {
                        newValues.add(item);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // Without an activity the results are dropped and the shown list stays as it was.
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    fullList = results.values != null ? (ArrayList<String>) results.values
                            : new ArrayList<>();

                    // With no matches the view is told the data is invalid rather than merely
                    // changed.
                    if (results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            });

        }
    }

}
