package com.brivenor.eso.obj;

/**
 * A speaker as the server sends it (Gson maps the JSON keys onto the fields of the same name) and
 * as the speaker table stores it. type is the role label a session gives it; selected and filter
 * are the speaker filter's checks. A header row of the A-Z speaker list holds only its letter.
 */
public class Speaker {
	int speakerid;
	String name;
	String surname;
	String work;
	String city;
	String nation;
	String pic;
	String type;
	boolean selected;
	boolean filter;
	String header;
	boolean isHeader;

	public Speaker() {
	}

	/**
	 * Copies every field, the checks included.
	 */
	public Speaker(Speaker _speaker) {
		this.speakerid = _speaker.speakerid;
		this.name = _speaker.name;
		this.surname = _speaker.surname;
		this.work = _speaker.work;
		this.city = _speaker.city;
		this.nation = _speaker.nation;
		this.pic = _speaker.pic;
		this.type = _speaker.type;
		this.selected = _speaker.selected;
		this.filter = _speaker.filter;
		this.header = _speaker.header;
		this.isHeader = _speaker.isHeader;
	}

	public Speaker(String header, boolean isHeader) {
		this.header = header;
		this.isHeader = isHeader;
	}

	public int getSpeakerid() {
		return speakerid;
	}

	public void setSpeakerid(int speakerid) {
		this.speakerid = speakerid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public String getWork() {
		return work;
	}

	public void setWork(String work) {
		this.work = work;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getNation() {
		return nation;
	}

	public void setNation(String nation) {
		this.nation = nation;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isFilter() {
		return filter;
	}

	public void setFilter(boolean filter) {
		this.filter = filter;
	}

	public String getHeader() {
		return header;
	}

	public boolean isHeader() {
		return isHeader;
	}
}
