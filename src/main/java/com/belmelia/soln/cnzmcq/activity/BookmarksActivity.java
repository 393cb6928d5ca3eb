/*
 * Loads the bookmarked questions of one test, lets the user take a question off the list and
 * report a problem with one. onCreate checks for a saved login and a test_id extra. Init then
 * wires the views and starts GetSubjectJosn, which posts the token and test_id, parses the
 * returned items into bookmarkDataModels and hands them to a new adapter through setAdapter. The
 * adapter calls back into this activity: a bookmark click runs BookMarkJson, and a report click
 * opens a dialog whose toggles fill reportSubjectModel before RemarkTask sends them. Each task
 * makes its HTTP call in doInBackground and touches views only in onPostExecute, while isLoading
 * and isFirstLoad are shared between the swipe listener and GetSubjectJosn.
 */
package com.belmelia.soln.cnzmcq.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.LoginActivity;
import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.adapter.BookmarkListAdapter;
import com.belmelia.soln.cnzmcq.model.BookmarkDataModel;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.model.ReportSubjectModel;
import com.belmelia.soln.cnzmcq.other.CustomToast;
import com.belmelia.soln.cnzmcq.other.HttpManager;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.belmelia.soln.cnzmcq.other.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements both adapter callbacks itself, so setAdapter can register this same instance as each
 * listener on every new adapter it builds.
 */
public class BookmarksActivity extends AppCompatActivity implements BookmarkListAdapter.BookmarkClickListener, BookmarkListAdapter.ReportClickListener {

    /**
     * context and activity both refer to this instance; activity is used where isFinishing or
     * hideKeyboard need an Activity rather than a Context.
     */
    private Context context;
    private Activity activity;
    /**
     * Read from saved preferences in onCreate; its token goes into every request body, and a null
     * value sends the user to login before anything else runs.
     */
    private LoginModel loginModel;

    private LinearLayout layout_container;
    private SwipeRefreshLayout swipe_refresh_layout;
    private ListView bookmark_list;
    private BookmarkListAdapter bookmarkListAdapter;

    /**
     * Backing list for the adapter; replaced with a new list on each successful load and shrunk in
     * place by BookMarkJson when a question is removed.
     */
    private ArrayList <BookmarkDataModel> bookmarkDataModels;

    //for report dialog
    private LinearLayout SP_layout;
    /**
     * These rows and SP_layout are reassigned on every OpenReportDialog call; a row turns red when
     * its flag is set and back to blue when cleared.
     */
    private LinearLayout IQ_layout;
    private LinearLayout IA_layout;
    private LinearLayout MI_layout;
    private LinearLayout WGT_layout;
    private LinearLayout OI_layout;

    /**
     * Selection state of the open report dialog; a new instance is made per dialog, so selections
     * from an earlier report are not carried over.
     */
    private ReportSubjectModel reportSubjectModel;

    private TextView lbl_subject;
    private TextView lbl_chapter;

    /**
     * isFirstLoad picks the blocking progress dialog for the first list load only, so later
     * refreshes show just the swipe spinner. isLoading is true from the moment a GetSubjectJosn is
     * constructed until its onPostExecute ends, so a swipe during a load starts no second request.
     */
    private boolean isFirstLoad=true;
    private boolean isLoading=false;

