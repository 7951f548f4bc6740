/*
 * Lists speakers by name only, with one row for each entry of the list given to the constructor,
 * using the session speaker row layout.
 */
package com.brivenor.eso.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivenor.eso.R;
import com.brivenor.eso.obj.Speaker;

import java.util.ArrayList;

public class AdapterExpertList extends BaseAdapter {
    ArrayList<Speaker> lSpeaker;
    Context context;
    public AdapterExpertList(Context context, ArrayList<Speaker> lSpeaker) {
        this.context = context;
        this.lSpeaker = lSpeaker;
    }

    @Override
    public int getCount() {
        // A null list counts as 0 rows, so getItem is never reached for it.
        if(lSpeaker!=null && lSpeaker.size()>0){
            return lSpeaker.size();

        }else {
            return 0;
        }

    }

    @Override
    public Object getItem(int i) {
        // No null check is needed here because the list view only asks for positions below
        // getCount, which is 0 for a null list.
        return lSpeaker.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated each time; the recycled view is ignored.
        View vi = mInflater.inflate(R.layout.row_session_speaker, null);
        TextView tvName = vi.findViewById(R.id.tvRowSpeakerName);
        Speaker object = (Speaker) getItem(i);
        if(object!=null) {
            String name = "";
            if (!TextUtils.isEmpty(object.getName())) {
                name = object.getName();
            }
            String surname = "";
            if (!TextUtils.isEmpty(object.getSurname())) {
                surname = object.getSurname();
            }
            // The space is always added, so a missing surname leaves a trailing space, as in "Anna
            // ", and a missing name gives a leading one.
            tvName.setText(name + " " + surname);
        }
        return vi;
    }
}
