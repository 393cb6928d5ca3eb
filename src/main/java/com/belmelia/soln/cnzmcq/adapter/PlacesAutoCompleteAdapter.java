/*
 * Feeds city suggestions from PlaceAPI into a filtering dropdown. The filter's performFiltering
 * runs the network request for the typed text. publishResults then swaps the returned list into
 * resultList, which getCount, getItem and getView read instead of the ArrayAdapter's own storage.
 * Change notices are posted through the supplied Activity, so without one the list is replaced but
 * no notice is sent.
 */
package com.belmelia.soln.cnzmcq.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.model.PlaceMainModel;

import java.util.ArrayList;

public class PlacesAutoCompleteAdapter extends ArrayAdapter<PlaceMainModel> implements Filterable {
    /**
     * Current suggestions. This is null until the first filter pass and after a failed request,
     * and getCount reports that as zero rows.
     */
    ArrayList<PlaceMainModel> resultList;
    Context mContext;
    int mResource;
    /**
     * One PlaceAPI instance serves every query.
     */
    PlaceAPI mPlaceAPI = new PlaceAPI();
    private Activity activity;

    public PlacesAutoCompleteAdapter(Context context, Activity act, int resource) {
        super(context, resource);
        mContext = context;
        mResource = resource;
        activity = act;
    }

    @Override
    public int getCount() {
        // No results yet, or the last request failed
        if (resultList == null) {
            return 0;
        }
        return resultList.size();
    }

    @Override
    public PlaceMainModel getItem(int position) {
        // Relies on callers asking only for positions below getCount, because resultList is null
        // when the count is zero.
        return resultList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PlaceMainModel place = getItem(position);
        View row;
        ViewHolder holder;

        // Only inflate the view when it isn't passed in from the system
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated without a parent, so layout parameters on the row's root element are not
            // applied.
            row = LayoutInflater.from(mContext).inflate(R.layout.city_google_item, null, false);
            holder.lbl_google_city = (TextView) row.findViewById(R.id.lbl_google_city);
            row.setTag(holder);
        } else {
            row = convertView;
            holder = (ViewHolder) row.getTag();
        }

        // String.valueOf turns a null description into the text "null" rather than throwing.
        holder.lbl_google_city.setText(String.valueOf(place.description));
        return row;
    }

    private class ViewHolder {
        TextView lbl_google_city;

    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                if (constraint != null) {
                    // Retrieve the autocomplete results.
                    ArrayList<PlaceMainModel> list = mPlaceAPI.autocomplete(constraint.toString());

                    // Assign the data to the FilterResults
                    filterResults.values = list;
                    // A failed request leaves values null and count 0.
                    filterResults.count = list != null ? list.size() : 0;
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, final FilterResults results) {
                // performFiltering returns a fresh FilterResults on every call, so any non-null
                // constraint replaces resultList, with null after a failure.
                if (constraint != null && results != null) {
                    //noinspection unchecked
                    resultList = (ArrayList<PlaceMainModel>) results.values;
                }
                if (activity == null) return;
                // runOnUiThread runs the task at once when already on the UI thread, which is
                // where Filter delivers publishResults.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A non-empty result refreshes the rows, and an empty or failed one marks
                        // the data set invalid.
                        if (results != null && results.count > 0) {
                            notifyDataSetChanged();
                        } else {
                            notifyDataSetInvalidated();
                        }
                    }
                });
            }
        };
    }
}
