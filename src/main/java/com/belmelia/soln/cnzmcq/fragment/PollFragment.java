/*
 * Shows one four-option poll and, once a result exists, the share each option received.
 * onCreateView chooses between the question panel and the result panel by whether pollingModel
 * already carries a PollingResultModel. Tapping an option records its number in option and calls
 * SendPoll, which posts the token, the poll id and the option from a background task. A successful
 * reply becomes the poll's result: the result panel replaces the question, and the HomeFragment
 * found in onAttach is told through PollingAnsweredListener. A failed reply shows the server's
 * message, and two specific codes send the user to LoginActivity afterwards. The context field,
 * set by newInstance and again in onAttach, is used for the fonts, the dialogs, the online check
 * and the login intent.
 */
package com.belmelia.soln.cnzmcq.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.LoginActivity;
import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.model.PollingModel;
import com.belmelia.soln.cnzmcq.model.PollingResultModel;
import com.belmelia.soln.cnzmcq.other.CustomToast;
import com.belmelia.soln.cnzmcq.other.HttpManager;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.belmelia.soln.cnzmcq.other.Utilities;

import org.json.JSONObject;

/**
 * Holds the widgets of both panels at once. Which panel is visible is the only thing that switches
 * the screen between asking and showing results.
 */
public class PollFragment extends Fragment {

    private Context context;

    /**
     * loginModel supplies the token for each submission. pollingModel holds the question, the four
     * option texts and the id, and after a vote it also holds the pollingResultModel that decides
     * which panel appears.
     */
    private LoginModel loginModel;
    private PollingModel pollingModel;

    private LinearLayout layout_question, layout_result;
    private TextView txt_question, txt_option_1, txt_option_2, txt_option_3, txt_option_4, txt_answered_ques;
    private ProgressBar txt_progress_1, txt_progress_2, txt_progress_3, txt_progress_4;
    private TextView txt_result_op1, txt_result_op2, txt_result_op3, txt_result_op4;
    private TextView txt_result_a, txt_result_b, txt_result_c, txt_result_d;
    private TextView txt_percent_1, txt_percent_2, txt_percent_3, txt_percent_4;
    private RadioButton rb_option_1, rb_option_2, rb_option_3, rb_option_4;
    /**
     * Number of the chosen option, 1 to 4, sent as the request's option value. It is 0 until a
     * radio button has been picked.
     */
    private int option = 0;
    private boolean confirm = false;

