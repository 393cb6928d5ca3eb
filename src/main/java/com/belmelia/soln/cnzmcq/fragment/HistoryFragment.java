/*
 * Lists the user's past exams page by page, loading more as the list is scrolled, and lets the
 * user resume an exam or open its solution. Without a stored login it leaves for the login screen.
 * Otherwise Init wires pull-to-refresh and an endless-scroll listener and starts the first
 * GetTask. Each GetTask advances pageIndex before posting the token and page number. It then takes
 * the current and total page counts from the reply and either appends the new rows to the existing
 * adapter or builds a new adapter. pageIndex, totalPage, isLoading, isFirstLoad and historyModels
 * are shared by the listeners and tasks, and change only on the main thread.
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

import com.belmelia.soln.cnzmcq.LoginActivity;
import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.activity.SolutionNewActivity;
import com.belmelia.soln.cnzmcq.activity.TestExamNewActivity;
import com.belmelia.soln.cnzmcq.adapter.Endless;
import com.belmelia.soln.cnzmcq.adapter.HistoryAdapter;
import com.belmelia.soln.cnzmcq.model.HistoryModel;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.other.CustomToast;
import com.belmelia.soln.cnzmcq.other.HttpManager;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.belmelia.soln.cnzmcq.other.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The adapter reports two row actions back here: resuming an exam and viewing its result.
 */
public class HistoryFragment extends Fragment implements HistoryAdapter.RestartExamListener, HistoryAdapter.ExamResultListener {

