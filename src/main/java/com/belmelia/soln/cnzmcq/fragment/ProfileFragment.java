/*
 * Profile screen that sends a user with no stored login to LoginActivity. Otherwise it loads the
 * profile from the server in GetTask and fills a list header plus one ProfileCompletionModel row
 * per subject. A single isLoading flag, set when a task starts and cleared when it ends, keeps the
 * pull-to-refresh gesture and Reload from starting a second request. Reload is also triggered by a
 * local broadcast when the profile picture or details change, and that receiver is unregistered in
 * onDestroy. Failures and server errors show a dialog; status codes 1001 and 1002 send the user
 * back to login.
 */
package com.belmelia.soln.cnzmcq.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.LoginActivity;
import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.activity.ProfileActivity;
import com.belmelia.soln.cnzmcq.adapter.ProfileCompletionAdapter;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.model.ProfileCompletionModel;
import com.belmelia.soln.cnzmcq.other.CustomToast;
import com.belmelia.soln.cnzmcq.other.HttpManager;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.belmelia.soln.cnzmcq.other.Utilities;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Profile tab: the user's details and the share of tests given per subject. Reloads when the
 * profile editor reports a changed picture or changed details.
 */
public class ProfileFragment extends Fragment {

    private View root;
    private SwipeRefreshLayout swipe_refresh_layout;
    private ListView txt_subjects;
    private ImageView txt_avtar;
    private TextView txt_name, txt_level, txt_city, txt_details, lbl_progress;

    private LoginModel loginModel;
    private ArrayList<ProfileCompletionModel> completionModels;
    private ProfileCompletionAdapter completionAdapter;
    /**
     * Set in onPreExecute and cleared in onPostExecute, both on the UI thread.
     */
    private boolean isLoading = false;

