/*
 * Shows the signed-in user's bookmarked subjects as a list and opens a subject's detail screen
 * when one is tapped. onCreateView first looks for a stored login; if there is none, it sends the
 * user to the login screen in a cleared task and returns the bare layout. Otherwise it wires
 * pull-to-refresh and starts a GetTask, which posts the user's token, rebuilds the list from the
 * reply and installs a fresh adapter on each success. The isLoading and isFirstLoad flags are
 * shared by the refresh listener, Reload and the task, so the pull gesture starts no fetch while
 * one is in flight.
 */
package com.belmelia.soln.cnzmcq.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.LoginActivity;
import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.activity.SubjectPercentActivity;
import com.belmelia.soln.cnzmcq.adapter.BMarkSubjectAdapter;
import com.belmelia.soln.cnzmcq.model.BookMrakModel;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.other.CustomToast;
import com.belmelia.soln.cnzmcq.other.HttpManager;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.belmelia.soln.cnzmcq.other.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each new adapter registers this fragment as its click listener, so row taps come back to
 * onSubjecClicktListener.
 */
public class BookmarksFragment extends Fragment implements BMarkSubjectAdapter.SubjecClicktListener {

    private View v;
    private TextView lbl_subjectname;
    private SwipeRefreshLayout swipe_refresh_layout;
    private ListView txt_subjects;
    /**
     * isLoading is set when a GetTask is constructed and cleared in its onPostExecute; isFirstLoad
     * makes onPreExecute show the refresh spinner and is cleared after each response.
     */
    private boolean isLoading = false, isFirstLoad = true;
    /**
     * Cleared and refilled on each successful fetch, then handed to a new adapter.
     */
    private ArrayList<BookMrakModel> bookMrakModels;
    private BMarkSubjectAdapter bMarkSubjectAdapter;
    private LoginModel loginModel;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_bookmarks, container,
                false);
        // A null result means there is no stored session, and the fetch needs its token, so the
        // fragment leaves for the login screen.
        loginModel = PreferenceHelper.isLogin(getActivity());
        if (loginModel == null) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            // These flags start login in a new task and clear the current one, so back does not
            // return to this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            getActivity().finish();
            // Returns before any view lookups or the fetch, so none of the fields below are set on
            // this path.
            return v;
        }

        lbl_subjectname = v.findViewById(R.id.lbl_subjectname);

        swipe_refresh_layout = v.findViewById(R.id.swipe_refresh_layout);
        swipe_refresh_layout.setColorSchemeColors(Color.BLUE, Color.YELLOW, Color.BLUE);

        txt_subjects = v.findViewById(R.id.txt_subjects);

        // An exception while setting the font is only logged, and the label keeps its current
        // typeface.
        try {
            lbl_subjectname.setTypeface(Utilities.HelveticaRoman);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        swipe_refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // A pull during a fetch does nothing here; the running task stops the spinner when
                // it finishes.
                if (!isLoading) {
                    if (PreferenceHelper.isOnline(getActivity())) {
                        Utilities.hideKeyboard(getActivity());
                        // Setting isFirstLoad makes the new task's onPreExecute show the spinner.
                        isFirstLoad = true;
                        new GetTask().execute();
                    } else {
                        // Offline, no task will run to stop the spinner the pull gesture started,
                        // so it is stopped here.
                        swipe_refresh_layout.setRefreshing(false);
                        CustomToast.Make(getActivity(), PreferenceHelper.NO_INTERNET);
                    }
                }
            }
        });

        // The list must exist before the first task finishes, because onPostExecute clears it.
        bookMrakModels = new ArrayList<>();
        new GetTask().execute();

        return v;
    }

    @Override
    public void onSubjecClicktListener(BookMrakModel model) {

        // Null models are ignored; otherwise the subject's id and name are passed as extras to the
        // detail screen.
        if (model != null) {
            if (PreferenceHelper.isOnline(getContext())) {

                Intent intent = new Intent(getActivity(), SubjectPercentActivity.class);
                intent.putExtra("subject_id", model.subject_id);
                intent.putExtra("subject_name", model.name);
                startActivity(intent);
            } else {
                CustomToast.Make(getActivity(), PreferenceHelper.NO_INTERNET);
            }
        }
    }

    /**
     * One fetch of the bookmarked subjects. The constructor runs on the caller's thread and marks
     * loading before execute, and the fields carry the parsed reply from the background thread to
     * onPostExecute.
     */
    private class GetTask extends AsyncTask<Void, Void, Void> {

        boolean status = false;
        int status_code = 0;
        JSONArray data;
        String msg = "";

        public GetTask() {
            isLoading = true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isFirstLoad) {
                if (swipe_refresh_layout != null)
                    swipe_refresh_layout.setRefreshing(true);
            }
        }

        protected Void doInBackground(Void... args) {
            JSONObject jsonObject = new JSONObject();
            try {

                // Any failure in the request or in parsing is logged and leaves status false
                // unless it was already read, and a false status ends in the error dialog.
                jsonObject.put("token", loginModel.token);
                String result = new HttpManager().executePost(PreferenceHelper.BOOKMARK_SUBJECT, jsonObject.toString());
                final JSONObject object = new JSONObject(result);
                status = object.getBoolean("status");
                status_code = object.getInt("code");
                msg = object.getString("msg");

                // data arrives as a string inside the reply and is parsed again as a JSON array;
                // if that fails after status was read as true, data stays null and the loop below
                // yields an empty list.
                data = new JSONArray(object.getString("data"));

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void pass) {
            // A detached fragment has no activity for dialogs or the adapter, so the result is
            // dropped.
            if (getActivity() == null) {
                return;
            }
            if (swipe_refresh_layout != null && swipe_refresh_layout.isRefreshing())
                swipe_refresh_layout.setRefreshing(false);

            isLoading = false;
            isFirstLoad = false;

            if (status) {

                try {

                    // Clearing before filling replaces the rows instead of appending, so a refresh
                    // does not duplicate them.
                    bookMrakModels.clear();
                    for (int i = 0; data != null && i < data.length(); i++) {

                        BookMrakModel model = new BookMrakModel();
                        JSONObject jsonObject = data.getJSONObject(i);

                        model.subject_id = jsonObject.getString("id");
                        model.name = jsonObject.getString("name");
                        bookMrakModels.add(model);
                    }

                    // A new adapter is built each time, and the fragment is registered again as
                    // its click listener.
                    bMarkSubjectAdapter = new BMarkSubjectAdapter(getActivity(), R.layout.bookmark_layout, bookMrakModels);
                    txt_subjects.setAdapter(bMarkSubjectAdapter);
                    bMarkSubjectAdapter.setClickSubjectListener(BookmarksFragment.this);
                    bMarkSubjectAdapter.notifyDataSetChanged();


                } catch (Exception e) {
                    e.printStackTrace();
                    // An entry missing id or name makes getString throw, and that exception's
                    // message is shown here.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(e.getMessage());
                    builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));
                }
            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Falls back to a fixed message when the server sent none or the request failed
                // before msg was read.
                if (msg != null && msg.length() > 0) {
                    builder.setMessage(msg);
                } else {
                    builder.setMessage("Unable to process, Please try again.");
                }
                builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // 1001 and 1002 mean the session is no longer valid
                        if (status_code == 1001 || status_code == 1002) {

                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            getActivity().finish();
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));
            }
        }
    }

    /**
     * Lets other code start a refetch. Unlike the pull handler it does not check isLoading, and it
     * does nothing when offline or detached.
     */
    public void Reload() {
        if (getActivity() == null)
            return;
        if (PreferenceHelper.isOnline(getActivity())) {
            isFirstLoad = true;
            new GetTask().execute();
        }
    }
}