    private String subject_name;
    private String chapter_name;
    /**
     * Required extra: with a null or empty value the screen closes before any view is set up,
     * while subject and chapter names are optional.
     */
    private String test_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarks);
        context=this;
        activity=this;

        // A null result means no saved login; the user is sent to the login screen.
        loginModel= PreferenceHelper.isLogin(context);
        if (loginModel==null)
        {
            Intent intent=new Intent(context, LoginActivity.class);
            // These flags clear the back stack so the user cannot return here without logging in;
            // the return keeps Init from running on a finished activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        Bundle extras = getIntent().getExtras();
        if (extras!=null){
            // Each extra may be absent and leave its field null; only test_id is checked below,
            // and a null subject or chapter name just leaves its label empty.
            try {
                test_id=extras.getString("test_id");
              subject_name=extras.getString("subject_name");
              chapter_name=extras.getString("chapter_name");
            }catch (Exception e){e.printStackTrace();}
        }
        if (test_id==null || test_id.length()<=0)
        {
            finish();
        }
        else
        {
            Init();
        }
    }

    private void Init()
    {
        layout_container = (LinearLayout) findViewById(R.id.layout_container);
        swipe_refresh_layout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipe_refresh_layout.setColorSchemeColors(Color.BLUE,Color.YELLOW,Color.BLUE);
        bookmark_list = (ListView) findViewById(R.id.bookmark_list);
        lbl_subject = (TextView) findViewById(R.id.lbl_subject);
        lbl_chapter = (TextView) findViewById(R.id.lbl_chapter);
        // Hidden until GetSubjectJosn succeeds and makes it visible, so a failed first load never
        // shows the headers over an empty list.
        layout_container.setVisibility(View.GONE);
        lbl_subject.setText(subject_name);
        lbl_chapter.setText(chapter_name);
        // If applying the shared typefaces throws, the labels keep the default font and loading
        // still goes on.
        try
        {
            lbl_subject.setTypeface(Utilities.HelveticaSemiBold);
            lbl_chapter.setTypeface(Utilities.HelveticaRoman);
        }catch (Exception e){e.printStackTrace();}

        swipe_refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull while a load is running starts nothing here; the spinner keeps turning
                // until that load's onPostExecute stops it.
                if (!isLoading) {
                    if (PreferenceHelper.isOnline(context)) {
                        new GetSubjectJosn().execute();
                    } else {
                        // Offline: no task will run to stop the spinner, so it is stopped here at
                        // once.
                        swipe_refresh_layout.setRefreshing(false);
                        CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
                    }
                }
            }
        });

        bookmarkDataModels=new ArrayList<>();
        // First load: isFirstLoad is still true, so this request shows the blocking progress
        // dialog.
        new GetSubjectJosn().execute();
    }

    @Override
    public void onReportClickListener(BookmarkDataModel solutionmodell) {
        if (PreferenceHelper.isOnline(context)) {
            if(solutionmodell!=null)
            {
                OpenReportDialog(solutionmodell);
            }
        } else {
            CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
        }
    }

    /**
     * Builds a full-width dialog with six toggle rows, a message box and a submit button. The item
     * is final so the submit listener can pass it on to RemarkTask.
     */
    private void OpenReportDialog(final BookmarkDataModel bookmarkDataModel)
    {

        final Dialog dialog=new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.report_que_remark_new);
        // Title is removed and the window background made transparent so only the layout's own
        // drawables show; MATCH_PARENT width with WRAP_CONTENT height stretches the dialog across
        // the screen.
        Window window=dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);

        // Fresh selection state for this dialog; the submit check and RemarkTask both read this
        // field.
        reportSubjectModel=new ReportSubjectModel();
        SP_layout = (LinearLayout) dialog.findViewById(R.id.SP_layout);
        // Each row toggles its own flag and swaps its background between the blue and red
        // drawables; the five listeners below follow the same pattern for their own flags.
        SP_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reportSubjectModel.sp_checked)
                {
                    reportSubjectModel.sp_checked=false;
                    SP_layout.setBackground(context.getResources().getDrawable(R.drawable.linnerblue_bg));
                } else {
                    reportSubjectModel.sp_checked=true;
                    SP_layout.setBackground(context.getResources().getDrawable(R.drawable.linnerred_bg));
                }
            }
        });
        IQ_layout = (LinearLayout) dialog.findViewById(R.id.IQ_layout);
        IQ_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reportSubjectModel.iq_checked)
                {
                    reportSubjectModel.iq_checked=false;
                    IQ_layout.setBackground(context.getResources().getDrawable(R.drawable.linnerblue_bg));
                } else {
                    reportSubjectModel.iq_checked=true;
                    IQ_layout.setBackground(context.getResources().getDrawable(R.drawable.linnerred_bg));
                }
            }
        });
        IA_layout = (LinearLayout) dialog.findViewById(R.id.IA_layout);
        IA_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reportSubjectModel.ia_checked)
                {
                    reportSubjectModel.ia_checked=false;
                    IA_layout.setBackground(context.getResources().getDrawable(R.drawable.linnerblue_bg));
                } else {
                    reportSubjectModel.ia_checked=true;
                    IA_layout.setBackground(context.getResources().getDrawable(R.drawable.linnerred_bg));
                }
            }
        });
        MI_layout = (LinearLayout) dialog.findViewById(R.id.MI_layout);
        MI_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reportSubjectModel.mi_checked)
                {
                    reportSubjectModel.mi_checked=false;
                    MI_layout.setBackground(context.getResources().getDrawable(R.drawable.linnerblue_bg));
                } else {
                    reportSubjectModel.mi_checked=true;
                    MI_layout.setBackground(context.getResources().getDrawable(R.drawable.linnerred_bg));
                }
            }
        });
        WGT_layout = (LinearLayout) dialog.findViewById(R.id.WGT_layout);
        WGT_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reportSubjectModel.wgt_checked)
                {
                    reportSubjectModel.wgt_checked=false;
                    WGT_layout.setBackground(context.getResources().getDrawable(R.drawable.linnerblue_bg));
                } else {
                    reportSubjectModel.wgt_checked=true;
                    WGT_layout.setBackground(context.getResources().getDrawable(R.drawable.linnerred_bg));
                }
            }
        });
        OI_layout = (LinearLayout) dialog.findViewById(R.id.OI_layout);
        OI_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reportSubjectModel.oi_checked)
                {
                    reportSubjectModel.oi_checked=false;
                    OI_layout.setBackground(context.getResources().getDrawable(R.drawable.linnerblue_bg));
                } else {
                    reportSubjectModel.oi_checked=true;
                    OI_layout.setBackground(context.getResources().getDrawable(R.drawable.linnerred_bg));
                }
            }
        });
        // The message is optional; its text is read only when submit is pressed.
        final EditText txt_message= (EditText) dialog.findViewById(R.id.txt_message);
        ImageView btn_submit = (ImageView) dialog.findViewById(R.id.btn_submit);


        TextView lbl_spell_1 = (TextView) dialog.findViewById(R.id.lbl_spell_1);
        TextView lbl_spell_2 = (TextView) dialog.findViewById(R.id.lbl_spell_2);

        TextView lbl_incorrect_que_1 = (TextView) dialog.findViewById(R.id.lbl_incorrect_que_1);
        TextView lbl_incorrect_que_2 = (TextView) dialog.findViewById(R.id.lbl_incorrect_que_2);

        TextView lbl_incorrect_ans_1 = (TextView) dialog.findViewById(R.id.lbl_incorrect_ans_1);
        TextView lbl_incorrect_ans_2 = (TextView) dialog.findViewById(R.id.lbl_incorrect_ans_2);

        TextView lbl_missing_info_1 = (TextView) dialog.findViewById(R.id.lbl_missing_info_1);
        TextView lbl_missing_info_2 = (TextView) dialog.findViewById(R.id.lbl_missing_info_2);

        TextView lbl_wrong_graph_1 = (TextView) dialog.findViewById(R.id.lbl_wrong_graph_1);
        TextView lbl_wrong_graph_2 = (TextView) dialog.findViewById(R.id.lbl_wrong_graph_2);

        TextView lbl_other_issue_1 = (TextView) dialog.findViewById(R.id.lbl_other_issue_1);
        TextView lbl_other_issue_2 = (TextView) dialog.findViewById(R.id.lbl_other_issue_2);

        // Font setup failures are swallowed so the dialog still opens with default fonts.
        try
        {
            txt_message.setTypeface(Utilities.HelveticaRoman);
            lbl_spell_1.setTypeface(Utilities.HelveticaRoman);
            lbl_spell_2.setTypeface(Utilities.HelveticaRoman);
            lbl_incorrect_que_1.setTypeface(Utilities.HelveticaRoman);
            lbl_incorrect_que_2.setTypeface(Utilities.HelveticaRoman);
            lbl_incorrect_ans_1.setTypeface(Utilities.HelveticaRoman);
            lbl_incorrect_ans_2.setTypeface(Utilities.HelveticaRoman);
            lbl_missing_info_1.setTypeface(Utilities.HelveticaRoman);
            lbl_missing_info_2.setTypeface(Utilities.HelveticaRoman);
            lbl_wrong_graph_1.setTypeface(Utilities.HelveticaRoman);
            lbl_wrong_graph_2.setTypeface(Utilities.HelveticaRoman);
            lbl_other_issue_1.setTypeface(Utilities.HelveticaRoman);
            lbl_other_issue_2.setTypeface(Utilities.HelveticaRoman);

        }catch (Exception e){e.printStackTrace();}


        // Back closes the dialog. Only the Back key is marked as handled by this listener.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int i, KeyEvent arg2) {
                if (i == KeyEvent.KEYCODE_BACK ) {
                    dialog.dismiss();
                }
                return i == KeyEvent.KEYCODE_BACK;
            }
        });

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At least one row must be selected; a typed message alone does not allow a
                // submit.
                if (reportSubjectModel.sp_checked || reportSubjectModel.iq_checked || reportSubjectModel.ia_checked || reportSubjectModel.mi_checked || reportSubjectModel.wgt_checked || reportSubjectModel.oi_checked) {
                    Utilities.hideKeyboard(activity);
                    // The report dialog stays open while RemarkTask runs; RemarkTask dismisses it
                    // only on success, so after a failure the user can retry with the same
                    // selections.
                    new RemarkTask(bookmarkDataModel,txt_message.getText().toString(),dialog).execute();
                }
                else
                {
                    CustomToast.Make(context,"Please select report subject.");
                }
            }
        });

        dialog.show();
    }

    @Override
    public void onBookmarkClickListener(BookmarkDataModel bookmarkDataModel) {
        if(bookmarkDataModel!=null)
        {
            new BookMarkJson(bookmarkDataModel).execute();
        }
    }

    /**
     * Loads the list for test_id. status, status_code, msg and data are written in doInBackground
     * and read in onPostExecute; any exception there leaves status false, which routes to the
     * error alert.
     */
    private class GetSubjectJosn extends AsyncTask<Void ,Void , Void>
    {
        ProgressDialog progressDialog;
        boolean status=false;
        String msg="";
        int status_code=0;
        JSONArray data;


        /**
         * isLoading is set in the constructor, on the thread that creates the task, so the swipe
         * guard sees it before the task even starts.
         */
        public GetSubjectJosn() {
            isLoading=true;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            if(isFirstLoad)
            {
                progressDialog=new ProgressDialog(context);
                progressDialog.setMessage("Please wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Body is {"token": ..., "test_id": ...}; the response must carry status, code, msg
            // and data, where data is read as a string and reparsed as a JSON array.
            JSONObject main=new JSONObject();
            try {
                main.put("token",loginModel.token);
                main.put("test_id",test_id);


                String response = new HttpManager().executePost(PreferenceHelper.BOOKMARK_LIST, main.toString());
                JSONObject jsonObject = new JSONObject(response);
                status = jsonObject.getBoolean("status");
                status_code=jsonObject.getInt("code");
                msg = jsonObject.getString("msg");
                data=new JSONArray(jsonObject.getString("data"));

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void response) {

            // Stops a pull-to-refresh spinner whichever way the load ended; the null check covers
            // a load finishing without Init having set the view.
            if (swipe_refresh_layout!=null && swipe_refresh_layout.isRefreshing())
            {
                swipe_refresh_layout.setRefreshing(false);
            }

            if (status)
            {
                try
                {
                    // A new list rather than clearing the old one; setAdapter then builds a fresh
                    // adapter around it.
                    bookmarkDataModels=new ArrayList <>();

                    for(int i=0;i<data.length();i++)
                    {
                        JSONObject eachJsonObj=data.getJSONObject(i);
                        BookmarkDataModel bookmarkDataModel=new BookmarkDataModel();

                        // Every key is required: a missing one throws and lands in the catch
                        // below, which shows the error text and closes the screen on Ok.
                        bookmarkDataModel.id =eachJsonObj.getLong("id");
                        bookmarkDataModel.que =eachJsonObj.getString("que");
                        bookmarkDataModel.op_1 =eachJsonObj.getString("op_1");
                        bookmarkDataModel.op_2 =eachJsonObj.getString("op_2");
                        bookmarkDataModel.op_3 =eachJsonObj.getString("op_3");
                        bookmarkDataModel.op_4 =eachJsonObj.getString("op_4");
                        bookmarkDataModel.op_5 =eachJsonObj.getString("op_5");
                        bookmarkDataModel.explanation =eachJsonObj.getString("explanation");
                        bookmarkDataModel.bk_mark =eachJsonObj.getBoolean("bk_mark");
                        bookmarkDataModel.correct=new ArrayList <>();

                        // correct is copied element by element as integers in array order; for
                        // example [2,4] becomes a list holding 2 then 4.
                        for (int x=0;x<eachJsonObj.getJSONArray("correct").length();x++)
                        {
                            int correctans=eachJsonObj.getJSONArray("correct").getInt(x);
                            bookmarkDataModel.correct.add(correctans);

                        }

                        bookmarkDataModels.add(bookmarkDataModel);


                    }

                    setAdapter();
                    layout_container.setVisibility(View.VISIBLE);
                    // The progress dialog is only dismissed while the activity is not finishing.
                    if (progressDialog!=null && progressDialog.isShowing() && !activity.isFinishing())
                    {
                        progressDialog.dismiss();
                    }
                }
                catch (Exception e)
                {
                    if (progressDialog!=null && progressDialog.isShowing() && !activity.isFinishing())
                    {
                        progressDialog.dismiss();
                    }
                    e.printStackTrace();
                    // Shows the exception text; pressing Ok closes the screen, since the list
                    // could not be built.
                    AlertDialog.Builder alertDialog=new AlertDialog.Builder(context);
                    alertDialog.setMessage(e.getMessage());
                    alertDialog.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    AlertDialog alertDialogAndroid = alertDialog.create();
                    alertDialogAndroid.show();

                    Button nbutton = alertDialogAndroid.getButton(DialogInterface.BUTTON_POSITIVE);
                    nbutton.setTextColor(Color.parseColor("#37367C"));
                }
            }
            else
            {
                // Failure branch: covers a false status from the server and any exception in
                // doInBackground, since both leave status false.
                if (progressDialog!=null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }

                // No alert on a finishing activity; isLoading is cleared here because the early
                // return skips the reset at the end of the method.
                if (activity.isFinishing())
                {
                    isLoading=false;
                    return;
                }
                AlertDialog.Builder alertDialog=new AlertDialog.Builder(context);
                // An empty msg, which is what remains when the request threw before msg was read,
                // falls back to a generic text.
                alertDialog.setMessage(msg!=null && msg.length()>0?msg:"Unable to process, Please try again.");
                alertDialog.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Codes 1001 and 1002 send the user to login with the back stack cleared;
                        // any other code just closes the alert and leaves the screen as it was.
                        if (status_code==1001 || status_code==1002) {
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }
                });
                AlertDialog alertDialogAndroid = alertDialog.create();
                alertDialogAndroid.show();

                Button nbutton = alertDialogAndroid.getButton(DialogInterface.BUTTON_POSITIVE);
                nbutton.setTextColor(Color.parseColor("#37367C"));

            }
            // Reached on every path except the early return; from here on, loads show no progress
            // dialog.
            isLoading=false;
            isFirstLoad=false;
        }
    }

    /**
     * Builds a new adapter over the current bookmarkDataModels on every load and registers this
     * activity for both callbacks before attaching it to the list.
     */
    private void setAdapter()
    {
        bookmarkListAdapter=new BookmarkListAdapter(context,R.layout.bookmark_list_item,bookmarkDataModels);
        bookmarkListAdapter.setReportClickListener(this);
        bookmarkListAdapter.setBookmarkClickListener(this);
        bookmark_list.setAdapter(bookmarkListAdapter);
        bookmarkListAdapter.notifyDataSetChanged();
    }


    /**
     * Sends one question id to BOOKMARK_QUE and, on success, takes that question out of the shown
     * list.
     */
    private class BookMarkJson extends AsyncTask<Void,Void , Void>
    {
        boolean status=false;
        String msg="";
        int status_code=0;
        ProgressDialog progressDialog;
        BookmarkDataModel bookmarkDataModel;

        public BookMarkJson(BookmarkDataModel bookmarkDataModel) {
            this.bookmarkDataModel = bookmarkDataModel;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Non-cancelable, so the list cannot be clicked again while the request is pending.
            progressDialog=new ProgressDialog(context);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            JSONObject main=new JSONObject();

            try {
                main.put("token",loginModel.token);
                // Body is {"token": ..., "que_id": id}; only status, code and msg are read from
                // the response.
                main.put("que_id",bookmarkDataModel.id);
                String response = new HttpManager().executePost(PreferenceHelper.BOOKMARK_QUE, main.toString());
                JSONObject jsonObject = new JSONObject(response);
                status = jsonObject.getBoolean("status");
                status_code=jsonObject.getInt("code");
                msg = jsonObject.getString("msg");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (progressDialog!=null && progressDialog.isShowing() && !activity.isFinishing())
            {
                progressDialog.dismiss();
            }
            if(status)
            {
                try
                {
                    // Finds the item by id rather than by reference; for example, with ids 10, 12
                    // and 15 a click on 12 gives pos 1. pos stays -1 when the list was reloaded
                    // without that id, and nothing is removed.
                    int pos=-1;
                    for (int i=0;i<bookmarkDataModels.size();i++)
                    {
                        if (bookmarkDataModels.get(i).id==bookmarkDataModel.id)
                        {
                            pos=i;
                            break;
                        }
                    }

                    if(pos>-1)
                    {
                        bookmarkDataModels.remove(pos);
                    }
                    // When the last question goes, the flag tells SubjectPercentActivity to
                    // recheck on resume, and this screen closes instead of showing an empty list.
                    if (bookmarkDataModels.size()>0)
                    {
                        bookmarkListAdapter.notifyDataSetChanged();
                    }
                    else
                    {
                        SubjectPercentActivity.recheckOnResume =true;
                        finish();
                    }
                }catch (Exception e)
                {e.printStackTrace();}

                // The toast is shown even when the screen has just been finished, with the
                // server's msg or a default.
                CustomToast.Make(context,msg!=null && msg.length()>0?msg:"Success.");
            }
            else
            {
                // Unlike the list load, this path opens login without finishing this activity.
                if (status_code==1001 || status_code==1002) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                CustomToast.Make(context,msg!=null && msg.length()>0?msg:"Unable to process, Please try again.");
            }
        }
    }

    /**
     * Sends a report for one question: the selected reasons as a pipe-separated code string plus
     * the free-text message.
     */
    private class RemarkTask extends AsyncTask <Void ,Void , Void>
    {
        ProgressDialog dialog;
        boolean status=false;
        String msg;
        BookmarkDataModel solutionmodell;
        String message;
        String subjects="";
        Dialog parent_dialog;
        public RemarkTask(BookmarkDataModel solutionmodell,String message,Dialog dialog)
        {
            this.solutionmodell=solutionmodell;
            this.message=message;
            this.parent_dialog=dialog;
            // Codes are read from reportSubjectModel when the task is built, at submit time. Each
            // set flag appends its number and a pipe in fixed order from 1 to 6; for example,
            // sp_checked and mi_checked set give "1|4|", with a trailing pipe.
            if(reportSubjectModel.sp_checked)
            {
                subjects=subjects+"1|";
            }
            if(reportSubjectModel.iq_checked)
            {
                subjects=subjects+"2|";
            }
            if(reportSubjectModel.ia_checked)
            {
                subjects=subjects+"3|";
            }
            if(reportSubjectModel.mi_checked)
            {
                subjects=subjects+"4|";
            }
            if(reportSubjectModel.wgt_checked)
            {
                subjects=subjects+"5|";
            }
            if(reportSubjectModel.oi_checked)
            {
                subjects=subjects+"6|";
            }

        }
        @Override
        protected void onPreExecute() {
            dialog =new ProgressDialog(context);
            dialog.setMessage("Please wait...");
            dialog.setCancelable(false);
            dialog.show();

        }

        @Override
        protected Void doInBackground(Void... params) {
            JSONObject main=new JSONObject();
            try {

                main.put("token",loginModel.token);
                // Body is {"token", "que_id", "subjects", "message"}; only status and msg are read
                // back, with no code check.
                main.put("que_id",solutionmodell.id);
                main.put("subjects",subjects);
                main.put("message",message);

                String response = new HttpManager().executePost(PreferenceHelper.BOOKMARK_REPORT_QUE, main.toString());
                JSONObject jsonObject = new JSONObject(response);

                status=jsonObject.getBoolean("status");
                msg=jsonObject.getString("msg");
            }catch(Exception e){e.printStackTrace();}
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // On success both the progress dialog and the report dialog close; on failure only the
            // progress dialog closes, so the report dialog and its selections remain for another
            // try.
            if(status)
            {
                try
                {
                    if (dialog!=null && dialog.isShowing())
                    {
                        dialog.dismiss();
                    }
                    if (parent_dialog!=null && parent_dialog.isShowing())
                    {
                        parent_dialog.dismiss();
                    }
                    CustomToast.Make(context,msg!=null && msg.length()>0?msg:"Your report has been submitted sucessfully.");


                }catch (Exception e){
                    e.printStackTrace();

                    if (dialog!=null && dialog.isShowing())
                    {
                        dialog.dismiss();
                    }
                    // If dismissing or the toast throws, the exception text is shown instead.
                    CustomToast.Make(context,e.getMessage());
                }

            }
            else
            {
                if (dialog!=null && dialog.isShowing())
                {
                    dialog.dismiss();
                }
                CustomToast.Make(context,msg!=null && msg.length()>0?msg:"Unable to process, Please try again.");
            }
        }
    }
}
