/*
 * Shows the session types in a RecyclerView as filter rows, each drawn as selected or not
 * according to its own flag. onCreateViewHolder inflates a row and ViewHolder caches its three
 * views. onBindViewHolder then fills those views for a position and routes taps on the row to the
 * listener set with setOnSessionFilterClickListner. The adapter never flips the selected flag
 * itself; it passes the tapped SessionType on as it is.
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

import androidx.recyclerview.widget.RecyclerView;

import com.brivenor.eso.R;
import com.brivenor.eso.obj.SessionType;

import java.util.ArrayList;

public class AdapterFilterSessionType extends RecyclerView.Adapter<AdapterFilterSessionType.ViewHolder> {
    /**
     * Held by reference, and RecyclerView positions map straight to indexes in this list.
     */
    ArrayList<SessionType> items;

    public AdapterFilterSessionType(Context context, ArrayList<SessionType> items) {
        this.items = items;
        this.context = context;
    }

    Context context;
    @Override
    public int getItemCount() {
        // A null list shows no rows, so onBindViewHolder is never asked for an index.
        if(items!=null && items.size()>0){
            return items.size();
        }
        return 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v;
        // Inflated against the parent so its layout params apply, but not attached, because
        // RecyclerView attaches the row itself.
        v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_session_type, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int i) {
        final SessionType sessionType = items.get(i);
        if(sessionType!=null) {
            String typeTitle = "";
            if (!TextUtils.isEmpty(sessionType.getName())) {
                typeTitle = sessionType.getName();
            }

            holder.tvRowSessionType.setText(typeTitle);
            // The listener is set again on every bind because holders are reused for other
            // positions and must not report the old item.
            holder.rContentFilterSessionType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSessionFilterClickListner.onSessionFilterClickListner(sessionType);
                }
            });
            // Both branches set all three views since holders are recycled. The selected look uses
            // the red check, white text and selected background, and the other look uses the white
            // circle, black text and plain background.
            if(sessionType.isSelected()){
                holder.imgRowSessionType.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_filter_check_red, null));
                holder.tvRowSessionType.setTextColor(context.getResources().getColor(R.color.white));
                holder.rContentFilterSessionType.setBackground(context.getResources().getDrawable(R.drawable.bck_row_filter_selected, null));
                // Rows stay clickable whether selected or not, so a selected row can be tapped
                // again.
                holder.rContentFilterSessionType.setClickable(true);
            }else {
                holder.imgRowSessionType.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_filter_circle_white, null));
                holder.tvRowSessionType.setTextColor(context.getResources().getColor(R.color.black));
                holder.rContentFilterSessionType.setBackground(context.getResources().getDrawable(R.drawable.bck_row_filter, null));
                holder.rContentFilterSessionType.setClickable(true);
            }
        }

    }
    /**
     * Caches the row's views once so that each bind skips findViewById.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvRowSessionType;
        private ImageView imgRowSessionType;
        private RelativeLayout rContentFilterSessionType;

        public ViewHolder(View v) {
            super(v);
            tvRowSessionType = v.findViewById(R.id.tvRowSessionType);
            imgRowSessionType = v.findViewById(R.id.imgRowSessionType);
            rContentFilterSessionType = v.findViewById(R.id.rContentFilterSessionType);

        }
    }

    public interface OnSessionFilterClickListner{
        void onSessionFilterClickListner(SessionType sessionType);
    }


    /**
     * Stays null until the setter runs; each row tap calls it with that row's SessionType.
     */
    OnSessionFilterClickListner onSessionFilterClickListner;

    public void setOnSessionFilterClickListner(OnSessionFilterClickListner onSessionFilterClickListner) {
        this.onSessionFilterClickListner = onSessionFilterClickListner;
    }
}
