/*
 * Gives an AutoCompleteTextView suggestions fetched from the server as the user types. The Filter
 * sends each typed constraint to AutoTask, which posts the login token and search text to the
 * ledger autocomplete endpoint and collects each returned entry's "name". The filter thread blocks
 * on the task's result, stores the list in resultList, and getCount and getItem serve suggestions
 * from that list.
 */
package com.belmelia.soln.cnzmcq.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.other.HttpManager;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

public class LedgerAutocomplete extends ArrayAdapter<String> implements Filterable {
    private LoginModel loginModel;
    /**
     * Holds the latest suggestions, and it is replaced as a whole in publishResults rather than
     * filled through ArrayAdapter's own list, which stays empty.
     */
    private ArrayList<String> resultList = new ArrayList<>();
    private Activity activity;

    public LedgerAutocomplete(Context context, LoginModel loginModel, Activity activity, int textViewResourceId) {
        super(context, textViewResourceId);
        this.loginModel = loginModel;
        this.activity = activity;
    }

    /**
     * getCount and getItem are overridden so the widget reads resultList and not the base
     * adapter's empty storage.
     */
    @Override
    public int getCount() {
        return this.resultList.size();
    }

    @Override
    public String getItem(int index) {
        return this.resultList.get(index);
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
                    ArrayList<String> list = resultList;
                    try {
                        // Blocks the filtering thread until AutoTask returns. If the wait is
                        // interrupted or the task fails, list keeps the previous resultList, so
                        // the old suggestions are published again.
                        list = new AutoTask().execute(constraint.toString()).get();
                    } catch (InterruptedException | ExecutionException e) {
                        // do nothing
                    }
                    filterResults.values = list;
                    filterResults.count = list.size();
                }
                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, final FilterResults results) {
                // Replaces the suggestions only when a list came back, and an empty server result
                // still replaces them with an empty list.
                if (results != null && results.values != null) {
                    resultList = (ArrayList<String>) results.values;
                }
                // Without an activity, resultList is updated but no change is announced, so the
                // dropdown is not told to redraw.
                if (null == activity) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // A non-empty result refreshes the dropdown, while zero results or a null
                        // constraint invalidate it.
                        if (results != null && results.count > 0) {
                            notifyDataSetChanged();
                        } else {
                            notifyDataSetInvalidated();
                        }
                    }
                });
            }
        };
        return filter;
    }

    private class AutoTask extends AsyncTask<String, Void, ArrayList<String>> {
        @Override
        protected ArrayList<String> doInBackground(String... args) {
            // Returns a possibly empty list and never null. Example response: status true with
            // data [{"name":"A"},{"name":"B"}] gives ["A","B"].
            ArrayList<String> strArr = new ArrayList<>();
            JSONObject jBody = new JSONObject();

            try {
                jBody.put("token", loginModel.token);
                jBody.put("search_txt", args[0]);
                String output2 = new HttpManager().executePost(PreferenceHelper.LEDGER_AUTOCOMPLETE, jBody.toString());
                JSONObject jObj = new JSONObject(output2);
                boolean status = jObj.getBoolean("status");
                // data is read before status is checked, so a response without a data array throws
                // and yields an empty list even when status is false.
                JSONArray jArr = jObj.getJSONArray("data");
                if (status) {
                    for (int i = 0; i < jArr.length(); i++) {

                        JSONObject jObj2 = new JSONObject(jArr.get(i).toString());
                        strArr.add(jObj2.getString("name"));
                    }
                }
            } catch (Exception ex) {
                // Any network or JSON failure ends the loop early, and the names added before it
                // are still returned.
                ex.printStackTrace();
            }
            return strArr;
        }

        /**
         * Left empty because the result is taken through get() in performFiltering and not
         * delivered here.
         */
        @Override
        protected void onPostExecute(final ArrayList<String> strings) {
        }
    }
}
