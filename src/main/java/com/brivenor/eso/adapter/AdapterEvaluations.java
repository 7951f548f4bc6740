/*
 * Shows a list of evaluation questions, each with a four-star rating row, and lets the user change
 * a rating by tapping a star. getView reads an Evaluation through getItem and paints its question
 * and stars. Only when the evaluation is enabled does it attach a click handler to each star. A
 * tap writes the new rating straight into the Evaluation object held in the caller's list,
 * repaints all four stars, then hands that same object to the listener registered through
 * setOnEvaluationClickListener, which must be set before any star is tapped.
 */
package com.brivenor.eso.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivenor.eso.R;
import com.brivenor.eso.obj.Evaluation;

import java.util.ArrayList;

public class AdapterEvaluations extends BaseAdapter {
    /**
     * Held by reference, so ratings set by the star taps change the elements of the caller's own
     * list.
     */
    private ArrayList<Evaluation> lEvaluations;
    /**
     * Receives every rating change; stays null until setOnEvaluationClickListener is called.
     */
    OnEvaluationClickListener onEvaluationClickListener;
    private Context context;
    public AdapterEvaluations(Context context, ArrayList<Evaluation> lEvaluations) {
        this.context = context;
        this.lEvaluations = lEvaluations;
    }

    @Override
    public int getCount() {
        // A null list and an empty list both yield 0, so no row is drawn and getItem is never
        // asked for a position.
        if (lEvaluations != null && lEvaluations.size() > 0) {
            return lEvaluations.size();
        } else {
            return 0;
        }

    }

    @Override
    public Object getItem(int i) {
        // Returns null when there is no list; with a list, an index out of range throws from
        // ArrayList.get.
        if (lEvaluations != null && lEvaluations.size() > 0) {
            return lEvaluations.get(i);
        } else {
            return null;
        }

    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call and the recycled view argument is ignored, so the
        // star images and listeners below are always set on a fresh view.
        LayoutInflater mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View vi = mInflater.inflate(R.layout.row_list_question, null);
        TextView tvQuestion = vi.findViewById(R.id.tvRowQuestions);
        ImageView imgRowQuestionsStar1 = vi.findViewById(R.id.imgRowQuestionsStar1);
        ImageView imgRowQuestionsStar2 = vi.findViewById(R.id.imgRowQuestionsStar2);
        ImageView imgRowQuestionsStar3 = vi.findViewById(R.id.imgRowQuestionsStar3);
        ImageView imgRowQuestionsStar4 = vi.findViewById(R.id.imgRowQuestionsStar4);
        Evaluation evaluation = (Evaluation) getItem(position);
        // Rows without question text keep the layout's defaults and get no click handlers.
        if(evaluation!=null && !TextUtils.isEmpty(evaluation.getQuestion())){
            String question = !TextUtils.isEmpty(evaluation.getQuestion())?evaluation.getQuestion():"";
            tvQuestion.setText(question);
            // The stars show the stored rating, as the row is made again on every call.
            imgRowQuestionsStar1.setImageDrawable(context.getDrawable(evaluation.getRating()>=1?R.drawable.ic_star_yellow:R.drawable.ic_star_grey_empty));
            imgRowQuestionsStar2.setImageDrawable(context.getDrawable(evaluation.getRating()>=2?R.drawable.ic_star_yellow:R.drawable.ic_star_grey_empty));
            imgRowQuestionsStar3.setImageDrawable(context.getDrawable(evaluation.getRating()>=3?R.drawable.ic_star_yellow:R.drawable.ic_star_grey_empty));
            imgRowQuestionsStar4.setImageDrawable(context.getDrawable(evaluation.getRating()>=4?R.drawable.ic_star_yellow:R.drawable.ic_star_grey_empty));
            // Disabled evaluations still show their rating but have no star handlers, so they
            // cannot be changed.
            if(evaluation.isEnabled()){
                imgRowQuestionsStar1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Star one toggles: tapping it at rating 1 clears the rating to 0, and any
                        // other rating becomes 1. For example, rating 3 tapped here becomes 1 with
                        // only the first star yellow, and a second tap gives 0 with all stars
                        // grey.
                        if(evaluation.getRating()==1){
                            evaluation.setRating(0);
                            imgRowQuestionsStar1.setImageDrawable(context.getDrawable(R.drawable.ic_star_grey_empty));
                        }else {
                            evaluation.setRating(1);
                            imgRowQuestionsStar1.setImageDrawable(context.getDrawable(R.drawable.ic_star_yellow));
                        }

                        // Stars two to four are greyed in both cases, since the rating is now at
                        // most 1.
                        imgRowQuestionsStar2.setImageDrawable(context.getDrawable(R.drawable.ic_star_grey_empty));
                        imgRowQuestionsStar3.setImageDrawable(context.getDrawable(R.drawable.ic_star_grey_empty));
                        imgRowQuestionsStar4.setImageDrawable(context.getDrawable(R.drawable.ic_star_grey_empty));
                        // The listener receives the very Evaluation object that was just changed.
                        onEvaluationClickListener.onEvaluationClickListener(evaluation);
                    }
                });
                imgRowQuestionsStar2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stars two to four set a fixed rating and do not toggle, so tapping the
                        // star that matches the current rating leaves it unchanged.
                        evaluation.setRating(2);
                        imgRowQuestionsStar1.setImageDrawable(context.getDrawable(R.drawable.ic_star_yellow));
                        imgRowQuestionsStar2.setImageDrawable(context.getDrawable(R.drawable.ic_star_yellow));
                        imgRowQuestionsStar3.setImageDrawable(context.getDrawable(R.drawable.ic_star_grey_empty));
                        imgRowQuestionsStar4.setImageDrawable(context.getDrawable(R.drawable.ic_star_grey_empty));
                        onEvaluationClickListener.onEvaluationClickListener(evaluation);
                    }
                });
                imgRowQuestionsStar3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        evaluation.setRating(3);
                        imgRowQuestionsStar1.setImageDrawable(context.getDrawable(R.drawable.ic_star_yellow));
                        imgRowQuestionsStar2.setImageDrawable(context.getDrawable(R.drawable.ic_star_yellow));
                        imgRowQuestionsStar3.setImageDrawable(context.getDrawable(R.drawable.ic_star_yellow));
                        imgRowQuestionsStar4.setImageDrawable(context.getDrawable(R.drawable.ic_star_grey_empty));
                        onEvaluationClickListener.onEvaluationClickListener(evaluation);
                    }
                });
                imgRowQuestionsStar4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        evaluation.setRating(4);
                        imgRowQuestionsStar1.setImageDrawable(context.getDrawable(R.drawable.ic_star_yellow));
                        imgRowQuestionsStar2.setImageDrawable(context.getDrawable(R.drawable.ic_star_yellow));
                        imgRowQuestionsStar3.setImageDrawable(context.getDrawable(R.drawable.ic_star_yellow));
                        imgRowQuestionsStar4.setImageDrawable(context.getDrawable(R.drawable.ic_star_yellow));
                        onEvaluationClickListener.onEvaluationClickListener(evaluation);
                    }
                });
            }
        }
        return vi;
    }

    /**
     * Implemented by the hosting screen to learn which evaluation was just rated.
     */
    public interface OnEvaluationClickListener{
        void onEvaluationClickListener(Evaluation evaluation);
    }

    public void setOnEvaluationClickListener(OnEvaluationClickListener onEvaluationClickListener) {
        this.onEvaluationClickListener = onEvaluationClickListener;
    }
}
