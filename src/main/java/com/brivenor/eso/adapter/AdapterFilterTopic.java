/*
 * Binds a list of Keywords into rows of list_item, showing each label with a state icon, text
 * colour and background. Taps on a row go to the listener set by setOnTopicFilterClickListner. A
 * row's look comes from three states checked in order: favourite, but only while the favourite
 * list is the active one, then selected, then plain.
 */
package com.brivenor.eso.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivenor.eso.Costanti;
import com.brivenor.eso.R;
import com.brivenor.eso.obj.Keywords;

import java.util.ArrayList;

public class AdapterFilterTopic extends RecyclerView.Adapter<AdapterFilterTopic.ViewHolder>{
     /**
      * Kept by reference, so when a caller edits this list and calls notifyDataSetChanged, the
      * rows follow the edit.
      */
     ArrayList<Keywords>items;
    Context context;
    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvRowItem;
        private ImageView imgRowItem;
        private RelativeLayout rContentFilterItem;
        public ViewHolder(View itemView) {
            super(itemView);

            tvRowItem = itemView.findViewById(R.id.tvRowItem);
            imgRowItem = itemView.findViewById(R.id.imgRowItem);
            rContentFilterItem = itemView.findViewById(R.id.rContentFilterItem);

        }

    }
    public AdapterFilterTopic(Context  context, ArrayList<Keywords> items) {
        this.items = items;
        this.context = context;
    }
    @Override
    public int getItemCount() {
        // A null list counts as empty and shows no rows.
        if(items != null && items.size()>0){
            return items.size();
        }else{
            return 0;
        }

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull AdapterFilterTopic.ViewHolder holder, int position) {
        Keywords key = items.get(position);
        // A null or empty label shows an empty text, not the label of the keyword the view
        // showed before.
        if(!TextUtils.isEmpty(key.getLabel())){

            holder.tvRowItem.setText(key.getLabel());
        } else {
            holder.tvRowItem.setText("");
        }
        // The listener is set before the state block because setOnClickListener makes the row
        // clickable; the setClickable(false) in the favourite branch only holds because it runs
        // after this.
        holder.rContentFilterItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTopicFilterClickListner.onTopicFilterClickListner(key);
            }
        });
        // The favourite look applies only while Costanti.LIST_ACTIVE equals LIST_FAVOURITE and the
        // keyword is a favourite; in any other list a favourite keyword falls through to its
        // selected or plain look.
        if(Costanti.LIST_ACTIVE.equals(Costanti.LIST_FAVOURITE) && key.isFavourite()){
            holder.imgRowItem.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_favourite_topic_gray,null));
            holder.tvRowItem.setTextColor(context.getResources().getColor(R.color.white));
            holder.rContentFilterItem.setBackground(context.getResources().getDrawable(R.drawable.bck_row_filter_favourite,null));
            holder.rContentFilterItem.setClickable(false);
        }else {
            // Both remaining looks set icon, text colour, background and clickable again, so a
            // recycled row keeps nothing of a favourite row it showed before.
            if(key.isSelected()){
                holder.imgRowItem.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_filter_check_red,null));
                holder.tvRowItem.setTextColor(context.getResources().getColor(R.color.white));
                holder.rContentFilterItem.setBackground(context.getResources().getDrawable(R.drawable.bck_row_filter_selected,null));
                holder.rContentFilterItem.setClickable(true);
            }else{
                holder.imgRowItem.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_filter_circle_white,null));
                holder.tvRowItem.setTextColor(context.getResources().getColor(R.color.black));
                holder.rContentFilterItem.setBackground(context.getResources().getDrawable(R.drawable.bck_row_filter,null));
                holder.rContentFilterItem.setClickable(true);
            }
        }

    }
    /**
     * Receives the tapped Keywords; null until the setter runs, so it must be set before a row is
     * tapped.
     */
    OnTopicFilterClickListner onTopicFilterClickListner;
    public void setOnTopicFilterClickListner(OnTopicFilterClickListner onTopicFilterClickListner) {
        this.onTopicFilterClickListner = onTopicFilterClickListner;
    }
    public interface OnTopicFilterClickListner {
        void onTopicFilterClickListner(Keywords key);
    }

}
