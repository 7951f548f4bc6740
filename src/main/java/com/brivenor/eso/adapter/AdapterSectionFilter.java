/*
 * Shows a vertical list of Section objects, each with a title and its own nested RecyclerView. The
 * nested list shows either the section's Keywords through AdapterFilterTopic or its SessionType
 * items through AdapterFilterSessionType. This adapter registers itself as the click listener of
 * each nested adapter it creates. On a tap it moves the item between section 0, which holds
 * selected items, and section 1, which holds the rest. Both lists are then sorted by text,
 * ignoring case, and every section is rebound so the nested lists show the new split.
 */
package com.brivenor.eso.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivenor.eso.R;
import com.brivenor.eso.obj.Keywords;
import com.brivenor.eso.obj.Section;
import com.brivenor.eso.obj.SessionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AdapterSectionFilter extends RecyclerView.Adapter<AdapterSectionFilter.ViewHolder>
        implements AdapterFilterTopic.OnTopicFilterClickListner, AdapterFilterSessionType.OnSessionFilterClickListner {

    private List<Section> sectionList;
    private Context context;
    private ViewHolder viewHolder;
    private static String TAG = "SECTION_ADAPTER";
    /**
     * Only the topic adapter made by the last bind is kept here; onTopicFilterClickListner
     * notifies that one, and the full rebind that follows rebuilds the rest.
     */
    private AdapterFilterTopic itemAdapter;
    private AdapterFilterSessionType itemAdapterSessionType;
    public AdapterSectionFilter(Context context, List<Section> sectionList)
    {
        this.sectionList = sectionList;
        this.context = context;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvSectionTitle;
        private RecyclerView itemRecyclerView;

        public ViewHolder(View itemView) {
            super(itemView);

            tvSectionTitle = itemView.findViewById(R.id.tvSectionTitle);
            itemRecyclerView = itemView.findViewById(R.id.item_recycler_view);
        }

    }

    @Override
    public int getItemCount() {
        // Expects a non-null list; the click handlers also expect at least two sections.
        return sectionList.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_section, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull AdapterSectionFilter.ViewHolder holder, int position) {
        Section section = sectionList.get(position);
        // A section with no item list of either kind keeps this title with whatever visibility its
        // recycled view last had.
        holder.tvSectionTitle.setText(section.getSectionTitle());
        // The Keywords list is checked first, so a section that holds both kinds shows only its
        // Keywords.
        if(section.getAllItemsInSection() != null){
            final ArrayList<Keywords> sectionItemList =  section.getAllItemsInSection();
            if(sectionItemList != null && sectionItemList.size()>0){
                holder.tvSectionTitle.setVisibility(View.VISIBLE);
                holder.tvSectionTitle.setText(section.getSectionTitle());
            }else{
                holder.tvSectionTitle.setVisibility(View.GONE);
            }
            // A new layout manager and nested adapter are made on every bind, so each rebind shows
            // the current contents of the section's list.
            LinearLayoutManager layoutManager = new LinearLayoutManager(

                    context, LinearLayoutManager.VERTICAL, false);
            holder.itemRecyclerView.setLayoutManager(layoutManager);
            // AdapterFilterTopic keeps this same list by reference, so the moves made in
            // onTopicFilterClickListner are what its rows show.
            itemAdapter = new AdapterFilterTopic(context, sectionItemList);
            itemAdapter.setOnTopicFilterClickListner(this);
            holder.itemRecyclerView.setAdapter(itemAdapter);

        }else{
            if(section.getAllSessionTypeInSection() != null){
                final ArrayList<SessionType> sectionItemList =  section.getAllSessionTypeInSection();
                if(sectionItemList != null && sectionItemList.size()>0){
                    holder.tvSectionTitle.setVisibility(View.VISIBLE);
                    holder.tvSectionTitle.setText(section.getSectionTitle());
                }else{
                    holder.tvSectionTitle.setVisibility(View.GONE);
                }
                LinearLayoutManager layoutManager = new LinearLayoutManager(

                        context, LinearLayoutManager.VERTICAL, false);
                holder.itemRecyclerView.setLayoutManager(layoutManager);
                itemAdapterSessionType = new AdapterFilterSessionType(context, sectionItemList);
                itemAdapterSessionType.setOnSessionFilterClickListner(this);
                holder.itemRecyclerView.setAdapter(itemAdapterSessionType);
            }
        }
        this.viewHolder  = holder;

    }
    @Override
    public void onTopicFilterClickListner(Keywords key) {
        Log.d(TAG, "onTopicFilterClickListner");
        // Example: tapping the unselected "Oncology" in section 1 marks it selected, adds it to
        // section 0 and removes it from section 1; tapping it again moves it back. Sections 0 and
        // 1 must both hold Keywords lists.
        Section topicsSelected = sectionList.get(0);
        Section topicsNonSelected = sectionList.get(1);
        if(key.isSelected()){
            key.setSelected(false);

            topicsSelected.getAllItemsInSection().remove(key);
            topicsNonSelected.getAllItemsInSection().add(key);
        }else{
            key.setSelected(true);

            topicsSelected.getAllItemsInSection().add(key);
            topicsNonSelected.getAllItemsInSection().remove(key);
        }
        // An added item goes to the end of its list, so both lists are sorted by label, ignoring
        // case, to restore alphabetical order.
        Collections.sort(topicsSelected.getAllItemsInSection(), new Comparator<Keywords>() {
            @Override
            public int compare(Keywords o1, Keywords o2) {
                return o1.getLabel().compareToIgnoreCase(o2.getLabel());
            }
        });
        Collections.sort(topicsNonSelected.getAllItemsInSection(), new Comparator<Keywords>() {
            @Override
            public int compare(Keywords o1, Keywords o2) {
                return o1.getLabel().compareToIgnoreCase(o2.getLabel());
            }
        });
        // The outer notify rebinds every section, which builds new nested adapters on the updated
        // lists.
        itemAdapter.notifyDataSetChanged();
        this.notifyDataSetChanged();
    }
    @Override
    public void onSessionFilterClickListner(SessionType sType) {
        // The same move and sort as onTopicFilterClickListner, for SessionType items ordered by
        // name; sections 0 and 1 must both hold SessionType lists.
        Section sTypeSelected = sectionList.get(0);
        Section sTypeNonSelected = sectionList.get(1);
        if(sType.isSelected()){
            sType.setSelected(false);

            sTypeSelected.getAllSessionTypeInSection().remove(sType);
            sTypeNonSelected.getAllSessionTypeInSection().add(sType);
        }else{
            sType.setSelected(true);

            sTypeSelected.getAllSessionTypeInSection().add(sType);
            sTypeNonSelected.getAllSessionTypeInSection().remove(sType);
        }
        Collections.sort(sTypeSelected.getAllSessionTypeInSection(), new Comparator<SessionType>() {
            @Override
            public int compare(SessionType o1, SessionType o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        Collections.sort(sTypeNonSelected.getAllSessionTypeInSection(), new Comparator<SessionType>() {
            @Override
            public int compare(SessionType o1, SessionType o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        itemAdapterSessionType.notifyDataSetChanged();
        this.notifyDataSetChanged();
    }

}
