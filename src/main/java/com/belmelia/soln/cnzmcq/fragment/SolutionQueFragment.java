/*
 * Shows one already-answered exam question for review: the question text, up to five options, and
 * the correct options marked green. For single-choice questions the user's wrong picks are also
 * marked red, and an explanation appears when the question has one. newInstance stores the exam
 * id, the question model and its zero-based position, both in fields and in a Bundle. onCreateView
 * binds the views, restores those values from the Bundle when the fields are empty, and renders
 * them through StartQuestion. The report icon opens a chooser, then a remark dialog, and then a
 * RemarkTask. That task posts the remark with the login token, exam_id and question id, all shared
 * through fields, and shows the server's reply in an alert.
 */
package com.belmelia.soln.cnzmcq.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.model.SolutionQueModel;
import com.belmelia.soln.cnzmcq.other.CustomToast;
import com.belmelia.soln.cnzmcq.other.HttpManager;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.belmelia.soln.cnzmcq.other.Utilities;

import de.hdodenhof.circleimageview.CircleImageView;

import io.github.kexanie.library.MathView;

import org.json.JSONObject;

/**
 * All view fields below are assigned in onCreateView before StartQuestion reads them, so
 * StartQuestion must not run before the views are bound.
 */
public class SolutionQueFragment extends Fragment {

    /**
     * Besides the uses listed on newInstance, RemarkTask also reads this after the network call to
     * build its progress dialog and result alerts.
     */
    private Context context = null;
    private String exam_id;
    /**
     * Read from preferences in onCreateView; its token goes into every report, so a report can
     * only be sent once the view has been created.
     */
    private LoginModel loginModel = null;
    /**
     * Also serves as the test in onCreateView: null means the fields were not set by newInstance
     * and must be read back from the arguments Bundle.
     */
    private SolutionQueModel solutionmodell = null;
    private int position = 0;
    private TextView lbl_question = null;
    private TextView txt_question_number = null;
    private ImageView btn_report = null;
    private MathView txt_question = null;
    /**
     * Each option has one row; all rows start hidden in onCreateView, and StartQuestion reveals
     * only those whose option text is non-empty.
     */
    private LinearLayout layout_answer_1 = null;
    private LinearLayout layout_answer_2 = null;
    private LinearLayout layout_answer_3 = null;
    private LinearLayout layout_answer_4 = null;
    private LinearLayout layout_answer_5 = null;
    /**
     * Every row holds both a check box and a radio button; StartQuestion shows the check boxes
     * when type is 2 and the radio buttons otherwise.
     */
    private CheckBox chk_option_1 = null;
    private CheckBox chk_option_2 = null;
    private CheckBox chk_option_3 = null;
    private CheckBox chk_option_4 = null;
    private CheckBox chk_option_5 = null;
    private RadioButton rb_option_1 = null;
    private RadioButton rb_option_2 = null;
    private RadioButton rb_option_3 = null;
    private RadioButton rb_option_4 = null;
    private RadioButton rb_option_5 = null;
    private MathView txt_answer_1 = null;
    private MathView txt_answer_2 = null;
    private MathView txt_answer_3 = null;
    private MathView txt_answer_4 = null;
    private MathView txt_answer_5 = null;
    private LinearLayout layout_explanation = null;
    private TextView lbl_explanation = null;
    private MathView txt_explanation = null;

    /**
     * Android recreates fragments through this public no-argument constructor, which is why the
     * arguments Bundle, not the fields, has to carry the data across recreation.
     */
    public SolutionQueFragment() {

    }

