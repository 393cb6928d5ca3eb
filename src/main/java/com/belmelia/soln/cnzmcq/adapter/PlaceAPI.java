/*
 * Fetches city suggestions from the Places autocomplete web service and turns the JSON reply into
 * a list of PlaceMainModel objects. autocomplete builds the request URL, reads the whole response
 * body into a buffer, and disconnects. Only then does it parse the text with Gson into a
 * PlaceListModel. A URL, network or parse failure is logged and gives null rather than an
 * exception, so callers must handle a null list.
 */
package com.belmelia.soln.cnzmcq.adapter;

import android.util.Log;

import com.google.gson.Gson;
import com.belmelia.soln.cnzmcq.model.PlaceListModel;
import com.belmelia.soln.cnzmcq.model.PlaceMainModel;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class PlaceAPI {
    private static final String TAG = PlaceAPI.class.getSimpleName();
    private static final String PLACES_API_BASE = "https://maps.googleapis.com/maps/api/place";
    private static final String TYPE_AUTOCOMPLETE = "/autocomplete";
    private static final String OUT_JSON = "/json";
    private static final String API_KEY = "YOUR_API_KEY";
    Gson gson = new Gson();

    public ArrayList<PlaceMainModel> autocomplete(String input) {
        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            // URLEncoder escapes the typed text, so "New York" becomes "New+York" and spaces or
            // symbols can't break the query string.
            String encodedInput = "&input=" + URLEncoder.encode(input, "utf8");
            URL url = new URL(PLACES_API_BASE + TYPE_AUTOCOMPLETE + OUT_JSON + "?key=" + API_KEY + "&types=(cities)" + encodedInput);
            conn = (HttpURLConnection) url.openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream());
            int read;
            char[] buff = new char[1024];
            // Reads in chunks of 1024 chars and appends only the first read chars of each, since
            // the last chunk is usually partial.
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            Log.e(TAG, "Error processing Places API URL", e);
            return null;
        } catch (IOException e) {
            Log.e(TAG, "Error connecting to Places API", e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        try {
            PlaceListModel model = gson.fromJson(jsonResults.toString(), PlaceListModel.class);
            // Gson gives null for an empty body, so an empty reply also ends in null.
            if (model != null) {
                return model.list;
            } else {
                return null;
            }

        } catch (Exception e) {
            Log.e(TAG, "Cannot process JSON results", e);
        }
        return null;
    }
}
