/*
 * Fills each row of a speaker list with the speaker's type, full name, workplace, location and
 * profile picture. ArrayAdapter keeps the list and supplies getItem. getView builds a new row for
 * each position and sets text only for fields that are present. The picture starts as a stock
 * avatar and is replaced through Picasso when the speaker has a picture address.
 */
package com.brivenor.eso.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivenor.eso.R;
import com.brivenor.eso.obj.Speaker;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AdapterExpertDetails extends ArrayAdapter<Speaker> {

    Context ctx;
    public AdapterExpertDetails(Context context, int resource, ArrayList<Speaker> speakers) {
        super(context, resource, speakers);
        ctx = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The recycled view is not used, so each call creates a new row.
        View vi = mInflater.inflate(R.layout.row_list_expert, null);
        TextView tvType = vi.findViewById(R.id.tvTypeExpert);
        TextView tvName = vi.findViewById(R.id.tvExpert);
        TextView tvWork = vi.findViewById(R.id.tvHospitalExpert);
        TextView tvCity = vi.findViewById(R.id.tvExpertCity);
        ImageView imgProfile = vi.findViewById(R.id.imgProfile);
        Speaker speaker = getItem(position);
        if(speaker!=null){
            // Name and surname are joined by a space, so a speaker with only a surname shows it
            // with a leading space.
            String name = "";
            if(!TextUtils.isEmpty(speaker.getName())){
                name =speaker.getName();
            }
            if(!TextUtils.isEmpty(speaker.getSurname())){
                name =name+" "+ speaker.getSurname();
            }
            // An empty work or type leaves whatever text the layout defines for that view.
            if(!TextUtils.isEmpty(speaker.getWork())){
                tvWork.setText(speaker.getWork());
            }
            if(!TextUtils.isEmpty(speaker.getType())){
                tvType.setText(speaker.getType());
            }
            // Joined the same way as the name: city "Lyon" with an empty nation gives "Lyon",
            // while an empty city with nation "France" gives " France".
            String location = "";
            if(!TextUtils.isEmpty(speaker.getCity())){
                location =speaker.getCity();
            }
            if(!TextUtils.isEmpty(speaker.getNation())){
                location =location+" "+ speaker.getNation();
            }
            // The avatar is set first so that rows without a picture still show it; Picasso then
            // uses the same avatar as the placeholder while loading into this view.
            imgProfile.setImageDrawable(ctx.getDrawable(R.drawable.ic_avatar_icon));
            if(!TextUtils.isEmpty(speaker.getPic())){
                Picasso.with(ctx)
                        .load(speaker.getPic())
                        .placeholder(ctx.getResources().getDrawable(R.drawable.ic_avatar_icon, null))
                        .into(imgProfile);
            }
            tvCity.setText(location);
            tvName.setText(name);
        }
        return vi;
    }
}
