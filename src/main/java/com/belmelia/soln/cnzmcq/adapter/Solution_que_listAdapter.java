/*
 * Shows each solution question as a read-only card: the question number and text, up to five
 * answer options with checkboxes or radio buttons, the correct answers already checked, and an
 * optional explanation. getView inflates a row for a position and, when the question text is
 * non-empty, StartQuestion fills it through the shared holder field. getItemViewType returns the
 * position and getViewTypeCount the item count, so a recycled view only comes back for the
 * position it was built for, and getView returns it without rebinding. The holder, mstModel and
 * currentIndex fields are overwritten on each bind, so they describe only the latest row.
 */
package com.belmelia.soln.cnzmcq.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.model.SolutionMstModel;
import com.belmelia.soln.cnzmcq.model.SolutionQueModel;

import io.github.kexanie.library.MathView;

import java.util.ArrayList;

/**
 * Adapter that shows solution questions with their correct answers marked.
 */

public class Solution_que_listAdapter extends ArrayAdapter<SolutionQueModel> {

    /**
     * Holder of the row being built. StartQuestion reads this field rather than a parameter, so it
     * must be set before that call.
     */
    public ViewHolder holder;
    public SolutionQueModel mstModel;
    public SolutionMstModel solutionMstModel;
    /**
     * Zero-based list index of the question StartQuestion last bound. It is -1 before any bind or
     * when the id is not found, which shows as number 0.
     */
    private int currentIndex = -1;
    private Context context;
    private ArrayList<SolutionQueModel> solutionMstModels;

