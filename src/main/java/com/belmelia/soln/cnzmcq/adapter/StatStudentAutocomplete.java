/*
 * Supplies name suggestions for typed text by asking a server for matches. The Filter's
 * performFiltering starts an AutoTask and waits for its list, publishResults stores that list in
 * resultList on the activity's UI thread, and getCount and getItem read resultList. Each result
 * replaces resultList as a whole.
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

public class StatStudentAutocomplete extends ArrayAdapter<String> implements Filterable {
    /**
     * Null until publishResults first stores a result.
     */
    private ArrayList<String> resultList;
    private LoginModel loginModel;
    private Activity activity;

    public StatStudentAutocomplete(Context context, Activity activity, LoginModel loginModel, int textViewResourceId) {
        super(context, textViewResourceId);
        this.loginModel = loginModel;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public String getItem(int index) {
        return resultList.get(index);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint leaves values null and count 0, which publishResults treats as
                // no results.
                if (constraint != null) {
                    // Retrieve the autocomplete results.
                    ArrayList<String> list = resultList;
                    try {
                        // get() blocks this filtering thread until the request ends; if the wait
                        // is interrupted or the task fails, list stays the previously published
                        // resultList.
                        list = new AutoTask().execute(constraint.toString()).get();
                    } catch (InterruptedException | ExecutionException e) {

                    }

                    // Assign the data to the FilterResults
                    filterResults.values = list;
                    filterResults.count = list.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, final FilterResults results) {
                // Without an activity, the results are dropped and resultList keeps its old
                // contents.
                if (activity == null)
                    return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public void run() {
                        if (results != null && results.values != null) {
                            resultList = (ArrayList<String>) results.values;
                        }
                        // values replace resultList before this check, so an empty server answer
                        // still clears the suggestions and then invalidates the data set.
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

    private class AutoTask extends AsyncTask<String, Void, ArrayList<String>> {

        @Override
        protected ArrayList<String> doInBackground(String... params) {
            ArrayList<String> resultList = new ArrayList<>();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("token", loginModel.token);
                // The request body is a JSON object holding the login token and the typed text.
                jsonObject.put("search_txt", params[0]);
                String response = new HttpManager().executePost(PreferenceHelper.STAT_ADD_AUTOCOMPLETE, jsonObject.toString());
                JSONObject jsonObject1 = new JSONObject(response);
                boolean status = jsonObject1.getBoolean("status");
                // data is read before status is checked, so a response lacking a data array throws
                // and yields an empty list.
                JSONArray jsonArray = jsonObject1.getJSONArray("data");
                if (status) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each element is re-parsed from its string form and only name is kept; an
                        // element without name stops the loop, returning the names gathered so
                        // far.
                        JSONObject t = new JSONObject(jsonArray.get(i).toString());
                        resultList.add(t.getString("name"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return resultList;
        }

        @Override
        protected void onPostExecute(ArrayList<String> strings) {

        }
    }
}
