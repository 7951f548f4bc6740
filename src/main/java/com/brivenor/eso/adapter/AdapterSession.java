/*
 * Supplies one row per Event to an Android list view, building each row from the
 * row_list_session_new layout inside getView. A row shows the title tinted with the event's
 * colour, the date (with the start time only for future sessions), a participant status dot, a
 * star rating from 0 to 4, a session-type icon and a grid of experts and presenters backed by
 * AdapterExpertList. Taps on the "more" icon and on the row go to two listener interfaces that the
 * host registers through setters. setData swaps the backing list and triggers a redraw.
 */
package com.brivenor.eso.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivenor.eso.Costanti;
import com.brivenor.eso.R;
import com.brivenor.eso.obj.Event;
import com.brivenor.eso.obj.Speaker;
import com.brivenor.eso.utils.MyGridView;

import java.util.ArrayList;

public class AdapterSession extends BaseAdapter{

	/**
	 * Backing list, which may be null; getCount then reports 0 rows. setData replaces it by
	 * reference, so later changes to the caller's list appear at the next redraw.
	 */
	private ArrayList<Event> lSession;
	private Context context;
	/**
	 * Called directly by each row's "more" click handler, so it must be set before rows can be
	 * tapped; the same holds for the session listener below.
	 */
	OnMoreClickListner onMoreClickListner;
	OnSessionClickListner onSessionClickListner;

	public AdapterSession(Context context, ArrayList<Event> lSession) {
		super();
		this.context = context;
		this.lSession = lSession;

	}

