/*
 * Shows the user's test series as an expandable list of subjects, each holding purchasable series,
 * split into two tabs that come from the "told" and "tnew" arrays of one server response. GetTask
 * posts the stored login token and parses both arrays into oldModel and newModel along with the
 * cart item count. LoadData then builds a fresh adapter from whichever list loadOld selects. Row
 * callbacks from the adapter open a purchased series, send a cart toggle through AddOrRemove, or
 * fetch HTML details through ViewInfo, each posting off the UI thread and updating shared fields
 * in onPostExecute. A local broadcast for a removed cart item clears in_cart in the cached lists
 * and lowers the badge count.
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
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.belmelia.soln.cnzmcq.LoginActivity;
import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.activity.CartActivity;
import com.belmelia.soln.cnzmcq.activity.FullImageActivity;
import com.belmelia.soln.cnzmcq.activity.TestSeriesNewActivity;
import com.belmelia.soln.cnzmcq.adapter.SubjectExpandableListAdapter;
import com.belmelia.soln.cnzmcq.model.CartData;
import com.belmelia.soln.cnzmcq.model.CartItem;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.model.SeriesProductsModel;
import com.belmelia.soln.cnzmcq.model.SeriesSubjectModel;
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
 * Implements the four adapter callback interfaces; LoadData registers this fragment on every new
 * adapter, so every row tap comes back to the on... methods below.
 */
