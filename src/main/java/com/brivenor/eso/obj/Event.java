/*
 * Models one event: identity, schedule strings, CME and rating data, media links, speaker names,
 * keywords and pathway membership. Name and keyword lists are ArrayLists, converted to and from
 * one '#'-joined string by the _tostring and _fromstring helpers. getBundlename, getBundlepath and
 * getXmlname build file names from eventdate and eventid. Event is Parcelable, but only scalar and
 * string fields go into the parcel; the name lists, Speaker lists, pathways, keywords and
 * d_eventdate are not written, so a parcelled copy has empty lists or null there.
 */
package com.brivenor.eso.obj;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class Event implements Parcelable{
	int eventid;
	String name;
	/**
	 * These string lists start empty, but the _fromstring setters can replace them with null when
	 * the input string holds only '#' characters.
	 */
	ArrayList<String> experts = new ArrayList<String>();
	ArrayList<String> discussants = new ArrayList<String>();
	ArrayList<String> presenters = new ArrayList<String>();
	/**
	 * Speaker objects for the same roles, kept apart from the name lists and null until set.
	 */
	ArrayList<Speaker> lExperts;
	ArrayList<Speaker> lPresenters;
	ArrayList<Speaker> lDiscussants;
	int eventcme;
	String eventdate;
	String pdffileurl;
	String type;
	String number;
	String cmecolor;
	String cmedesc;
	String color;
	String startevent;
	String endevent;
	/**
	 * Parsed form kept beside the eventdate string; no method here derives one from the other.
	 */
	Date d_eventdate;
	boolean slidesonly;
	String shareUrl;
	String lastupdate;
	int rating;
	boolean ecmtestAvailable;
	boolean evaluationAvailable;
	String downloadlink;
	String streamlink;
	boolean subtitled;
	boolean transcriptions;
	String description;

	ArrayList<Pathway> lPathway;

	int participantStatus;
	boolean mandatoryForPathway;

	ArrayList<String> s_keywords = new ArrayList<String>();


	public Event() {}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ArrayList<Pathway> getlPathway() {
		return lPathway;
	}

	public void setlPathway(ArrayList<Pathway> lPathway) {
		this.lPathway = lPathway;
	}

	public int getParticipantStatus() {
		return participantStatus;
	}

	public void setParticipantStatus(int participantStatus) {
		this.participantStatus = participantStatus;
	}

	public void setMandatoryForPathway(boolean mandatoryForPathway) {
		this.mandatoryForPathway = mandatoryForPathway;
	}

	public boolean isMandatoryForPathway() {
		return mandatoryForPathway;
	}
	
	public boolean isEcmtestAvailable() {
		return ecmtestAvailable;
	}
	
	public boolean isEvaluationAvailable() {
		return evaluationAvailable;
	}
	
	public int getRating() {
		return rating;
	}
	
	public String getLastupdate() {
		return lastupdate;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public void setEvaluationAvailable(boolean evaluationAvailable) {
		this.evaluationAvailable = evaluationAvailable;
	}
	
	public void setLastupdate(String lastupdate) {
		this.lastupdate = lastupdate;
	}
	
	public void setEcmtestAvailable(boolean ecmtestAvailable) {
		this.ecmtestAvailable = ecmtestAvailable;
	}

	public String getShareUrl() {
		return shareUrl;
	}
	
	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}

	public String getDownloadlink() {
		return downloadlink;
	}

	public String getStreamlink() {
		return streamlink;
	}

	public boolean isSubtitled() {
		return subtitled;
	}

	public boolean isTranscriptions() {
		return transcriptions;
	}

	public void setDownloadlink(String downloadlink) {
		this.downloadlink = downloadlink;
	}

	public void setStreamlink(String streamlink) {
		this.streamlink = streamlink;
	}

	public void setSubtitled(boolean subtitled) {
		this.subtitled = subtitled;
	}

	public void setTranscriptions(boolean transcriptions) {
		this.transcriptions = transcriptions;
	}

	public int getEventid() {
		return eventid;
	}
	public int getEventcme() {
		return eventcme;
	}
	public Date getD_eventdate() {
		return d_eventdate;
	}
	
	public String getEventdate() {
		return eventdate;
	}
	
	public void setEventdate(String eventdate) {
		this.eventdate = eventdate;
	}
	
	public void setD_eventdate(Date d_eventdate) {
		this.d_eventdate = d_eventdate;
	}
	public void setEventcme(int eventcme) {
		this.eventcme = eventcme;
	}
	public String getColor() {
		return color;
	}
	public void setColor(String color) {
		this.color = color;
	}
	public void setEventid(int eventid) {
		this.eventid = eventid;
	}
	public String getEndevent() {
		return endevent;
	}
	public String getStartevent() {
		return startevent;
	}
	public void setStartevent(String startevent) {
		this.startevent = startevent;
	}
	public void setEndevent(String endevent) {
		this.endevent = endevent;
	}

	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setSlidesonly(boolean slidesonly) {
		this.slidesonly = slidesonly;
	}
	public boolean isSlidesonly() {
		return slidesonly;
	}
	public String getPdffileurl() {
		return pdffileurl;
	}
	public void setPdffileurl(String pdffileurl) {
		this.pdffileurl = pdffileurl;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public ArrayList<String> getExperts() {
		return experts ;
	}
	
	public String getExperts_tostring(){
		return getArrayList_tostring(experts);
	}
	
	public void setExperts_fromstring(String _str){
		setExperts(getArrayList_fromstring(_str));
	}
	
	public void setDiscussants_fromstring(String _dis){
		setDiscussants(getArrayList_fromstring(_dis));
	}

	public void setExperts(ArrayList<String> experts) {
		this.experts = experts;
	}
	
	public ArrayList<String> getPresenters() {
		return presenters;
	}
	public void setPresenters(ArrayList<String> presenters) {
		this.presenters = presenters;
	}
	public void setPresenter_fromstring(String presenter) {
		setPresenters(getArrayList_fromstring(presenter));
	}
	public String getPresenters_tostring(){
		return getArrayList_tostring(presenters);
	}
	public ArrayList<String> getS_keywords() {
		return s_keywords;
	}
	public void setS_keywords(ArrayList<String> s_keywords) {
		this.s_keywords = s_keywords;
	}
	public String getKeywords_tostring(){
		return getArrayList_tostring(s_keywords);
	}
	public void setKeywords_fromstring(String keywords){
		setS_keywords(getArrayList_fromstring(keywords));
	}
	public ArrayList<String> getDiscussants() {
		return discussants;
	}
	
	public String getDiscussants_tostring(){
		return getArrayList_tostring(discussants) ;
	}
	public void setDiscussants(ArrayList<String> discussants) {
		this.discussants = discussants;
	}

	public String getCmecolor() {
		return cmecolor;
	}

	public void setCmedesc(String cmedesc) {
		this.cmedesc = cmedesc;
	}

	public String getCmedesc() {
		return cmedesc;
	}

	public void setCmecolor(String cmecolor) {
		this.cmecolor = cmecolor;
	}
	
	/**
	 * Prefixes every element with '#' and then drops the leading one: ["A","B"] builds "#A#B" and
	 * returns "A#B", and an empty list gives "". An element that itself contains '#' comes back as
	 * two elements after splitting.
	 */
	public String getArrayList_tostring(ArrayList<String> _list){
		String _value = "";
		for (int i=0;i<_list.size();i++){
			_value += "#"+_list.get(i);
		}
		if (_value.startsWith("#")) _value = _value.substring(1);
		return _value;
	}
	
	/**
	 * Reverses getArrayList_tostring: "A#B" gives ["A","B"], "" gives [""] because split keeps one
	 * empty element, "A#" gives ["A"] because trailing empties are dropped, and "##" splits to
	 * nothing and returns null.
	 */
	public ArrayList<String> getArrayList_fromstring(String _str){
		ArrayList<String> _value = null;
		String[] s = _str.split("#");
		if ((s!=null)&&(s.length>0)) {
			 _value = new ArrayList<String>(Arrays.asList(s));
		} 
		return _value;
	}

	/**
	 * Strips slashes from eventdate and appends the id, so eventdate "05/03/14" with eventid 7
	 * gives "eso050314_7.zip"; any exception is printed and "" is returned.
	 */
	public String getBundlename(){
		String _value = "";
		try{
			_value = "eso"+eventdate.replaceAll("/", "")+"_"+eventid+".zip";
		}catch (Exception e) {
			e.printStackTrace();
		}
		return _value;
	}
	
	public String getXmlname(){
		String _value = "";
		try{
			// Parses eventdate as day, month, two-digit year and reformats it year first, so
			// "05/03/14" becomes "eso140305.xml". Unlike the bundle names, this name has no event
			// id; an unparsable date returns "".
			SimpleDateFormat originalFormat = new SimpleDateFormat("dd/MM/yy");
			Date _d = originalFormat.parse(eventdate);
			originalFormat.applyPattern("yyMMdd");
			_value = "eso"+originalFormat.format(_d)+".xml";
		}catch (Exception e) {
			e.printStackTrace();
		}
		return _value;
	}
	
	public String getBundlepath(){
		String _value = "";
		try{
			// Same year-first reordering as getXmlname plus the id and no extension: "05/03/14"
			// with eventid 7 gives "eso140305_7", whose date order differs from getBundlename's
			// "eso050314_7.zip".
			SimpleDateFormat originalFormat = new SimpleDateFormat("dd/MM/yy");
			Date _d = originalFormat.parse(eventdate);
			originalFormat.applyPattern("yyMMdd");
			_value = "eso"+originalFormat.format(_d)+"_"+eventid;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return _value;
	}
	public ArrayList<Speaker> getlExperts() {
		return lExperts;
	}
	public void setlExperts(ArrayList<Speaker> lExperts) {
		this.lExperts = lExperts;
	}
	public ArrayList<Speaker> getlPresenters() {
		return lPresenters;
	}
	public void setlPresenters(ArrayList<Speaker> lPresenters) {
		this.lPresenters = lPresenters;
	}
	public ArrayList<Speaker> getlDiscussants() {
		return lDiscussants;
	}
	public void setlDiscussants(ArrayList<Speaker> lDiscussants) {
		this.lDiscussants = lDiscussants;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields are written in a fixed order that createFromParcel must read back identically,
		// with booleans sent as 1 or 0; a new field has to go at the same position in both.
		dest.writeInt(eventid);
		dest.writeString(name);
		dest.writeInt(eventcme);
		dest.writeString(eventdate);
		dest.writeString(pdffileurl);
		dest.writeString(type);
		dest.writeString(number);
		dest.writeString(color);
		dest.writeString(startevent);
		dest.writeString(endevent);
		dest.writeString(cmedesc);
		dest.writeString(cmecolor);
		dest.writeInt(slidesonly? 1 : 0);
		dest.writeString(shareUrl);
		dest.writeString(lastupdate);
		dest.writeInt(rating);
		dest.writeInt(ecmtestAvailable? 1 :0);
		dest.writeInt(evaluationAvailable? 1:0);
		dest.writeInt(mandatoryForPathway? 1:0);
		dest.writeInt(participantStatus);
		dest.writeString(downloadlink);
		dest.writeString(streamlink);
		dest.writeInt(subtitled? 1:0);
		dest.writeInt(transcriptions? 1:0);
		dest.writeString(description);

	}

    public static final Parcelable.Creator<Event> CREATOR
            = new Parcelable.Creator<Event>() {
        public Event createFromParcel(Parcel in) {
			// Reads in writeToParcel's order; any int other than 1 becomes false for the boolean
			// fields.
			Event i = new Event();
			// Same order as writeToParcel
			i.eventid = in.readInt();
			i.name = in.readString();
			i.eventcme = in.readInt();
			i.eventdate = in.readString();
			i.pdffileurl = in.readString();
			i.type = in.readString();
			i.number = in.readString();
			i.color = in.readString();
			i.startevent = in.readString();
			i.endevent = in.readString();
			i.cmedesc = in.readString();
			i.cmecolor = in.readString();
			i.slidesonly = in.readInt() == 1;
			i.shareUrl = in.readString();
			i.lastupdate = in.readString();
			i.rating = in.readInt();
			i.ecmtestAvailable = in.readInt() == 1;
			i.evaluationAvailable = in.readInt() == 1;
			i.mandatoryForPathway = in.readInt() == 1;
			i.participantStatus = in.readInt();
			i.downloadlink = in.readString();
			i.streamlink = in.readString();
			i.subtitled = in.readInt() == 1;
			i.transcriptions = in.readInt() == 1;
			i.description = in.readString();
			return i;
        }

        public Event[] newArray(int size) {
            // Required by Parcelable for typed arrays; every slot starts null.
            return new Event[size];
        }
    };
	@Override
	public int describeContents() {
		// No file descriptors are written, so the flags are 0.
		return 0;
	}
}
