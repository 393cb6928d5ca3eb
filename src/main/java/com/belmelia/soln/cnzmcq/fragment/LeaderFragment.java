/*
 * Shows a paged, searchable leaderboard of students in a pull-to-refresh list, and lets the user
 * add or remove students through buttons on each row. The reload paths (search key, empty-box
 * search button, suggestion pick, swipe, local broadcast, Reload and ReloadOnBack) all follow the
 * same steps: set pageIndex to 0, clear ledgerBoardModels, then start GetTask with the current
 * search text. GetTask posts the token, page and text to the server. On return it either appends
 * rows to the adapter or builds a new adapter, and its pager data sets pageIndex and totalPage,
 * which the scroll listener reads to fetch more pages. AddTask and RemoveTask post single-student
 * changes, flip the row's buttons and send a local broadcast.
 */
package com.belmelia.soln.cnzmcq.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.belmelia.soln.cnzmcq.LoginActivity;
import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.activity.FullImageActivity;
import com.belmelia.soln.cnzmcq.activity.ViewProfileActivity;
import com.belmelia.soln.cnzmcq.adapter.Endless;
import com.belmelia.soln.cnzmcq.adapter.LedgerAutocomplete;
import com.belmelia.soln.cnzmcq.adapter.LedgerBoardNewAdapter;
import com.belmelia.soln.cnzmcq.model.LedgerBoardModel;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.other.CustomToast;
import com.belmelia.soln.cnzmcq.other.HttpManager;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.belmelia.soln.cnzmcq.other.Utilities;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the adapter's listener for profile taps and the add and remove buttons; onPostExecute
 * registers it on each new adapter, so the adapter calls back into onProfileClickListener,
 * onAddToStatistics and onRemoveStatistics.
 */
