/*
 * Lets a logged-in user choose a main level and a sub level from lists fetched from the server,
 * then submits that choice and moves on to GreatActivity. onCreate checks the saved login, sets
 * fonts and the avatar, wires the spinners and the next button, then starts GetTask, which posts
 * the token and fills `levels` and the main spinner. Choosing a main entry rebuilds the sub
 * spinner from that entry's children. Both spinner listeners write main_level_id and sub_level_id,
 * which SetTask reads on its background thread and sends. On success SetTask saves the updated
 * login model to shared preferences under "global" before opening the next screen; a failed
 * response or parse error ends in an alert dialog.
 */
package com.belmelia.soln.cnzmcq.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.belmelia.soln.cnzmcq.LoginActivity;
import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.model.AttemptModel;
import com.belmelia.soln.cnzmcq.model.LevelMainModel;
import com.belmelia.soln.cnzmcq.model.LevelSubModel;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.other.CustomToast;
import com.belmelia.soln.cnzmcq.other.HttpManager;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LevelActivity extends AppCompatActivity {

    private Context context;
    private Activity activity;

    private CircleImageView profile_icon;
    private Transformation mTransformation;
    private TextView first_name, last_name, lbl_exclamation, welcome_text, choose_text, lbl_main_level;
    private Spinner txt_main_level, txt_sub_level;
    private ImageView btn_next;


    /**
     * Read from preferences in onCreate; when it is null the activity finishes before any view or
     * task is set up. SetTask later changes its level fields and attempts and saves it back as
     * JSON.
     */
    private LoginModel loginModel;
    /**
     * Parsed level tree from GetTask. Main spinner position i maps to levels.get(i), because
     * levelMain is built from this list in the same order. Sub spinner positions index into the
     * chosen entry's child list.
     */
    private ArrayList<LevelMainModel> levels;
    private ArrayList<String> levelMain;
    private ArrayList<String> levelSub;

    /**
     * A value of 0 means there is no valid selection. The next button refuses any id of 0 or
     * below, so SetTask only runs after both listeners have stored real ids.
     */
    private long main_level_id = 0;
    private long sub_level_id = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_level);

        context = this;
        activity = this;

        // Without a saved login this goes to LoginActivity with flags that clear the task, so Back
        // cannot return here. The return skips the rest of onCreate, which reads loginModel
        // fields.
        loginModel = PreferenceHelper.isLogin(context);
        if (loginModel == null) {
            Intent intent = new Intent(this.context, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        // Created before InitSpinners and GetTask, because both spinner listeners call
        // levels.size() and would throw on null.
        levels = new ArrayList<>();

        profile_icon = (CircleImageView) findViewById(R.id.profile_icon);
        first_name = (TextView) findViewById(R.id.first_name);
        last_name = (TextView) findViewById(R.id.last_name);
        lbl_exclamation = (TextView) findViewById(R.id.lbl_exclamation);
        welcome_text = (TextView) findViewById(R.id.welcome_text);
        choose_text = (TextView) findViewById(R.id.choose_text);
        lbl_main_level = (TextView) findViewById(R.id.lbl_main_level);

        txt_main_level = (Spinner) findViewById(R.id.txt_main_level);
        txt_sub_level = (Spinner) findViewById(R.id.txt_sub_level);

        btn_next = (ImageView) findViewById(R.id.btn_next);

        // Loading a font throws if the asset cannot be read. The catch keeps the default fonts
        // instead of crashing, but the labels after the failing line keep their default font too.
        try {
            Typeface typefaceRegular = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular_3.otf");
            Typeface typefaceBig = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Heavy_3.otf");
            Typeface typefaceBold = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold_3.otf");

            first_name.setTypeface(typefaceBig);
            last_name.setTypeface(typefaceBig);
            lbl_exclamation.setTypeface(typefaceBig);
            welcome_text.setTypeface(typefaceRegular);
            choose_text.setTypeface(typefaceBold);
            lbl_main_level.setTypeface(typefaceBold);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The avatar is loaded only when the URL string is non-empty. Picasso fetches it
        // asynchronously and applies the rounded transformation before it shows in the circle
        // view.
        if (loginModel.avtar.length() > 0) {
            mTransformation = new RoundedTransformationBuilder().build();
            Picasso.with(context).load(Uri.parse(loginModel.avtar)).transform(mTransformation).into(profile_icon);
        }

        first_name.setText("Hello");
        last_name.setText(loginModel.first_name);

        // The two id checks come before the connectivity check, so an incomplete selection gets
        // the level message even while offline.
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (main_level_id <= 0) {
                    CustomToast.Make(context, "Please select your level.");
                    return;
                }
                if (sub_level_id <= 0) {
                    CustomToast.Make(context, "Please select your level.");
                    return;
                }
                if (!PreferenceHelper.isOnline(context)) {
                    CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
                    return;
                }
                new SetTask().execute();
            }
        });

        // The listeners must be in place before GetTask sets the main adapter and selection.
        // Otherwise the sub spinner would not be filled for the first main entry.
        InitSpinners();

        new GetTask().execute();

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Hooks the two spinners together: the main listener rebuilds the sub spinner's items, and the
     * sub listener resolves the chosen child's id through main_level_id.
     */
    private void InitSpinners() {
        txt_main_level.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reset first, so an out-of-range position or a null entry leaves the id at 0 and
                // the sub list empty. A fresh levelSub list is built on every selection.
                main_level_id = 0;
                levelSub = new ArrayList<>();
                if (levels.size() > position) {
                    LevelMainModel main = levels.get(position);
                    if (main != null) {
                        main_level_id = main.id;
                        for (int i = 0; i < main.child.size(); i++) {
                            levelSub.add(main.child.get(i).name);
                        }
                    }
                }
                // Each row view gets the Regular font; drop-down rows also get the fixed height
                // PreferenceHelper.DROP_DOWN_ITEM_HEIGHT. The font is loaded from assets again on
                // every getView or getDropDownView call.
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, levelSub) {
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View v = super.getView(position, convertView, parent);
                        Typeface typefaceRegular = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular_3.otf");
                        ((TextView) v).setTypeface(typefaceRegular);
                        return v;
                    }

                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        View v = super.getDropDownView(position, convertView, parent);
                        Typeface typefaceRegular = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular_3.otf");
                        ((TextView) v).setTypeface(typefaceRegular);
                        v.getLayoutParams().height = PreferenceHelper.DROP_DOWN_ITEM_HEIGHT;
                        return v;
                    }
                };
                txt_sub_level.setAdapter(dataAdapter);
                // Puts the sub spinner on its first child, so a usable sub entry is shown as soon
                // as a main entry is chosen.
                if (levelSub.size() > 0) {
                    txt_sub_level.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                main_level_id = 0;
            }
        });
        txt_sub_level.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The main entry is found by matching main_level_id, not by the main spinner's
                // position, and the sub position then indexes its child list. Example:
                // main_level_id 7 matches levels.get(2), so position 1 gives
                // levels.get(2).child.get(1).id. If no entry matches, or the position is past the
                // end of child, sub_level_id stays 0.
                sub_level_id = 0;
                for (int i = 0; i < levels.size(); i++) {
                    if (main_level_id == levels.get(i).id) {
                        if (levels.get(i).child.size() > position) {
                            LevelSubModel sub = levels.get(i).child.get(position);
                            if (sub != null) {
                                sub_level_id = sub.id;
                            }
                        }
                        // Stops at the first entry whose id matches, so a repeated id resolves
                        // against the earliest entry.
                        break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                sub_level_id = 0;
            }
        });
    }

    /**
     * Loads the level tree. The fields below are written in doInBackground and read in
     * onPostExecute. Because status starts false, any exception thrown before the status is read
     * leads to the failure branch.
     */
    private class GetTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        JSONObject json;

        boolean status = false;
        int status_code = 0;
        String msg = "";
        JSONObject data;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A non-cancelable progress dialog blocks the screen until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            json = new JSONObject();
            try {
                json.put("token", loginModel.token);
                // Posts {"token": ...} to LEVEL_ATTEMPT_GET. The reply must carry status, code and
                // msg, and its data field is read as a string that is parsed again as a JSON
                // object.
                String returnData = new HttpManager().executePost(PreferenceHelper.LEVEL_ATTEMPT_GET, json.toString());
                JSONObject loginJson = new JSONObject(returnData);
                status = loginJson.getBoolean("status");
                status_code = loginJson.getInt("code");
                msg = loginJson.getString("msg");
                data = new JSONObject(loginJson.getString("data"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismissed only when it exists and is still showing.
            if (!(progressDialog == null))
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            if (status) {
                try {
                    // Cleared before refilling, so the list holds only this response's levels.
                    levels.clear();
                    JSONArray level = data.getJSONArray("levels");
                    if (level != null) {
                        for (int i = 0; i < level.length(); i++) {
                            LevelMainModel l = new LevelMainModel();
                            JSONObject _l = level.getJSONObject(i);
                            l.id = _l.getLong("id");
                            l.name = _l.getString("name");
                            l.child = new ArrayList<>();

                            // Each level's child field is itself a JSON string, parsed separately.
                            // Every sub entry starts with an empty attemptModels list.
                            JSONArray child = new JSONArray(_l.getString("child"));
                            if (child != null) {
                                for (int j = 0; j < child.length(); j++) {
                                    LevelSubModel s = new LevelSubModel();
                                    JSONObject _s = child.getJSONObject(j);
                                    s.id = _s.getLong("id");
                                    s.name = _s.getString("name");
                                    s.attemptModels = new ArrayList<>();
                                    l.child.add(s);
                                }
                            }
                            levels.add(l);
                        }
                    }
                    // Names are copied in the same order as levels, which keeps spinner positions
                    // and list indexes aligned.
                    levelMain = new ArrayList<>();
                    for (int i = 0; i < levels.size(); i++) {
                        levelMain.add(levels.get(i).name);
                    }
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, levelMain) {
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View v = super.getView(position, convertView, parent);
                            Typeface typefaceRegular = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular_3.otf");
                            ((TextView) v).setTypeface(typefaceRegular);
                            return v;
                        }

                        public View getDropDownView(int position, View convertView, ViewGroup parent) {
                            View v = super.getDropDownView(position, convertView, parent);
                            Typeface typefaceRegular = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular_3.otf");
                            ((TextView) v).setTypeface(typefaceRegular);
                            v.getLayoutParams().height = PreferenceHelper.DROP_DOWN_ITEM_HEIGHT;
                            return v;
                        }
                    };
                    txt_main_level.setAdapter(dataAdapter);
                    // Choosing the first main entry sets off the main listener, which fills the
                    // sub spinner. An empty level list leaves both spinners empty and the ids at
                    // 0.
                    if (levelMain.size() > 0) {
                        txt_main_level.setSelection(0);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    AlertDialog.Builder errorBuilder = new AlertDialog.Builder(context);
                    errorBuilder.setMessage(ex.getMessage());
                    errorBuilder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog errorDialog = errorBuilder.create();
                    errorDialog.show();
                    Button pbutton = errorDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    pbutton.setTextColor(Color.parseColor("#37367C"));
                }
            } else {
                // The server's msg is shown when non-empty, otherwise a generic retry text. msg
                // starts as "" when the request failed before a reply was read.
                String message = "";
                if (msg != null && msg.length() > 0) {
                    message = msg;
                } else {
                    message = "Unable to process, Please try again.";
                }
                AlertDialog.Builder errorBuilder = new AlertDialog.Builder(context);
                errorBuilder.setMessage(message);
                errorBuilder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // 1001 and 1002 send the user back to login
                        if (status_code == 1001 || status_code == 1002) {
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }
                });
                AlertDialog errorDialog = errorBuilder.create();
                errorDialog.show();
                Button pbutton = errorDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                pbutton.setTextColor(Color.parseColor("#37367C"));
            }
        }
    }

    /**
     * Sends the chosen main and sub level ids with the token. On success it saves the returned
     * level names into the stored login and opens GreatActivity.
     */
    private class SetTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        JSONObject json;

        boolean status = false;
        int status_code = 0;
        String msg = "";
        JSONObject data;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            json = new JSONObject();
            try {
                json.put("token", loginModel.token);
                // The ids are read from the activity's fields on the background thread. The next
                // button has already checked that both are above 0.
                json.put("main_level_id", main_level_id);
                json.put("sub_level_id", sub_level_id);
                String returnData = new HttpManager().executePost(PreferenceHelper.LEVEL_ATTEMPT_SET, json.toString());
                JSONObject loginJson = new JSONObject(returnData);
                status = loginJson.getBoolean("status");
                status_code = loginJson.getInt("code");
                msg = loginJson.getString("msg");
                data = new JSONObject(loginJson.getString("data"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!(progressDialog == null))
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            if (status) {
                try {
                    // The login model gets the sent ids plus the names from the reply, and its
                    // attempts list is reset to empty. Gson then serialises the whole model.
                    String main_level_name = data.getString("main_level_name");
                    String sub_level_name = data.getString("sub_level_name");
                    loginModel.main_level_id = main_level_id;
                    loginModel.main_level_name = main_level_name;
                    loginModel.sub_level_id = sub_level_id;
                    loginModel.sub_level_name = sub_level_name;
                    loginModel.attempts = new ArrayList<>();
                    Gson gson = new Gson();
                    String loginJSON = gson.toJson(loginModel);

                    // save to prefs
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor preferencesEditor = preferences.edit();
                    preferencesEditor.putString("global", loginJSON);
                    // commit writes synchronously, so the new level is stored before GreatActivity
                    // starts.
                    preferencesEditor.commit();

                    Intent intent = new Intent(context, GreatActivity.class);
                    // If data has no members field this throws after the preferences were already
                    // committed. The alert then shows, and no navigation happens.
                    intent.putExtra("members", data.getLong("members"));
                    intent.putExtra("main_level_name", main_level_name);
                    intent.putExtra("sub_level_name", sub_level_name);
                    startActivity(intent);
                    // Finishing removes the level screen from the back stack.
                    finish();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    AlertDialog.Builder errorBuilder = new AlertDialog.Builder(context);
                    errorBuilder.setMessage(ex.getMessage());
                    errorBuilder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog errorDialog = errorBuilder.create();
                    errorDialog.show();
                    Button pbutton = errorDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    pbutton.setTextColor(Color.parseColor("#37367C"));
                }
            } else {
                String message = "";
                if (msg != null && msg.length() > 0) {
                    message = msg;
                } else {
                    message = "Unable to process, Please try again.";
                }
                AlertDialog.Builder errorBuilder = new AlertDialog.Builder(context);
                errorBuilder.setMessage(message);
                errorBuilder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // 1001 and 1002 send the user back to login
                        if (status_code == 1001 || status_code == 1002) {
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }
                });
                AlertDialog errorDialog = errorBuilder.create();
                errorDialog.show();
                Button pbutton = errorDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                pbutton.setTextColor(Color.parseColor("#37367C"));
            }
        }
    }

    private interface AttemptClickListener {
        void onAttemptClickListener(AttemptModel attempt);
    }
}
