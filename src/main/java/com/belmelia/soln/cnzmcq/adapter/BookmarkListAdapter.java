/*
 * Renders bookmarked questions as list rows: a numbered question, up to five answer options and an
 * explanation, each as styled HTML in a MathView, with correct options marked and a bookmark icon
 * showing each item's state. Every bind first hides all option, separator and explanation views
 * and then shows only those whose text is non-empty. Report and bookmark presses are forwarded on
 * touch-down to listeners the caller sets, and more items can be appended with addNewElements.
 */
package com.belmelia.soln.cnzmcq.adapter;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.model.BookmarkDataModel;
import com.belmelia.soln.cnzmcq.other.MyBounceInterpolator;
import com.belmelia.soln.cnzmcq.other.Utilities;

import io.github.kexanie.library.MathView;

import java.util.ArrayList;

public class BookmarkListAdapter extends ArrayAdapter<BookmarkDataModel> {

    private Context context;
    /**
     * Shared with the superclass; addNewElements appends to this list in place.
     */
    private ArrayList<BookmarkDataModel>quseBookMarkModels;

    /**
     * Both listeners are read at touch time and may stay null, in which case presses do nothing.
     */
    ReportClickListener reportClickListener;
    BookmarkClickListener bookmarkClickListener;

    public BookmarkListAdapter(@NonNull Context context, int resource, ArrayList<BookmarkDataModel> queBookMarkModels) {
        super(context, resource,queBookMarkModels);
        this.context = context;
        this.quseBookMarkModels = queBookMarkModels;
    }


    public void setReportClickListener( ReportClickListener reportClickListener) {
        this.reportClickListener = reportClickListener;
    }
    public void setBookmarkClickListener( BookmarkClickListener bookmarkClickListener) {
        this.bookmarkClickListener = bookmarkClickListener;
    }

    /**
     * Caches every child view of bookmark_list_item so a recycled row skips the findViewById
     * lookups.
     */
    private class ViewHolder {
        TextView que_sr_no,lbl_answers_1,lbl_answers_2,lbl_answers_3,lbl_answers_4,lbl_answers_5,
                lbl_explanation;
        MathView txt_question,txt_answer_1,txt_answer_2,txt_answer_3,txt_answer_4,txt_answer_5,txt_explanation;
        View split_1_2,split_2_3,split_3_4,split_4_5,split_5_e;
        LinearLayout layout_answer_1,layout_answer_2,layout_answer_3,layout_answer_4,layout_answer_5,
                layout_explanation,layout_btn_report,layout_btn_bookmark;
        ImageView btn_report,btn_bookmark,sw_option_1,sw_option_2,sw_option_3,sw_option_4,sw_option_5;
    }

    @Override
    public int getCount() {
        return quseBookMarkModels.size();
    }