public class TestSeriesFragment extends Fragment implements SubjectExpandableListAdapter.CartButtonAction,
                                        SubjectExpandableListAdapter.TestSeriesInfo,
                                        SubjectExpandableListAdapter.BuyNowAction,
                                        SubjectExpandableListAdapter.AvtarClick{

    /**
     * Inflated layout for this fragment; Init looks up every view from it, so it must be assigned
     * before Init runs.
     */
    private View root;
    /**
     * Labels that only receive typefaces in Init.
     */
    private TextView lbl_subject, lbl_syllabus, lbl_syllabus_old, lbl_syllabus_new;
    /**
     * old_layout and new_layout act as the two tab buttons; their backgrounds are swapped to mark
     * which tab is active.
     */
    private LinearLayout old_layout, new_layout, old_press_change, new_press_change;

    private SwipeRefreshLayout swipe_refresh_layout;
    private ExpandableListView subject_expnadable_listview;

    /**
     * Cart badge container, its open button and its count text; UpdateCartButton shows the
     * container only while itemCount is above zero.
     */
    private RelativeLayout layout_cart_item;
    private ImageView btn_go_cart;
    private TextView txt_item_count;

    /**
     * Stored session read in onCreateView; its token is sent with every request made here.
     */
    private LoginModel loginModel;
    /**
     * isLoading blocks pull-to-refresh from starting a second GetTask while one runs; isFirstLoad
     * makes GetTask show the refresh spinner itself only for the first fetch.
     */
    private boolean isLoading = false, isFirstLoad = true;
    /**
     * Set to true only in GetTask.onPostExecute, at the same point where isFirstLoad becomes
     * false; onPreExecute shows the progress dialog only when both are true.
     */
    boolean showLoader = false;
    /**
     * Cart size taken from the "items" value of the list and cart responses, lowered by one for
     * each removal broadcast, and shown on the badge.
     */
    private int itemCount = 0;

    /**
     * Parsed subjects for the two tabs. AddOrRemove and the receiver change their in_cart flags in
     * place, so switching tabs or calling LoadData shows those changes without a new request.
     */
    private ArrayList<SeriesSubjectModel> oldModel;
    private ArrayList<SeriesSubjectModel> newModel;

    private SubjectExpandableListAdapter expandableListAdapter;
    /**
     * Last tapped row view. AttachBackground turns it grey, and endOnRunnable or onResume turns it
     * back to white.
     */
    private View row;
    /**
     * Handler that resets the row colour. Each tap replaces it, and onDestroy removes its pending
     * reset.
     */
    private Handler endOn;
    /**
     * False shows newModel, which is the default tab; true shows oldModel.
     */
    private boolean loadOld = false;
    /**
     * True from the AddOrRemove constructor until its onPostExecute, so the cart and buy-now
     * callbacks ignore taps while a cart request is in flight.
     */
    private boolean addRemoveInWork = false;

    /**
     * When no login is stored, this starts LoginActivity with the task cleared but does not return
     * early, so Init still runs and starts the first fetch.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_test_series, container, false);

        loginModel = PreferenceHelper.isLogin(getActivity());

        if (loginModel == null) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

        Init();
        // Keeps the soft keyboard hidden while this screen is showing.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return root;
    }

    /**
     * Binds views, wires the tab, refresh and cart listeners, creates the two empty lists,
     * registers the removal receiver and finally starts the first GetTask. The lists must exist
     * before any GetTask or broadcast fills or reads them.
     */
    private void Init() {
        lbl_subject = (TextView) root.findViewById(R.id.lbl_subject);
        lbl_syllabus = (TextView) root.findViewById(R.id.lbl_syllabus);
        lbl_syllabus_old = (TextView) root.findViewById(R.id.lbl_old);
        lbl_syllabus_new = (TextView) root.findViewById(R.id.lbl_new);

        old_layout = (LinearLayout) root.findViewById(R.id.old_layout);
        new_layout = (LinearLayout) root.findViewById(R.id.new_layout);
        old_press_change = (LinearLayout) root.findViewById(R.id.old_press_change);
        new_press_change = (LinearLayout) root.findViewById(R.id.new_press_change);

        swipe_refresh_layout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_refresh_layout);
        // Colours cycled by the pull-to-refresh spinner.
        swipe_refresh_layout.setColorSchemeColors(Color.BLUE, Color.YELLOW, Color.BLUE);

        subject_expnadable_listview = (ExpandableListView) root.findViewById(R.id.expandable_listview);

        layout_cart_item = (RelativeLayout) root.findViewById(R.id.layout_cart_item);
        btn_go_cart = (ImageView) root.findViewById(R.id.btn_go_cart);
        txt_item_count = (TextView) root.findViewById(R.id.txt_item_count);

        // The badge stays hidden until a response reports items above zero.
        layout_cart_item.setVisibility(View.GONE);

        btn_go_cart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the cart icon does nothing while the count is zero, and only shows the
                // offline toast when there is no connection.
                if (itemCount > 0) {
                    if (PreferenceHelper.isOnline(getActivity())) {
                        Intent intent = new Intent(getActivity(), CartActivity.class);
                        startActivity(intent);
                    } else {
                        CustomToast.Make(getActivity(), PreferenceHelper.NO_INTERNET);
                    }
                }
            }
        });

        // Typefaces come from static fields in Utilities; the catch lets the rest of Init continue
        // if applying them throws.
        try {
            lbl_subject.setTypeface(Utilities.HelveticaRoman);
            lbl_syllabus.setTypeface(Utilities.HelveticaSemiBold);
            lbl_syllabus_old.setTypeface(Utilities.HelveticaSemiBold);
            lbl_syllabus_new.setTypeface(Utilities.HelveticaSemiBold);
            txt_item_count.setTypeface(Utilities.HelveticaRoman);
        } catch (Exception e) {
            e.printStackTrace();
        }

        old_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when the tab actually changes, so tapping the active tab neither
                // repaints nor rebuilds the adapter. LoadData redraws from the cached list without
                // a network call.
                if (!loadOld) {
                    loadOld = true;
                    old_layout.setBackground(getActivity().getResources().getDrawable(R.drawable.testsyllbusred_bg));
                    new_layout.setBackground(getActivity().getResources().getDrawable(R.drawable.testsyllbusgray_bg));
                    LoadData();
                }
            }
        });

        new_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the old-tab handler: it switches back to the new tab and rebuilds from
                // newModel.
                if (loadOld) {
                    loadOld = false;
                    old_layout.setBackground(getActivity().getResources().getDrawable(R.drawable.testsyllbusgray_bg));
                    new_layout.setBackground(getActivity().getResources().getDrawable(R.drawable.testsyllbusred_bg));
                    LoadData();
                }
            }
        });

        swipe_refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull while a fetch is running is ignored. When offline, the spinner is stopped
                // here because no task will be started to stop it.
                if (!isLoading) {
                    if (PreferenceHelper.isOnline(getActivity())) {
                        Utilities.hideKeyboard(getActivity());
                        new GetTask().execute();
                    } else {
                        swipe_refresh_layout.setRefreshing(false);
                        CustomToast.Make(getActivity(), PreferenceHelper.NO_INTERNET);
                    }
                }
            }
        });

        // Created once and reused. GetTask clears and refills these same instances, so code
        // holding the references sees the new content.
        oldModel = new ArrayList<SeriesSubjectModel>();
        newModel = new ArrayList<SeriesSubjectModel>();

        // Pairs with the unregister call in onDestroyView. Init runs from onCreateView, so each
        // view lifetime registers once.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("com.belmelia.soln.cnzmcq.CartItemRemoved"));

        // First fetch, started only after all views, listeners and lists exist, since
        // onPostExecute uses all of them.
        new GetTask().execute();
    }

    /**
     * Public hook for the host to refetch. Nothing happens when the fragment is detached or
     * offline. It turns the spinner on itself because GetTask.onPreExecute does that only for the
     * first load.
     */
    public void Reload() {
        if (getActivity() != null) {
            if (PreferenceHelper.isOnline(getActivity())) {
                swipe_refresh_layout.setRefreshing(true);
                new GetTask().execute();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            try {
                // Clears any grey highlight left on a row when the user returns from another
                // screen.
                if (row != null) {
                    row.setBackgroundColor(Color.WHITE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The CART_PLACED preference is reset to false before refetching, so one placed cart
            // causes one refresh. When offline, the flag is left set and is checked again on the
            // next resume.
            if (PreferenceHelper.getBooleanPreferenceValue(getActivity(), PreferenceHelper.CART_PLACED)) {
                if (PreferenceHelper.isOnline(getActivity())) {
                    PreferenceHelper.setPreferenceValue(getActivity(), PreferenceHelper.CART_PLACED, false);
                    new GetTask().execute();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Removes the pending colour reset so endOnRunnable does not run after the fragment is
            // destroyed.
            if (endOn != null) {
                endOn.removeCallbacks(endOnRunnable);
                endOn = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        // Unregisters the receiver registered in Init before the view goes away.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroyView();
    }

    /**
     * A purchased series opens TestSeriesNewActivity with its product_id. Otherwise one cart
     * request is sent with goToCart false. The same endpoint handles add and remove, and the
     * returned cart decides which state the row shows.
     */
    @Override
    public void onCartButtonAction(SeriesProductsModel model, View view) {
        AttachBackground(view);

        if (PreferenceHelper.isOnline(getActivity())) {
            if (model.purchased) {
                Intent intent = new Intent(getActivity(), TestSeriesNewActivity.class);
                intent.putExtra("product_id", model.id);
                startActivity(intent);
            } else {
                if (!addRemoveInWork) {
                    AddOrRemove addOrRemove = new AddOrRemove(
                            model.id,
                            view,
                            false);
                    addOrRemove.execute();
                }
            }
        } else {
            CustomToast.Make(getActivity(), PreferenceHelper.NO_INTERNET);
        }
    }

    /**
     * Buy now on a purchased series opens it. On an unpurchased series it sends a cart request
     * only when the series is not already in the cart and no request is pending, then opens the
     * cart on success. If the series is already in the cart, nothing happens.
     */
    @Override
    public void onBuyNowAction(SeriesProductsModel model, View view) {
        AttachBackground(view);

        if (PreferenceHelper.isOnline(getActivity())) {
            if (model.purchased) {
                Intent intent = new Intent(getActivity(), TestSeriesNewActivity.class);
                intent.putExtra("product_id", model.id);
                startActivity(intent);
            } else {
                if (!model.in_cart && !addRemoveInWork) {
                    AddOrRemove addOrRemove = new AddOrRemove(
                            model.id,
                            view,
                            true);
                    addOrRemove.execute();
                }
            }
        } else {
            CustomToast.Make(getActivity(), PreferenceHelper.NO_INTERNET);
        }
    }

    /**
     * Fetches the series description with ViewInfo, which blocks the screen with a progress dialog
     * until the response arrives.
     */
    @Override
    public void onTestSeriesInfo(SeriesProductsModel model, View view) {
        AttachBackground(view);

        if (PreferenceHelper.isOnline(getActivity())) {
            ViewInfo viewInfo = new ViewInfo(model.id);
            viewInfo.execute();
        } else {
            CustomToast.Make(getActivity(), PreferenceHelper.NO_INTERNET);
        }
    }

    /**
     * Marks the tapped row grey and schedules endOnRunnable 200 ms later on a new Handler created
     * on the calling thread. The row is kept in the field so onResume can also reset it.
     */
    private void AttachBackground(View row) {
        try {
            this.row = row;
            this.row.setBackgroundColor(Color.parseColor("#E6E7E8"));

            endOn = new Handler();
            endOn.postDelayed(endOnRunnable, 200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the last tapped row back to white. It goes through runOnUiThread, so it needs the
     * fragment to still be attached when it fires.
     */
    Runnable endOnRunnable = new Runnable() {
        @Override
        public void run() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (row != null) {
                            row.setBackgroundColor(Color.WHITE);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    };

    /**
     * Shows a cancelable dialog with the series name and its avatar. An avtar string longer than
     * one character is loaded through Picasso with a rounded transformation, and tapping the image
     * area opens FullImageActivity. A null avtar, or one of length zero or one, shows the icons34
     * drawable with no tap action.
     */
    @Override
    public void onAvtarClick(SeriesProductsModel model) {

        final AlertDialog imageDialog = new AlertDialog.Builder(getActivity()).create();
        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        Window window = imageDialog.getWindow();
        imageDialog.setCancelable(true);
        imageDialog.setCanceledOnTouchOutside(true);

        // A transparent window background lets only the custom layout's shape show.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        View layout = LayoutInflater.from(getActivity()).inflate(
                R.layout.custom_fullimage_dialog, null, false);

        final ImageView fullimage = (ImageView) layout.findViewById(R.id.fullimage);
        LinearLayout imagelay = (LinearLayout) layout.findViewById(R.id.imagelay);
        TextView txt_full_name = (TextView) layout.findViewById(R.id.txt_full_name);

        txt_full_name.setText(model.name);

        if ((model.avtar != null) && (model.avtar.length() > 1)) {
            // Copied into final locals so the click listener below can read them.
            final String full_avtar = model.avtar;
            final String stud_name = model.name;

            final Transformation transformation = new RoundedTransformationBuilder().build();

            Picasso.with(getActivity()).load(Uri.parse(model.avtar)).transform(transformation).into(fullimage);
            imageDialog.setView(layout);
            imageDialog.show();

            // The listener is attached after show(). It dismisses the small dialog first and then
            // passes the URL and name to the full-screen activity.
            imagelay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imageDialog.dismiss();

                    Intent intent = new Intent(getActivity(), FullImageActivity.class);
                    intent.putExtra("FullAvtar",full_avtar);
                    intent.putExtra("StudName", stud_name);
                    startActivity(intent);
                }
            });
        } else {
            fullimage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icons34));
            imageDialog.setView(layout);
            imageDialog.show();
        }
    }

    /**
     * Fetches the whole test-series listing. The fields carry the parsed result from
     * doInBackground to onPostExecute. Because status starts false, any exception during the
     * request or parsing takes the error branch, and an empty msg there shows the generic retry
     * text.
     */
    private class GetTask extends AsyncTask<Void, Void, Void> {

        boolean status = false;
        int status_code = 0;
        String msg = "";
        JSONObject data;
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Cleared at the end of onPostExecute; while set, pull-to-refresh is ignored.
            isLoading = true;

            if (showLoader && isFirstLoad) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Please wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            // Only the first load turns the spinner on here. Later fetches come from a swipe,
            // which shows its own spinner, or from Reload, which sets it before executing.
            if (isFirstLoad) {
                if (swipe_refresh_layout != null) {
                    swipe_refresh_layout.setRefreshing(true);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {

            JSONObject sendObj = new JSONObject();

            try {
                // The request body is a JSON object holding only the session token.
                sendObj.put("token", loginModel.token);

                HttpManager httpManager = new HttpManager();
                String response = httpManager.executePost(PreferenceHelper.TEST_SERIES_LIST, sendObj.toString());

                // Fields are assigned in order, so a failure partway leaves the earlier ones set.
                // For example, a response with status true but no data object leaves data null and
                // reaches the parsing branch, whose catch shows the exception message.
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
            // Stops before any view or dialog work when the fragment is no longer attached to an
            // activity.
            if (TestSeriesFragment.this.getActivity() == null)
                return;

            showLoader = true;

            // Stops the spinner whatever the outcome.
            if (swipe_refresh_layout != null) {
                if (swipe_refresh_layout.isRefreshing()) {
                    swipe_refresh_layout.setRefreshing(false);
                }
            }

            if (status) {

               try {
                   // The lists are cleared in place. If parsing throws midway, they keep what was
                   // parsed before the failure, and LoadData is skipped, so the previous adapter
                   // stays on screen.
                   oldModel.clear();

                   // Each entry is a subject with id, name and a "series" array. Each series has
                   // id, name, price, purchased, in_cart and avtar.
                   JSONArray reviewArray = data.getJSONArray("told");

                   for (int i = 0; i < reviewArray.length(); i++) {

                       JSONObject obj = reviewArray.getJSONObject(i);

                       SeriesSubjectModel model = new SeriesSubjectModel();
                       model.id = obj.getString("id");
                       model.name = obj.getString("name");

                       model.series = new ArrayList<SeriesProductsModel>();
                       JSONArray seriesArray = obj.getJSONArray("series");
                       for (int j = 0; j < seriesArray.length(); j++) {
                           JSONObject innerObj = seriesArray.getJSONObject(j);
                           SeriesProductsModel productsModel = new SeriesProductsModel();

                           productsModel.id = innerObj.getString("id");
                           productsModel.name = innerObj.getString("name");
                           // The price arrives as a string. A non-numeric value throws
                           // NumberFormatException, which the catch below reports.
                           productsModel.price = Float.parseFloat(innerObj.getString("price"));
                           productsModel.purchased = innerObj.getBoolean("purchased");
                           productsModel.in_cart = innerObj.getBoolean("in_cart");
                           productsModel.avtar = innerObj.getString("avtar");

                           model.series.add(productsModel);
                       }

                       oldModel.add(model);
                   }

                   newModel.clear();

                   // Same parsing for the new tab, read from "tnew".
                   reviewArray = data.getJSONArray("tnew");

                   for (int i = 0; i < reviewArray.length(); i++) {

                       JSONObject obj = reviewArray.getJSONObject(i);

                       SeriesSubjectModel model = new SeriesSubjectModel();
                       model.id = obj.getString("id");
                       model.name = obj.getString("name");

                       model.series = new ArrayList<SeriesProductsModel>();
                       JSONArray seriesArray = obj.getJSONArray("series");
                       for (int j = 0; j < seriesArray.length(); j++) {
                           JSONObject innerObj = seriesArray.getJSONObject(j);
                           SeriesProductsModel productsModel = new SeriesProductsModel();

                           productsModel.id = innerObj.getString("id");
                           productsModel.name = innerObj.getString("name");
                           productsModel.price = Float.parseFloat(innerObj.getString("price"));
                           productsModel.purchased = innerObj.getBoolean("purchased");
                           productsModel.in_cart = innerObj.getBoolean("in_cart");
                           productsModel.avtar = innerObj.getString("avtar");

                           model.series.add(productsModel);
                       }

                       newModel.add(model);
                   }

                   // The cart size comes back with the listing, so the badge is correct right
                   // after a refresh.
                   itemCount = data.getInt("items");

                   // Called only after both lists and itemCount are set, so the adapter and badge
                   // are rebuilt from one consistent response.
                   LoadData();

                   if (progressDialog != null && progressDialog.isShowing()) {
                       progressDialog.dismiss();
                   }
               } catch (Exception e) {
                   if (progressDialog != null && progressDialog.isShowing()) {
                       progressDialog.dismiss();
                   }

                   e.printStackTrace();
                   // Parsing errors are shown as the raw exception message in a single-button
                   // dialog.
                   AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                   builder.setMessage(e.getMessage());
                   builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int which) {
                           dialog.dismiss();
                       }
                   });
                   AlertDialog alert = builder.create();
                   alert.show();
                   Button nbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                   // The button colour is set after show(), once the dialog has created its
                   // buttons.
                   nbutton.setTextColor(Color.parseColor("#37367C"));
               }

            } else {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                if (msg != null && msg.length() > 0) {
                    builder.setMessage(msg);
                } else {
                    builder.setMessage("Unable to process, Please try again.");
                }
                builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // After the dialog closes, codes 1001 and 1002 send the user to
                        // LoginActivity with the task cleared; other codes only close the dialog.
                        if ((status_code == 1001) || (status_code == 1002)) {
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                Button nbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                nbutton.setTextColor(Color.parseColor("#37367C"));

            }

            // Reached by every attached path, so refresh is unblocked and later fetches no longer
            // trigger the first-load spinner.
            isLoading = false;
            isFirstLoad = false;
        }
    }

    /**
     * Copies the active tab's list into a new list and builds a new adapter with all four
     * callbacks pointing here. The list is new but the model objects are shared, so in_cart
     * changes made on oldModel and newModel show after a rebuild. The cart badge is refreshed
     * first.
     */
    private void LoadData() {

        ArrayList<SeriesSubjectModel> filteredModel = new ArrayList<SeriesSubjectModel>();

        if (loadOld) {
            filteredModel.addAll(oldModel);
        } else {
            filteredModel.addAll(newModel);
        }

        UpdateCartButton();
        expandableListAdapter = new SubjectExpandableListAdapter(getActivity(), filteredModel);
        expandableListAdapter.setCartButtonAction(this);
        expandableListAdapter.setTestSeriesInfo(this);
        expandableListAdapter.setBuyNowAction(this);
        expandableListAdapter.setAvtarClick(this);
        // The new adapter replaces the previous one on the list view.
        subject_expnadable_listview.setAdapter(expandableListAdapter);
        expandableListAdapter.notifyDataSetChanged();
        subject_expnadable_listview.invalidate();
    }

    /**
     * Sends one cart toggle for a product and applies the returned cart to the cached lists, the
     * adapter, the tapped row and the badge. goToCart is true only for buy now.
     */
    private class AddOrRemove extends AsyncTask<Void, Void, Void> {

        boolean status = false;
        int status_code = 0;
        String msg = "";
        JSONObject data;
        String productID;
        View view;
        boolean goToCart = false;

        /**
         * The in-flight flag is set here, on the calling thread before execute(), so a second tap
         * made before the task starts is already blocked.
         */
        public AddOrRemove(String productID, View view, boolean go) {
            addRemoveInWork = true;
            this.productID = productID;
            this.view = view;
            this.goToCart = go;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            JSONObject sendObj = new JSONObject();

            try {
                // The body holds the token and product_id, sent to TEST_SERIES_TOCART. The
                // response carries the full cart and its totals.
                sendObj.put("token", loginModel.token);
                sendObj.put("product_id", productID);
                HttpManager httpManager = new HttpManager();
                String response = httpManager.executePost(PreferenceHelper.TEST_SERIES_TOCART, sendObj.toString());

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
            // Cleared before the attachment check, so a cart request can be sent again even if
            // this result is dropped.
            addRemoveInWork = false;
            if (TestSeriesFragment.this.getActivity() == null)
                return;

            if (status) {

                try {
                    itemCount = data.getInt("items");

                    // Cart totals and lines arrive as strings and are parsed to floats; a
                    // non-numeric value throws into the catch below.
                    cartData = new CartData();
                    cartData.sub_total = Float.parseFloat(data.getString("sub_total"));
                    cartData.discount = Float.parseFloat(data.getString("discount"));
                    cartData.taxes = Float.parseFloat(data.getString("taxes"));
                    cartData.net_amt = Float.parseFloat(data.getString("net_amt"));
                    cartData.cart = new ArrayList<CartItem>();

                    JSONArray cart = data.getJSONArray("cart");
                    for (int i = 0; i < cart.length(); i++) {
                        JSONObject obj = cart.getJSONObject(i);
                        CartItem cartItem = new CartItem();
                        cartItem.id = obj.getString("id");
                        cartItem.subject = obj.getString("subject");
                        cartItem.series = obj.getString("series");
                        cartItem.sub_total = Float.parseFloat(obj.getString("sub_total"));
                        cartItem.discount = Float.parseFloat(obj.getString("discount"));
                        cartItem.taxes = Float.parseFloat(obj.getString("taxes"));
                        cartItem.net_amt = Float.parseFloat(obj.getString("net_amt"));

                        cartData.cart.add(cartItem);
                    }

                    // The new state is whether the product id appears in the returned cart,
                    // compared case-insensitively. For example, a tap on product "12" that is not
                    // in the cart returns a cart containing "12", so inCart is true and the row
                    // shows the cancel icon.
                    boolean inCart = false;
                    for (int i = 0; i < cartData.cart.size(); i++) {
                        if (cartData.cart.get(i).id.equalsIgnoreCase(productID)) {
                            inCart = true;
                            break;
                        }
                    }

                    if (inCart) {
                        // Both tab lists are updated. The break leaves only the
                        // inner loop, so a product listed under several subjects is updated in
                        // each of them.
                        // UPDATE IN OLD
                        for (int i = 0; i < oldModel.size(); i++) {
                            for (int j = 0; j < oldModel.get(i).series.size(); j++) {
                                if (oldModel.get(i).series.get(j).id.equalsIgnoreCase(productID)) {
                                    oldModel.get(i).series.get(j).in_cart = true;
                                    break;
                                }
                            }
                        }
                        // UPDATE IN NEW
                        for (int i = 0; i < newModel.size(); i++) {
                            for (int j = 0; j < newModel.get(i).series.size(); j++) {
                                if (newModel.get(i).series.get(j).id.equalsIgnoreCase(productID)) {
                                    newModel.get(i).series.get(j).in_cart = true;
                                    break;
                                }
                            }
                        }
                    } else {
                        // UPDATE IN OLD
                        for (int i = 0; i < oldModel.size(); i++) {
                            // Same walk as above, clearing in_cart for a product the returned cart
                            // no longer holds.
                            for (int j = 0; j < oldModel.get(i).series.size(); j++) {
                                if (oldModel.get(i).series.get(j).id.equalsIgnoreCase(productID)) {
                                    oldModel.get(i).series.get(j).in_cart = false;
                                    break;
                                }
                            }
                        }
                        // UPDATE IN NEW
                        for (int i = 0; i < newModel.size(); i++) {
                            for (int j = 0; j < newModel.get(i).series.size(); j++) {
                                if (newModel.get(i).series.get(j).id.equalsIgnoreCase(productID)) {
                                    newModel.get(i).series.get(j).in_cart = false;
                                    break;
                                }
                            }
                        }
                    }

                    // The live adapter is given the id and new state directly, so the list is
                    // updated without being rebuilt.
                    if (expandableListAdapter != null) {
                        expandableListAdapter.UpdateData(productID, inCart);
                    }

                    // The tapped row's icon is changed at once, then the badge is redrawn from the
                    // new itemCount.
                    UpdateListItem(view, inCart);
                    UpdateCartButton();

                    // Buy now opens the cart only after a successful response; on an error it
                    // stays here with the dialog.
                    if (goToCart) {
                        Intent intent = new Intent(getActivity(), CartActivity.class);
                        startActivity(intent);
                    }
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
                    Button nbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    nbutton.setTextColor(Color.parseColor("#37367C"));
                }

            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                if (msg != null && msg.length() > 0) {
                    builder.setMessage(msg);
                } else {
                    builder.setMessage("Unable to process, Please try again.");
                }
                builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Same login redirect as in GetTask for codes 1001 and 1002.
                        if ((status_code == 1001) || (status_code == 1002)) {
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                Button nbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                nbutton.setTextColor(Color.parseColor("#37367C"));

            }
        }
    }

    /**
     * Finds btn_action inside the row view the adapter passed in. It shows the cancel icon when
     * the product is in the cart and the add icon when it is not.
     */
    private void UpdateListItem(View view, boolean b) {
        ImageView imageView = (ImageView) view.findViewById(R.id.btn_action);

        if (b) {
            imageView.setBackground(getActivity().getResources().getDrawable(R.drawable.sub_cancle_icon));
        } else {
            imageView.setBackground(getActivity().getResources().getDrawable(R.drawable.sub_add_icon));
        }
    }

    /**
     * Built by AddOrRemove from each successful cart response.
     */
    private CartData cartData;

    /**
     * The count text is set on every call. The container shows only for a count above zero, so
     * zero or a negative count hides it; for example, itemCount 1 shows "1", and 0 hides the
     * badge.
     */
    private void UpdateCartButton() {
        txt_item_count.setText(String.valueOf(itemCount));
        if (itemCount > 0) {
            layout_cart_item.setVisibility(View.VISIBLE);
        } else {
            layout_cart_item.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the HTML description of one series under a non-cancelable progress dialog and shows
     * it in a WebView dialog.
     */
    private class ViewInfo extends AsyncTask<Void, Void, Void> {

        boolean status = false;
        int status_code = 0;
        String msg = "";
        JSONObject data;
        String productID;
        ProgressDialog progressDialog;

        public ViewInfo(String productID) {
            this.productID = productID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            JSONObject sendObj = new JSONObject();

            try {
                sendObj.put("token", loginModel.token);
                // The body holds the token and the product_id of the tapped series, sent to
                // TEST_SERIES_INFO.
                sendObj.put("product_id", productID);
                HttpManager httpManager = new HttpManager();
                String response = httpManager.executePost(PreferenceHelper.TEST_SERIES_INFO, sendObj.toString());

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
            // The progress dialog is dismissed before anything else, even when detached.
            if ((progressDialog != null) && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Cleared so a second dismiss cannot happen.
                progressDialog = null;
            }

            if (TestSeriesFragment.this.getActivity() == null)
                return;

            if (status) {

                try {
                    String info = data.getString("info");
                    // An empty "info" string shows a toast instead of an empty dialog.
                    if (info.length() > 0) {
                        final AlertDialog infoAlertDialog = new AlertDialog.Builder(getActivity())
                                .create();

                        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE);

                        // The window setup matches the avatar dialog: cancelable, transparent
                        // background, watching outside touches.
                        Window window = infoAlertDialog.getWindow();
                        infoAlertDialog.setCancelable(true);
                        infoAlertDialog.setCanceledOnTouchOutside(true);
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

                        View layout = LayoutInflater.from(getActivity()).inflate(
                                R.layout.series_info, null, false);

                        TextView lbl_header = (TextView) layout.findViewById(R.id.lbl_header);
                        WebView txt_details = (WebView) layout.findViewById(R.id.txt_details);
                        ImageView btn_back = (ImageView) layout.findViewById(R.id.btn_back);

                        try {
                            lbl_header.setTypeface(Utilities.HelveticaRoman);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // With a null base URL, the HTML is rendered as given with UTF-8 encoding.
                        txt_details.loadDataWithBaseURL(null, info,
                                "text/html", "UTF-8", null);

                        // The back icon closes the info dialog; a tap outside or the back key also
                        // closes it because the dialog is cancelable.
                        btn_back.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (infoAlertDialog != null) {
                                    if (infoAlertDialog.isShowing()) {
                                        infoAlertDialog.dismiss();
                                    }
                                }
                            }
                        });

                        infoAlertDialog.setView(layout);
                        infoAlertDialog.show();
                    } else {
                        CustomToast.Make(getActivity(),
                                "Information not available.");
                    }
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
                    Button nbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    nbutton.setTextColor(Color.parseColor("#37367C"));
                }

            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                if (msg != null && msg.length() > 0) {
                    builder.setMessage(msg);
                } else {
                    builder.setMessage("Unable to process, Please try again.");
                }
                builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Same login redirect for codes 1001 and 1002 as in the other tasks.
                        if ((status_code == 1001) || (status_code == 1002)) {
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                Button nbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                nbutton.setTextColor(Color.parseColor("#37367C"));

            }
        }
    }

    /**
     * Handles the CartItemRemoved local broadcast. It clears in_cart for the product_id extra and
     * then redraws. The action is checked case-insensitively, and a broadcast with no extras is
     * ignored.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("com.belmelia.soln.cnzmcq.CartItemRemoved")) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String removeID = bundle.getString("product_id");

                    boolean found = false;
                    // The null checks in the loop conditions let a broadcast arrive before the
                    // lists or a subject's series are filled. The break leaves only the inner
                    // loop, so every old-tab subject listing the id is cleared.
                    for (int i = 0; (oldModel != null) && (i < oldModel.size()); i++) {
                        for (int j = 0; (oldModel.get(i).series != null) && (j < oldModel.get(i).series.size()); j++) {
                            if (oldModel.get(i).series.get(j).id.equalsIgnoreCase(removeID)) {
                                oldModel.get(i).series.get(j).in_cart = false;
                                found = true;
                                break;
                            }
                        }
                    }

                    // The new tab is searched only when the id was not found in the old tab, so a
                    // product listed in both keeps its in_cart flag in the new tab.
                    if (!found) {
                        for (int i = 0; (newModel != null) && (i < newModel.size()); i++) {
                            for (int j = 0; (newModel.get(i).series != null) && (j < newModel.get(i).series.size()); j++) {
                                if (newModel.get(i).series.get(j).id.equalsIgnoreCase(removeID)) {
                                    newModel.get(i).series.get(j).in_cart = false;
                                    break;
                                }
                            }
                        }
                    }

                    // Lowered by one per broadcast whether or not the id was found. For example, a
                    // count of 3 becomes 2.
                    itemCount = itemCount - 1;

                    // Rebuilds the adapter so the cleared flags show. LoadData already refreshes
                    // the badge, and the call below repeats that with the same count.
                    LoadData();

                    UpdateCartButton();
                }
            }
        }
    };
}