    /**
     * context must be non-null before onCreateView runs, because fonts, preferences, drawables and
     * every dialog use it. position is zero-based, and the screen shows position + 1. The other
     * values are also kept in a Bundle, from which a fragment that the system recreates reads them
     * back, with its activity as context.
     */
    public static SolutionQueFragment newInstance(Context context, String exam_id, SolutionQueModel solutionmodell, int position) {
        SolutionQueFragment fragment = new SolutionQueFragment();
        fragment.context = context;
        fragment.exam_id = exam_id;
        fragment.solutionmodell = solutionmodell;
        fragment.position = position;
        Bundle args = new Bundle();
        args.putString("exam_id", exam_id);
        args.putSerializable("solutionmodell", solutionmodell);
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment made by newInstance already has its fields and skips this block. One rebuilt
        // by the system through the empty constructor has null fields and takes its values from
        // the Bundle, with the hosting activity as context.
        if (solutionmodell == null) {
            context = getActivity();
            exam_id = getArguments().getString("exam_id");
            solutionmodell = (SolutionQueModel) getArguments().getSerializable("solutionmodell");
            position = getArguments().getInt("position");
        }
        View view = inflater.inflate(R.layout.fragment_solution_que, container, false);

        // Must come after context is restored above, since the preference lookup needs a context.
        loginModel = PreferenceHelper.isLogin(context);

        lbl_question = (TextView) view.findViewById(R.id.lbl_question);
        txt_question_number = (TextView) view.findViewById(R.id.txt_question_number);
        btn_report = (ImageView) view.findViewById(R.id.btn_report);
        txt_question = (MathView) view.findViewById(R.id.txt_question);

        layout_answer_1 = (LinearLayout) view.findViewById(R.id.layout_answer_1);
        layout_answer_2 = (LinearLayout) view.findViewById(R.id.layout_answer_2);
        layout_answer_3 = (LinearLayout) view.findViewById(R.id.layout_answer_3);
        layout_answer_4 = (LinearLayout) view.findViewById(R.id.layout_answer_4);
        layout_answer_5 = (LinearLayout) view.findViewById(R.id.layout_answer_5);

        chk_option_1 = (CheckBox) view.findViewById(R.id.chk_option_1);
        chk_option_2 = (CheckBox) view.findViewById(R.id.chk_option_2);
        chk_option_3 = (CheckBox) view.findViewById(R.id.chk_option_3);
        chk_option_4 = (CheckBox) view.findViewById(R.id.chk_option_4);
        chk_option_5 = (CheckBox) view.findViewById(R.id.chk_option_5);

        rb_option_1 = (RadioButton) view.findViewById(R.id.rb_option_1);
        rb_option_2 = (RadioButton) view.findViewById(R.id.rb_option_2);
        rb_option_3 = (RadioButton) view.findViewById(R.id.rb_option_3);
        rb_option_4 = (RadioButton) view.findViewById(R.id.rb_option_4);
        rb_option_5 = (RadioButton) view.findViewById(R.id.rb_option_5);

        txt_answer_1 = (MathView) view.findViewById(R.id.txt_answer_1);
        txt_answer_2 = (MathView) view.findViewById(R.id.txt_answer_2);
        txt_answer_3 = (MathView) view.findViewById(R.id.txt_answer_3);
        txt_answer_4 = (MathView) view.findViewById(R.id.txt_answer_4);
        txt_answer_5 = (MathView) view.findViewById(R.id.txt_answer_5);

        layout_explanation = (LinearLayout) view.findViewById(R.id.layout_explanation);
        lbl_explanation = (TextView) view.findViewById(R.id.lbl_explanation);
        txt_explanation = (MathView) view.findViewById(R.id.txt_explanation);

        // Hidden up front so that any option StartQuestion leaves blank stays out of the layout.
        layout_answer_1.setVisibility(View.GONE);
        layout_answer_2.setVisibility(View.GONE);
        layout_answer_3.setVisibility(View.GONE);
        layout_answer_4.setVisibility(View.GONE);
        layout_answer_5.setVisibility(View.GONE);

        // The screen is for review only: the user cannot toggle any option, and only StartQuestion
        // sets the checked state.
        chk_option_1.setClickable(false);
        chk_option_2.setClickable(false);
        chk_option_3.setClickable(false);
        chk_option_4.setClickable(false);
        chk_option_5.setClickable(false);

        // Radio buttons are locked the same way, so the green and red marks cannot be changed by
        // taps.
        rb_option_1.setClickable(false);
        rb_option_2.setClickable(false);
        rb_option_3.setClickable(false);
        rb_option_4.setClickable(false);
        rb_option_5.setClickable(false);

        // Font loading sits in a try block, so a missing or unreadable asset only logs a stack
        // trace and the labels keep the default typeface.
        try {
            Typeface tf_regular = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-Regular_3.otf");
            Typeface tf_semibold = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-SemiBold_1.otf");
            lbl_question.setTypeface(tf_semibold);
            txt_question_number.setTypeface(tf_semibold);
            lbl_explanation.setTypeface(tf_semibold);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Runs after every view is bound and every option row is hidden, because it both reads the
        // views and reveals the rows.
        StartQuestion(solutionmodell);

        btn_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowReportOption();
            }
        });

        return view;
    }

    /**
     * First step of reporting. This dialog cannot be cancelled by touching outside it and closes
     * only through its cancel button or the back key. Its two buttons pass report type 0 (the
     * question) or 1 (the answer) to OpenReportDialog.
     */
    private void ShowReportOption() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.report_que_option);
        Window window = dialog.getWindow();
        // The transparent window background lets the layout's own background show; the window then
        // spans the full screen width and wraps its content height.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        CircleImageView btn_cancel = (CircleImageView) dialog.findViewById(R.id.btn_cancel);
        Button btn_report_que = (Button) dialog.findViewById(R.id.btn_report_que);
        Button btn_report_answer = (Button) dialog.findViewById(R.id.btn_report_answer);
        try {
            Typeface tf_regular = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-Regular_3.otf");
            btn_report_que.setTypeface(tf_regular);
            btn_report_answer.setTypeface(tf_regular);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Returns true for every key, so while this dialog is showing, back dismisses it and every
        // other key event is swallowed.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                return true;
            }
        });

        // The chooser is dismissed before the remark dialog opens, so only one dialog is on screen
        // at a time.
        btn_report_que.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                OpenReportDialog(0);
            }
        });

        btn_report_answer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                OpenReportDialog(1);
            }
        });

        dialog.show();
    }

    /**
     * Second step: collects a free-text remark. The rpt_type value passes through to RemarkTask
     * unchanged and is sent to the server as the report type.
     */
    private void OpenReportDialog(final int rpt_type) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.report_que_remark);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        CircleImageView btn_cancel = (CircleImageView) dialog.findViewById(R.id.btn_cancel);
        TextView lbl_reason = (TextView) dialog.findViewById(R.id.lbl_reason);
        final EditText txt_message = (EditText) dialog.findViewById(R.id.txt_message);
        Button btn_submit = (Button) dialog.findViewById(R.id.btn_submit);
        try {
            Typeface tf_regular = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-Regular_3.otf");
            lbl_reason.setTypeface(tf_regular);
            txt_message.setTypeface(tf_regular);
            btn_submit.setTypeface(tf_regular);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Unlike the chooser, this returns true only for back. Because a dialog's key listener
        // sees events before its views, any other key returns false and can still reach the
        // message field.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The emptiness test uses trimmed text, but the untrimmed text is sent. For
                // example, "   " is rejected with a toast, while " wrong key " is posted with its
                // spaces.
                if (txt_message.getText().toString().trim().length() > 0) {
                    // Hides the soft keyboard before the progress dialog from RemarkTask appears
                    // over the remark dialog.
                    Utilities.hideKeyboard(getActivity());
                    // The remark dialog is handed to the task, which closes it only when the
                    // server reports success. On failure it stays open with the typed text so the
                    // user can submit again.
                    new RemarkTask(rpt_type, txt_message.getText().toString(), dialog).execute();
                } else {
                    CustomToast.Make(context, "Please enter your remark.");
                }
            }
        });

        dialog.show();
    }

    /**
     * Renders the model into the bound views. correct_ans and answer hold one-based option numbers
     * from 1 to 5, and type 2 selects check boxes over radio buttons. For example, if type is 1,
     * correct_ans is [2] and answer is [3], option 2 is checked with a green background and option
     * 3 stays unchecked with a red background.
     */
    private void StartQuestion(SolutionQueModel solutionmodell) {
        // Clears every mark first, so that afterwards only options listed in correct_ans are
        // checked.
        chk_option_1.setChecked(false);
        chk_option_2.setChecked(false);
        chk_option_3.setChecked(false);
        chk_option_4.setChecked(false);
        chk_option_5.setChecked(false);

        rb_option_1.setChecked(false);
        rb_option_2.setChecked(false);
        rb_option_3.setChecked(false);
        rb_option_4.setChecked(false);
        rb_option_5.setChecked(false);

        // position is zero-based, so position 0 is shown as "1:".
        txt_question_number.setText(String.valueOf(position + 1) + ":");

        txt_question.setText(solutionmodell.question);

        // Each option text is dereferenced with length(), so op_1 through op_5 must be non-null.
        // An empty string hides that row; for example, a question whose op_5 is "" shows four
        // rows.
        if (solutionmodell.op_1.length() > 0) {
            layout_answer_1.setVisibility(View.VISIBLE);
            if (solutionmodell.type == 2) {
                chk_option_1.setVisibility(View.VISIBLE);
                rb_option_1.setVisibility(View.GONE);
            } else {
                chk_option_1.setVisibility(View.GONE);
                rb_option_1.setVisibility(View.VISIBLE);
            }
            txt_answer_1.setText(solutionmodell.op_1);
        } else {
            layout_answer_1.setVisibility(View.GONE);
        }
        if (solutionmodell.op_2.length() > 0) {
            layout_answer_2.setVisibility(View.VISIBLE);
            if (solutionmodell.type == 2) {
                chk_option_2.setVisibility(View.VISIBLE);
                rb_option_2.setVisibility(View.GONE);
            } else {
                chk_option_2.setVisibility(View.GONE);
                rb_option_2.setVisibility(View.VISIBLE);
            }
            txt_answer_2.setText(solutionmodell.op_2);
        } else {
            layout_answer_2.setVisibility(View.GONE);
        }
        if (solutionmodell.op_3.length() > 0) {
            layout_answer_3.setVisibility(View.VISIBLE);
            if (solutionmodell.type == 2) {
                chk_option_3.setVisibility(View.VISIBLE);
                rb_option_3.setVisibility(View.GONE);
            } else {
                chk_option_3.setVisibility(View.GONE);
                rb_option_3.setVisibility(View.VISIBLE);
            }
            txt_answer_3.setText(solutionmodell.op_3);
        } else {
            layout_answer_3.setVisibility(View.GONE);
        }
        if (solutionmodell.op_4.length() > 0) {
            layout_answer_4.setVisibility(View.VISIBLE);
            if (solutionmodell.type == 2) {
                chk_option_4.setVisibility(View.VISIBLE);
                rb_option_4.setVisibility(View.GONE);
            } else {
                chk_option_4.setVisibility(View.GONE);
                rb_option_4.setVisibility(View.VISIBLE);
            }
            txt_answer_4.setText(solutionmodell.op_4);
        } else {
            layout_answer_4.setVisibility(View.GONE);
        }
        if (solutionmodell.op_5.length() > 0) {
            layout_answer_5.setVisibility(View.VISIBLE);
            if (solutionmodell.type == 2) {
                chk_option_5.setVisibility(View.VISIBLE);
                rb_option_5.setVisibility(View.GONE);
            } else {
                chk_option_5.setVisibility(View.GONE);
                rb_option_5.setVisibility(View.VISIBLE);
            }
            txt_answer_5.setText(solutionmodell.op_5);
        } else {
            layout_answer_5.setVisibility(View.GONE);
        }
        // In the check-box branch only the correct options are marked green; the user's own picks
        // get no red marking here.
        if (solutionmodell.type == 2) {
            // Each listed number checks its matching box. Numbers outside 1 to 5 match no branch
            // and are ignored, and a repeated number just sets the same state again.
            for (int i = 0; i < solutionmodell.correct_ans.size(); i++) {
                if (solutionmodell.correct_ans.get(i) == 1) {
                    chk_option_1.setChecked(true);
                    chk_option_1.setBackground(context.getResources().getDrawable(R.drawable.solution_check_grn));
                }
                if (solutionmodell.correct_ans.get(i) == 2) {
                    chk_option_2.setChecked(true);
                    chk_option_2.setBackground(context.getResources().getDrawable(R.drawable.solution_check_grn));
                }
                if (solutionmodell.correct_ans.get(i) == 3) {
                    chk_option_3.setChecked(true);
                    chk_option_3.setBackground(context.getResources().getDrawable(R.drawable.solution_check_grn));
                }
                if (solutionmodell.correct_ans.get(i) == 4) {
                    chk_option_4.setChecked(true);
                    chk_option_4.setBackground(context.getResources().getDrawable(R.drawable.solution_check_grn));
                }
                if (solutionmodell.correct_ans.get(i) == 5) {
                    chk_option_5.setChecked(true);
                    chk_option_5.setBackground(context.getResources().getDrawable(R.drawable.solution_check_grn));
                }
            }
        } else {
            // Same marking for single-choice questions, using the green radio background; several
            // entries in correct_ans would each mark their radio button.
            for (int i = 0; i < solutionmodell.correct_ans.size(); i++) {
                if (solutionmodell.correct_ans.get(i) == 1) {
                    rb_option_1.setChecked(true);
                    rb_option_1.setBackground(context.getResources().getDrawable(R.drawable.solution_radio_grn));
                }
                if (solutionmodell.correct_ans.get(i) == 2) {
                    rb_option_2.setChecked(true);
                    rb_option_2.setBackground(context.getResources().getDrawable(R.drawable.solution_radio_grn));
                }
                if (solutionmodell.correct_ans.get(i) == 3) {
                    rb_option_3.setChecked(true);
                    rb_option_3.setBackground(context.getResources().getDrawable(R.drawable.solution_radio_grn));
                }
                if (solutionmodell.correct_ans.get(i) == 4) {
                    rb_option_4.setChecked(true);
                    rb_option_4.setBackground(context.getResources().getDrawable(R.drawable.solution_radio_grn));
                }
                if (solutionmodell.correct_ans.get(i) == 5) {
                    rb_option_5.setChecked(true);
                    rb_option_5.setBackground(context.getResources().getDrawable(R.drawable.solution_radio_grn));
                }
            }

            // Mark the user's wrong choices in red
            for (int i = 0; i < solutionmodell.answer.size(); i++) {
                // An answer is correct if it equals any entry of correct_ans. Only answers with no
                // match are painted red, so the red loop never overwrites a green mark from the
                // loop above.
                boolean IsCorrect = false;
                for (int j = 0; j < solutionmodell.correct_ans.size(); j++) {
                    // Example: answer [3] with correct_ans [2, 4] finds no match, IsCorrect stays
                    // false, and rb_option_3 gets the red background. Answer [4] matches at j = 1
                    // and is left green.
                    if (solutionmodell.answer.get(i) == solutionmodell.correct_ans.get(j)) {
                        IsCorrect = true;
                        break;
                    }
                }
                if (!IsCorrect) {
                    if (solutionmodell.answer.get(i) == 1) {
                        rb_option_1.setBackground(context.getResources().getDrawable(R.drawable.solution_radio_red));
                    }
                    if (solutionmodell.answer.get(i) == 2) {
                        rb_option_2.setBackground(context.getResources().getDrawable(R.drawable.solution_radio_red));
                    }
                    if (solutionmodell.answer.get(i) == 3) {
                        rb_option_3.setBackground(context.getResources().getDrawable(R.drawable.solution_radio_red));
                    }
                    if (solutionmodell.answer.get(i) == 4) {
                        rb_option_4.setBackground(context.getResources().getDrawable(R.drawable.solution_radio_red));
                    }
                    if (solutionmodell.answer.get(i) == 5) {
                        rb_option_5.setBackground(context.getResources().getDrawable(R.drawable.solution_radio_red));
                    }
                }
            }
        }

        // explanation is dereferenced with length() too, so it must be non-null; an empty string
        // hides the whole explanation block.
        if (solutionmodell.explanation.length() > 0) {
            layout_explanation.setVisibility(View.VISIBLE);
            txt_explanation.setText(solutionmodell.explanation);
        } else {
            layout_explanation.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the check box's button image rather than its background, as StartQuestion does. If the
     * user answered anything, a correct option gets the green image and a wrong option the user
     * picked gets the red one, and any other option keeps its current image. With no answers, only
     * correct options change.
     */
    private void setOptionDrawable(CheckBox checkBox, int option, SolutionQueModel solutionmodell) {
        if (solutionmodell.answer.size() > 0) {
            boolean IsCorrect = false;
            for (int j = 0; j < solutionmodell.correct_ans.size(); j++) {
                if (solutionmodell.correct_ans.get(j) == option) {
                    IsCorrect = true;
                    break;
                }
            }
            boolean IsFound = false;
            for (int k = 0; k < solutionmodell.answer.size(); k++) {
                if (solutionmodell.answer.get(k) == option) {
                    IsFound = true;
                    break;
                }
            }
            // Correctness wins over selection: an option that is both correct and picked is green.
            // For example, option 2 with correct_ans [2] and answer [2] gets the green check.
            if (IsCorrect) {
                checkBox.setButtonDrawable(getResources().getDrawable(R.drawable.solution_check_grn));
            } else {
                if (IsFound) {
                    checkBox.setButtonDrawable(getResources().getDrawable(R.drawable.solution_check_red));
                }
            }
        } else {
            // With no answers recorded, the loop stops at the first match, so each correct option
            // gets exactly one green image.
            for (int i = 0; i < solutionmodell.correct_ans.size(); i++) {
                if (solutionmodell.correct_ans.get(i) == option) {
                    checkBox.setButtonDrawable(getResources().getDrawable(R.drawable.solution_check_grn));
                    break;
                }
            }
        }
    }

    /**
     * Radio-button twin of the method above, with the same rules and the radio images. For
     * example, option 3 with correct_ans [1] and answer [3] gets the red radio image, while option
     * 4, neither correct nor picked, is left unchanged.
     */
    private void setOptionDrawable(RadioButton radioButton, int option, SolutionQueModel solutionmodell) {
        if (solutionmodell.answer.size() > 0) {
            boolean IsCorrect = false;
            for (int j = 0; j < solutionmodell.correct_ans.size(); j++) {
                if (solutionmodell.correct_ans.get(j) == option) {
                    IsCorrect = true;
                    break;
                }
            }
            boolean IsFound = false;
            for (int k = 0; k < solutionmodell.answer.size(); k++) {
                if (solutionmodell.answer.get(k) == option) {
                    IsFound = true;
                    break;
                }
            }
            if (IsCorrect) {
                radioButton.setButtonDrawable(getResources().getDrawable(R.drawable.solution_radio_grn));
            } else {
                if (IsFound) {
                    radioButton.setButtonDrawable(getResources().getDrawable(R.drawable.solution_radio_red));
                }
            }
        } else {
            for (int i = 0; i < solutionmodell.correct_ans.size(); i++) {
                if (solutionmodell.correct_ans.get(i) == option) {
                    radioButton.setButtonDrawable(getResources().getDrawable(R.drawable.solution_radio_grn));
                    break;
                }
            }
        }
    }

    /**
     * One-off report submission. onPreExecute and onPostExecute run on the main thread and
     * doInBackground runs on a worker thread. AsyncTask makes the status and msg values written in
     * the background visible to onPostExecute.
     */
    private class RemarkTask extends AsyncTask<Void, Void, Void> {
        /**
         * Stays false unless the server reply parses and says true, so a network error,
         * unparseable body or missing "status" key all take the failure branch.
         */
        boolean status = false;
        String msg = "";
        /**
         * The progress dialog is created in onPreExecute and dismissed in each branch of
         * onPostExecute.
         */
        ProgressDialog dialog = null;
        /**
         * The remark dialog, closed here only after a successful report.
         */
        Dialog parent_dialog = null;
        String message = "";
        int rpt_type = 0;

        public RemarkTask(int rpt_type, String message, Dialog parent_dialog) {
            this.rpt_type = rpt_type;
            this.message = message;
            this.parent_dialog = parent_dialog;
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(context);
            dialog.setMessage("Please wait...");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The request body is a JSON object with token, exam_id, que_id, rpt_type and message.
            // The token comes from the login model read in onCreateView, and que_id is the model's
            // id.
            JSONObject jObj = new JSONObject();
            try {
                jObj.put("token", loginModel.token);
                jObj.put("exam_id", exam_id);
                jObj.put("que_id", solutionmodell.id);
                jObj.put("rpt_type", rpt_type);
                jObj.put("message", message);

                // The reply must be a JSON object with a boolean "status" and a string "msg".
                // status is set before msg is read, so a reply like {"status":true} leaves status
                // true and msg "", which later shows the default success text.
                String httpResponse = new HttpManager().executePost(PreferenceHelper.REPORT_QUE, jObj.toString());
                JSONObject json = new JSONObject(httpResponse);
                status = json.getBoolean("status");
                msg = json.getString("msg");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // On success, both the progress and remark dialogs are closed before the confirmation
            // alert is shown.
            if (status) {
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (parent_dialog != null && parent_dialog.isShowing()) {
                        parent_dialog.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(false);
                    // Falls back to a fixed confirmation when the server's msg is null or empty.
                    builder.setMessage((msg != null && msg.length() > 0) ? msg : "Your report has been submitted sucessfully.");
                    builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                    // The positive button exists only after show(), which is why it is recolored
                    // after the alert is displayed.
                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(false);
                    builder.setMessage(ex.getMessage());
                    builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));
                }
            } else {
                // On failure only the progress dialog is closed, leaving the remark dialog on
                // screen for another try.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(false);
                // Shows the server's msg when there is one, otherwise a generic retry message.
                builder.setMessage((msg != null && msg.length() > 0) ? msg : "Unable to process, Please try again.");
                builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));
            }
        }
    }
}
