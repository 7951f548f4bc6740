/*
 * Binds a list of Speaker objects into RecyclerView rows. Each row is either an alphabet header or
 * a speaker whose look depends on its selected and filter flags, and taps on speaker rows go to
 * the listener set through setOnFilterSpkIClickListner. As a SectionIndexer, getSections scans the
 * list for the first row of each surname initial and returns a fixed A to Z plus # index.
 * getPositionForSection then maps an index entry back to a list position. getSections must run
 * before getPositionForSection, because it fills both lookup fields the latter reads.
 */
package com.brivenor.eso.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivenor.eso.Helpers;
import com.brivenor.eso.R;
import com.brivenor.eso.obj.Speaker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdapterFilterSpeaker extends RecyclerView.Adapter<AdapterFilterSpeaker.ViewHolder>
        implements SectionIndexer
{
    /**
     * Held by reference, not copied, so changes the caller makes to this list are seen on the next
     * count or bind.
     */
    private List<Speaker> mDataArray;
    private Context context;
    boolean sActive = false;
    /**
     * The index labels getSections returns, in this order: 26 letters then #, so 27 entries
     * whatever initials the data holds.
     */
    private String mSections = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
    public AdapterFilterSpeaker(Context  context, List<Speaker> data) {
        this.mDataArray = data;
        this.context = context;
    }
    @Override
    public int getItemCount() {
        // A null list counts as empty, so the view shows no rows.
        if(mDataArray != null && mDataArray.size()>0){
            sActive = false;
            return this.mDataArray.size();
        }else{

            return 0;
        }

    }

        /**
         * Looks up the four child views of a row once, when the holder is made, so binds reuse
         * them.
         */
        static class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvRowItemSpk, tv_alphabet_header;
            ImageView imgRowItemSpk;
            RelativeLayout rContentFilterItemSpk;
            ViewHolder(View itemView) {
                super(itemView);
                tvRowItemSpk = itemView.findViewById(R.id.tvRowItemSpk);
                tv_alphabet_header = itemView.findViewById(R.id.tv_alphabet_header);
                rContentFilterItemSpk = itemView.findViewById(R.id.rContentFilterItemSpk);
                imgRowItemSpk = itemView.findViewById(R.id.imgRowItemSpk);
            }
        }
    @Override
    public AdapterFilterSpeaker.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_recycler_view_layout, parent, false);
        return new AdapterFilterSpeaker.ViewHolder(itemView);
    }
    @Override
    public void onBindViewHolder(final AdapterFilterSpeaker.ViewHolder holder, final int position) {
        final Speaker finalSpeaker = mDataArray.get(position);
        if (finalSpeaker != null) {
        // A recycled view may have been hidden by an earlier speaker that was neither selected nor
        // a filter, so every bind shows the row again first.
        holder.rContentFilterItemSpk.setVisibility(View.VISIBLE);
        // Header rows show only the header text, on the plain row background. The speaker name
        // view and icon are hidden, and a tap on the row chooses no speaker (the view may have
        // shown one before).
        if(finalSpeaker.isHeader()){
            String sectionTitle = finalSpeaker.getHeader();
            holder.tvRowItemSpk.setVisibility(View.GONE);
            holder.tv_alphabet_header.setVisibility(View.VISIBLE);
            holder.tv_alphabet_header.setText(sectionTitle);
            holder.rContentFilterItemSpk.setOnClickListener(null);
            holder.imgRowItemSpk.setImageDrawable(null);
            holder.rContentFilterItemSpk.setBackground(context.getResources().getDrawable(R.drawable.bck_row_filter, null));



        }else {
            String label = "";
            String surname = "";
            String name = "";
            if (!TextUtils.isEmpty(finalSpeaker.getSurname())) {
                surname = finalSpeaker.getSurname();
            }
            if (!TextUtils.isEmpty(finalSpeaker.getName())) {
                name = finalSpeaker.getName();
            }
            // Each part that is null or empty becomes "", so surname "Rossi" with no name gives
            // the label "Rossi " with a trailing space.
            label = surname + " " + name;
            if (finalSpeaker.isSelected()) {

                holder.imgRowItemSpk.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_filter_check_red, null));
                holder.tvRowItemSpk.setTextColor(context.getResources().getColor(R.color.white));
                holder.rContentFilterItemSpk.setBackground(context.getResources().getDrawable(R.drawable.bck_row_filter_selected, null));
                holder.rContentFilterItemSpk.setClickable(true);
            } else {
                // A speaker that is neither selected nor a filter still gets its label and tap
                // listener below, but its whole row is hidden.
                if (finalSpeaker.isFilter()) {
                    holder.imgRowItemSpk.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_filter_circle_white, null));
                    holder.tvRowItemSpk.setTextColor(context.getResources().getColor(R.color.black));
                    holder.rContentFilterItemSpk.setBackground(context.getResources().getDrawable(R.drawable.bck_row_filter, null));
                    holder.rContentFilterItemSpk.setClickable(true);

                } else {
                    holder.rContentFilterItemSpk.setVisibility(View.GONE);
                }


            }
            holder.tvRowItemSpk.setVisibility(View.VISIBLE);
            holder.tv_alphabet_header.setVisibility(View.GONE);
            holder.tvRowItemSpk.setText(label);
            // The listener field must be set before a row is tapped; the Speaker bound here is
            // passed to it as is.
            holder.rContentFilterItemSpk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("tv_alphabet_header","tv_alphabet_header.setOnClickListener");
                onFilterSpkIClickListner.onFilterSpkIClickListner(finalSpeaker);
            }
         });
        }
        }
    }
    /**
     * Rebuilt by getSections; getPositionForSection uses it to turn an index into the 27 labels
     * into an index into mSectionPositions.
     */
    private HashMap<Integer, Integer> sectionsTranslator = new HashMap<Integer, Integer>();
    /**
     * List positions of the first speaker for each surname initial, in the order the initials
     * first appear in the list; null until getSections runs.
     */
    private ArrayList<Integer> mSectionPositions;
    @Override
    public Object[] getSections() {
        List<String> sections = new ArrayList<>(26);
        ArrayList<String> sections_old = new ArrayList<>();
        mSectionPositions = new ArrayList<Integer>();
        // Example: surnames "adams", "Allen", "Brown" at positions 0, 1, 2 give sections ["A",
        // "B"] and positions [0, 2]; the initial is upper-cased before the duplicate check, so
        // "adams" and "Allen" share "A".
        for (int i = 0, size = mDataArray.size(); i < size; i++) {
            Speaker speaker = mDataArray.get(i);
            // speakers without a surname are skipped
            if (speaker != null && !TextUtils.isEmpty(speaker.getSurname())) {
                String section = String.valueOf(mDataArray.get(i).getSurname().charAt(0)).toUpperCase();
                if (!sections.contains(section)) {
                    sections.add(section.toUpperCase());
                    mSectionPositions.add(i);

                }
            }
        }

        for(int k = 0, size = mSections.length(); k < size; k++) {
            sections_old.add(String.valueOf(mSections.charAt(k)));
        }
        // Replaced on every call, built from the initials found in the data and the fixed 27
        // labels.
        sectionsTranslator = Helpers.Companion.sectionsHelper(sections,sections_old);
        return  sections_old.toArray(new String[sections_old.size()]);
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Two lookups: the label index through sectionsTranslator, then that result as an index
        // into mSectionPositions; if the translator maps 1 to 1 and the positions are [0, 2], the
        // result is 2.
        return mSectionPositions.get(sectionsTranslator.get(sectionIndex));
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }
    /**
     * Receives taps on speaker rows; null until the setter runs.
     */
    OnFilterSpkIClickListner onFilterSpkIClickListner;
    public void setOnFilterSpkIClickListner(OnFilterSpkIClickListner onFilterSpkIClickListner) {
        this.onFilterSpkIClickListner = onFilterSpkIClickListner;
    }
    public interface OnFilterSpkIClickListner {
        void onFilterSpkIClickListner(Speaker speaker);
    }
}