    /**
     * One receiver handles both profile actions the same way, by reloading everything.
     */
    private BroadcastReceiver mProfileChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Reload();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_profile, container, false);

        // Without a stored login the fragment returns early, so Init never runs, no views are
        // bound and no receiver is registered.
        loginModel = PreferenceHelper.isLogin(getActivity());
        if (loginModel == null) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            getActivity().finish();
            return root;
        }

        Init();

        // Registered only after Init, so Reload always finds swipe_refresh_layout set.
        IntentFilter filter = new IntentFilter(PreferenceHelper.PROFILE_IMAGE_CHANGED);
        filter.addAction(PreferenceHelper.PROFILE_DATA_CHANGED);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mProfileChanged, filter);
        return root;
    }

    private void Init() {
        swipe_refresh_layout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_refresh_layout);
        swipe_refresh_layout.setColorSchemeColors(Color.BLUE, Color.YELLOW, Color.BLUE);
        txt_subjects = (ListView) root.findViewById(R.id.txt_subjects);

        // Inflated with the list as parent only for layout params; addHeaderView attaches it, and
        // the false flag makes the header not selectable.
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.profile_header, txt_subjects, false);
        txt_avtar = (ImageView) header.findViewById(R.id.txt_avtar);
        txt_name = (TextView) header.findViewById(R.id.txt_name);
        txt_level = (TextView) header.findViewById(R.id.txt_level);
        txt_city = (TextView) header.findViewById(R.id.txt_city);
        txt_details = (TextView) header.findViewById(R.id.txt_details);
        lbl_progress = (TextView) header.findViewById(R.id.lbl_progress);
        Button btn_edit = (Button) header.findViewById(R.id.btn_edit);
        btn_edit.setVisibility(View.VISIBLE);
        // The header goes in before setAdapter below; older platform versions refuse a header
        // added after an adapter is set.
        txt_subjects.addHeaderView(header, null, false);

        try {
            txt_name.setTypeface(Utilities.HelveticaSemiBold);
            txt_level.setTypeface(Utilities.HelveticaRoman);
            txt_city.setTypeface(Utilities.HelveticaRoman);
            txt_details.setTypeface(Utilities.HelveticaRoman);
            lbl_progress.setTypeface(Utilities.HelveticaSemiBold);
            btn_edit.setTypeface(Utilities.HelveticaRoman);
        } catch (Exception e) {
            e.printStackTrace();
        }

        btn_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The editor opens only when online; offline shows the no-internet toast.
                if (PreferenceHelper.isOnline(getActivity())) {
                    startActivity(new Intent(getActivity(), ProfileActivity.class));
                } else {
                    CustomToast.Make(getActivity(), PreferenceHelper.NO_INTERNET);
                }
            }
        });

        swipe_refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull during a running load is ignored; that task's onPostExecute clears the
                // spinner.
                if (!isLoading) {
                    if (PreferenceHelper.isOnline(getActivity())) {
                        new GetTask().execute();
                    } else {
                        swipe_refresh_layout.setRefreshing(false);
                        CustomToast.Make(getActivity(), PreferenceHelper.NO_INTERNET);
                    }
                }
            }
        });

        // The adapter keeps this same list instance; later loads refill it in place instead of
        // replacing it.
        completionModels = new ArrayList<>();
        completionAdapter = new ProfileCompletionAdapter(getActivity(), R.layout.profile_completion_item, completionModels);
        txt_subjects.setAdapter(completionAdapter);

        // The first load shows the spinner by hand, since no pull gesture started it.
        swipe_refresh_layout.setRefreshing(true);
        new GetTask().execute();
    }

    /**
     * Does nothing when detached, offline or already loading; offline here shows no toast.
     */
    public void Reload() {
        if (getActivity() != null && !isLoading) {
            if (PreferenceHelper.isOnline(getActivity())) {
                swipe_refresh_layout.setRefreshing(true);
                new GetTask().execute();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered only when an activity is still available to look up the
        // broadcast manager.
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mProfileChanged);
        }
    }

    private class GetTask extends AsyncTask<Void, Void, Void> {

        /**
         * Defaults stand for a failed request: if the call or parse throws, status stays false and
         * the error branch runs. Fields are filled in order, so a failure partway leaves the
         * earlier ones set.
         */
        boolean status = false;
        int status_code = 0;
        String msg = "";
        JSONObject data;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isLoading = true;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            JSONObject sendObj = new JSONObject();
            try {
                // The token from the stored login identifies the user to the profile call.
                sendObj.put("token", loginModel.token);
                String response = new HttpManager().executePost(PreferenceHelper.MY_PROFILE, sendObj.toString());

                JSONObject jsonObject = new JSONObject(response);
                status = jsonObject.getBoolean("status");
                status_code = jsonObject.getInt("code");
                msg = jsonObject.getString("msg");
                data = jsonObject.getJSONObject("data");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Cleared before the detach check so a later refresh is never blocked after the
            // fragment loses its activity.
            isLoading = false;
            if (getActivity() == null)
                return;

            if (swipe_refresh_layout.isRefreshing()) {
                swipe_refresh_layout.setRefreshing(false);
            }

            // Any missing key or unparsable number jumps to the catch and shows the exception
            // message in a dialog.
            if (status) {
                try {
                    txt_name.setText(data.getString("first_name") + " " + data.getString("last_name"));
                    txt_level.setText(data.getString("main_level_name") + " " + data.getString("sub_level_name"));
                    txt_city.setText(data.getString("city_full"));
                    txt_details.setText(data.getString("email_id") + "\n" + data.getString("mobile_no"));

                    String avtar = data.getString("avtar");
                    // As in the adapters, only an avatar string longer than one character is
                    // loaded.
                    if (avtar.length() > 1) {
                        Picasso.with(getActivity()).load(Uri.parse(avtar)).placeholder(R.drawable.default_avatar)
                                .transform(new RoundedTransformationBuilder().oval(true).build()).into(txt_avtar);
                    } else {
                        txt_avtar.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.default_avatar));
                    }

                    // Rows are built in a new list first, so a parse failure midway leaves the
                    // rows already shown untouched.
                    ArrayList<ProfileCompletionModel> mList = new ArrayList<>();
                    JSONArray subjects = data.getJSONArray("subjects");
                    for (int i = 0; i < subjects.length(); i++) {
                        JSONObject obj = subjects.getJSONObject(i);
                        ProfileCompletionModel model = new ProfileCompletionModel();
                        model.id = obj.getString("id");
                        model.name = obj.getString("name");
                        model.total_test = obj.getLong("total_test");
                        model.given_test = obj.getLong("given_test");
                        // progress arrives as a string and is parsed to a float.
                        model.progress = Float.parseFloat(obj.getString("progress"));
                        model.rank_no = obj.getLong("rank_no");
                        model.best_score = obj.getString("best_score");
                        mList.add(model);
                    }
                    // Clear and addAll keep the list instance the adapter was built with.
                    completionModels.clear();
                    completionModels.addAll(mList);
                    completionAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(e.getMessage());
                    builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                    // getButton only returns the button once the dialog is shown, so the color is
                    // set after show.
                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                if (msg != null && msg.length() > 0) {
                    builder.setMessage(msg);
                } else {
                    // An empty or null msg, as after a failed request, falls back to this generic
                    // text.
                    builder.setMessage("Unable to process, Please try again.");
                }
                builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // For these two codes, dismissing the dialog also sends the user to login
                        // with the task cleared.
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
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));
            }
        }
    }
}