    /**
     * The fields are set on the instance itself, and the poll also in a Bundle, from which a
     * fragment that the system recreates reads it back, with the stored login. onCreateView reads
     * context and pollingModel, so both must be non-null.
     */
    public static Fragment newInstance(Context context, PollingModel pollingModel, LoginModel loginModel) {
        PollFragment f=new PollFragment();
        f.context = context;
        f.pollingModel = pollingModel;
        f.loginModel = loginModel;
        Bundle args = new Bundle();
        args.putSerializable("pollingModel", pollingModel);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // context is already set here, because onAttach runs before onCreateView, so the stored
        // login can be looked up through it.
        if (pollingModel == null) {
            pollingModel = (PollingModel) getArguments().getSerializable("pollingModel");
            loginModel = PreferenceHelper.isLogin(context);
        }
        // Keeps this instance, and so its fields, across configuration changes where the host
        // keeps the fragment. The view is still rebuilt, and every widget field is looked up again
        // below.
        setRetainInstance(true);
        View view = inflater.inflate(R.layout.fragment_poll, container, false);
        layout_question = (LinearLayout)view.findViewById(R.id.layout_question);
        layout_result = (LinearLayout)view.findViewById(R.id.layout_result);
        txt_question = (TextView)view.findViewById(R.id.txt_question);
        rb_option_1 = (RadioButton)view.findViewById(R.id.rb_option_1);
        rb_option_2 = (RadioButton)view.findViewById(R.id.rb_option_2);
        rb_option_3 = (RadioButton)view.findViewById(R.id.rb_option_3);
        rb_option_4 = (RadioButton)view.findViewById(R.id.rb_option_4);
        txt_option_1 = (TextView)view.findViewById(R.id.txt_option_1);
        txt_option_2 = (TextView)view.findViewById(R.id.txt_option_2);
        txt_option_3 = (TextView)view.findViewById(R.id.txt_option_3);
        txt_option_4 = (TextView)view.findViewById(R.id.txt_option_4);
        txt_answered_ques = (TextView)view.findViewById(R.id.txt_answered_ques);
        txt_progress_1 = (ProgressBar)view.findViewById(R.id.txt_progress_1);
        txt_progress_2 = (ProgressBar)view.findViewById(R.id.txt_progress_2);
        txt_progress_3 = (ProgressBar)view.findViewById(R.id.txt_progress_3);
        txt_progress_4 = (ProgressBar)view.findViewById(R.id.txt_progress_4);
        txt_result_a = (TextView)view.findViewById(R.id.txt_result_a);
        txt_result_b = (TextView)view.findViewById(R.id.txt_result_b);
        txt_result_c = (TextView)view.findViewById(R.id.txt_result_c);
        txt_result_d = (TextView)view.findViewById(R.id.txt_result_d);
        txt_result_op1 = (TextView)view.findViewById(R.id.txt_result_op1);
        txt_result_op2 = (TextView)view.findViewById(R.id.txt_result_op2);
        txt_result_op3 = (TextView)view.findViewById(R.id.txt_result_op3);
        txt_result_op4 = (TextView)view.findViewById(R.id.txt_result_op4);
        txt_percent_1 = (TextView)view.findViewById(R.id.txt_percent_1);
        txt_percent_2 = (TextView)view.findViewById(R.id.txt_percent_2);
        txt_percent_3 = (TextView)view.findViewById(R.id.txt_percent_3);
        txt_percent_4 = (TextView)view.findViewById(R.id.txt_percent_4);
        // A poll that already has a result goes straight to the result panel and gets no click
        // listeners. Only an unanswered poll wires up its options.
        if (pollingModel.pollingResultModel != null) {
            LoadResult();
        } else {
            LoadPoll();
            // Each listener unchecks the other three buttons itself, so at most one stays
            // selected. A tap checks the button before its listener runs, so isChecked is true,
            // option gets the button's number and the vote is sent at once.
            rb_option_1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (rb_option_1.isChecked()) {
                        rb_option_2.setChecked(false);
                        rb_option_3.setChecked(false);
                        rb_option_4.setChecked(false);
                        option = 1;
                        SendPoll();
                    }
                }
            });
            rb_option_2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (rb_option_2.isChecked()) {
                        rb_option_1.setChecked(false);
                        rb_option_3.setChecked(false);
                        rb_option_4.setChecked(false);
                        option = 2;
                        SendPoll();
                    }
                }
            });
            rb_option_3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (rb_option_3.isChecked()) {
                        rb_option_1.setChecked(false);
                        rb_option_2.setChecked(false);
                        rb_option_4.setChecked(false);
                        option = 3;
                        SendPoll();
                    }
                }
            });
            rb_option_4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (rb_option_4.isChecked()) {
                        rb_option_1.setChecked(false);
                        rb_option_2.setChecked(false);
                        rb_option_3.setChecked(false);
                        option = 4;
                        SendPoll();
                    }
                }
            });
            // callOnClick runs the listener without toggling the button, so the button is checked
            // first; otherwise the isChecked guard would be false and nothing would be sent. For
            // example, tapping the text of option 2 checks rb_option_2, sets option to 2 and calls
            // SendPoll.
            txt_option_1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rb_option_1.setChecked(true);
                    rb_option_1.callOnClick();
                }
            });
            txt_option_2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rb_option_2.setChecked(true);
                    rb_option_2.callOnClick();
                }
            });
            txt_option_3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rb_option_3.setChecked(true);
                    rb_option_3.callOnClick();
                }
            });
            txt_option_4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rb_option_4.setChecked(true);
                    rb_option_4.callOnClick();
                }
            });
        }
        // Semibold goes on the letters and percentages, regular on the question and option texts.
        // If a font file can't be opened, createFromAsset throws, and the catch leaves the views
        // with their default fonts instead of failing view creation.
        try {
            Typeface sb = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-SemiBold_1.otf");
            Typeface rm = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-Regular_3.otf");
            txt_question.setTypeface(rm);
            txt_option_1.setTypeface(rm);
            txt_option_2.setTypeface(rm);
            txt_option_3.setTypeface(rm);
            txt_option_4.setTypeface(rm);
            txt_result_a.setTypeface(sb);
            txt_result_b.setTypeface(sb);
            txt_result_c.setTypeface(sb);
            txt_result_d.setTypeface(sb);
            txt_result_op1.setTypeface(rm);
            txt_result_op2.setTypeface(rm);
            txt_result_op3.setTypeface(rm);
            txt_result_op4.setTypeface(rm);
            txt_percent_1.setTypeface(sb);
            txt_percent_2.setTypeface(sb);
            txt_percent_3.setTypeface(sb);
            txt_percent_4.setTypeface(sb);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return view;
    }

    /**
     * Shows the question panel filled from pollingModel and clears all four radio buttons, so no
     * earlier choice appears checked.
     */
    private void LoadPoll() {
        layout_result.setVisibility(View.GONE);
        layout_question.setVisibility(View.VISIBLE);
        txt_question.setText(pollingModel.question);
        txt_option_1.setText(pollingModel.op_1);
        txt_option_2.setText(pollingModel.op_2);
        txt_option_3.setText(pollingModel.op_3);
        txt_option_4.setText(pollingModel.op_4);
        rb_option_1.setChecked(false);
        rb_option_2.setChecked(false);
        rb_option_3.setChecked(false);
        rb_option_4.setChecked(false);
    }

    /**
     * Shows the result panel. Each bar gets the option's float value cut down to an int, so 33.7
     * fills 33, while the label beside it shows the value through Utilities.formatFloat with a %
     * appended. The radio buttons are also cleared even though the question panel is hidden.
     */
    private void LoadResult() {
        layout_question.setVisibility(View.GONE);
        layout_result.setVisibility(View.VISIBLE);
        txt_answered_ques.setText(pollingModel.question);
        txt_progress_1.setProgress((int)pollingModel.pollingResultModel.op_1);
        txt_progress_2.setProgress((int)pollingModel.pollingResultModel.op_2);
        txt_progress_3.setProgress((int)pollingModel.pollingResultModel.op_3);
        txt_progress_4.setProgress((int)pollingModel.pollingResultModel.op_4);
        txt_result_op1.setText(pollingModel.op_1);
        txt_result_op2.setText(pollingModel.op_2);
        txt_result_op3.setText(pollingModel.op_3);
        txt_result_op4.setText(pollingModel.op_4);
        txt_percent_1.setText(Utilities.formatFloat(pollingModel.pollingResultModel.op_1)+"%");
        txt_percent_2.setText(Utilities.formatFloat(pollingModel.pollingResultModel.op_2)+"%");
        txt_percent_3.setText(Utilities.formatFloat(pollingModel.pollingResultModel.op_3)+"%");
        txt_percent_4.setText(Utilities.formatFloat(pollingModel.pollingResultModel.op_4)+"%");
        rb_option_1.setChecked(false);
        rb_option_2.setChecked(false);
        rb_option_3.setChecked(false);
        rb_option_4.setChecked(false);
    }

    /**
     * Called from a radio listener after option has been set. Every path that posts starts a new
     * SendPoll task, which reads option, the token and the poll id when its background step runs.
     */
    private void SendPoll() {
        if (confirm) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("Are you sure to cast your poll.?");
            builder.setCancelable(false);
            builder.setPositiveButton(" Yes ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    if (PreferenceHelper.isOnline(context)) {
                        new SendPoll().execute();
                    } else {
                        rb_option_1.setChecked(false);
                        rb_option_2.setChecked(false);
                        rb_option_3.setChecked(false);
                        rb_option_4.setChecked(false);
                        CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
                    }
                }
            });
            builder.setNegativeButton(" No ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    rb_option_1.setChecked(false);
                    rb_option_2.setChecked(false);
                    rb_option_3.setChecked(false);
                    rb_option_4.setChecked(false);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));
            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#37367C"));
        } else {
            // Without a confirmation step the vote is posted at once when the device is online.
            // Offline, only the no-internet toast appears, and the picked radio button stays
            // checked.
            if (PreferenceHelper.isOnline(context)) {
                new SendPoll().execute();
            }  else {
                CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
            }
        }
    }

    /**
     * Re-renders from pollingModel as it is now, for callers that change it after the view exists.
     * It uses the widget fields, so it must run only after onCreateView.
     */
    public void UpdateData() {
        if (pollingModel.pollingResultModel != null) {
            LoadResult();
        } else {
            LoadPoll();
        }
    }

    /**
     * One vote submission. The dialog blocks the screen during the request, and the fields carry
     * what doInBackground parsed over to onPostExecute on the main thread. status stays false,
     * status_code stays 0 and msg stays empty unless the reply sets them.
     */
    private class SendPoll extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        boolean status = false;
        int status_code = 0;
        String msg = "";
        JSONObject data;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog can't be cancelled, so the user can't tap another option while the
            // request is in flight. Every result path below dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String result;
            JSONObject response;
            JSONObject request = new JSONObject();
            // The keys are read in order, so a failure part way through keeps whatever was read
            // before it. A reply with status true but no data object leaves status true and data
            // null, and onPostExecute then only closes the dialog. A network or parse error before
            // status is read leaves status false, which leads to the error dialog.
            try {
                request.put("token", loginModel.token);
                request.put("id", pollingModel.id);
                request.put("option", option);
                result = new HttpManager().executePost(PreferenceHelper.POLL_SAVE, request.toString());
                response = new JSONObject(result);
                status = response.getBoolean("status");
                status_code = response.getInt("code");
                msg = response.getString("msg");
                data = response.getJSONObject("data");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void response) {
            super.onPostExecute(response);
            if (status) {
                try {
                    // Each option value is read as a string and then parsed. A non-numeric value
                    // throws NumberFormatException; the catch closes the dialog and the old result
                    // stays. The result is stored before LoadResult reads it, and the listener
                    // hears of the vote only after the panel has switched.
                    if (data != null) {
                        PollingResultModel resultModel = new PollingResultModel();
                        resultModel.op_1 = Float.parseFloat(data.getString("op_1"));
                        resultModel.op_2 = Float.parseFloat(data.getString("op_2"));
                        resultModel.op_3 = Float.parseFloat(data.getString("op_3"));
                        resultModel.op_4 = Float.parseFloat(data.getString("op_4"));
                        resultModel.op_5 = Float.parseFloat(data.getString("op_5"));
                        pollingModel.pollingResultModel = resultModel;
                        LoadResult();
                        if (pollingAnsweredListener != null) {
                            pollingAnsweredListener.onPollingAnsweredListener();
                        }
                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // When the reply gave no message, for example after a network or parse error where
                // msg stays empty, a generic retry text is shown instead.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(msg != null && msg.length() > 0 ? msg : "Unable to process, Please try again.");
                builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Codes 1001 and 1002 open LoginActivity once Ok is tapped. NEW_TASK
                        // combined with CLEAR_TASK removes the current activities, so the login
                        // screen becomes the only one in the task.
                        if (status_code == 1001 || status_code == 1002) {
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intent);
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
     * onAttach requires the HomeFragment in the same FragmentManager to implement this. It is
     * called once a vote's result has been stored and displayed.
     */
    public interface PollingAnsweredListener {
        void onPollingAnsweredListener();
    }

    /**
     * Set in onAttach and cleared in onDetach, so a task that finishes after the fragment is
     * detached skips the notification.
     */
    private PollingAnsweredListener pollingAnsweredListener;

    @Override
    public void onAttach(Context context)  {
        super.onAttach(context);
        this.context = context;
        // Looks for the first fragment whose class string equals HomeFragment's, so subclasses
        // don't match. A match must implement PollingAnsweredListener, or attaching fails with a
        // RuntimeException. With no HomeFragment present the listener stays null, and votes are
        // still sent without any notification.
        for (int i = 0; i < getFragmentManager().getFragments().size(); i++) {
            if (getFragmentManager().getFragments().get(i).getClass().toString().equals(HomeFragment.class.toString())) {
                if (getFragmentManager().getFragments().get(i) instanceof PollingAnsweredListener) {
                    pollingAnsweredListener = (PollingAnsweredListener) getFragmentManager().getFragments().get(i);
                } else {
                    throw new RuntimeException(getActivity().toString() + " must implement pollingAnsweredListener");
                }
                break;
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        pollingAnsweredListener = null;
    }
}