	@Override
	public int getCount() {
		// A null list and an empty list both yield 0, so the list view asks for no rows.
		return lSession != null && lSession.size() > 0 ? lSession.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns null only when the list is null or empty; otherwise position must be in range,
		// because ArrayList.get throws for out-of-range positions.
		return lSession !=null && lSession.size()>0 ? lSession.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with a null parent replaces whatever convertView was passed in, so each call
		// builds a fresh row and finds its child views again.
		convertView = mInflater.inflate(R.layout.row_list_session_new, null);

		RelativeLayout rowSession = (RelativeLayout)convertView.findViewById(R.id.rowSession);
		RelativeLayout rContentStar = (RelativeLayout)convertView.findViewById(R.id.rRowSessionContentStar);
		RelativeLayout rExpert = (RelativeLayout)convertView.findViewById(R.id.rRowSessionExpert);
		ImageView imgMandatory = (ImageView)convertView.findViewById(R.id.imgSessionMandatory);
		ImageView imgStatus = (ImageView)convertView.findViewById(R.id.imgStatus);
		ImageView imgStar1 = (ImageView)convertView.findViewById(R.id.imgRowSessionStar1);
		ImageView imgStar2 = (ImageView)convertView.findViewById(R.id.imgRowSessionStar2);
		ImageView imgStar3 = (ImageView)convertView.findViewById(R.id.imgRowSessionStar3);
		ImageView imgStar4 = (ImageView)convertView.findViewById(R.id.imgRowSessionStar4);
		ImageView imgTypeSession = (ImageView)convertView.findViewById(R.id.imgTypeSession);
		ImageView imgMore = (ImageView) convertView.findViewById(R.id.imgRowSessionMore);
		TextView tvTitle = (TextView) convertView.findViewById(R.id.tvRowSessionTitle);
		TextView tvData = (TextView) convertView.findViewById(R.id.tvRowSessionData);
		TextView tvCme = (TextView) convertView.findViewById(R.id.tvRowSessionCme);
		TextView tvTypeSession = (TextView)convertView.findViewById(R.id.tvRowSessionType);
		MyGridView myGridViewExpert = (MyGridView)convertView.findViewById(R.id.gridViewSpeaker);

		// Declared final so the click handlers created below can capture this event.
		final Event evt = (Event)getItem(position);

		if(evt != null){

			// A null or empty date or start time becomes "", so isSessionFuture and the text
			// joining below always get non-null strings.
			String eventDate = !TextUtils.isEmpty(evt.getEventdate()) ? evt.getEventdate() : "";
			String startEvent = !TextUtils.isEmpty(evt.getStartevent()) ? evt.getStartevent() : "";

			boolean isFuture = Costanti.isSessionFuture(eventDate, startEvent);

			if(TextUtils.isEmpty(evt.getName())){
				tvTitle.setText("");
			}else{
				tvTitle.setText(evt.getName());
			}

			// Default title colour, kept when the event has no colour or its colour fails to
			// parse.
			int color = context.getResources().getColor(R.color.colorMenu);

			if(!TextUtils.isEmpty(evt.getColor())){

				try {
					// The stored colour lacks the leading '#', so "FF0000" becomes "#FF0000".
					// parseColor throws on malformed text, and the catch leaves the default colour
					// in place.
					color = Color.parseColor("#"+evt.getColor());
				} catch (Exception e){
					e.printStackTrace();
				}
			}
			tvTitle.setTextColor(color);

			if(evt.isMandatoryForPathway()){
				imgMandatory.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the icon's space, so titles line up whether or
				// not a session is mandatory.
				imgMandatory.setVisibility(View.INVISIBLE);
			}

			// Only future sessions show the start time, joined with a space, as in eventDate "D"
			// and startEvent "T" giving "D T". Past sessions show just the date.
			if(isFuture){
				tvData.setText(eventDate + " " + startEvent);
			} else {
				tvData.setText(eventDate);
			}

			// Status 0 hides the dot. Values 1, 2 and 3 pick red, orange and green. Any other
			// non-zero value shows the dot with whatever drawable the layout defines.
			if(evt.getParticipantStatus() != 0){

				int status = evt.getParticipantStatus();

				imgStatus.setVisibility(View.VISIBLE);

				switch (status){

					case 1: imgStatus.setImageDrawable(context.getDrawable(R.drawable.ic_status_red));
						break;

					case 2: imgStatus.setImageDrawable(context.getDrawable(R.drawable.ic_status_orange));
						break;

					case 3: imgStatus.setImageDrawable(context.getDrawable(R.drawable.ic_status_green));
						break;
				}

			} else{
				imgStatus.setVisibility(View.INVISIBLE);
			}

			tvCme.setText(!TextUtils.isEmpty(evt.getCmedesc()) ? evt.getCmedesc() : "");

			// A rating n from 1 to 4 paints the first n stars yellow and the rest grey; for
			// example, 3 gives stars 1 to 3 yellow and star 4 grey. A rating of 0 hides the whole
			// star block.
			if(evt.getRating() != 0){

				int rating = evt.getRating();

				rContentStar.setVisibility(View.VISIBLE);

				switch (rating) {

					case 1: imgStar1.setImageDrawable(context.getDrawable(R.drawable.ic_star_yellow));
							imgStar2.setImageDrawable(context.getDrawable(R.drawable.ic_star_grey));
							imgStar3.setImageDrawable(context.getDrawable(R.drawable.ic_star_grey));
							imgStar4.setImageDrawable(context.getDrawable(R.drawable.ic_star_grey));
						break;

					case 2: imgStar1.setImageDrawable(context.getDrawable(R.drawable.ic_star_yellow));
							imgStar2.setImageDrawable(context.getDrawable(R.drawable.ic_star_yellow));
							imgStar3.setImageDrawable(context.getDrawable(R.drawable.ic_star_grey));
							imgStar4.setImageDrawable(context.getDrawable(R.drawable.ic_star_grey));
							break;

					case 3: imgStar1.setImageDrawable(context.getDrawable(R.drawable.ic_star_yellow));
							imgStar2.setImageDrawable(context.getDrawable(R.drawable.ic_star_yellow));
							imgStar3.setImageDrawable(context.getDrawable(R.drawable.ic_star_yellow));
							imgStar4.setImageDrawable(context.getDrawable(R.drawable.ic_star_grey));
							break;

					case 4: imgStar1.setImageDrawable(context.getDrawable(R.drawable.ic_star_yellow));
							imgStar2.setImageDrawable(context.getDrawable(R.drawable.ic_star_yellow));
							imgStar3.setImageDrawable(context.getDrawable(R.drawable.ic_star_yellow));
							imgStar4.setImageDrawable(context.getDrawable(R.drawable.ic_star_yellow));
							break;
				}

			} else {
				rContentStar.setVisibility(View.INVISIBLE);
			}

			/*TYPE SESSION*/

			if(Costanti.isSessionFuture(eventDate, startEvent)){
				// The first matching branch wins. A future session gets the future icon whatever
				// its other flags are. Otherwise the order is slides-only, then subtitled and
				// transcribed, then subtitled only, then transcribed only, and finally plain
				// recorded.
				imgTypeSession.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_future_grey, null));
			} else if(evt.isSlidesonly() == true){
				imgTypeSession.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_slides_only_grey, null));
			} else if(evt.isTranscriptions() == true && evt.isSubtitled() == true){
				imgTypeSession.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_recorded_sub_tra_grey, null));
			} else if(evt.isSubtitled() == true && evt.isTranscriptions() == false){
				imgTypeSession.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_recorded_sub_grey, null));
			} else if(evt.isSubtitled() == false && evt.isTranscriptions() == true){
				imgTypeSession.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_recorded_tra_grey, null));
			} else {
				imgTypeSession.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_recorded_grey, null));
			}

			tvTypeSession.setText(!TextUtils.isEmpty(evt.getType()) ? evt.getType() : "");

			// Experts come first, then presenters, merged into one list for the grid; null or
			// empty sources are skipped.
			ArrayList<Speaker> lSpeaker = new ArrayList<>();

			if(evt.getlExperts() != null && evt.getlExperts().size() > 0){
				lSpeaker.addAll(evt.getlExperts());
			}

			if(evt.getlPresenters() != null && evt.getlPresenters().size() > 0){
				lSpeaker.addAll(evt.getlPresenters());
			}

			// GONE, unlike the INVISIBLE used elsewhere in the row, removes the speaker area's
			// space when there is nobody to show.
			if(lSpeaker.size() > 0){
				AdapterExpertList expertList = new AdapterExpertList(context, lSpeaker);
				myGridViewExpert.setAdapter(expertList);
				rExpert.setVisibility(View.VISIBLE);
			} else {
				rExpert.setVisibility(View.GONE);
			}

			// Handlers are attached only when an event exists, and each one passes the captured
			// event to its listener.
			imgMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onMoreClickListner.OnMoreClickListner(evt);
				}
			});

			rowSession.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onSessionClickListner.onSessionClickListner(evt);
				}
			});

		}
		// When getItem returned null, the row is still returned, with layout defaults and no click
		// handlers.
		return convertView;
	}

	public interface OnMoreClickListner {
		void OnMoreClickListner(Event event);
	}
	public interface OnSessionClickListner {
		void onSessionClickListner(Event event);
	}
	/**
	 * Assigns the new list without copying it, then notifyDataSetChanged makes the list view call
	 * getCount and getView again.
	 */
	public void setData(ArrayList<Event> lData){

		lSession = lData;

		notifyDataSetChanged();
	}
	public void setOnMoreClickListner(OnMoreClickListner listner){
		this.onMoreClickListner = listner;
	}

	public void setOnSessionClickListner(OnSessionClickListner listner){
		this.onSessionClickListner = listner;
	}

}
