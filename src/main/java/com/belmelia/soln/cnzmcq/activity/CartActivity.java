/*
 * Shows the user's test series cart and lets them remove items or check out. onCreate sends a
 * missing login back to LoginActivity, wires the checkout button and starts a CartTask with no
 * product id to load the cart. Each successful CartTask answer is parsed into a fresh CartData,
 * which LoadData turns into one row per item plus the totals. Each row's remove button runs
 * CartTask with that item's id. The shared isLoading flag is set in each task's onPreExecute and
 * cleared in onPostExecute, so remove and checkout taps are ignored while a request runs.
 * ShowMessage reports failures and decides whether to log out, close the screen or stay.
 */
package com.belmelia.soln.cnzmcq.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.LoginActivity;
import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.model.CartData;
import com.belmelia.soln.cnzmcq.model.CartItem;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.other.CustomToast;
import com.belmelia.soln.cnzmcq.other.HttpManager;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.belmelia.soln.cnzmcq.other.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The test series cart: its items with their amounts, removal of an item and checkout.
 */
public class CartActivity extends AppCompatActivity {

    private Context context;
    private LoginModel loginModel;

    private View layout_container, txt_empty;
    private LinearLayout layout_items;
    private TextView txt_sub_total, txt_discount, txt_taxes, txt_net_amt;
    private Button btn_checkout;

