/*
 * Lists Pathway items, one row each, built from row_list_pathway_session_detail and showing the
 * pathway title. Tapping a row passes its Pathway to the listener registered through
 * setOnDettPathwayClickListener.
 */
package com.brivenor.eso.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivenor.eso.R;
import com.brivenor.eso.obj.Pathway;

import java.util.ArrayList;

public class AdapterSessionDetailPathway extends BaseAdapter {

	private Context context;
	private ArrayList<Pathway> lPathway;
	/**
	 * Invoked directly by the row click handler, so it must be set before rows can be tapped.
	 */
	OnDettPathwayClickListener onDettPathwayClickListener;

	public AdapterSessionDetailPathway(Context context, ArrayList<Pathway> lPathway) {
		this.context = context;
		this.lPathway = lPathway;
	}

	@Override
	public int getCount() {
		// Null and empty lists both report 0 rows.
		return lPathway != null && lPathway.size() > 0 ? lPathway.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Null only for a null or empty list; otherwise position must be a valid index.
		return lPathway != null && lPathway.size() > 0 ? lPathway.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The null parent and reassignment mean a new row is inflated on every call, and any
		// recycled view is ignored.
		convertView = mInflater.inflate(R.layout.row_list_pathway_session_detail, null);

		TextView tvTitle = (TextView)convertView.findViewById(R.id.tvRowPathwayDetTitle);
		RelativeLayout rowSessionPathway = (RelativeLayout)convertView.findViewById(R.id.rRowPathwayDetTop);

		// Final so the click handler can capture this pathway.
		final Pathway path = (Pathway) getItem(position);

		if(path != null){

			if(TextUtils.isEmpty(path.getTitle())){
				tvTitle.setText("");
			}else {
				tvTitle.setText(path.getTitle());
			}

			// Attached only when a pathway exists at this position.
			rowSessionPathway.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onDettPathwayClickListener.onDettPathwayClickListener(path);
				}
			});

		}

		// A null item still yields a row, with an empty layout and no click handler.
		return convertView;
	}

	public interface OnDettPathwayClickListener {
		void onDettPathwayClickListener(Pathway pathway);
	}

	public void setOnDettPathwayClickListener(OnDettPathwayClickListener onDettPathwayClickListener){
		this.onDettPathwayClickListener = onDettPathwayClickListener;
	}
}