    private SwipeRefreshLayout swipe_refresh_layout;
    private ListView txt_history;
    private View v;
    /**
     * isFirstLoad is true only until the first response; refresh does not set it again, so later
     * tasks do not turn the spinner on themselves.
     */
    private boolean isFirstLoad = true, isLoading = false;
    private LoginModel loginModel;
    private HistoryAdapter historyAdapter;
    /**
     * The last page requested or received. It starts at 0, onPreExecute raises it before each
     * request so the first request sends 1, and a failed response lowers it back.
     */
    private int pageIndex = 0;
    /**
     * Stays 0 until the first pager arrives, which keeps onLoadMore from paging before then.
     */
    private int totalPage = 0;
    /**
     * Rows shown by the adapter; replaced by a new list whenever a new adapter is built.
     */
    private ArrayList<HistoryModel> historyModels;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_history, container,
                false);

        loginModel = PreferenceHelper.isLogin(getActivity());
        if (loginModel == null) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            getActivity().finish();
            return v;
        }

        // Init runs only when a session exists, since GetTask reads loginModel.token.
        Init();
        return v;
    }

    private void Init() {

        swipe_refresh_layout = v.findViewById(R.id.swipe_refresh_layout);
        txt_history = v.findViewById(R.id.txt_history);

        swipe_refresh_layout.setColorSchemeColors(Color.BLUE, Color.YELLOW, Color.BLUE);

        swipe_refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                if (PreferenceHelper.isOnline(getActivity())) {
                    if (!isLoading) {
                        // Reset to 0 so the task's increment requests page 1, and the list is
                        // cleared so the response builds a fresh adapter instead of appending.
                        // Example: with 3 pages loaded pageIndex is 3; a pull sends page_index 1
                        // and replaces all rows.
                        pageIndex = 0;
                        historyModels.clear();
                        new GetTask().execute();
                    }
                } else {
                    // Offline, no task will stop the spinner the pull gesture started, so it is
                    // stopped here.
                    swipe_refresh_layout.setRefreshing(false);
                    CustomToast.Make(getActivity(), PreferenceHelper.NO_INTERNET);
                }
            }
        });

        // onLoadMore ignores its page argument and pages from pageIndex instead.
        txt_history.setOnScrollListener(new Endless() {
            @Override
            public void onLoadMore(int page, int totalItemCount) {

                // Paging continues while pageIndex < totalPage. For example, after page 2 of 5
                // arrives, pageIndex is 2 and the next scroll requests page 3.
                if (pageIndex >=  totalPage ? false : true) {
                    // No request is made while one is in flight or before the first page has been
                    // answered.
                    if (!isLoading && !isFirstLoad) {

                        if (PreferenceHelper.isOnline(getActivity())) {
                            new GetTask().execute();
                        }
                    }
                }
            }

            @Override
            public void onScrollEvent() {

            }
        });

        // Created before the first task so the refresh handler and onPostExecute find a list.
        historyModels = new ArrayList<>();
        new GetTask().execute();
    }

    /**
     * Asks for confirmation, then opens the exam screen with the exam id and finishes the host
     * activity.
     */
    @Override
    public void onRestartExamListener(HistoryModel historyModel) {

        if (getActivity() == null) {
            return;
        }
        if (PreferenceHelper.isOnline(getActivity())) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Back and outside touches cannot dismiss it, so the user must pick Ok or Cancel.
            builder.setCancelable(false);
            builder.setMessage("Are you sure to resume test.?");
            builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    Intent intent = new Intent(getActivity(), TestExamNewActivity.class);
                    intent.putExtra("exam_id",historyModel.exam_id);
                    startActivity(intent);
                    // Finishing the host activity removes it from the back stack once the exam
                    // screen is open.
                    getActivity().finish();

                }
            });
            builder.setNegativeButton(" Cancel ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));
            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#37367C"));

        } else {
            CustomToast.Make(getActivity(), PreferenceHelper.NO_INTERNET);
        }
    }

    /**
     * Opens the solution screen for the tapped exam; unlike resuming, it leaves the host activity
     * in place.
     */
    @Override
    public void onExamResultListener(HistoryModel model) {

        if (getActivity() == null) {
            return;
        }
        if (PreferenceHelper.isOnline(getActivity())) {
            Intent intent = new Intent(getActivity(), SolutionNewActivity.class);
            intent.putExtra("exam_id", model.exam_id);
            startActivity(intent);
        } else {
            CustomToast.Make(getActivity(), PreferenceHelper.NO_INTERNET);
        }
    }

    /**
     * Fetches one page of history. onPreExecute and onPostExecute run on the main thread and
     * update the shared paging state; only the request and its parsing run in the background.
     */
    private class GetTask extends AsyncTask<Void, Void, Void> {

        boolean status = false;
        int status_code = 0;
        JSONObject data;
        String msg = "";

        public GetTask() {
            isLoading = true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set here as well as in the constructor; execute calls onPreExecute on the calling
            // thread before the background work starts.
            isLoading = true;
            // Raised before the request so doInBackground sends the next page: from 2 it sends 3.
            pageIndex++;
            if (isFirstLoad) {
                if (swipe_refresh_layout != null)
                    swipe_refresh_layout.setRefreshing(true);
            }
        }

        protected Void doInBackground(Void... args) {
            JSONObject jsonObject = new JSONObject();
            try {

                jsonObject.put("token", loginModel.token);
                jsonObject.put("page_index", pageIndex);
                String result = new HttpManager().executePost(PreferenceHelper.HISTORY, jsonObject.toString());
                final JSONObject object = new JSONObject(result);
                status = object.getBoolean("status");
                status_code = object.getInt("code");
                msg = object.getString("msg");

                // data arrives as a string inside the reply and is parsed again as an object
                // holding pager and history.
                data = new JSONObject(object.getString("data"));

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void pass) {
            if (getActivity() == null) {
                return;
            }
            if (swipe_refresh_layout != null && swipe_refresh_layout.isRefreshing())
                swipe_refresh_layout.setRefreshing(false);
            // isFirstLoad is cleared even on failure, so endless scrolling is allowed after any
            // first response.
            isFirstLoad = false;
            isLoading = false;

            if (status) {

                try {

                    // The server's pager replaces pageIndex, keeping the local counter in step
                    // with the page actually returned; totalPage bounds later onLoadMore calls.
                    JSONObject object = data.getJSONObject("pager");

                    if (object != null) {
                        pageIndex = object.getInt("current_page");
                        totalPage = object.getInt("total_pages");
                    }

                    ArrayList<HistoryModel> mList = new ArrayList<>();
                    // Pattern for the date strings in each history row, passed to
                    // Utilities.persistDate.
                    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    JSONArray jsonArray = data.getJSONArray("history");

                    for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {

                        HistoryModel model = new HistoryModel();
                        JSONObject jsonObject = jsonArray.getJSONObject(i);


                        model.exam_id=jsonObject.getString("exam_id");
                        model.subject=jsonObject.getString("subject");
                        model.test_name=jsonObject.getString("test_name");
                        model.level_name=jsonObject.getString("level_name");
                        // Marks arrive as strings; a non-numeric value throws, which drops the
                        // whole page and shows the exception message below.
                        model.total_mark= Float.parseFloat(jsonObject.getString("total_mark"));
                        model.total_obtained= Float.parseFloat(jsonObject.getString("total_obtained"));
                        model.negative_mark= Float.parseFloat(jsonObject.getString("negative_mark"));
                        model.obtained_mark=Float.parseFloat(jsonObject.getString("obtained_mark"));
                        model.passing_mark=Float.parseFloat(jsonObject.getString("passing_mark"));

                        model.start_date=Utilities.persistDate(dateFormat,jsonObject.getString("start_date"));
                        model.end_date=Utilities.persistDate(dateFormat,jsonObject.getString("end_date"));
                        model.can_restart=jsonObject.getBoolean("can_restart");
                        model.submit_date=Utilities.persistDate(dateFormat,jsonObject.getString("submit_date"));
                        model.result=jsonObject.getString("result");

                        model.time_text=jsonObject.getString("time_text");
                        mList.add(model);

                    }
                    // Appends when an adapter exists and the list is non-empty. On the first page
                    // historyAdapter is null, and after a refresh historyModels has size 0, so
                    // both cases take the else branch and build a new adapter.
                    if (historyAdapter != null && (historyModels == null || historyModels.size() > 0)) {

                        historyAdapter.addNewElements(mList);
                        historyAdapter.notifyDataSetChanged();
                    } else {

                        historyModels = new ArrayList<>();
                        historyModels.addAll(mList);

                        historyAdapter = new HistoryAdapter(getActivity(), R.layout.history_layout, historyModels);
                        // Both row listeners are registered again on each new adapter.
                        historyAdapter.setRestartExamListener(HistoryFragment.this);
                        historyAdapter.setExamResultListener(HistoryFragment.this);
                        txt_history.setAdapter(historyAdapter);
                        historyAdapter.notifyDataSetChanged();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any parsing exception, including a missing pager or history key, shows its
                    // message and adds none of this page's rows; pageIndex already holds the
                    // server's page if pager was read.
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

                // Undoes onPreExecute's increment so the next scroll asks for the same page again:
                // a failed request for page 4 leaves pageIndex at 3.
                pageIndex--;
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
}