    public Solution_que_listAdapter(Context context, int lay, ArrayList<SolutionQueModel> solutionMstModelArrayList) {
        // The list is not passed to ArrayAdapter. getCount and getItem read solutionMstModels
        // instead, so the base class's add or clear methods don't change what is shown.
        super(context, lay);
        this.context = context;
        try {
            this.solutionMstModels = solutionMstModelArrayList;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getViewTypeCount() {
        // Gives each row its own view type, so 3 questions give types 0 to 2 matching positions 0
        // to 2, and the list keeps each row's view under its own type.
        return getCount();
    }

    @Override
    public int getCount() {
        return solutionMstModels.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Nullable
    @Override
    public SolutionQueModel getItem(int position) {
        return solutionMstModels.get(position);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View myView = convertView;
        // Cleared first so a reused row never leaves a stale holder. It is assigned again only
        // when a new row is built.
        holder = null;
        mstModel = getItem(position);

        // A reused view was built and filled for this same position, so it skips all setup and is
        // returned as is.
        if (convertView == null) {

            myView = LayoutInflater.from(context).inflate(R.layout.solution_lay, null, false);

            holder = new ViewHolder();
            holder.lbl_question = (TextView) myView.findViewById(R.id.lbl_question);
            holder.txt_question_number = (TextView) myView.findViewById(R.id.txt_question_number);
            holder.txt_question = (MathView) myView.findViewById(R.id.txt_question);

            holder.layout_answer_1 = (LinearLayout) myView.findViewById(R.id.layout_answer_1);
            holder.chk_option_1 = (CheckBox) myView.findViewById(R.id.chk_option_1);
            holder.rb_option_1 = (RadioButton) myView.findViewById(R.id.rb_option_1);
            holder.txt_answer_1 = (MathView) myView.findViewById(R.id.txt_answer_1);

            holder.layout_answer_2 = (LinearLayout) myView.findViewById(R.id.layout_answer_2);
            holder.chk_option_2 = (CheckBox) myView.findViewById(R.id.chk_option_2);
            holder.rb_option_2 = (RadioButton) myView.findViewById(R.id.rb_option_2);
            holder.txt_answer_2 = (MathView) myView.findViewById(R.id.txt_answer_2);

            holder.layout_answer_3 = (LinearLayout) myView.findViewById(R.id.layout_answer_3);
            holder.chk_option_3 = (CheckBox) myView.findViewById(R.id.chk_option_3);
            holder.rb_option_3 = (RadioButton) myView.findViewById(R.id.rb_option_3);
            holder.txt_answer_3 = (MathView) myView.findViewById(R.id.txt_answer_3);

            holder.layout_answer_4 = (LinearLayout) myView.findViewById(R.id.layout_answer_4);
            holder.chk_option_4 = (CheckBox) myView.findViewById(R.id.chk_option_4);
            holder.rb_option_4 = (RadioButton) myView.findViewById(R.id.rb_option_4);
            holder.txt_answer_4 = (MathView) myView.findViewById(R.id.txt_answer_4);

            holder.layout_answer_5 = (LinearLayout) myView.findViewById(R.id.layout_answer_5);
            holder.chk_option_5 = (CheckBox) myView.findViewById(R.id.chk_option_5);
            holder.rb_option_5 = (RadioButton) myView.findViewById(R.id.rb_option_5);
            holder.txt_answer_5 = (MathView) myView.findViewById(R.id.txt_answer_5);

            holder.layout_explanation = (LinearLayout) myView.findViewById(R.id.layout_explanation);
            holder.lbl_explanation = (TextView) myView.findViewById(R.id.lbl_explanation);
            holder.txt_explanation = (MathView) myView.findViewById(R.id.txt_explanation);

            holder.layout_questions = (LinearLayout) myView.findViewById(R.id.layout_questions);
            holder.txt_question_number = (TextView) myView.findViewById(R.id.txt_question_number);

            holder.scroller_questions = (HorizontalScrollView) myView.findViewById(R.id.scroller_questions);

            // All option layouts start hidden. StartQuestion shows only those with non-empty
            // option text, so a question with empty text keeps all five hidden.
            holder.layout_answer_1.setVisibility(View.GONE);
            holder.layout_answer_2.setVisibility(View.GONE);
            holder.layout_answer_3.setVisibility(View.GONE);
            holder.layout_answer_4.setVisibility(View.GONE);
            holder.layout_answer_5.setVisibility(View.GONE);

            // Every marker is disabled, so the user sees the marked answers but can't change them.
            holder.chk_option_1.setEnabled(false);
            holder.chk_option_2.setEnabled(false);
            holder.chk_option_3.setEnabled(false);
            holder.chk_option_4.setEnabled(false);
            holder.chk_option_5.setEnabled(false);

            holder.rb_option_1.setEnabled(false);
            holder.rb_option_2.setEnabled(false);
            holder.rb_option_3.setEnabled(false);
            holder.rb_option_4.setEnabled(false);
            holder.rb_option_5.setEnabled(false);

            try {
                Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-Regular_3.otf");
                // A missing font asset is only printed and leaves the default typeface.
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-SemiBold_1.otf");
                holder.lbl_question.setTypeface(typeface);
                holder.txt_question_number.setTypeface(typeface);
                holder.lbl_explanation.setTypeface(typeface);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // An empty question skips StartQuestion, so number, text, options and explanation keep
            // their layout defaults.
            if (solutionMstModels.get(position).question.length() > 0) {
                StartQuestion(solutionMstModels.get(position));
            }

        }
        return myView;
    }

    private void StartQuestion(SolutionQueModel model) {

        // Finds the list index by matching id. With duplicate ids the first match wins, and its
        // number is shown.
        int position = -1;
        for (int n = 0; n < solutionMstModels.size(); n++) {
            if (solutionMstModels.get(n).id == model.id) {
                position = n;
                break;
            }
        }
        currentIndex = position;

        // All ten markers are cleared first, so only the correct answers set below end up checked.
        holder.chk_option_1.setChecked(false);
        holder.chk_option_2.setChecked(false);
        holder.chk_option_3.setChecked(false);
        holder.chk_option_4.setChecked(false);
        holder.chk_option_5.setChecked(false);
        holder.rb_option_1.setChecked(false);
        holder.rb_option_2.setChecked(false);
        holder.rb_option_3.setChecked(false);
        holder.rb_option_4.setChecked(false);
        holder.rb_option_5.setChecked(false);

        // Shown counting from one, so index 4 displays "5:".
        holder.txt_question_number.setText(String.valueOf(currentIndex + 1) + ":");

        holder.txt_question.setText(model.question);

        // Each option shows only when its text is non-empty. Type 2 uses the checkbox, and any
        // other type uses the radio button. Options 2 to 5 below follow the same rule.
        if (model.op_1.length() > 0) {
            holder.layout_answer_1.setVisibility(View.VISIBLE);

            if (model.type == 2) {
                holder.chk_option_1.setVisibility(View.VISIBLE);
                holder.rb_option_1.setVisibility(View.GONE);
            } else {
                holder.chk_option_1.setVisibility(View.GONE);
                holder.rb_option_1.setVisibility(View.VISIBLE);
            }

            holder.txt_answer_1.setText(model.op_1);
        } else {
            holder.layout_answer_1.setVisibility(View.GONE);
        }

        if (model.op_2.length() > 0) {
            holder.layout_answer_2.setVisibility(View.VISIBLE);

            if (model.type == 2) {
                holder.chk_option_2.setVisibility(View.VISIBLE);
                holder.rb_option_2.setVisibility(View.GONE);
            } else {
                holder.chk_option_2.setVisibility(View.GONE);
                holder.rb_option_2.setVisibility(View.VISIBLE);
            }

            holder.txt_answer_2.setText(model.op_2);
        } else {
            holder.layout_answer_2.setVisibility(View.GONE);
        }

        if (model.op_3.length() > 0) {
            holder.layout_answer_3.setVisibility(View.VISIBLE);

            if (model.type == 2) {
                holder.chk_option_3.setVisibility(View.VISIBLE);
                holder.rb_option_3.setVisibility(View.GONE);
            } else {
                holder.chk_option_3.setVisibility(View.GONE);
                holder.rb_option_3.setVisibility(View.VISIBLE);
            }

            holder.txt_answer_3.setText(model.op_3);
        } else {
            holder.layout_answer_3.setVisibility(View.GONE);
        }
        if (model.op_4.length() > 0) {
            holder.layout_answer_4.setVisibility(View.VISIBLE);

            if (model.type == 2) {
                holder.chk_option_4.setVisibility(View.VISIBLE);
                holder.rb_option_4.setVisibility(View.GONE);
            } else {
                holder.chk_option_4.setVisibility(View.GONE);
                holder.rb_option_4.setVisibility(View.VISIBLE);
            }

            holder.txt_answer_4.setText(model.op_4);
        } else {
            holder.layout_answer_4.setVisibility(View.GONE);
        }
        if (model.op_5.length() > 0) {
            holder.layout_answer_5.setVisibility(View.VISIBLE);

            if (model.type == 2) {
                holder.chk_option_5.setVisibility(View.VISIBLE);
                holder.rb_option_5.setVisibility(View.GONE);
            } else {
                holder.chk_option_5.setVisibility(View.GONE);
                holder.rb_option_5.setVisibility(View.VISIBLE);
            }

            holder.txt_answer_5.setText(model.op_5);
        } else {
            holder.layout_answer_5.setVisibility(View.GONE);
        }

        // correct_ans holds option numbers counting from one. For type 2 each listed number checks
        // its checkbox, so [1, 3] checks options 1 and 3. Values outside 1 to 5 match nothing and
        // are ignored.
        if (model.type == 2) {
            for (int n = 0; n < model.correct_ans.size(); n++) {
                if (model.correct_ans.get(n) == 1) {
                    holder.chk_option_1.setChecked(true);
                }
                if (model.correct_ans.get(n) == 2) {
                    holder.chk_option_2.setChecked(true);
                }
                if (model.correct_ans.get(n) == 3) {
                    holder.chk_option_3.setChecked(true);
                }
                if (model.correct_ans.get(n) == 4) {
                    holder.chk_option_4.setChecked(true);
                }
                if (model.correct_ans.get(n) == 5) {
                    holder.chk_option_5.setChecked(true);
                }
            }
        } else {
            // Other types mark the radio buttons instead, matching the control made visible above.
            for (int n = 0; n < model.correct_ans.size(); n++) {
                if (model.correct_ans.get(n) == 1) {
                    holder.rb_option_1.setChecked(true);
                }
                if (model.correct_ans.get(n) == 2) {
                    holder.rb_option_2.setChecked(true);
                }
                if (model.correct_ans.get(n) == 3) {
                    holder.rb_option_3.setChecked(true);
                }
                if (model.correct_ans.get(n) == 4) {
                    holder.rb_option_4.setChecked(true);
                }
                if (model.correct_ans.get(n) == 5) {
                    holder.rb_option_5.setChecked(true);
                }
            }
        }

        // The explanation block is hidden when its text is empty.
        if (model.explanation.length() > 0) {
            holder.layout_explanation.setVisibility(View.VISIBLE);
            holder.txt_explanation.setText(model.explanation);
        } else {
            holder.layout_explanation.setVisibility(View.GONE);
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an id names the same question only while the list is unchanged.
        return position;
    }

    /**
     * The fields are private but still reachable from this enclosing adapter, which is the only
     * code here that fills them.
     */
    public class ViewHolder {
        private TextView lbl_question, txt_question_number, lbl_explanation;
        private LinearLayout layout_questions, layout_answer_1, layout_answer_2, layout_answer_3, layout_answer_4, layout_answer_5, layout_explanation;
        private HorizontalScrollView scroller_questions;
        private CheckBox chk_option_1, chk_option_2, chk_option_3, chk_option_4, chk_option_5;
        private RadioButton rb_option_1, rb_option_2, rb_option_3, rb_option_4, rb_option_5;
        private MathView txt_question, txt_answer_1, txt_answer_2, txt_answer_3, txt_answer_4, txt_answer_5, txt_explanation;
    }


}
