/*
 * Fills a list view with Pathway rows. Each row shows the title, a coloured status icon chosen by
 * participant status and up to four rating stars, and hides its bottom strip when both status and
 * rating are zero. Taps on the more icon and on the row body go to two separate listeners, each
 * set by its own setter. setData swaps the whole backing list and asks the list view to redraw.
 */
package com.brivenor.eso.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivenor.eso.R;
import com.brivenor.eso.obj.Pathway;

import java.util.ArrayList;

public class AdapterPathway extends BaseAdapter {

    /**
     * Replaced as a whole by setData; null and empty both give a count of 0.
     */
    private ArrayList<Pathway> lPathway;
    private Context context;
    public AdapterPathway(Context context, ArrayList<Pathway> lPathway) {
        this.context = context;
        this.lPathway = lPathway;
    }

    @Override
    public int getCount() {
        if(lPathway != null && lPathway.size()>0){
            return lPathway.size();
        }else{
            return 0;
        }

    }

    @Override
    public Object getItem(int location) {
        // With a null or empty list this returns null instead of reading the list, and getView
        // then returns the inflated row unfilled.
        if(lPathway != null && lPathway.size()>0){
            return lPathway.get(location);
        }else{
            return null;
        }

    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on each call and convertView is not read, so nothing carries over
        // from an earlier row and each view starts from its layout values.
        final LayoutInflater inflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.row_list_pathway, null);
        TextView tvRowPathwayTitle = view.findViewById(R.id.tvRowPathwayTitle);
        RelativeLayout rRowPathwayContentStatus = view.findViewById(R.id.rRowPathwayContentStatus);
        RelativeLayout rRowPathwayContentStar = view.findViewById(R.id.rRowPathwayContentStar);
        RelativeLayout rRowPathwayBottom = view.findViewById(R.id.rRowPathwayBottom);
        RelativeLayout rContentRowPathway = view.findViewById(R.id.rContentRowPathway);
        ImageView imgRowPathwayStatus = view.findViewById(R.id.imgRowPathwayStatus);
        ImageView imgRowPathwayStar1 = view.findViewById(R.id.imgRowPathwayStar1);
        ImageView imgRowPathwayStar2 = view.findViewById(R.id.imgRowPathwayStar2);
        ImageView imgRowPathwayStar3 = view.findViewById(R.id.imgRowPathwayStar3);
        ImageView imgRowPathwayStar4 = view.findViewById(R.id.imgRowPathwayStar4);
        ImageView imgRowPathwayMore = view.findViewById(R.id.imgRowPathwayMore);
        final Pathway item =  (Pathway)getItem(position);
        if(item!=null){

            // A null or empty title shows as an empty text.
            String title = "";
            if (!TextUtils.isEmpty(item.getTitle())) {
                title = item.getTitle();
            }
            tvRowPathwayTitle.setText(title);

            // 0 hides the status box, and 1, 2 and 3 show it with the red, orange and green icon.
            // Any other value shows the box with the image the layout gives it.
            switch(item.getParticipantStatus()){
                case 0:
                    rRowPathwayContentStatus.setVisibility(View.GONE);
                    break;
                case 1:
                    rRowPathwayContentStatus.setVisibility(View.VISIBLE);
                    imgRowPathwayStatus.setImageDrawable(context.getDrawable(R.drawable.ic_status_red));
                    break;
                case 2:
                    rRowPathwayContentStatus.setVisibility(View.VISIBLE);
                    imgRowPathwayStatus.setImageDrawable(context.getDrawable(R.drawable.ic_status_orange));
                    break;
                case 3:
                    rRowPathwayContentStatus.setVisibility(View.VISIBLE);
                    imgRowPathwayStatus.setImageDrawable(context.getDrawable(R.drawable.ic_status_green));
                    break;
                default:
                    rRowPathwayContentStatus.setVisibility(View.VISIBLE);
                    break;
            }
            // A rating n from 1 to 4 colours the first n stars yellow and the rest grey, so 3
            // gives yellow, yellow, yellow, grey. 0 hides the stars, and any other value shows
            // them as the layout gives them.
            switch (item.getRating()){
                case 0:
                    rRowPathwayContentStar.setVisibility(View.GONE);
                    break;
                case 1:
                    rRowPathwayContentStar.setVisibility(View.VISIBLE);
                    imgRowPathwayStar1.setImageDrawable(context.getDrawable(R.drawable.ic_star_yellow));
                    imgRowPathwayStar2.setImageDrawable(context.getDrawable(R.drawable.ic_star_grey));
                    imgRowPathwayStar3.setImageDrawable(context.getDrawable(R.drawable.ic_star_grey));
                    imgRowPathwayStar4.setImageDrawable(context.getDrawable(R.drawable.ic_star_grey));
                    break;
                case 2:
                    rRowPathwayContentStar.setVisibility(View.VISIBLE);
                    imgRowPathwayStar1.setImageDrawable(context.getDrawable(R.drawable.ic_star_yellow));
                    imgRowPathwayStar2.setImageDrawable(context.getDrawable(R.drawable.ic_star_yellow));
                    imgRowPathwayStar3.setImageDrawable(context.getDrawable(R.drawable.ic_star_grey));
                    imgRowPathwayStar4.setImageDrawable(context.getDrawable(R.drawable.ic_star_grey));
                    break;
                case 3:
                    rRowPathwayContentStar.setVisibility(View.VISIBLE);
                    imgRowPathwayStar1.setImageDrawable(context.getDrawable(R.drawable.ic_star_yellow));
                    imgRowPathwayStar2.setImageDrawable(context.getDrawable(R.drawable.ic_star_yellow));
                    imgRowPathwayStar3.setImageDrawable(context.getDrawable(R.drawable.ic_star_yellow));
                    imgRowPathwayStar4.setImageDrawable(context.getDrawable(R.drawable.ic_star_grey));
                    break;
                case 4:
                    rRowPathwayContentStar.setVisibility(View.VISIBLE);
                    imgRowPathwayStar1.setImageDrawable(context.getDrawable(R.drawable.ic_star_yellow));
                    imgRowPathwayStar2.setImageDrawable(context.getDrawable(R.drawable.ic_star_yellow));
                    imgRowPathwayStar3.setImageDrawable(context.getDrawable(R.drawable.ic_star_yellow));
                    imgRowPathwayStar4.setImageDrawable(context.getDrawable(R.drawable.ic_star_yellow));
                    break;
                default:
                    rRowPathwayContentStar.setVisibility(View.VISIBLE);
                    break;

            }
            // Both listeners capture the same final item, so a tap reports the Pathway this row
            // was built from even after setData swaps the list.
            imgRowPathwayMore.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    onPathwayMoreClickListener.onPathwayMoreClickListener(item);
                }
            });
            // The bottom strip is hidden only when there is neither a status nor a rating to show;
            // because the row is new, no branch is needed to show it again.
            if(item.getRating() == 0 && item.getParticipantStatus() == 0){
                rRowPathwayBottom.setVisibility(View.GONE);
            }
            rContentRowPathway.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    onPathwayClickListener.onPathwayClickListener(item);
                }
            });
        }
        return view;
    }
    /**
     * Replaces the list by reference and notifies the list view, which then calls getCount and
     * getView again for the new data.
     */
    public void setData(ArrayList<Pathway> items){
        this.lPathway = items;
        notifyDataSetChanged();
    }
    /**
     * Called from the more icon; must be set before that icon is tapped.
     */
    OnPathwayMoreClickListener onPathwayMoreClickListener;
    public void setOnPathwayMoreClickListener(OnPathwayMoreClickListener onPathwayMoreClickListener) {
        this.onPathwayMoreClickListener = onPathwayMoreClickListener;
    }
    public interface OnPathwayMoreClickListener {
        void onPathwayMoreClickListener(Pathway pathway);
    }
    /**
     * Called from a tap anywhere on the row body; must be set before a row is tapped.
     */
    OnPathwayClickListener onPathwayClickListener;
    public void setOnPathwayClickListener(OnPathwayClickListener onPathwayClickListener) {
        this.onPathwayClickListener = onPathwayClickListener;
    }
    public interface OnPathwayClickListener {
        void onPathwayClickListener(Pathway pathway);
    }
}
