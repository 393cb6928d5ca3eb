/*
 * Supplies city suggestions for an autocomplete field by asking a server as the user types. The
 * filter's filtering step runs off the UI thread, starts an AutoTask and waits for its list; the
 * task posts the typed text as search_txt and parses the reply into CityAutoModel entries.
 * publishResults then installs that list as resultList through the activity's UI thread and
 * notifies observers. getCount, getItem and getView read resultList, and convertResultToString
 * puts the chosen city's name into the text field.
 */
package com.belmelia.soln.cnzmcq.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.model.CityAutoModel;
import com.belmelia.soln.cnzmcq.other.HttpManager;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.belmelia.soln.cnzmcq.other.Utilities;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

public class CityAutoAdapter extends ArrayAdapter<CityAutoModel> implements Filterable {

    /**
     * Last list published by the filter; it stays null until a filtering run publishes non-null
     * values, and each lookup replaces it rather than adding to it.
     */
    private ArrayList<CityAutoModel> resultList;
    private Context mContext;
    /**
     * Used to post result handling onto the UI thread; when null, publishResults drops every
     * lookup.
     */
    private Activity activity;

    public CityAutoAdapter(Context context,Activity activity,int textViewId) {

        super(context, textViewId);
        mContext = context;
        this.activity = activity;

    }

    @Override
    public int getCount() {

        return resultList.size();
    }

    @Nullable
    @Override
    public CityAutoModel getItem(int position) {

        return resultList.get(position);
    }

    @Override
    public Filter getFilter() {

        Filter filter = new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults filterResults = new FilterResults();
                // A null constraint leaves values null and count 0, so publishResults keeps the
                // old resultList and invalidates the data set.
                if (constraint != null) {

                    // Filtering runs off the UI thread, so the lookup is awaited here
                    ArrayList<CityAutoModel> list = resultList;
                    try {
                        list = new AutoTask().execute(constraint.toString()).get();
                    } catch (InterruptedException e) {
                    } catch (ExecutionException e) {
                    }
                    // If the wait is interrupted or the task fails, the previous lookup's cities
                    // are published again.
                    filterResults.values = list;
                    filterResults.count = list.size();

                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, final FilterResults results) {

                if(activity == null)
                {
                    return;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Non-null values replace resultList even when empty; a count of 0, as
                        // when the server reports no match, calls notifyDataSetInvalidated instead
                        // of notifyDataSetChanged.
                        if (results != null && results.values != null) {
                            resultList = (ArrayList<CityAutoModel>) results.values;
                        }
                        if (results != null && results.count > 0) {
                            notifyDataSetChanged();
                        } else {
                            notifyDataSetInvalidated();
                        }
                    }
                });
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {

                // Selecting a suggestion writes this name into the text field.
                return ((CityAutoModel) resultValue).name ;
            }
        };

        return filter;
    }

    private class AutoTask extends AsyncTask<String,Void,ArrayList<CityAutoModel>> {


        @Override
        protected ArrayList<CityAutoModel> doInBackground(String... params) {
            ArrayList<CityAutoModel> list = new ArrayList<>();

            JSONObject jsonData = new JSONObject();

            try {

                // The request body is a JSON object with one key, e.g. {"search_txt":"abc"} when
                // abc has been typed.
                jsonData.put("search_txt", params[0]);

                JSONObject jsonObject;
                String jsonStr = new HttpManager().executePost(PreferenceHelper.CITY_AUTO, jsonData.toString());
                jsonObject = new JSONObject(jsonStr);
                boolean status = jsonObject.getBoolean("status");
                // data is read before status is checked, so a reply without a data array throws
                // into the catch below; when status is false the array is ignored and an empty
                // list is returned.
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                if (status) {
                    // Each element needs id and name; a missing key throws partway through, and
                    // the cities added before it are still returned.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        CityAutoModel model = new CityAutoModel();
                        model.id = object.getLong("id");
                        model.name = object.getString("name");

                        list.add(model);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Any failure while posting or parsing is printed and the list built so far is
            // returned, which is non-null even when nothing was added.
            return list;
        }

        /**
         * The result is taken through get() in performFiltering, so nothing happens here when the
         * task finishes.
         */
        @Override
        protected void onPostExecute(ArrayList<CityAutoModel> cityAutoModel) {
        }
    }

    private class ViewHolder
    {
        TextView lbl_city;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        final CityAutoModel cityAutoModel = getItem(position);
        View view = null;
        final ViewHolder holder_view;
        if(convertView==null)
        {
            holder_view = new ViewHolder();

            view = LayoutInflater.from(mContext).inflate(R.layout.city_item, null, false);

            holder_view.lbl_city = (TextView)view.findViewById(R.id.lbl_city);

            try{
                holder_view.lbl_city.setTypeface(Utilities.HelveticaRoman);
            }catch(Exception e)
            {
                e.printStackTrace();
            }

            view.setTag(holder_view);
        }
        else
        {
            view = convertView;
            holder_view = (ViewHolder) convertView.getTag();
        }
        // The name is set after both branches, so fresh and recycled rows are bound the same way.
        holder_view.lbl_city.setText(String.valueOf(cityAutoModel.name));

        return view;
    }
}