    @Override
    public BookmarkDataModel getItem(int position) {
        return quseBookMarkModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // All rows report id 0.
        return 0;
    }
    /**
     * Appends to the shared list and redraws; newData must be non-null, and an empty list only
     * triggers a redraw.
     */
    public void addNewElements(ArrayList<BookmarkDataModel> newData) {
        quseBookMarkModels.addAll(newData);
        notifyDataSetChanged();
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The touch listeners below capture this model, so they are reassigned on every bind and
        // always report the row's current item.
        final BookmarkDataModel bookmarkDataModel = getItem(position);
        ViewHolder holder = null;
        View v = null;

        if (convertView == null) {
            holder = new ViewHolder();
            v = LayoutInflater.from(context).inflate(R.layout.bookmark_list_item, null, false);
            holder.que_sr_no= v.findViewById(R.id.que_sr_no);
            holder.txt_question= v.findViewById(R.id.txt_question);
            holder.layout_answer_1= v.findViewById(R.id.layout_answer_1);
            holder.lbl_answers_1= v.findViewById(R.id.lbl_answers_1);
            holder.txt_answer_1= v.findViewById(R.id.txt_answer_1);
            holder.sw_option_1= v.findViewById(R.id.sw_option_1);
            holder.split_1_2= v.findViewById(R.id.split_1_2);
            holder.layout_answer_2= v.findViewById(R.id.layout_answer_2);
            holder.lbl_answers_2= v.findViewById(R.id.lbl_answers_2);
            holder.txt_answer_2= v.findViewById(R.id.txt_answer_2);
            holder.sw_option_2= v.findViewById(R.id.sw_option_2);
            holder.split_2_3= v.findViewById(R.id.split_2_3);
            holder.layout_answer_3= v.findViewById(R.id.layout_answer_3);
            holder.lbl_answers_3= v.findViewById(R.id.lbl_answers_3);
            holder.txt_answer_3= v.findViewById(R.id.txt_answer_3);
            holder.sw_option_3= v.findViewById(R.id.sw_option_3);
            holder.split_3_4= v.findViewById(R.id.split_3_4);
            holder.layout_answer_4= v.findViewById(R.id.layout_answer_4);
            holder.lbl_answers_4= v.findViewById(R.id.lbl_answers_4);
            holder.txt_answer_4= v.findViewById(R.id.txt_answer_4);
            holder.sw_option_4= v.findViewById(R.id.sw_option_4);
            holder.split_4_5= v.findViewById(R.id.split_4_5);
            holder.layout_answer_5= v.findViewById(R.id.layout_answer_5);
            holder.lbl_answers_5= v.findViewById(R.id.lbl_answers_5);
            holder.txt_answer_5= v.findViewById(R.id.txt_answer_5);
            holder.sw_option_5= v.findViewById(R.id.sw_option_5);
            holder.split_5_e= v.findViewById(R.id.split_5_e);
            holder.lbl_explanation= v.findViewById(R.id.lbl_explanation);
            holder.layout_explanation= v.findViewById(R.id.layout_explanation);
            holder.txt_explanation= v.findViewById(R.id.txt_explanation);
            holder.layout_btn_report= v.findViewById(R.id.layout_btn_report);
            holder.btn_report= v.findViewById(R.id.btn_report);
            holder.layout_btn_bookmark= v.findViewById(R.id.layout_btn_bookmark);
            holder.btn_bookmark= v.findViewById(R.id.btn_bookmark);

            // Typefaces are applied only when a row is inflated, because recycled rows keep them.
            holder.que_sr_no.setTypeface(Utilities.HelveticaSemiBold);
            holder.lbl_answers_1.setTypeface(Utilities.HelveticaRoman);
            holder.lbl_answers_2.setTypeface(Utilities.HelveticaRoman);
            holder.lbl_answers_3.setTypeface(Utilities.HelveticaRoman);
            holder.lbl_answers_4.setTypeface(Utilities.HelveticaRoman);
            holder.lbl_answers_5.setTypeface(Utilities.HelveticaRoman);
            holder.lbl_explanation.setTypeface(Utilities.HelveticaSemiBold);

            v.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            v = convertView;
        }
        // Numbering comes from the list position, not the model: position 0 shows "1.".
        holder.que_sr_no.setText(String.valueOf(position+1)+".");

        // Only the question uses the bold style; options and explanation use the plain one.
        holder.txt_question.setText(setMathViewTextBold(bookmarkDataModel.que));
        // Hiding everything first matters because a recycled row may still show options or an
        // explanation left over from a longer question.
        holder.layout_answer_1.setVisibility(View.GONE);
        holder.layout_answer_2.setVisibility(View.GONE);
        holder.layout_answer_3.setVisibility(View.GONE);
        holder.layout_answer_4.setVisibility(View.GONE);
        holder.layout_answer_5.setVisibility(View.GONE);
        holder.split_1_2.setVisibility(View.GONE);
        holder.split_2_3.setVisibility(View.GONE);
        holder.split_3_4.setVisibility(View.GONE);
        holder.split_4_5.setVisibility(View.GONE);
        holder.split_5_e.setVisibility(View.GONE);
        holder.layout_explanation.setVisibility(View.GONE);


        // Each option and the explanation are read with length(), so op_1 to op_5 and explanation
        // must be non-null; an empty string hides that part.
        if(bookmarkDataModel.op_1.length()>0){
            holder.layout_answer_1.setVisibility(View.VISIBLE);
            holder.txt_answer_1.setText(setMathViewText(bookmarkDataModel.op_1));
            // A separator below an option appears only when the next option or the explanation has
            // text. For op_1 "A", op_2 "" and explanation "E", split_1_2 shows, option 2 stays
            // hidden and the explanation follows after it.
            if(bookmarkDataModel.op_2.length()>0||bookmarkDataModel.explanation.length()>0){
                holder.split_1_2.setVisibility(View.VISIBLE);
            }
        }
        if(bookmarkDataModel.op_2.length()>0){
            holder.layout_answer_2.setVisibility(View.VISIBLE);
            holder.txt_answer_2.setText(setMathViewText(bookmarkDataModel.op_2));
            if(bookmarkDataModel.op_3.length()>0||bookmarkDataModel.explanation.length()>0){
                holder.split_2_3.setVisibility(View.VISIBLE);
            }
        }

        if(bookmarkDataModel.op_3.length()>0){
            holder.layout_answer_3.setVisibility(View.VISIBLE);
            holder.txt_answer_3.setText(setMathViewText(bookmarkDataModel.op_3));
            if(bookmarkDataModel.op_4.length()>0||bookmarkDataModel.explanation.length()>0){
                holder.split_3_4.setVisibility(View.VISIBLE);
            }
        }
        if(bookmarkDataModel.op_4.length()>0){
            holder.layout_answer_4.setVisibility(View.VISIBLE);
            holder.txt_answer_4.setText(setMathViewText(bookmarkDataModel.op_4));
            if(bookmarkDataModel.op_5.length()>0||bookmarkDataModel.explanation.length()>0){
                holder.split_4_5.setVisibility(View.VISIBLE);
            }
        }
        if(bookmarkDataModel.op_5.length()>0){
            holder.layout_answer_5.setVisibility(View.VISIBLE);
            holder.txt_answer_5.setText(setMathViewText(bookmarkDataModel.op_5));
            if(bookmarkDataModel.explanation.length()>0){
                holder.split_5_e.setVisibility(View.VISIBLE);
            }
        }
        if(bookmarkDataModel.explanation.length()>0){
            holder.layout_explanation.setVisibility(View.VISIBLE);
            holder.txt_explanation.setText(setMathViewText(bookmarkDataModel.explanation));
        }

        // All five markers are reset to the default image before the correct ones are set, again
        // because rows are reused.
        holder.sw_option_1.setImageDrawable(context.getResources().getDrawable(R.drawable.sol_default_ans));
        holder.sw_option_2.setImageDrawable(context.getResources().getDrawable(R.drawable.sol_default_ans));
        holder.sw_option_3.setImageDrawable(context.getResources().getDrawable(R.drawable.sol_default_ans));
        holder.sw_option_4.setImageDrawable(context.getResources().getDrawable(R.drawable.sol_default_ans));
        holder.sw_option_5.setImageDrawable(context.getResources().getDrawable(R.drawable.sol_default_ans));
        // Each value in correct names an option from 1 to 5 to mark; other values match nothing
        // and repeats just set the same image again. For correct [2, 4], options 2 and 4 get the
        // correct marker. correct must be non-null.
        for(int i = 0; i < bookmarkDataModel.correct.size(); i++){
            if(bookmarkDataModel.correct.get(i)==1){
                holder.sw_option_1.setImageDrawable(context.getResources().getDrawable(R.drawable.sol_correct_ans));
            }
            if(bookmarkDataModel.correct.get(i)==2){
                holder.sw_option_2.setImageDrawable(context.getResources().getDrawable(R.drawable.sol_correct_ans));
            }
            if(bookmarkDataModel.correct.get(i)==3){
                holder.sw_option_3.setImageDrawable(context.getResources().getDrawable(R.drawable.sol_correct_ans));
            }
            if(bookmarkDataModel.correct.get(i)==4){
                holder.sw_option_4.setImageDrawable(context.getResources().getDrawable(R.drawable.sol_correct_ans));
            }
            if(bookmarkDataModel.correct.get(i)==5){
                holder.sw_option_5.setImageDrawable(context.getResources().getDrawable(R.drawable.sol_correct_ans));
            }
        }

        // The icon shows the model's bk_mark state as of this bind and changes only when the row
        // is bound again.
        if (bookmarkDataModel.bk_mark){
            holder.btn_bookmark.setBackground(context.getResources().getDrawable(R.drawable.bookmark));
        }else {
            holder.btn_bookmark.setBackground(context.getResources().getDrawable(R.drawable.un_bookmark));
        }



        // The callback fires on ACTION_DOWN, once per press; returning false leaves the event
        // unconsumed so the view's other touch handling still runs.
        holder.layout_btn_report.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (reportClickListener != null) {
                        reportClickListener.onReportClickListener(bookmarkDataModel);
                    }
                }
                return false;
            }
        });

        // A final copy so the anonymous listener can reach this row's bookmark image.
        final ViewHolder finalHolder = holder;
        holder.layout_btn_bookmark.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (bookmarkClickListener != null) {

                        // The bounce plays only when a listener is set, just before the callback
                        // receives the model.
                        Animation myAnim = AnimationUtils.loadAnimation(context, R.anim.bounce);

                        MyBounceInterpolator interpolator = new MyBounceInterpolator(0.2, 20);
                        myAnim.setInterpolator(interpolator);
                        finalHolder.btn_bookmark.startAnimation(myAnim);

                        bookmarkClickListener.onBookmarkClickListener(bookmarkDataModel);
                    }
                }
                return false;
            }
        });





        return v;
    }

    /**
     * Prepends a style block that gives gray body text and paragraphs with no padding or margin,
     * so the MathView content sits tight in the row.
     */
    private String setMathViewText(String html_text){
        return  "<style type=text/css>body{color:#666666;} p{padding:0px; margin:0px;line-height:normal;}</style>"+html_text;
    }

    /**
     * Same as setMathViewText but with bold body text; used for the question.
     */
    private String setMathViewTextBold(String html_text){
        return  "<style type=text/css>body{color:#666666;font-weight:bold;} p{padding:0px; margin:0px;line-height:normal;}</style>"+html_text;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Receives the model of the row whose report button was pressed.
     */
    public interface ReportClickListener{
        void onReportClickListener(BookmarkDataModel qse_response_model);
    }


    /**
     * Receives the model of the row whose bookmark button was pressed; the adapter does not toggle
     * the icon itself.
     */
    public interface BookmarkClickListener{
        void onBookmarkClickListener(BookmarkDataModel qse_response_model);
    }
}
