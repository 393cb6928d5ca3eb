/*
 * Shows the signed-in user's profile for editing: first and last name, mobile number, city, a main
 * and sub level, and an avatar picture. onCreate checks the stored login, wires the listeners and
 * starts GetTask, which fills the form and sets isReady so that later edits set askDiscard. Saving
 * validates the form and runs SetTask; a 1006 reply opens an OTP dialog whose code UpdateTask
 * sends, and either success rewrites loginModel and broadcasts a change. The avatar goes from a
 * camera-or-gallery chooser through onActivityResult, a scaled JPEG copy and the uCrop screen to
 * AvtarTask, which uploads it.
 */
package com.belmelia.soln.cnzmcq.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.google.gson.Gson;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.belmelia.soln.cnzmcq.LoginActivity;
import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.adapter.CityAutoAdapter;
import com.belmelia.soln.cnzmcq.database.DbAvtar;
import com.belmelia.soln.cnzmcq.database.DbBadWord;
import com.belmelia.soln.cnzmcq.model.CityAutoModel;
import com.belmelia.soln.cnzmcq.model.CityModel;
import com.belmelia.soln.cnzmcq.model.LevelMainModel;
import com.belmelia.soln.cnzmcq.model.LevelSubModel;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.other.CustomToast;
import com.belmelia.soln.cnzmcq.other.HttpManager;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.belmelia.soln.cnzmcq.other.Utilities;
import com.belmelia.soln.cnzmcq.service.MyStatus;
import com.belmelia.soln.cnzmcq.service.notification_sync;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.model.AspectRatio;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {
    private CircleImageView profile_icon;

    private ImageView btn_camera,btn_save, btn_cancel,btn_cancel1;

    private TextView lbl_first_name,lbl_last_name,lbl_mobile_no,lbl_level,lbl_subleveltext,lbl_city;
    private EditText txt_first_name, txt_last_name, txt_mobile_no;
    private Spinner txt_main_level, txt_sub_level;
    private AutoCompleteTextView txt_city;

    /**
     * Current ids behind the two level spinners, kept up to date by their selection listeners and
     * sent in every save request. A value of 0 means no matching entry, and the save button
     * rejects it. city_id holds the city id loaded by GetTask.
     */
    private long main_level_id = 0, sub_level_id = 0, city_id = 0;
    private String city_only = "";

    /**
     * Stays false until GetTask has filled the form, so the setText calls that task makes neither
     * count as edits nor clear city_selected. If loading fails it stays false, and the text
     * watchers and the city item listener do nothing.
     */
    private boolean isReady = false;

    private Context context;
    private Activity activity;

    /**
     * Session read from the preferences. Its token goes into every request, and the save and
     * avatar tasks update its fields and store it again as JSON under the "global" key.
     */
    private LoginModel loginModel;

    /**
     * Path and file Uri of the latest scaled JPEG written from a picked or captured image; the
     * path is what UpdateData hands to the cropper.
     */
    private String outputFilePath;
    private Uri outputFileUri;


    /**
     * Set by handleCropResult to the cropper's output file. AvtarTask uploads this file and
     * deletes it afterwards.
     */
    private File outputCroppedFile;
    /**
     * File the cropper reads and also writes back to. When a crop returns no output Uri,
     * handleCropResult deletes this file.
     */
    private String inputCroppedPath;

    /**
     * Trimmed field values copied just before a save. SetTask, ResendOTP and UpdateTask read these
     * copies rather than the fields, so the OTP steps send the values that passed validation even
     * if the fields are edited meanwhile.
     */
    private String first_name, last_name, mobile_no;

    /**
     * Level tree from GetTask: each main level with its child sub levels. Spinner positions are
     * used as indexes into this list and into each entry's child list, so levelMain and levelSub
     * are built in the same order.
     */
    private ArrayList<LevelMainModel> levels;
    private ArrayList<String> levelMain, levelSub;

    private ArrayList<CityModel> cityModels;
    private CityAutoAdapter cityAutoAdapter;
    /**
     * Non-null only while the city comes from a dropdown pick or from the loaded profile. Any
     * typing after loading sets it to null, and save refuses to run without it.
     */
    private CityAutoModel city_selected;

    private ArrayAdapter mainAdapter, subAdapter;

    private ArrayList<String> badWords;


    /**
     * ALL_PERMISSIONS_RESULT tags requests made before opening the image chooser, and
     * REVOKE_PERMISSIONS_RESULT tags those made by SaveProfile; onRequestPermissionsResult
     * switches on these codes.
     */
    private static final int INITIAL_REQUEST = 101;
    private static final int ALL_PERMISSIONS_RESULT = 107;
    private static final int REVOKE_PERMISSIONS_RESULT = 108;

    private static final String[] INITIAL_PERMS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    /**
     * The entries that were still denied when the last request was made.
     * onRequestPermissionsResult re-checks exactly these to find which were refused.
     */
    private ArrayList<String> permissionsToRequest;
    private ArrayList<String> permissionsRejected = new ArrayList<>();
    private ArrayList<String> permissions = new ArrayList<>();

    /**
     * One-shot markers set by GetTask. While sel_main_level_id or sel_sub_level_id is above 0, the
     * next selection on that spinner is treated as the loaded value: it clears the marker instead
     * of setting askDiscard. sel_sub_level_id also chooses which sub level to preselect.
     */
    private long sel_city_id = 0, sel_main_level_id=0, sel_sub_level_id=0;
    /**
     * Ids as last loaded or saved. After a save, comparing them with the ids that were sent
     * decides between the ProfileLevelChanged and ProfileDataChanged broadcasts.
     */
    private long old_main_level_id = 0, old_sub_level_id = 0;
    /**
     * Set once the user edits a field, picks a city or changes a level after loading. While it is
     * set, cancel and back ask before closing; a successful save clears it.
     */
    private boolean askDiscard = false;
    private boolean askedDialog = false;
    /**
     * Saved ids the spinner listeners compare against: a selection equal to the saved id does not
     * set askDiscard. keepSavedIds moves them to the new values after each save.
     */
    private long tmp_city_id = 0, tmp_main_level_id=0, tmp_sub_level_id=0;
    /**
     * Code length from a 1006 reply to a save. The OTP dialog accepts a code only once it has at
     * least this many characters. If the reply lacks the field, the previous value is kept, 0 at
     * first.
     */
    private int revoke_otp_len;
    private String revoke_sms_match, oldMobileNo = "";
    /**
     * Starts at -1, so it differs from any real id until GetTask stores the loaded city id.
     */
    private long old_city = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        context = this;
        activity = this;

        loginModel = PreferenceHelper.isLogin(context);
        // With no stored login, LoginActivity is started in a new task with the back stack
        // cleared. The return means no view is bound and no listener is set.
        if(loginModel == null) {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return;
        }

        profile_icon = (CircleImageView) findViewById(R.id.profile_icon);

        btn_camera = (ImageView) findViewById(R.id.btn_camera);

        lbl_first_name = (TextView) findViewById(R.id.lbl_first_name);
        txt_first_name = (EditText) findViewById(R.id.txt_first_name);
        lbl_last_name = (TextView) findViewById(R.id.lbl_last_name);
        txt_last_name = (EditText) findViewById(R.id.txt_last_name);
        lbl_mobile_no = (TextView) findViewById(R.id.lbl_mobile_no);
        txt_mobile_no = (EditText) findViewById(R.id.txt_mobile_no);
        lbl_level = (TextView) findViewById(R.id.lbl_level);
        lbl_subleveltext = (TextView) findViewById(R.id.lbl_subleveltext);
        txt_main_level = (Spinner) findViewById(R.id.txt_main_level);
        txt_sub_level = (Spinner) findViewById(R.id.txt_sub_level);
        lbl_city = (TextView) findViewById(R.id.lbl_city);
        txt_city = (AutoCompleteTextView) findViewById(R.id.txt_city);

        btn_save = (ImageView) findViewById(R.id.btn_save);
        btn_cancel = (ImageView) findViewById(R.id.btn_cancel);
        btn_cancel1 = (ImageView) findViewById(R.id.btn_cancel1);

        // Only one of the two cancel buttons is visible: btn_cancel1 on one specific device model,
        // btn_cancel everywhere else. btn_cancel1 forwards its click to btn_cancel, so both act
        // the same.
        btn_cancel1.setVisibility(View.GONE);

        levels = new ArrayList<>();
        cityModels = new ArrayList<>();

        System.out.println("button press on device name = " + Build.MODEL + " brand = " + Build.BRAND + " OS version = " + Build.VERSION.RELEASE + " SDK version = " + Build.VERSION.SDK_INT);
        if(Build.MODEL.equals("ONEPLUS A5000")){
            btn_cancel1.setVisibility(View.VISIBLE);
            btn_cancel.setVisibility(View.GONE);
        }else{
            btn_cancel.setVisibility(View.VISIBLE);
            btn_cancel1.setVisibility(View.GONE);
        }

        btn_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wanted list is rebuilt on every tap, and findUnAskedPermissions keeps only
                // those not yet granted. On API 23 and up, any missing ones are requested and the
                // chooser opens from onRequestPermissionsResult. Otherwise the chooser opens at
                // once with request code 1, which onActivityResult treats as an image pick.
                permissions.clear();
                permissionsRejected.clear();
                permissions.add(Manifest.permission.CAMERA);
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                // permissions that are not granted yet
                permissionsToRequest = findUnAskedPermissions(permissions);


                if (permissionsToRequest.size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), ALL_PERMISSIONS_RESULT);
                else
                    startActivityForResult(getPickImageChooserIntent(), 1);
            }
        });

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.hideKeyboard(ProfileActivity.this);

                // The bad-word list is read again from the local database on every save, so
                // database changes apply without reopening the screen.
                DbBadWord dbBadWord = new DbBadWord(context);
                badWords = dbBadWord.list();

                String message = "";
                boolean found_badword = false;

                // The checks run in a fixed order, and the first failure shows its message and
                // stops: first name, its bad-word check, last name, its bad-word check, mobile
                // number, city, main level, sub level.
                if(txt_first_name.getText().toString().trim().length() > 0) {

                    // Each check compares the whole trimmed name with every list entry, ignoring
                    // case, and stops at the first match. For example, with an entry "abc", a
                    // first name of " ABC " is rejected and "abcd" is accepted.
                    for (int x = 0; x < badWords.size(); x++) {
                        String temp = txt_first_name.getText().toString().trim();
                        if (badWords.get(x).equalsIgnoreCase(temp)) {
                            found_badword = true;
                            break;
                        }else{
                            found_badword = false;
                        }
                    }

                    if (!found_badword) {
                        if(txt_last_name.getText().toString().trim().length() > 0) {

                            for (int x = 0; x < badWords.size(); x++) {
                                String temp = txt_last_name.getText().toString().trim();
                                if (badWords.get(x).equalsIgnoreCase(temp)) {
                                    found_badword = true;
                                    break;
                                }else{
                                    found_badword = false;
                                }
                            }

                            if (!found_badword) {
                                if(txt_mobile_no.getText().toString().trim().length() > 0) {
                                    // city_selected is set only by a dropdown pick or by the
                                    // loaded profile, so a city typed as free text is refused
                                    // here.
                                    if(city_selected != null) {
                                        // A level id of 0 means the spinner had no matching entry.
                                        // Both level checks show the same message.
                                        if(main_level_id > 0) {
                                            if(sub_level_id > 0) {

                                                // Copies the validated values into the fields that
                                                // the background tasks read.
                                                first_name = txt_first_name.getText().toString().trim();
                                                last_name = txt_last_name.getText().toString().trim();
                                                mobile_no = txt_mobile_no.getText().toString().trim();

                                                // A changed mobile number goes through SaveProfile
                                                // before SetTask; the server may then reply with
                                                // code 1006 and open the OTP dialog. Otherwise
                                                // SetTask runs directly when online. The comparison
                                                // ignores case and is skipped when no number was
                                                // loaded.
                                                if(oldMobileNo != null && oldMobileNo.length() > 0 && !oldMobileNo.equalsIgnoreCase(mobile_no)){
                                                    SaveProfile();
                                                }else{
                                                    if (PreferenceHelper.isOnline(context))
                                                        new SetTask().execute();
                                                    else
                                                        CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
                                                }
                                            }else {
                                                message = "Please select your level.";
                                                CustomToast.Make(context, message);
                                                return;
                                            }
                                        }else {
                                            message = "Please select your level.";
                                            CustomToast.Make(context, message);
                                            return;
                                        }
                                    }else {
                                        message = "Please select your city.";
                                        CustomToast.Make(context, message);
                                    }
                                }else {
                                    message = "Please enter mobile number.";
                                    CustomToast.Make(context, message);
                                }
                            }else {
                                message = "Invalid last name.";
                                CustomToast.Make(context, message);
                            }
                        }else{
                            message = "Please enter last name.";
                            CustomToast.Make(context, message);
                        }
                    }else{
                        message = "Invalid first name.";
                        CustomToast.Make(context, message);
                    }
                }else{
                    message = "Please enter first name.";
                    CustomToast.Make(context, message);
                }
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With unsaved edits, a non-cancelable dialog asks before finishing; "No" only
                // closes the dialog and keeps the screen open.
                if (askDiscard) {

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage("Discard Changes?");

                    // Setting Negative Button
                    alertDialog.setNegativeButton(" No ", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });


                    // Setting Positive Button
                    alertDialog.setPositiveButton(" Yes ", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });

                    // Showing Alert Message
                    AlertDialog dialog = alertDialog.create();
                    dialog.show();

                    // AlertDialog buttons exist only once the dialog is shown, so their colors are
                    // set after show().
                    Button okbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    okbutton.setTextColor(Color.parseColor("#37367C"));

                    Button cancelbutton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    cancelbutton.setTextColor(Color.parseColor("#37367C"));
                } else
                    finish();
            }
        });

        btn_cancel1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // performClick runs btn_cancel's listener even though btn_cancel is hidden
                // whenever this button is visible.
                btn_cancel.performClick();
            }
        });

        // The listeners must be attached before GetTask fills the fields and spinners, because
        // isReady and the sel_ markers only work if these listeners see those programmatic
        // changes.
        InitSpinners();

        // A non-empty stored avatar Uri is shown at once, before the profile request returns.
        if (loginModel.avtar.length() > 0) {
            mTransformation = new RoundedTransformationBuilder().build();
            Picasso.with(context).load(Uri.parse(loginModel.avtar)).transform(mTransformation).into(profile_icon);
        }

        profile_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the icon opens a borderless dialog showing the avatar and first name. It
                // closes on a touch outside or on the back key.
                final AlertDialog imageDialog = new AlertDialog.Builder(context).create();
                LayoutInflater Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                Window window = imageDialog.getWindow();
                imageDialog.setCancelable(true);
                imageDialog.setCanceledOnTouchOutside(true);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

                View layout = LayoutInflater.from(context).inflate(R.layout.custom_fullimage_dialog, null, false);
                ImageView fullimage = (ImageView) layout.findViewById(R.id.fullimage);
                LinearLayout imagelay = (LinearLayout) layout.findViewById(R.id.imagelay);
                TextView txt_full_name = (TextView) layout.findViewById(R.id.txt_full_name);
                txt_full_name.setText(loginModel.first_name.trim());
                // An avatar string that is null or 0 or 1 character long counts as none: the
                // default drawable is shown, and the dialog offers no tap-through to the full
                // view.
                if(loginModel.avtar == null || loginModel.avtar.length() <= 1) {
                    fullimage.setImageDrawable(context.getResources().getDrawable(R.drawable.default_avatar));
                    imageDialog.setView(layout);
                    imageDialog.show();
                }else {
                    // Stored in fields so the click listener below can pass them to
                    // FullImageActivity as the "FullAvtar" and "StudName" extras.
                    full_avtar = loginModel.avtar;
                    stud_name = loginModel.first_name.trim();
                    transformation = new RoundedTransformationBuilder().build();
                    Picasso.with(context).load(Uri.parse(loginModel.avtar)).transform(transformation).into(fullimage);
                    imageDialog.setView(layout);
                    imageDialog.show();

                    imagelay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            imageDialog.dismiss();

                            Intent intent = new Intent(context, FullImageActivity.class);
                            intent.putExtra("FullAvtar", full_avtar);
                            intent.putExtra("StudName", stud_name);
                            startActivity(intent);

                        }
                    });

                }
            }
        });

        // Labels get the semibold face and inputs the regular one. A missing font asset is only
        // logged, and the views keep their default faces.
        try {
            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-SemiBold_1.otf");
            lbl_first_name.setTypeface(font);
            lbl_last_name.setTypeface(font);
            lbl_mobile_no.setTypeface(font);
            lbl_level.setTypeface(font);
            lbl_subleveltext.setTypeface(font);
            lbl_city.setTypeface(font);

            font = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-Regular_3.otf");
            txt_first_name.setTypeface(font);
            txt_last_name.setTypeface(font);
            txt_mobile_no.setTypeface(font);
            txt_city.setTypeface(font);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Loading starts here. Until it finishes, city_selected is null and the level ids are 0,
        // so a save is stopped at the city check.
        new GetTask().execute();

        Utilities.getDefaultData(getApplicationContext());
        // Keeps the keyboard hidden when the screen opens, even though text fields are present.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // A dropdown pick becomes city_selected only after loading, and it counts as an edit.
        cityAutoAdapter = new CityAutoAdapter(context, activity, android.R.layout.simple_dropdown_item_1line);
        txt_city.setAdapter(cityAutoAdapter);
        txt_city.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                if (isReady) {
                    city_selected = cityAutoAdapter.getItem(position);
                    askDiscard = true;
                }
            }
        });
        txt_city.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any text change after loading drops the selected city. Choosing a dropdown item
                // also changes the text, but the item-click listener then runs and sets
                // city_selected again.
                if (isReady) {
                    city_selected = null;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Leaves no field focused at start, so no field shows the cursor before the user taps one.
        txt_first_name.clearFocus();
    }

    /**
     * Called when the mobile number differs from the loaded one. Missing permissions are requested
     * under REVOKE_PERMISSIONS_RESULT, whose handler calls this method again. When nothing is
     * missing, or below API 23, SetTask runs if the device is online.
     */
    private void SaveProfile(){
        permissions.clear();
        permissionsRejected.clear();

        // permissions that are not granted yet
        permissionsToRequest = findUnAskedPermissions(permissions);


        if (permissionsToRequest.size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), REVOKE_PERMISSIONS_RESULT);
        else{
            if (PreferenceHelper.isOnline(context))
                new SetTask().execute();
            else
                CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
        }
    }

    /**
     * Called after a successful save with the ids captured when that request started. old_* and
     * tmp_* are set together, so both the next broadcast choice and the next spinner comparison
     * use what the server now holds. The city ids change only while a city is selected.
     */
    private void keepSavedIds(long main_id, long sub_id) {
        old_main_level_id = tmp_main_level_id = main_id;
        old_sub_level_id = tmp_sub_level_id = sub_id;
        if (city_selected != null)
            old_city = tmp_city_id = city_selected.id;
    }

    /**
     * Attaches change listeners to the three text fields and both level spinners. The spinner
     * listeners keep main_level_id and sub_level_id matching the selection, and a main level
     * change rebuilds the sub level list.
     */
    private void InitSpinners() {
        txt_first_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // GetTask's setText calls also reach this watcher; the isReady check keeps them
                // from counting as edits. The same rule holds for the two watchers below.
                if (isReady) {
                    if (!askDiscard)
                        askDiscard = true;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        txt_last_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (isReady) {
                    if (!askDiscard)
                        askDiscard = true;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        txt_mobile_no.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (isReady) {
                    if (!askDiscard)
                        askDiscard = true;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        txt_main_level.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The id is reset first, so a position outside levels leaves it at 0, which save
                // rejects.
                main_level_id = 0;

                // levelSub gets the names of the chosen main level's children in order, so a sub
                // spinner position is also an index into that child list.
                levelSub = new ArrayList<>();
                if (levels.size() > i) {
                    LevelMainModel levelMainModel = levels.get(i);
                    if (levelMainModel != null) {
                        main_level_id = levelMainModel.id;
                        for(int x=0; x< levelMainModel.child.size(); x++)
                            levelSub.add(levelMainModel.child.get(x).name);
                    }
                }

                // The first selection after loading comes from GetTask's setSelection and only
                // clears the marker. Later selections set askDiscard when the id differs from the
                // saved one; for example, saved 5 and chosen 7 sets it, and choosing 5 again does
                // not.
                if(sel_main_level_id > 0){
                    sel_main_level_id = 0;
                }else{
                    if (tmp_main_level_id != main_level_id && !askDiscard)
                        askDiscard = true;
                }

                // While the loaded sub id is still pending, the sub list is rebuilt from the entry
                // whose id equals main_level_id, and the position of that sub id is recorded. For
                // example, if saved sub id 12 is the third child, selected_sub becomes 2. If the
                // id is not among the children, selected_sub stays -1 and the first entry is
                // chosen.
                int selected_sub = -1;
                if (sel_sub_level_id > 0) {
                    for(int x=0; x<levels.size(); x++){
                        if(main_level_id == levels.get(x).id){
                            levelSub.clear();
                            for(int y=0; y<levels.get(x).child.size(); y++) {
                                levelSub.add(levels.get(x).child.get(y).name);
                                if(levels.get(x).child.get(y).id == sel_sub_level_id)
                                    selected_sub = y;
                            }
                        }
                    }
                }

                // Each call creates a new adapter over the rebuilt levelSub, with the regular font
                // applied to the closed spinner and to every dropdown row.
                subAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, levelSub) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View v = super.getView(position, convertView, parent);
                        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular_3.otf");
                        ((TextView) v).setTypeface(font);
                        return v;
                    }
                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        View v = super.getDropDownView(position, convertView, parent);
                        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular_3.otf");
                        ((TextView) v).setTypeface(font);
                        // Every dropdown row is given the fixed height from PreferenceHelper.
                        v.getLayoutParams().height = PreferenceHelper.DROP_DOWN_ITEM_HEIGHT;
                        return v;
                    }
                };
                // Setting the adapter and a selection makes the sub spinner report its position,
                // from which its listener derives sub_level_id. When the chosen main level has no
                // children, no position is selected here.
                txt_sub_level.setAdapter(subAdapter);
                if(selected_sub > -1)
                    txt_sub_level.setSelection(selected_sub);
                else {
                    if (levelSub.size() > 0)
                        txt_sub_level.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                main_level_id = 0;
            }
        });

        txt_sub_level.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The position is resolved against the children of the entry whose id equals
                // main_level_id, so the main listener must already have set that id; the loop
                // stops at that entry. A position past its children leaves sub_level_id at 0.
                sub_level_id = 0;

                for(int x=0; x<levels.size(); x++){
                    if(main_level_id == levels.get(x).id){
                        if(levels.get(x).child.size() > i) {
                            LevelSubModel levelSubModel = levels.get(x).child.get(i);
                            if (levelSubModel != null)
                                sub_level_id = levelSubModel.id;
                        }
                        break;
                    }
                }

                // As with the main spinner, the first event after loading only clears
                // sel_sub_level_id; later events set askDiscard when the id differs from the saved
                // sub id.
                if(sel_sub_level_id > 0){
                    sel_sub_level_id = 0;
                }else {
                    if (tmp_sub_level_id != sub_level_id && !askDiscard)
                        askDiscard = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                sub_level_id = 0;
            }
        });
    }

    /**
     * Builds one chooser over every camera activity, each told to write to the fixed camera file,
     * and every activity that returns images through GET_CONTENT. One of these becomes the main
     * intent and the rest are added as initial intents.
     */
    private Intent getPickImageChooserIntent() {
        // Determine Uri of camera image to  save.
        Uri outputFileUri = getCaptureImageOutputUri();
        List<Intent> allIntents = new ArrayList<>();
        PackageManager packageManager = getPackageManager();
        // Camera.
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // One explicit copy of the capture intent per installed camera activity, so each shows as
        // its own entry in the chooser.
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam) {
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(res.activityInfo.packageName);
            if (outputFileUri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            }
            allIntents.add(intent);
        }
        // Filesystem.
        final Intent galleryIntent = new Intent();
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");
        List<ResolveInfo> listGallery = packageManager.queryIntentActivities(galleryIntent, 0);
        for (ResolveInfo res : listGallery) {
            Intent intent = new Intent(galleryIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(res.activityInfo.packageName);
            allIntents.add(intent);
        }
        // Prefer the documents UI as the main intent.
        Intent mainIntent = allIntents.get(allIntents.size() - 1);
        for (Intent intent : allIntents) {
            if (intent.getComponent().getClassName().equals("com.android.documentsui.DocumentsActivity")) {
                mainIntent = intent;
                break;
            }
        }
        allIntents.remove(mainIntent);
        // Create a chooser from the main  intent
        Intent chooserIntent = Intent.createChooser(mainIntent, "Select source");
        // Add all other intents
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toArray(new Parcelable[allIntents.size()]));
        return chooserIntent;
    }

    /**
     * Get URI to image received from capture by camera.
     *
     * @return URI of image file.
     */
    private Uri getCaptureImageOutputUri() {
        // The file sits in the app's external cache under one fixed name, so each capture
        // overwrites the previous one. The result is null when that cache directory is
        // unavailable, and camera intents then get no EXTRA_OUTPUT.
        Uri outputFileUri = null;
        File getImage = getExternalCacheDir();
        if (getImage != null) {
            outputFileUri = Uri.fromFile(new File(getImage.getPath(), "profile.jpg"));
        }
        return outputFileUri;
    }

    /**
     * Get the URI of the selected image from {@link #getPickImageChooserIntent()}.<br/>
     * Will return the correct URI for camera and gallery image.
     *
     * @param data the returned data of the activity result
     */
    public Uri getPickImageResultUri(Intent data) {
        boolean isCamera = true;
        if (data != null) {
            String action = data.getAction();
            isCamera = (action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE)) || (data.getData() == null && data.getExtras() == null);
        }
        // A null result intent, one whose action is ACTION_IMAGE_CAPTURE, or one with neither data
        // nor extras maps to the fixed camera file. Anything else uses the intent's data Uri, which
        // may be null.
        return isCamera ? getCaptureImageOutputUri() : data.getData();
    }

    /**
     * Uri of the last picked or captured image. It is kept across activity recreation by the two
     * instance-state methods below.
     */
    private Uri picUri;

    private static Bitmap rotateImageIfRequired(Bitmap img, Uri selectedImage) throws IOException {

        // ExifInterface reads the Uri's path as a file path. Any exception goes to the caller,
        // which catches it and keeps the unrotated bitmap.
        ExifInterface ei = new ExifInterface(selectedImage.getPath());
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        // Only the three plain rotations are corrected. Any other orientation value, such as a
        // mirrored one, returns the bitmap unchanged.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(img, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(img, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(img, 270);
            default:
                return img;
        }
    }

    /**
     * Builds a rotated, filtered copy and recycles the input, so callers must use only the
     * returned bitmap. For 90 or 270 degrees the sides swap: a 4000x3000 image becomes 3000x4000.
     */
    private static Bitmap rotateImage(Bitmap img, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        img.recycle();
        return rotatedImg;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save file url in bundle as it will be null on screen orientation
        // changes
        outState.putParcelable("pic_uri", picUri);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // get the file url
        picUri = savedInstanceState.getParcelable("pic_uri");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks and crops are ignored. A pick with no data intent is the camera, which
        // wrote to the fixed camera file (see getPickImageResultUri).
        if (resultCode != RESULT_CANCELED){
            // Request code 1 is the chooser. A camera pick can return no data intent, so such a
            // result is let through with none.
            if (data != null || requestCode == 1) {
                if(getPickImageResultUri(data) != null) {
                    try {

                        // The image is loaded from the Uri, turned upright, and saved as a scaled
                        // JPEG in the public Pictures directory. That new file then goes to the
                        // cropper.
                        picUri = getPickImageResultUri(data);

                        Bitmap source = MediaStore.Images.Media.getBitmap(getContentResolver(), picUri);

                        try {
                            source = rotateImageIfRequired(source, picUri);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (source != null) {
                            String tmp_dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/";
                            File dir = new File(tmp_dir);
                            if (!dir.exists())
                                dir.mkdirs();
                            // The name is a value from Utilities.GenerateRandomNumber(5) followed
                            // by the time in the "yyyy-MM-dd_hhmmss" pattern, with a .jpg
                            // extension. An error while creating the file is ignored, and
                            // saveScaledImage writes it anyway.
                            String outputImgPath = tmp_dir + Utilities.GenerateRandomNumber(5) + DateFormat.format("yyyy-MM-dd_hhmmss", new Date()).toString() + ".jpg";
                            File outputImgFile = new File(outputImgPath);
                            try {
                                outputImgFile.createNewFile();
                            } catch (IOException e) {
                            }
                            outputFilePath = outputImgPath;
                            outputFileUri = Uri.fromFile(outputImgFile);
                            saveScaledImage(outputImgPath, source);

                            // already is true because the scaled copy is a new file, so the
                            // cropper may overwrite it in place.
                            UpdateData(outputFilePath, true);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if(requestCode == UCrop.REQUEST_CROP) {
                    handleCropResult(data);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inScaled = false;
                }else{

                    // Otherwise the image is expected as a bitmap in the "data" extra. It takes
                    // the same save-and-crop path but without the EXIF rotation.
                    Bitmap photo = (Bitmap) data.getExtras().get("data");

                    if(photo != null){
                        try {
                            String tmp_dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/";
                            File dir = new File(tmp_dir);
                            if (!dir.exists())
                                dir.mkdirs();
                            String outputImgPath = tmp_dir + Utilities.GenerateRandomNumber(5) + DateFormat.format("yyyy-MM-dd_hhmmss", new Date()).toString() + ".jpg";
                            File outputImgFile = new File(outputImgPath);
                            try {
                                outputImgFile.createNewFile();
                            } catch (IOException e) {
                            }
                            outputFilePath = outputImgPath;
                            outputFileUri = Uri.fromFile(outputImgFile);
                            saveScaledImage(outputImgPath, photo);
                            UpdateData(outputFilePath, true);
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes a copy of the bitmap whose longer side is exactly 600 pixels, with the aspect ratio
     * kept, as a JPEG at quality 80. Any failure is only logged.
     */
    void saveScaledImage(String file_path, Bitmap orignal_img){
        try {
            float width = orignal_img.getWidth();
            float height = orignal_img.getHeight();

            float maxSize = 600;

            // scale so that the larger side becomes maxSize
            float scaleWidth = maxSize / width;
            float scaleHeight = maxSize / height;

            // min picks the factor that fits the longer side. For 1200x800: 600/1200 = 0.5 and
            // 600/800 = 0.75, so 0.5 gives 600x400. A smaller 300x200 image gets 2.0 and is
            // enlarged to 600x400.
            float scaleRatio = Math.min(scaleWidth, scaleHeight);

            // recreate the new Bitmap
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(orignal_img, Math.round(width*scaleRatio), Math.round(height*scaleRatio), true);
            // The stream overwrites the file that the caller has just created at this path.
            FileOutputStream out = new FileOutputStream(file_path);
            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the file the cropper will read and overwrite, then starts it. With already false, the
     * input is first copied to a new Pictures file so the crop replaces the copy and not the
     * original. If the copy fails, the original path is used.
     */
    private void UpdateData(final String outputFilePath, boolean already) {
        inputCroppedPath = outputFilePath;
        if(!already) {
            String tmp_dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/";
            String outputImgPath = tmp_dir + Utilities.GenerateRandomNumber(5) + DateFormat.format("yyyy-MM-dd_hhmmss", new Date()).toString() + ".jpg";
            File outputImgFile = new File(outputImgPath);
            try {
                outputImgFile.createNewFile();
            } catch (IOException e) {
            }
            try {
                File source = new File(outputFilePath);
                File destination = outputImgFile;
                Utilities.copyFile(source, destination);

                inputCroppedPath = outputImgPath;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        startCropActivity(inputCroppedPath);
    }

    private void startCropActivity(@NonNull String inputCroppedPath) {
        // Source and destination are the same file, so the crop result replaces the scaled image
        // in place.
        UCrop uCrop = UCrop.of(Uri.fromFile(new File(inputCroppedPath)), Uri.fromFile(new File(inputCroppedPath)));

        uCrop = advancedConfig(uCrop);

        // The cropper returns through onActivityResult with UCrop.REQUEST_CROP.
        uCrop.start(ProfileActivity.this);
    }

    /**
     * In most cases you need only to set crop aspect ration and max size for resulting image.
     *
     * @param uCrop - ucrop builder instance
     * @return - ucrop builder instance
     */
    private UCrop advancedConfig(@NonNull UCrop uCrop) {
        // Forces a fixed square crop: a single 1:1 ratio, free-style cropping off, bottom controls
        // hidden, no grid lines, and a result of at most 600x600 saved as JPEG at quality 100. The
        // max bitmap size of 640 limits how large the image loaded into the crop view can be.
        UCrop.Options options = new UCrop.Options();

        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setCompressionQuality(100);

        options.setHideBottomControls(true);
        options.withAspectRatio(600,600);
        options.setFreeStyleCropEnabled(false);
        options.setMaxBitmapSize(640);

        options.withMaxResultSize(600, 600);

        options.setCropGridColumnCount(0);
        options.setCropGridRowCount(0);

        options.setToolbarColor(Color.parseColor("#37367C"));

        options.setCropGridColor(Color.parseColor("#37367C"));
        options.setStatusBarColor(Color.parseColor("#37367C"));
        options.setAspectRatioOptions(1,
                new AspectRatio("ASPECT", 1, 1));

        return uCrop.withOptions(options);
    }

    private void handleCropResult(@NonNull Intent result) {
        // UCrop.getOutput reads the output Uri from the result intent.
        Uri resultUri = UCrop.getOutput(result);
        if (resultUri != null) {
            outputCroppedFile = new File(resultUri.getPath());

            // The cropped file is uploaded only when online. Offline, it is deleted right away and
            // the no-internet message is shown, so no stale crop is left behind.
            if(outputCroppedFile != null && outputCroppedFile.exists()) {
                if (PreferenceHelper.isOnline(context))
                    new AvtarTask().execute();
                else {
                    try{
                        outputCroppedFile.delete();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
                }
            }
        } else {
            // Without an output Uri, the file handed to the cropper is deleted.
            CustomToast.Make(context, "Cannot retrieve cropped image.");
            File inputFile = new File(inputCroppedPath);
            if(inputFile != null && inputFile.exists()){
                try{
                    inputFile.delete();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    private boolean canAccessLocation() {
        return (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && hasPermission(Manifest.permission.CAMERA));
    }

    /**
     * Returns the entries of wanted that hasPermission reports as not granted, in their original
     * order. Below API 23 the result is always empty.
     */
    private ArrayList<String> findUnAskedPermissions(ArrayList<String> wanted) {
        ArrayList<String> result = new ArrayList<>();

        for (String perm : wanted) {
            if (!hasPermission(perm))
                result.add(perm);
        }
        return result;
    }

    /**
     * Before API 23 permissions are granted at install time, so this returns true. From API 23 on
     * it asks checkSelfPermission. canMakeSmores and the inner check both test for API 23 or
     * higher.
     */
    private boolean hasPermission(String permission) {
        if (canMakeSmores()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
            }
        }
        return true;
    }

    private boolean canMakeSmores() {
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {

            case ALL_PERMISSIONS_RESULT:
                // The refused set is rebuilt by re-checking permissionsToRequest rather than
                // reading grantResults.
                permissionsRejected.clear();
                for (String perms : permissionsToRequest) {
                    if (!hasPermission(perms))
                        permissionsRejected.add(perms);
                }

                if (permissionsRejected.size() > 0) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Only the first refused permission is checked for a rationale. When one
                        // should be shown, the user is asked again through showMessageOKCancel.
                        // Otherwise, as after a permanent denial, a snackbar offers the app's
                        // settings page.
                        if (shouldShowRequestPermissionRationale(permissionsRejected.get(0))) {
                            showMessageOKCancel("These permissions are mandatory for the application. Please allow access.",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                requestPermissions(permissionsRejected.toArray(new String[permissionsRejected.size()]), ALL_PERMISSIONS_RESULT);
                                            }
                                        }
                                    });
                            // Returning here leaves the chooser closed until a later request
                            // grants everything.
                            return;
                        } else {
                            Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                                    "You have previously declined this permission.\n" +
                                            "You must approve this permission in \"Permissions\" in the app settings on your device.",
                                    Snackbar.LENGTH_LONG)
                                    .setAction("Settings", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                    Uri.parse("package:" + "com.belmelia.soln.cnzmcq")));
                                        }
                                    });

                            // The message is long and has a line break, so five lines let the
                            // whole text show.
                            TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                            textView.setMaxLines(5);
                            snackbar.show();
                        }
                    }
                    return;
                }

                // With everything granted, the chooser opens with request code 1, the same as a
                // direct tap when no request was needed.
                startActivityForResult(getPickImageChooserIntent(), 1);
                break;
            case REVOKE_PERMISSIONS_RESULT:
                // Same refusal handling as above, for the permission step before a save.
                permissionsRejected.clear();
                for (String perms : permissionsToRequest) {
                    if (!hasPermission(perms))
                        permissionsRejected.add(perms);
                }

                if (permissionsRejected.size() > 0) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (shouldShowRequestPermissionRationale(permissionsRejected.get(0))) {
                            showMessageOKCancel("These permissions are mandatory for the application. Please allow access.",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                requestPermissions(permissionsRejected.toArray(new String[permissionsRejected.size()]), ALL_PERMISSIONS_RESULT);
                                            }
                                        }
                                    });
                            return;
                        } else {
                            Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                                    "You have previously declined this permission.\n" +
                                            "You must approve this permission in \"Permissions\" in the app settings on your device.",
                                    Snackbar.LENGTH_LONG)
                                    .setAction("Settings", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                    Uri.parse("package:" + "com.belmelia.soln.cnzmcq")));
                                        }
                                    });

                            TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                            textView.setMaxLines(5);
                            snackbar.show();
                        }
                    }
                    return;
                }

                // With everything granted, the save is retried; SaveProfile then finds nothing to
                // request and runs SetTask when online.
                SaveProfile();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back follows the same path as cancel, so unsaved edits bring up the discard dialog.
        if (askDiscard)
            btn_cancel.performClick();
        else
            super.onBackPressed();
    }

    /**
     * Non-cancelable dialog whose OK button runs okListener and whose Cancel button only closes
     * it. Button colors are set after show(), because the buttons exist only then.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(message);

        // Setting Positive Button
        alertDialog.setPositiveButton(" Ok ", okListener);


        // Setting Negative Button
        alertDialog.setNegativeButton(" Cancel ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Showing Alert Message
        AlertDialog dialog = alertDialog.create();
        dialog.show();

        Button okbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okbutton.setTextColor(Color.parseColor("#37367C"));

        Button cancelbutton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        cancelbutton.setTextColor(Color.parseColor("#37367C"));
    }

    /**
     * Opens a non-cancelable, untitled dialog where the user enters the code sent after a number
     * change. Submit sends the code through UpdateTask, which closes this dialog on success.
     * Resend repeats the save request, and the close button drops the change without saving.
     */
    private void ShowOTPDialog(){
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.mobile_change_otp);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Full screen width and content height, over a transparent window background so only the
        // layout's own shape shows.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        CircleImageView btn_cancel = (CircleImageView) dialog.findViewById(R.id.btn_cancel);

        TextView lbl_revoke = (TextView) dialog.findViewById(R.id.lbl_revoke);
        final PinEntryEditText txt_otp_code = (PinEntryEditText) dialog.findViewById(R.id.txt_otp_code);
        Button btn_resend = (Button) dialog.findViewById(R.id.btn_resend);
        Button btn_submit = (Button) dialog.findViewById(R.id.btn_submit);

        try {
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Raleway-SemiBold_1.otf");
            lbl_revoke.setTypeface(font);
        }catch (Exception e){
            e.printStackTrace();
        }

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btn_resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ResendOTP().execute();
            }
        });

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Codes shorter than revoke_otp_len are refused before any request is made.
                if(txt_otp_code.getText().toString().length() < revoke_otp_len){
                    CustomToast.Make(context, "Please enter correct otp code.");
                    return;
                }
                Utilities.hideKeyboard(activity);

                // The dialog is passed along so UpdateTask can dismiss it after a successful
                // update; on failure it stays open for another try.
                new UpdateTask(dialog, txt_otp_code.getText().toString()).execute();
            }
        });

        txt_otp_code.requestFocus();
        txt_otp_code.setOnPinEnteredListener(new PinEntryEditText.OnPinEnteredListener() {
            @Override
            public void onPinEntered(CharSequence str) {
                // Entering a full-length code submits at once, the same way as the submit button.
                if(str.toString().length() >= revoke_otp_len) {
                    Utilities.hideKeyboard(activity);

                    new UpdateTask(dialog, txt_otp_code.getText().toString()).execute();
                }
            }
        });


        dialog.show();
    }

    /**
     * Picasso transformation objects for the header icon and for the full-image dialog; full_avtar
     * and stud_name hold the values that dialog passes to FullImageActivity.
     */
    private Transformation mTransformation;
    Transformation transformation;
    private String full_avtar, stud_name;

    /**
     * Uploads outputCroppedFile as the new avatar, then stores the returned avatar Uri in the
     * session, the preferences and the local avatar table, shows it, and notifies other screens.
     */
    private class AvtarTask extends AsyncTask<Void, Void, Void> {
        JSONObject data;
        ProgressDialog progressDialog;
        boolean status = false;
        int status_code = 0;
        String msg = "";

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
            HttpClient httpClient = new DefaultHttpClient();
            try {

                HttpPost postRequest = new HttpPost(PreferenceHelper.AVTAR_SET);

                // A multipart body with a "token" text part and a "file" part carrying the cropped
                // JPEG.
                MultipartEntity entity = new MultipartEntity();
                StringBody stringBody = new StringBody(loginModel.token);
                entity.addPart("token", stringBody);

                FileBody fileBody = new FileBody(outputCroppedFile);
                entity.addPart("file",fileBody);
                postRequest.setEntity(entity);

                HttpResponse postResponse = httpClient.execute(postRequest);
                HttpEntity resEntity = postResponse.getEntity();

                final String ServerResponse = EntityUtils.toString(resEntity);

                // The reply is JSON with status, code, msg and a "data" field that holds a JSON
                // object as text. Any parse or network error leaves status false.
                if (resEntity != null) {
                    JSONObject jsonObject = new JSONObject(ServerResponse);
                    status = jsonObject.getBoolean("status");
                    status_code = jsonObject.getInt("code");
                    msg = jsonObject.getString("msg");
                    data = new JSONObject(jsonObject.getString("data"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The client's connection manager is shut down even after a failure, since a new
                // client is made for each upload.
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            // The bytes are read before the file is deleted just below, because DbAvtar stores
            // them under the new avatar Uri.
            byte[] image_buf = Utilities.getByteArray(outputCroppedFile);

            if(outputCroppedFile != null && outputCroppedFile.exists()) {
                try{
                    outputCroppedFile.delete();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            if (status) {
                try {
                    // Only the avatar field changes. The session is then written back as JSON
                    // under "global" and read again through PreferenceHelper.isLogin, so
                    // loginModel matches what is stored.
                    loginModel.avtar = data.getString("avtar");

                    Gson gson = new Gson();
                    String json = gson.toJson(loginModel);

                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                    pref.edit().putString("global", json).commit();

                    loginModel = PreferenceHelper.isLogin(context);

                    DbAvtar dbAvtar = new DbAvtar(context);
                    dbAvtar.Set(loginModel.avtar, image_buf);

                    mTransformation = new RoundedTransformationBuilder().build();
                    // The header shows the new avatar at once, and fetch() warms Picasso's cache
                    // for other screens that load the same Uri.
                    Picasso.with(context).load(Uri.parse(loginModel.avtar)).transform(mTransformation).into(profile_icon);

                    CustomToast.Make(activity, "Updated Successfully");
                    Picasso.with(context).load(loginModel.avtar).fetch();
                    // Screens registered with LocalBroadcastManager for ProfileImageChanged can
                    // reload the avatar.
                    Intent intent = new Intent("com.belmelia.soln.cnzmcq.ProfileImageChanged");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    CustomToast.Make(activity, "Updated Successfully");
                }
            } else {
                CustomToast.Make(activity, "Unable to process, Please try again.");
            }
        }
    }

    /**
     * Sends the pending save request again with the values copied before the first attempt and the
     * current level and city.
     */
    private class ResendOTP extends AsyncTask<Void, Void, Void> {
        JSONObject data;
        ProgressDialog progressDialog;
        boolean status = false;
        int status_code = 0;
        String msg = "";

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
            // A resend repeats the profile-set request with the pending values, and a 1006 reply
            // means a new code was sent.
            JSONObject parameters = new JSONObject();
            try {
                parameters.put("token", loginModel.token);
                parameters.put("first_name", first_name);
                parameters.put("last_name", last_name);
                parameters.put("mobile_no", mobile_no);
                parameters.put("main_level_id", main_level_id);
                parameters.put("sub_level_id", sub_level_id);
                // -1 is sent when no city is selected.
                parameters.put("city_id", (city_selected != null)?city_selected.id:-1);

                String ServerResponse = new HttpManager().executePost(PreferenceHelper.MY_PROFILE_SET, parameters.toString());
                JSONObject jsonObject = new JSONObject(ServerResponse);
                status = jsonObject.getBoolean("status");
                status_code = jsonObject.getInt("code");
                msg = jsonObject.getString("msg");
                data = new JSONObject(jsonObject.getString("data"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            if (status) {
                try {
                    // Only a 1006 reply shows a message here; other successful codes are silent. A
                    // failure shows the server's msg, or a generic text when msg is empty.
                    if(status_code == 1006){
                        CustomToast.Make(activity, (msg != null && msg.length()>0)?msg:"OTP for mobile number change has been sent to your new mobile number.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                CustomToast.Make(activity, (msg != null && msg.length()>0)?msg:"Unable to process, Please try again.");
            }
        }
    }

    /**
     * Sends the pending profile values together with the entered OTP code to MY_PROFILE_UPDATE. On
     * success it applies the reply the same way as SetTask.
     */
    private class UpdateTask extends AsyncTask<Void, Void, Void> {
        JSONObject data;
        ProgressDialog progressDialog;
        boolean status = false;
        int status_code = 0;
        String msg = "";
        private Dialog otpDialog;
        private String otpCode;
        private long new_main_level_id = 0, new_sub_level_id = 0;

        public UpdateTask(Dialog dialog, String code) {
            this.otpDialog = dialog;
            this.otpCode = code;
        }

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
            // The ids sent are kept in the task so the post-save comparison and keepSavedIds use
            // exactly what was sent, even if a spinner changes while the request runs.
            new_main_level_id = main_level_id;
            new_sub_level_id = sub_level_id;

            JSONObject parameters = new JSONObject();
            try {
                parameters.put("token", loginModel.token);
                parameters.put("first_name", first_name);
                parameters.put("last_name", last_name);
                parameters.put("mobile_no", mobile_no);
                parameters.put("main_level_id", main_level_id);
                parameters.put("sub_level_id", sub_level_id);
                parameters.put("city_id", (city_selected != null)?city_selected.id:-1);
                parameters.put("otp_code", otpCode);

                String ServerResponse = new HttpManager().executePost(PreferenceHelper.MY_PROFILE_UPDATE, parameters.toString());
                JSONObject jsonObject = new JSONObject(ServerResponse);
                status = jsonObject.getBoolean("status");
                status_code = jsonObject.getInt("code");
                msg = jsonObject.getString("msg");
                data = new JSONObject(jsonObject.getString("data"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            // Only a successful reply closes the OTP dialog. On failure the dialog stays open and
            // the server's message is shown.
            if (status) {
                if(otpDialog != null && otpDialog.isShowing())
                    otpDialog.dismiss();

                try {
                    // The session takes the profile fields from the server's reply rather than
                    // from the form.
                    loginModel.first_name = data.getString("first_name");
                    loginModel.last_name = data.getString("last_name");
                    loginModel.email_id = data.getString("email_id");
                    loginModel.mobile_no = data.getString("mobile_no");
                    loginModel.main_level_id = data.getLong("main_level_id");
                    loginModel.main_level_name = data.getString("main_level_name");
                    loginModel.sub_level_id = data.getLong("sub_level_id");
                    loginModel.sub_level_name = data.getString("sub_level_name");

                    // The attempts list on the session is reset to empty before the session is
                    // stored as JSON under "global".
                    loginModel.attempts = new ArrayList<>();

                    Gson gson = new Gson();
                    String json = gson.toJson(loginModel);

                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                    pref.edit().putString("global", json).commit();

                    CustomToast.Make(activity, "Profile detail saved successfully.");

                    // Here a level or city change raises ProfileLevelChanged and starts the
                    // services. Other edits raise ProfileDataChanged, and only while askDiscard is
                    // set.
                    if(old_main_level_id != new_main_level_id || old_sub_level_id != new_sub_level_id || old_city != ((city_selected != null)?city_selected.id:old_city)) {
                        Intent intent = new Intent("com.belmelia.soln.cnzmcq.ProfileLevelChanged");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                        if(!Utilities.isMyServiceRunning(notification_sync.class, context)){
                            Intent serviceIntent = new Intent(context, notification_sync.class);
                            context.startService(serviceIntent);
                        }

                        if(!Utilities.isMyServiceRunning(MyStatus.class, context)){
                            Intent serviceIntent = new Intent(context, MyStatus.class);
                            context.startService(serviceIntent);
                        }
                    }else{
                        if(askDiscard){
                            Intent intent = new Intent("com.belmelia.soln.cnzmcq.ProfileDataChanged");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    }
                    keepSavedIds(new_main_level_id, new_sub_level_id);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Set outside the try, so the form counts as saved even if reading the reply data
                // failed.
                askDiscard = false;
            } else {
                CustomToast.Make(activity, (msg != null && msg.length()>0)?msg:"Unable to process, Please try again.");
            }
        }
    }

    /**
     * Loads the profile and the choice lists for cities and levels, fills the form, preselects the
     * saved level and sub level, and finally sets isReady.
     */
    private class GetTask extends AsyncTask<Void, Void, Void> {
        JSONObject data;
        ProgressDialog progressDialog;
        boolean status = false;
        int status_code = 0;
        String msg = "";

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
            JSONObject parameters = new JSONObject();
            try {
                parameters.put("token", loginModel.token);

                String ServerResponse = new HttpManager().executePost(PreferenceHelper.MY_PROFILE_GET, parameters.toString());
                JSONObject jsonObject = new JSONObject(ServerResponse);
                status = jsonObject.getBoolean("status");
                status_code = jsonObject.getInt("code");
                msg = jsonObject.getString("msg");
                data = new JSONObject(jsonObject.getString("data"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            if (status) {
                try {
                    txt_first_name.setText(data.getString("first_name"));
                    txt_last_name.setText(data.getString("last_name"));
                    txt_mobile_no.setText(data.getString("mobile_no"));
                    // Kept so the save button can tell whether the number changed and the OTP path
                    // is needed.
                    oldMobileNo = data.getString("mobile_no");

                    city_id = data.getLong("city_id");
                    city_only = data.getString("city_full");

                    main_level_id = data.getLong("main_level_id");

                    sub_level_id = data.getLong("sub_level_id");

                    // The same loaded ids go into three sets: sel_ as one-shot markers for the
                    // spinners, old_ for the broadcast choice after a save, and tmp_ for the
                    // spinner edit checks.
                    sel_city_id = city_id;
                    sel_main_level_id = main_level_id;
                    sel_sub_level_id = sub_level_id;

                    old_main_level_id = main_level_id;
                    old_sub_level_id = sub_level_id;
                    old_city = city_id;

                    tmp_city_id = city_id;
                    tmp_main_level_id = main_level_id;
                    tmp_sub_level_id = sub_level_id;


                    JSONObject data_set = data.getJSONObject("data_set");

                    // Cities are read from data_set into cityModels, with each entry holding an id
                    // and a name.
                    cityModels.clear();
                    JSONArray jsonArray = data_set.getJSONArray("cities");
                    for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                        CityModel newModel = new CityModel();
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        newModel.id = jsonObject.getLong("id");
                        newModel.name = jsonObject.getString("name");

                        cityModels.add(newModel);
                    }

                    // A city id of 0 or less means none is saved, so city_selected stays null and
                    // save asks for a city. Otherwise the text is set before isReady is true, so
                    // the watcher does not clear the selection built just below.
                    if (sel_city_id > 0) {
                        txt_city.setText(city_only);

                        city_selected = new CityAutoModel();
                        city_selected.id = sel_city_id;
                        city_selected.name = city_only;
                    }

                    levels.clear();
                    jsonArray = data_set.getJSONArray("levels");
                    for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                        LevelMainModel newModel = new LevelMainModel();
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        newModel.id = jsonObject.getLong("id");
                        newModel.name = jsonObject.getString("name");

                        newModel.child = new ArrayList<>();

                        // The child list is read as a string and parsed again. org.json's
                        // getString also returns an array value as its JSON text, so this works
                        // whether the server sends an array or a string.
                        JSONArray jsonArraySub = new JSONArray(jsonObject.getString("child"));
                        for (int y = 0; jsonArraySub != null && y < jsonArraySub.length(); y++) {
                            LevelSubModel subModel = new LevelSubModel();
                            JSONObject jsonObjectSub = jsonArraySub.getJSONObject(y);
                            subModel.id = jsonObjectSub.getLong("id");
                            subModel.name = jsonObjectSub.getString("name");

                            subModel.attemptModels = new ArrayList<>();

                            newModel.child.add(subModel);
                        }

                        levels.add(newModel);
                    }

                    // Defaults to the first entry when the saved main id is not found;
                    // sel_main_level_id still makes that first event leave askDiscard unset.
                    int selected_main = 0;
                    levelMain = new ArrayList<>();
                    for (int i = 0; i < levels.size(); i++) {
                        levelMain.add(levels.get(i).name);
                        if (main_level_id == levels.get(i).id)
                            selected_main = i;
                    }

                    mainAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, levelMain) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View v = super.getView(position, convertView, parent);
                            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular_3.otf");
                            ((TextView) v).setTypeface(font);
                            return v;
                        }

                        @Override
                        public View getDropDownView(int position, View convertView, ViewGroup parent) {
                            View v = super.getDropDownView(position, convertView, parent);
                            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular_3.otf");
                            ((TextView) v).setTypeface(font);
                            v.getLayoutParams().height = PreferenceHelper.DROP_DOWN_ITEM_HEIGHT;
                            return v;
                        }
                    };
                    txt_main_level.setAdapter(mainAdapter);
                    // This selection makes the main listener fill the sub spinner and preselect
                    // the saved sub level through sel_sub_level_id.
                    if (txt_main_level.getCount() > selected_main)
                        txt_main_level.setSelection(selected_main);

                    // Set last, so every programmatic change above happens while the watchers
                    // still ignore input.
                    isReady = true;

                    txt_first_name.clearFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure while reading the reply shows the exception message in a dialog.
                    // isReady then stays false, so the form ignores edits and the level listeners
                    // keep whatever was set.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(e.getMessage());
                    builder.setCancelable(false);
                    builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    positive.setTextColor(Color.parseColor("#37367C"));
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage((msg != null && msg.length()>0)?msg:"Unable to process, Please try again.");
                builder.setCancelable(false);
                builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // After OK, the codes 1001 and 1002 send the user to LoginActivity in a
                        // new task and close this screen. Other codes only close the dialog.
                        if (status_code == 1001 || status_code == 1002) {
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positive.setTextColor(Color.parseColor("#37367C"));
            }
        }
    }

    /**
     * Sends the validated profile to MY_PROFILE_SET. A 1006 reply starts the OTP step. Any other
     * successful reply is applied to the session and broadcast as a level change or a data change.
     */
    private class SetTask extends AsyncTask<Void, Void, Void> {
        JSONObject data;
        ProgressDialog progressDialog;
        boolean status = false;
        int status_code = 0;
        String msg = "";
        private long new_main_level_id = 0, new_sub_level_id = 0;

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
            // As in UpdateTask, the ids sent are kept for the post-save comparison and for
            // keepSavedIds.
            new_main_level_id = main_level_id;
            new_sub_level_id = sub_level_id;

            JSONObject parameters = new JSONObject();
            try {
                parameters.put("token", loginModel.token);
                parameters.put("first_name", first_name);
                parameters.put("last_name", last_name);
                parameters.put("mobile_no", mobile_no);
                parameters.put("main_level_id", main_level_id);
                parameters.put("sub_level_id", sub_level_id);
                parameters.put("city_id", (city_selected != null)?city_selected.id:-1);

                String ServerResponse = new HttpManager().executePost(PreferenceHelper.MY_PROFILE_SET, parameters.toString());
                JSONObject jsonObject = new JSONObject(ServerResponse);
                status = jsonObject.getBoolean("status");
                status_code = jsonObject.getInt("code");
                msg = jsonObject.getString("msg");
                data = new JSONObject(jsonObject.getString("data"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The progress dialog is dismissed only while the activity is not finishing.
            if (progressDialog != null && progressDialog.isShowing() && !activity.isFinishing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (status) {
                try {
                    // A 1006 reply saves nothing yet: the code length and sms_match are stored and
                    // the OTP dialog opens. The profile changes only after UpdateTask succeeds.
                    if(status_code == 1006){
                        try {
                            revoke_otp_len = data.getInt("otp_len");
                            revoke_sms_match = data.getString("sms_match");
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        ShowOTPDialog();
                    }else{
                        // The session takes the profile fields from the server's reply, its
                        // attempts list is reset, and it is stored again as JSON under "global".
                        loginModel.first_name = data.getString("first_name");
                        loginModel.last_name = data.getString("last_name");
                        loginModel.email_id = data.getString("email_id");
                        loginModel.mobile_no = data.getString("mobile_no");
                        loginModel.main_level_id = data.getLong("main_level_id");
                        loginModel.main_level_name = data.getString("main_level_name");
                        loginModel.sub_level_id = data.getLong("sub_level_id");
                        loginModel.sub_level_name = data.getString("sub_level_name");

                        loginModel.attempts = new ArrayList<>();

                        Gson gson = new Gson();
                        String json = gson.toJson(loginModel);

                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                        pref.edit().putString("global", json).commit();

                        CustomToast.Make(activity, "Profile detail saved successfully.");

                        // The city counts as changed only when one is selected and its id differs
                        // from the one last saved. Any level or city change raises ProfileLevelChanged
                        // and starts each of the two services if it is not already running.
                        if(old_main_level_id != new_main_level_id || old_sub_level_id != new_sub_level_id || old_city != ((city_selected != null)?city_selected.id:old_city)) {
                            Intent intent = new Intent("com.belmelia.soln.cnzmcq.ProfileLevelChanged");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                            if(!Utilities.isMyServiceRunning(notification_sync.class, context)){
                                Intent serviceIntent = new Intent(context, notification_sync.class);
                                context.startService(serviceIntent);
                            }

                            if(!Utilities.isMyServiceRunning(MyStatus.class, context)){
                                Intent serviceIntent = new Intent(context, MyStatus.class);
                                context.startService(serviceIntent);
                            }
                        }else{
                            if(askDiscard){
                                Intent intent = new Intent("com.belmelia.soln.cnzmcq.ProfileDataChanged");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }
                        }

                        // After the broadcast, the saved ids move to the values just sent, and
                        // askDiscard is cleared so cancel and back close without asking.
                        keepSavedIds(new_main_level_id, new_sub_level_id);
                        askDiscard = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                CustomToast.Make(activity, (msg != null && msg.length()>0)?msg:"Unable to process, Please try again.");
            }
        }
    }
}