    /**
     * Replaced as a whole on each successful CartTask. LoadData is only called right after it has
     * been filled.
     */
    private CartData cartData;
    /**
     * True from a task's onPreExecute until its onPostExecute. Both tap handlers check it, so a
     * second request cannot start while one is running.
     */
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);
        context = this;

        loginModel = PreferenceHelper.isLogin(context);
        if (loginModel == null) {
            Intent intent = new Intent(context, LoginActivity.class);
            // These flags clear the task, so login becomes the only screen and Back cannot return
            // here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        layout_container = findViewById(R.id.layout_container);
        txt_empty = findViewById(R.id.txt_empty);
        layout_items = (LinearLayout) findViewById(R.id.layout_items);
        txt_sub_total = (TextView) findViewById(R.id.txt_sub_total);
        txt_discount = (TextView) findViewById(R.id.txt_discount);
        txt_taxes = (TextView) findViewById(R.id.txt_taxes);
        txt_net_amt = (TextView) findViewById(R.id.txt_net_amt);
        btn_checkout = (Button) findViewById(R.id.btn_checkout);

        // A typeface failure is only logged, so the screen still loads with default fonts.
        try {
            txt_sub_total.setTypeface(Utilities.HelveticaRoman);
            txt_discount.setTypeface(Utilities.HelveticaRoman);
            txt_taxes.setTypeface(Utilities.HelveticaRoman);
            txt_net_amt.setTypeface(Utilities.HelveticaSemiBold);
            btn_checkout.setTypeface(Utilities.HelveticaSemiBold);
        } catch (Exception e) {
            e.printStackTrace();
        }

        btn_checkout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isLoading) {
                    if (PreferenceHelper.isOnline(context)) {
                        new CheckoutTask().execute();
                    } else {
                        CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
                    }
                }
            }
        });

        // A null product id means fetch rather than toggle.
        new CartTask(null).execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static String Amount(float value) {
        return "\u20B9 " + Utilities.formatNumber(value);
    }

    /**
     * Rebuilds the list from cartData, removing old rows first so repeated loads do not duplicate
     * them. Each row shows the item's net amount followed by its price, discount and taxes in
     * brackets. Its remove button captures that item for a toggle request. The summary totals come
     * from the cart-level fields, not from adding up the rows.
     */
    private void LoadData() {
        layout_items.removeAllViews();
        for (final CartItem item : cartData.cart) {
            View row = LayoutInflater.from(context).inflate(R.layout.cart_item_row, layout_items, false);
            TextView txt_series = (TextView) row.findViewById(R.id.txt_series);
            TextView txt_subject = (TextView) row.findViewById(R.id.txt_subject);
            TextView txt_amount = (TextView) row.findViewById(R.id.txt_amount);
            ImageView btn_remove = (ImageView) row.findViewById(R.id.btn_remove);
            try {
                txt_series.setTypeface(Utilities.HelveticaSemiBold);
                txt_subject.setTypeface(Utilities.HelveticaRoman);
                txt_amount.setTypeface(Utilities.HelveticaRoman);
            } catch (Exception e) {
                e.printStackTrace();
            }

            txt_series.setText(item.series);
            txt_subject.setText(item.subject);
            txt_amount.setText(Amount(item.net_amt) + "  (price " + Utilities.formatNumber(item.sub_total) + ", discount "
                    + Utilities.formatNumber(item.discount) + ", taxes " + Utilities.formatNumber(item.taxes) + ")");

            btn_remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isLoading) {
                        if (PreferenceHelper.isOnline(context)) {
                            new CartTask(item.id).execute();
                        } else {
                            CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
                        }
                    }
                }
            });
            layout_items.addView(row);
        }

        txt_sub_total.setText(Amount(cartData.sub_total));
        txt_discount.setText("- " + Amount(cartData.discount));
        txt_taxes.setText(Amount(cartData.taxes));
        txt_net_amt.setText(Amount(cartData.net_amt));

        // An empty cart hides the list and the checkout button and shows the empty text instead.
        boolean empty = cartData.cart.size() <= 0;
        txt_empty.setVisibility(empty ? View.VISIBLE : View.GONE);
        layout_container.setVisibility(empty ? View.GONE : View.VISIBLE);
        btn_checkout.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows a non-cancelable alert whose Ok button acts on the code. 1001 or 1002 clears the task
     * into LoginActivity; otherwise close finishes this screen; with neither it only dismisses.
     * Callers pass close as true for a failed initial fetch and for a successful checkout, and as
     * false for a failed remove or checkout.
     */
    private void ShowMessage(String message, final int status_code, final boolean close) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (status_code == 1001 || status_code == 1002) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else if (close) {
                    finish();
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        // The button is recoloured after show(), because getButton returns the button only once
        // the dialog has been shown.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));
    }

    /**
     * With no product id it fetches the cart. With one it toggles that product, which is in the
     * cart, so it comes out; the answer is the whole cart after the change.
     */
    private class CartTask extends AsyncTask<Void, Void, Void> {

        /**
         * These defaults describe a failed result. If the request or parsing throws, status stays
         * false and the alert uses whatever msg was read, or the generic text.
         */
        boolean status = false;
        int status_code = 0;
        String msg = "";
        JSONObject data;
        String productID;
        ProgressDialog progressDialog;

        CartTask(String productID) {
            this.productID = productID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isLoading = true;
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            JSONObject sendObj = new JSONObject();
            try {
                sendObj.put("token", loginModel.token);
                // With a null id, org.json's put removes the key, so a fetch body carries only the
                // token.
                sendObj.put("product_id", productID);
                // No id posts to the cart endpoint and an id posts to the toggle endpoint. Both
                // answers have the same shape and are handled alike.
                String response = new HttpManager().executePost(productID == null ? PreferenceHelper.TEST_SERIES_CART
                        : PreferenceHelper.TEST_SERIES_TOCART, sendObj.toString());

                JSONObject jsonObject = new JSONObject(response);
                status = jsonObject.getBoolean("status");
                status_code = jsonObject.getInt("code");
                msg = jsonObject.getString("msg");
                // data must be an object; its amounts are strings that are parsed as floats below.
                data = jsonObject.getJSONObject("data");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            isLoading = false;
            // The dialog is left alone once the activity is finishing.
            if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
                progressDialog.dismiss();
            }

            if (status) {
                try {
                    cartData = new CartData();
                    cartData.items = data.getInt("items");
                    cartData.sub_total = Float.parseFloat(data.getString("sub_total"));
                    cartData.discount = Float.parseFloat(data.getString("discount"));
                    cartData.taxes = Float.parseFloat(data.getString("taxes"));
                    cartData.net_amt = Float.parseFloat(data.getString("net_amt"));
                    cartData.cart = new ArrayList<CartItem>();

                    JSONArray cart = data.getJSONArray("cart");
                    // inCart records whether the toggled product is still listed. equalsIgnoreCase
                    // with a null productID is false, so a plain fetch never sets it.
                    boolean inCart = false;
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
                        if (cartItem.id.equalsIgnoreCase(productID)) {
                            inCart = true;
                        }
                    }

                    // A toggle whose product is missing from the answer counts as a removal, and a
                    // local broadcast carries its product_id to other screens. For example,
                    // removing id 7 from a cart holding 7 and 9 returns only 9, so the broadcast
                    // is sent; if 7 were still listed, it would not be.
                    if (productID != null && !inCart) {
                        Intent intent = new Intent(PreferenceHelper.CART_ITEM_REMOVED);
                        intent.putExtra("product_id", productID);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }

                    // Rows are redrawn only after every item has parsed. A missing key or a
                    // non-numeric amount jumps to the catch, leaving the rows on screen unchanged
                    // and showing the exception text.
                    LoadData();
                } catch (Exception e) {
                    e.printStackTrace();
                    ShowMessage(e.getMessage(), 0, productID == null);
                }
            } else {
                ShowMessage((msg != null && msg.length() > 0) ? msg : "Unable to process, Please try again.",
                        status_code, productID == null);
            }
        }
    }

    /**
     * Asks the server to bill the cart. Only a paid answer places the order, which makes the test
     * series tab reload when it is shown again.
     */
    private class CheckoutTask extends AsyncTask<Void, Void, Void> {

        boolean status = false;
        int status_code = 0;
        String msg = "";
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isLoading = true;
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            JSONObject sendObj = new JSONObject();
            try {
                sendObj.put("token", loginModel.token);
                // Only the session token is sent; no cart contents go with the request.
                String response = new HttpManager().executePost(PreferenceHelper.PAYMENT_GET, sendObj.toString());

                JSONObject jsonObject = new JSONObject(response);
                status = jsonObject.getBoolean("status");
                status_code = jsonObject.getInt("code");
                msg = jsonObject.getString("msg");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            isLoading = false;
            if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
                progressDialog.dismiss();
            }

            // On success, the CART_PLACED flag is set and Ok closes the screen. On failure, the
            // screen stays open unless the code is 1001 or 1002.
            if (status) {
                PreferenceHelper.setPreferenceValue(context, PreferenceHelper.CART_PLACED, true);
                ShowMessage((msg != null && msg.length() > 0) ? msg : "Order placed successfully.", 0, true);
            } else {
                ShowMessage((msg != null && msg.length() > 0) ? msg : "Unable to process, Please try again.",
                        status_code, false);
            }
        }
    }
}
