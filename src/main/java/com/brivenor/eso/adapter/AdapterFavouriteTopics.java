/*
 * Backs an expandable list of topic groups, where each group title leads to its keywords and each
 * keyword row shows whether it is a favourite. Group titles come from an ordered list, and each
 * title is looked up in a LinkedHashMap to find that group's keywords, so every title must be a
 * key in the map. Child rows only report taps, passing the group position and the keyword to the
 * listener registered with setOnItemClickListner; the adapter itself never changes the favourite
 * flag. The setters swap in new titles or a new map, and getExpListDetail hands out the stored map
 * itself.
 */
package com.brivenor.eso.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivenor.eso.R;
import com.brivenor.eso.obj.Keywords;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class AdapterFavouriteTopics extends BaseExpandableListAdapter {
    private Context context;
    /**
     * The order of this list sets the group order, and its entries are the keys into
     * expListDetail.
     */
    private List<String> expandableListTitle;
    private LinkedHashMap<String, ArrayList<Keywords>> expListDetail;
    /**
     * Stays null until setOnItemClickListner is called; every tap on a child row calls it.
     */
    OnItemClickListner onItemClickListner;

    public AdapterFavouriteTopics(Context context, List<String> expandableListTitle,
                                  LinkedHashMap<String, ArrayList<Keywords>> expandableListDetail) {
        this.context = context;
        this.expandableListTitle = expandableListTitle;
        this.expListDetail = expandableListDetail;

    }


    @Override
    public View getChildView(final int listPosition, int expandedListPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
     final  Keywords keyItem = (Keywords) getChild(listPosition, expandedListPosition);
        // Rows are recycled, so every property below is set in both branches; otherwise a reused
        // view would keep the previous keyword's text, colours or background.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.row_item_topic_setting, null);
        }
        TextView tvTitle = convertView.findViewById(R.id.tvItemTopic);
        ImageView imgCheck = convertView.findViewById(R.id.imgItemTopic);
        RelativeLayout rContent = convertView.findViewById(R.id.rContentTopic);
        if(keyItem!=null){
            if(!TextUtils.isEmpty(keyItem.getLabel())){
                tvTitle.setText(keyItem.getLabel());
            }else {
                tvTitle.setText("");
            }
            if(keyItem.isFavourite()){
                imgCheck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_filter_check_red, null));
                tvTitle.setTextColor(context.getResources().getColor(R.color.white));
                rContent.setBackground(context.getResources().getDrawable(R.drawable.bck_row_filter_selected, null));
            }else {
                imgCheck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_filter_circle_white, null));
                tvTitle.setTextColor(context.getResources().getColor(R.color.black));
                rContent.setBackground(context.getResources().getDrawable(R.drawable.bck_row_filter, null));
            }
            // A new listener replaces the old one on each bind and captures this row's group
            // position and keyword.
            rContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListner.OnItemClicked(v, listPosition, keyItem);
                }
            });
        }
        return convertView;
    }

    @Override
    public int getGroupCount() {
        return this.expandableListTitle.size();
    }

    @Override
    public int getChildrenCount(int listPosition) {
        // Two-step lookup from position to title and from title to keyword list; for example,
        // position 1 with titles [A, B] reads expListDetail.get(B).size().
        return this.expListDetail.get(this.expandableListTitle.get(listPosition)).size();
    }

    @Override
    public Object getGroup(int listPosition) {
        return this.expandableListTitle.get(listPosition);
    }

    @Override
    public Object getChild(int listPosition, int expandedListPosition) {
        return this.expListDetail.get(this.expandableListTitle.get(listPosition))
                .get(expandedListPosition);
    }

    @Override
    public long getGroupId(int listPosition) {
        // Ids are plain positions, consistent with hasStableIds returning false.
        return listPosition;
    }

    @Override
    public long getChildId(int listPosition, int expandedListPosition) {
        // Child ids restart from 0 in each group.
        return expandedListPosition;
    }

    @Override
    public View getGroupView(int listPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String listTitle = (String) getGroup(listPosition);
        // Group headers are recycled too, and only their title text changes.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.group_list_favourite_topics, null);
        }
        TextView listTitleTextView = convertView.findViewById(R.id.lTitleGroup);
        listTitleTextView.setText(listTitle);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int listPosition, int expandedListPosition) {
        // Taps on children are handled by the row's own click listener set in getChildView.
        return true;
    }

    public interface OnItemClickListner{
        void OnItemClicked(View v, int position, Keywords key);
    }
    public void setOnItemClickListner(OnItemClickListner onItemClickListner) {
        this.onItemClickListner = onItemClickListner;
    }

    /**
     * Returns the live map, so changes made through it affect what the adapter reads next.
     */
    public LinkedHashMap<String, ArrayList<Keywords>> getExpListDetail() {
        return expListDetail;
    }

    /**
     * Only replaces the reference; the list view is not notified here.
     */
    public void setExpandableListTitle(List<String> expandableListTitle) {
        this.expandableListTitle = expandableListTitle;
    }

    public void setExpListDetail(LinkedHashMap<String, ArrayList<Keywords>> expListDetail) {
        this.expListDetail = expListDetail;
    }
}