public class LeaderFragment extends Fragment implements LedgerBoardNewAdapter.ProfileClickListener,
        LedgerBoardNewAdapter.AddToStatisticsListener, LedgerBoardNewAdapter.RemoveStatisticsListener {

    private View rootView;
    public AutoCompleteTextView txt_search;
    private ImageView btn_search;
    private LoginModel loginModel;
    private ArrayList<LedgerBoardModel> ledgerBoardModels;
    private LedgerBoardNewAdapter ledgerBoardAdapter;
    private SwipeRefreshLayout swipe_refresh_layout;
    private ListView txt_ledger;
    /**
     * True until the first GetTask reaches the end of onPostExecute, whether it succeeded or
     * failed. It keeps the scroll listener from paging early and makes onPreExecute start the
     * refresh spinner itself.
     */
    private boolean isFirstLoad = true;
    /**
     * Set in GetTask's constructor and cleared at the end of its onPostExecute. While it is true,
     * the search key, swipe, empty-box search button, scroll and broadcast handlers return without
     * starting a request.
     */
    private boolean isLoading = false;
    /**
     * Holds the page of the current or last request. Reset paths set it to 0 and onPreExecute adds
     * 1, so a fresh load asks for page 1. The server's current_page then overwrites it, and a
     * failed request subtracts 1 again.
     */
    private int pageIndex = 0;
    /**
     * Holds the total pages from the last successful response. onLoadMore fetches only while
     * pageIndex is below it, so before any response (0) no paging happens.
     */
    private int totalPage = 0;
    /**
     * False at start and after a broadcast reset, and true once any GetTask completes.
     * onPreExecute shows the progress dialog only when this field and isFirstLoad are both true.
     */
    boolean showLoader = false;
    /**
     * Set in doInBackground from whether the search text was non-empty. The text watcher reads it
     * to decide whether emptying the box should reload the full list.
     */
    private boolean isSearched = false;
    /**
     * Avatar URL and name of the student in the most recent profile dialog, read later when that
     * dialog's image area is tapped.
     */
    public String full_avtar,stud_name;
    private LedgerAutocomplete ledgerAutocomplete;
    /**
     * Rounded Picasso transformation, rebuilt each time a profile dialog with an avatar is opened.
     */
    Transformation transformation;

    /**
     * With no stored login it starts the login screen, and setup still continues. Then it wires
     * the views in Init, registers for the two ledger-update broadcasts and starts the first page
     * load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_leader, container, false);
        loginModel= PreferenceHelper.isLogin(getActivity());
        if (loginModel==null){
            Intent intent=new Intent(getActivity(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        Init();
        // Keeps the soft keyboard hidden when the screen opens, even though the search box is on
        // screen.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.belmelia.soln.cnzmcq.LedgerUpdateAddStudent");
        intentFilter.addAction("com.belmelia.soln.cnzmcq.LedgerUpdateRemoveStudent");
        // Registered here and unregistered in onDestroyView, so broadcasts are handled only while
        // the fragment's view exists.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, intentFilter);

        // Init must have run: GetTask reads txt_search, and its onPostExecute uses
        // swipe_refresh_layout and txt_ledger.
        new GetTask().execute(txt_search.getText().toString());
        return rootView;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroyView();
    }

    /**
     * Finds the views and attaches every listener: search key, suggestions, text changes,
     * search/clear button, pull-to-refresh, endless scroll and row taps. It must run before any
     * GetTask because the handlers and the task share these view fields.
     */
    private void Init(){
        txt_search = (AutoCompleteTextView) rootView.findViewById(R.id.txt_search);
        // The suggestion adapter is given the login model along with the activity; picking one of
        // its items starts a search further below.
        ledgerAutocomplete = new LedgerAutocomplete(getActivity(),loginModel,getActivity(), android.R.layout.simple_dropdown_item_1line);
        txt_search.setAdapter(ledgerAutocomplete);

        // A failure to apply the typeface only prints a trace and lets setup go on.
        try {
            txt_search.setTypeface(Utilities.HelveticaSemiBold);
        } catch (Exception e) {
            e.printStackTrace();
        }

        btn_search = (ImageView) rootView.findViewById(R.id.btn_search);

        // The keyboard's search key runs a new search from page one with the box's text. Other
        // editor actions return false and are left to the system.
        txt_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Returning true while a request runs consumes the key press without starting
                    // a second request.
                    if (isLoading) {
                        return true;
                    }
                    Utilities.hideKeyboard(getActivity());
                    if (PreferenceHelper.isOnline(getActivity())){
                        // The spinner is started here because onPreExecute starts it only on the
                        // first load.
                        if (swipe_refresh_layout!=null && !swipe_refresh_layout.isRefreshing()) {
                            swipe_refresh_layout.setRefreshing(true);
                        }
                        // Set to 0 so onPreExecute moves it to 1. Emptying the list also makes
                        // onPostExecute build a fresh adapter instead of appending to the old
                        // rows.
                        pageIndex = 0;
                        if (ledgerBoardModels != null) {
                            ledgerBoardModels.clear();
                        } else {
                            ledgerBoardModels = new ArrayList<>();
                        }
                        if (ledgerBoardAdapter != null) {
                            ledgerBoardAdapter.notifyDataSetChanged();
                        }

                        new GetTask().execute(txt_search.getText().toString());
                    }else {
                        CustomToast.Make(getActivity(),PreferenceHelper.NO_INTERNET);
                    }


                    return true;
                }
                return false;
            }
        });

        // Switches the button icon between clear and search as the text becomes non-empty or
        // empty. The icon itself decides nothing; the button's click handler checks the text
        // length.
        txt_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length()>0){
                    if (getActivity().getResources().getDrawable(R.drawable.search_close)==btn_search.getDrawable()){
                        return;
                    }
                    btn_search.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.search_close));
                }else {

                    // Clearing a searched text reloads the full list
                    if (isSearched&& s.toString().length()<=0){
                        // With the box empty, callOnClick reaches the button's empty-text branch,
                        // which resets the page and runs GetTask with no search text.
                        btn_search.callOnClick();
                    }
                    if (getActivity().getResources().getDrawable(R.drawable.sericon)==btn_search.getDrawable()){
                        return;
                    }
                    btn_search.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.sericon));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        swipe_refresh_layout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipe_refresh_layout.setColorSchemeColors(Color.BLUE, Color.YELLOW, Color.BLUE);
        txt_ledger = (ListView) rootView.findViewById(R.id.txt_ledger);


        // Pull-to-refresh reloads from page one with the current search text. While offline it
        // stops the spinner the gesture started and shows a toast.
        swipe_refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Returning here leaves the gesture's spinner running; the running request's
                // onPostExecute stops it.
                if (isLoading) {
                    return;
                }
                if (PreferenceHelper.isOnline(getActivity())){
                    pageIndex = 0;
                    if (ledgerBoardModels != null) {
                        ledgerBoardModels.clear();
                    } else {
                        ledgerBoardModels = new ArrayList<>();
                    }
                    if (ledgerBoardAdapter != null) {
                        ledgerBoardAdapter.notifyDataSetChanged();
                    }

                    new GetTask().execute(txt_search.getText().toString());
                }else {
                    swipe_refresh_layout.setRefreshing(false);
                    CustomToast.Make(getActivity(),PreferenceHelper.NO_INTERNET);
                }

            }
        });

        // Picking a suggestion puts it into the box, and the box's text is then searched at once
        // from page one.
        txt_search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (PreferenceHelper.isOnline(getActivity())){
                    if (swipe_refresh_layout!=null && !swipe_refresh_layout.isRefreshing()) {
                        swipe_refresh_layout.setRefreshing(true);
                    }
                    pageIndex = 0;
                    if (ledgerBoardModels != null) {
                        ledgerBoardModels.clear();
                    } else {
                        ledgerBoardModels = new ArrayList<>();
                    }
                    if (ledgerBoardAdapter != null) {
                        ledgerBoardAdapter.notifyDataSetChanged();
                    }

                    new GetTask().execute(txt_search.getText().toString());
                }else {
                    CustomToast.Make(getActivity(),PreferenceHelper.NO_INTERNET);
                }
            }
        });
        // Acts as a clear button when the box has text, and as a search/reload button when it is
        // empty. Clearing fires the text watcher, which clicks this button again after a search so
        // the empty branch reloads the full list.
        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (txt_search.getText().toString().length()>0){
                    txt_search.setText("");
                    btn_search.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.sericon));
                }else {
                    if (isLoading) {
                        return;
                    }
                    // The keyboard is hidden only when the last request was not a search, so a
                    // reload started by the watcher after clearing a searched box leaves the
                    // keyboard as it is.
                    if (!isSearched){
                        Utilities.hideKeyboard(getActivity());
                    }
                    if (PreferenceHelper.isOnline(getActivity())){
                        if (swipe_refresh_layout!=null && !swipe_refresh_layout.isRefreshing()) {
                            swipe_refresh_layout.setRefreshing(true);
                        }
                        pageIndex = 0;
                        if (ledgerBoardModels != null) {
                            ledgerBoardModels.clear();
                        } else {
                            ledgerBoardModels = new ArrayList<>();
                        }
                        if (ledgerBoardAdapter != null) {
                            ledgerBoardAdapter.notifyDataSetChanged();
                        }
                        new GetTask().execute(txt_search.getText().toString());
                    }else {
                        CustomToast.Make(getActivity(),PreferenceHelper.NO_INTERNET);
                    }

                }


            }
        });

        // The Endless listener's onLoadMore fetches the next page; onScrollEvent has no work here.
        txt_ledger.setOnScrollListener(new Endless() {
            @Override
            public void onScrollEvent() {
            }
            @Override
            public void onLoadMore(int page, int totalItemCount) {
                boolean isCallLoadMore = false;
                // Paging continues while pageIndex < totalPage, using the values from the last
                // response. isFirstLoad blocks this until the first page has come back, and
                // isLoading drops scroll events while a request is in flight.
                if (pageIndex < totalPage) {
                    isCallLoadMore = true;
                }
                // Example: after page 1 of 3 has loaded, pageIndex is 1 and totalPage is 3, so the
                // call goes ahead and onPreExecute asks for page 2. Once page 3 is back, 3 < 3
                // fails and paging stops.
                if (isCallLoadMore && !isLoading && !isFirstLoad) {
                    // When offline, scroll events are dropped without a toast.
                    if (PreferenceHelper.isOnline(getActivity())){
                        new GetTask().execute(txt_search.getText().toString());
                    }
                }
            }
        });
        txt_ledger.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row tap opens that student's profile by id. The lookup is wrapped so any
                // exception only prints a trace.
                if (ledgerBoardAdapter == null) {
                    return;
                }
                try {
                    final LedgerBoardModel model = ledgerBoardAdapter.getItem(position);
                    if (model == null) {
                        return;
                    }
                    if (PreferenceHelper.isOnline(getActivity())){
                        Intent intent = new Intent(getActivity(), ViewProfileActivity.class);
                        intent.putExtra("student_id", model.id);
                        startActivity(intent);
                    }else {
                        CustomToast.Make(getActivity(),PreferenceHelper.NO_INTERNET);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Shows the cursor once the box is tapped.
        txt_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txt_search.setCursorVisible(true);
            }
        });
    }

    /**
     * Reloads page one when a local broadcast says a student was added or removed. Both actions
     * run the same reset, set showLoader false so no progress dialog appears, and start the
     * spinner directly. Broadcasts that arrive while offline or during a request are ignored, not
     * queued.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // The receiver can fire after the fragment detaches, and every step below needs the
            // activity.
            if (getActivity()==null){
                return;
            }
            if (isLoading) {
                return;
            }
            if (action.equalsIgnoreCase("com.belmelia.soln.cnzmcq.LedgerUpdateAddStudent")){
                if (PreferenceHelper.isOnline(getActivity())){
                    showLoader = false;
                    pageIndex = 0;
                    if (ledgerBoardModels != null) {
                        ledgerBoardModels.clear();
                    } else {
                        ledgerBoardModels = new ArrayList<>();
                    }
                    if (ledgerBoardAdapter != null) {
                        ledgerBoardAdapter.notifyDataSetChanged();
                    }
                    swipe_refresh_layout.setRefreshing(true);
                    new GetTask().execute(txt_search.getText().toString());
                }
            }
            if (action.equalsIgnoreCase("com.belmelia.soln.cnzmcq.LedgerUpdateRemoveStudent")){
                if (PreferenceHelper.isOnline(getActivity())){
                    showLoader = false;
                    pageIndex = 0;
                    if (ledgerBoardModels != null) {
                        ledgerBoardModels.clear();
                    } else {
                        ledgerBoardModels = new ArrayList<>();
                    }
                    if (ledgerBoardAdapter != null) {
                        ledgerBoardAdapter.notifyDataSetChanged();
                    }
                    swipe_refresh_layout.setRefreshing(true);
                    new GetTask().execute(txt_search.getText().toString());
                }
            }
        }
    };

    /**
     * Shows a dialog with the student's name and picture. An avatar URL longer than one character
     * is loaded rounded by Picasso, and tapping the image area then opens FullImageActivity;
     * otherwise the default avatar is shown. Tapping the dialog's layout opens the student's
     * profile when online.
     */
    @Override
    public void onProfileClickListener(final LedgerBoardModel ledgerBoardModel) {
        if (ledgerBoardModel==null){
            return;
        }
        final AlertDialog imageDialog = new AlertDialog.Builder(getActivity()).create();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout =null;
        Window window = imageDialog.getWindow();
        imageDialog.setCancelable(true);
        imageDialog.setCanceledOnTouchOutside(true);
        // The transparent window background lets only the inflated layout show.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        layout = LayoutInflater.from(getActivity()).inflate(R.layout.custom_fullimage_dialog, null, false);

      final ImageView image  = (ImageView) layout.findViewById(R.id.fullimage);
        final LinearLayout layMain = (LinearLayout) layout.findViewById(R.id.imagelay);

        final TextView txt_full_name = (TextView) layout.findViewById(R.id.txt_full_name);

        txt_full_name.setText(ledgerBoardModel.name);

        if (ledgerBoardModel.avtar!=null && ledgerBoardModel.avtar.length()>1){

        // Kept in fields because the click listener below reads them later, after this method
        // returns; opening another dialog overwrites them.
        full_avtar=ledgerBoardModel.avtar;
        stud_name=ledgerBoardModel.name;
        transformation = new RoundedTransformationBuilder().build();
        Picasso.with(getActivity()).load(Uri.parse(ledgerBoardModel.avtar)).transform(transformation).into(image);

        // Both branches set the layout before show, so the dialog opens with the inflated view.
        imageDialog.setView(layout);
        imageDialog.show();


            layMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),FullImageActivity.class);
                    intent.putExtra("FullAvtar",full_avtar);
                    intent.putExtra("StudName",stud_name);
                    imageDialog.dismiss();
                    startActivity(intent);

                }
            });



        }else {
        image.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.default_avatar));
            imageDialog.setView(layout);
            imageDialog.show();

        }

        // Tapping the layout closes the dialog and opens the profile. When offline the dialog
        // stays open and a toast is shown.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                if (PreferenceHelper.isOnline(getActivity())){
                    imageDialog.dismiss();

                    Intent intent = new Intent(getActivity(),ViewProfileActivity.class);
                    intent.putExtra("student_id",ledgerBoardModel.id);
                    startActivity(intent);

                }else {
                    CustomToast.Make(getActivity(),PreferenceHelper.NO_INTERNET);
                }


            }
        });


    }

    /**
     * Loads one ledger page for the given search text. The constructor sets isLoading,
     * onPreExecute advances pageIndex, doInBackground posts the request and keeps the parsed
     * status, code, message and data, and onPostExecute applies the page or shows an error dialog.
     * At the end it clears isLoading and isFirstLoad.
     */
    private class GetTask extends AsyncTask<String, Void, Void> {
        JSONObject data;
        ProgressDialog progressDialog;
        boolean status = false;
        int status_code = 0;
        String msg = "";

        /**
         * isLoading is set on the UI thread as soon as the task is created, so the guard is
         * already up by the time the calling handler returns.
         */
        public GetTask() {
            super();
            isLoading = true;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Each request asks for the page after pageIndex: 0 after a reset gives page 1, and 1
            // after the first page gives page 2.
            pageIndex = pageIndex + 1;
            // After the first load, the handlers that need the spinner start it themselves.
            if (isFirstLoad) {
                if(swipe_refresh_layout!=null) {
                    swipe_refresh_layout.setRefreshing(true);
                }
            }
            if (showLoader) {
                if (isFirstLoad) {
                 progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
                }
            }


        }

        /**
         * Runs off the main thread. Any failure in building, sending or parsing is caught and
         * printed, leaving status false so onPostExecute shows the error dialog.
         */
        protected Void doInBackground(String... params) {
            // params[0] must not be null; empty text asks for the unfiltered ledger.
            if (params[0].length() > 0) {
                isSearched = true;
            } else {
                isSearched = false;
            }
            String post_data = "";
            JSONObject object = new JSONObject();
            try {
                object.put("token", loginModel.token);
                object.put("page_index", pageIndex);
                object.put("search_txt", params[0]);
                HttpManager httpManager = new HttpManager();
                post_data = httpManager.executePost(PreferenceHelper.LEDGER_BOARD,
                        object.toString());
                JSONObject jsonMain = new JSONObject(post_data);
                status = jsonMain.getBoolean("status");
                status_code = jsonMain.getInt("code");
                msg = jsonMain.getString("msg");
                // The data field comes back as a string inside the response and is parsed a second
                // time into its own object.
                String result = jsonMain.getString("data");
                data = new JSONObject(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // If the fragment has detached, the result is dropped without touching any view.
            if (getActivity()==null){
                return;
            }

            // From here on a GetTask may show the progress dialog, but only while isFirstLoad is
            // still true.
            showLoader = true;
            if(swipe_refresh_layout!=null) {
                if (swipe_refresh_layout.isRefreshing()) {
                    swipe_refresh_layout.setRefreshing(false);
                }
            }
            if (status) {
                try {
                    // The server's current_page replaces the locally incremented pageIndex, and
                    // total_pages sets the limit the scroll listener checks.
                    final JSONObject pagerObject = data.getJSONObject("pager");
                    if (pagerObject!=null){
                        pageIndex = pagerObject.getInt("current_page");
                        totalPage = pagerObject.getInt("total_pages");
                    }
                    // Each ledger entry must carry every key read below. A missing or mistyped key
                    // throws, none of this page's rows are added, and the catch shows the
                    // exception message.
                    ArrayList<LedgerBoardModel> mData = new ArrayList();
                    JSONArray jsonArray = data.getJSONArray("ledgers");
                    for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                        LedgerBoardModel modelData = new LedgerBoardModel();
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        modelData.avtar = jsonObject.getString("avtar");
                        modelData.id = jsonObject.getString("id");
                        modelData.name = jsonObject.getString("name");
                        modelData.rank_no = jsonObject.getLong("rank_no");
                        modelData.best_score = jsonObject.getString("best_score");
                        modelData.is_friend = jsonObject.getBoolean("is_friend");
                        modelData.is_self = jsonObject.getBoolean("is_self");
                        modelData.ques = jsonObject.getLong("ques");
                        modelData.online = jsonObject.getBoolean("online");
                        mData.add(modelData);
                    }
                    // Append to the existing list, or build a new adapter when the list was reset
                    if (ledgerBoardAdapter != null && (ledgerBoardModels == null || ledgerBoardModels.size() > 0)) {
                        ledgerBoardAdapter.addNewElements(mData);
                        ledgerBoardAdapter.notifyDataSetChanged();
                    } else {
                        // Reached on the first load, when no adapter exists, or after a reset left
                        // ledgerBoardModels empty. The new rows fill a fresh list, and a new
                        // adapter with this fragment as its listener is attached to the ListView.
                        ledgerBoardModels = new ArrayList<>();
                        ledgerBoardModels.clear();
                        if (ledgerBoardAdapter != null) {
                            ledgerBoardAdapter.notifyDataSetChanged();
                        }
                        ledgerBoardModels.addAll(mData);
                        ledgerBoardAdapter = new LedgerBoardNewAdapter(getActivity(), R.layout.ledger_board_item, ledgerBoardModels);
                        ledgerBoardAdapter.setProfileClickListener(LeaderFragment.this);
                        ledgerBoardAdapter.setAddToStatisticsListener(LeaderFragment.this);
                        ledgerBoardAdapter.setRemoveStatisticsListener(LeaderFragment.this);
                        txt_ledger.setAdapter(ledgerBoardAdapter);
                        ledgerBoardAdapter.notifyDataSetChanged();
                        txt_ledger.invalidate();
                    }
                    // Any progress dialog that was shown is closed here, and again in both failure
                    // branches.
                    if (progressDialog != null &&
                            progressDialog.isShowing()){

                        progressDialog.dismiss();
                    }

                } catch (Exception e) {
                    if (progressDialog != null &&
                            progressDialog.isShowing()){

                        progressDialog.dismiss();
                    }
                    e.printStackTrace();
                    // Shows the exception's message as it is, with an OK button that only closes
                    // the dialog.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(e.getMessage());
                    builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                    Button btnOK = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    btnOK.setTextColor(Color.parseColor("#37367C"));

                }
            } else {
                if (progressDialog != null &&
                        progressDialog.isShowing()){

                    progressDialog.dismiss();
                }
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Undoes onPreExecute's increment so the next scroll or retry asks for the same
                // page. For example, a failure while fetching page 2 leaves pageIndex at 1.
                pageIndex = pageIndex - 1;
                // Falls back to a fixed message when the server sent none, including when the call
                // failed before the response was parsed.
                builder.setMessage(msg != null && msg.length() > 0 ? msg : "Unable to process, Please try again.");
                builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Codes 1001 and 1002 send the user to a fresh login screen once OK is
                        // tapped; other codes only close the dialog.
                        if (status_code == 1001 || status_code == 1002) {
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
                Button btnOK = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                btnOK.setTextColor(Color.parseColor("#37367C"));

            }
            // Reached after success and after both failure branches, so loading can resume and the
            // first-load handling ends after one attempt.
            isLoading = false;
            isFirstLoad = false;
        }
    }

    /**
     * Blocks a second add while one is pending. onPreExecute sets it synchronously during execute,
     * and onPostExecute clears it.
     */
    private boolean addInProcess = false;
    @Override
    public void onAddToStatistics(LedgerBoardModel ledgerBoardModel, final View holder) {
        if (addInProcess) {
            return;
        }
        new AddTask(holder).execute(ledgerBoardModel.id);
    }

    /**
     * Posts one student id to the add endpoint and reads back status, code and message. Any
     * exception leaves status false, which leads to the default failure toast.
     */
    private class AddTask extends AsyncTask<String, Void, Void> {
        boolean status = false;
        int status_code = 0;
        String msg = "";
        View holder ;
        public AddTask(View holder) {
            this.holder = holder;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            addInProcess = true;
        }

        protected Void doInBackground(String... params) {
            String post_data = "";
            JSONObject object = new JSONObject();
            try {
                object.put("token", loginModel.token);
                object.put("subject_id", "");
                object.put("user_id", params[0]);
                HttpManager httpManager = new HttpManager();
                post_data = httpManager.executePost(PreferenceHelper.SUBJECT_STUDENT_ADDNEW,
                        object.toString());
                JSONObject jsonMain = new JSONObject(post_data);
                status = jsonMain.getBoolean("status");
                status_code = jsonMain.getInt("code");
                msg = jsonMain.getString("msg");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (getActivity()==null){
                return;
            }

            // Cleared before the result is checked, so a failed add can be tried again.
            addInProcess = false;
            if (status) {
                // The swap is wrapped so that a holder without these layouts only prints a trace.
                if (holder != null) {
                    try {
                        LinearLayout layout =  (LinearLayout) holder.findViewById(R.id.layout_add);

                        LinearLayout layout1 =  (LinearLayout) holder.findViewById(R.id.layout_remove);
                        layout1.setVisibility(View.VISIBLE);

                        layout.setVisibility(View.GONE);


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Tells other local receivers that a student was added. This fragment's own
                // receiver listens for differently named actions.
                Intent intent = new Intent("com.belmelia.soln.cnzmcq.LedgerAddStudent");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            } else {
                CustomToast.Make(getActivity(), msg !=
                        null && msg.length() > 0 ? msg : "Unable to process, Please try again.");
            }

        }
    }

    /**
     * Same guard as addInProcess, but for removal. The two flags are separate, so an add and a
     * remove can be pending together.
     */
    private boolean removeInProcess = false;
    @Override
    public void onRemoveStatistics(LedgerBoardModel ledgerBoardModel, final View holder) {
        if (removeInProcess) {
            return;
        }
        new RemoveTask(holder).execute(ledgerBoardModel.id);
    }

    /**
     * Mirrors AddTask for the remove endpoint: on success it hides the row's remove button, shows
     * its add button and broadcasts the removal.
     */
    private class RemoveTask extends AsyncTask<String, Void, Void> {
        boolean status = false;
        int status_code = 0;
        String msg = "";
        View holder ;
        public RemoveTask(View holder) {
            this.holder = holder;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            removeInProcess = true;
        }

        protected Void doInBackground(String... params) {
            String post_data = "";
            JSONObject object = new JSONObject();
            try {
                object.put("token", loginModel.token);
                object.put("subject_id", "");
                object.put("user_id", params[0]);
                HttpManager httpManager = new HttpManager();
                post_data = httpManager.executePost(PreferenceHelper.SUBJECT_STUDENT_REMOVE,
                        object.toString());
                JSONObject jsonMain = new JSONObject(post_data);
                status = jsonMain.getBoolean("status");
                status_code = jsonMain.getInt("code");
                msg = jsonMain.getString("msg");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (getActivity()==null){
                return;
            }


            // Cleared before the result is checked, so a failed removal can be tried again.
            removeInProcess = false;

            if (status) {
                if (holder != null) {
                    try {
                        LinearLayout layout =  (LinearLayout) holder.findViewById(R.id.layout_add);

                        LinearLayout layout1 =  (LinearLayout) holder.findViewById(R.id.layout_remove);
                        layout1.setVisibility(View.GONE);

                        layout.setVisibility(View.VISIBLE);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Intent intent = new Intent("com.belmelia.soln.cnzmcq.LedgerRemoveStudent");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            } else {
                CustomToast.Make(getActivity(), msg !=
                        null && msg.length() > 0 ? msg : "Unable to process, Please try again.");
            }
        }
    }

    /**
     * Returns to the unfiltered ledger: hides the keyboard, empties the box, restores the search
     * icon and reloads page one with empty text.
     */
    public void ReloadOnBack(){
        swipe_refresh_layout.setRefreshing(true);
        Utilities.hideKeyboard(getActivity());
        // Without this, emptying the box makes the text watcher start a reload of its own too.
        isSearched = false;
        txt_search.setText("");
        btn_search.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.sericon));
        pageIndex = 0;
        if (ledgerBoardModels != null) {
            ledgerBoardModels.clear();
        } else {
            ledgerBoardModels = new ArrayList<>();
        }
        if (ledgerBoardAdapter != null) {
            ledgerBoardAdapter.notifyDataSetChanged();
        }
        new GetTask().execute(txt_search.getText().toString());

    }

    /**
     * Reloads page one and keeps the current search text, doing nothing when detached. Unlike
     * ReloadOnBack, it leaves the keyboard and the search box untouched.
     */
    public void Reload(){
        if (getActivity()==null){
            return;
        }
        swipe_refresh_layout.setRefreshing(true);
        pageIndex = 0;
        if (ledgerBoardModels != null) {
            ledgerBoardModels.clear();
        } else {
            ledgerBoardModels = new ArrayList<>();
        }
        if (ledgerBoardAdapter != null) {
            ledgerBoardAdapter.notifyDataSetChanged();
        }

        new GetTask().execute(txt_search.getText().toString());
    }
}
