package com.brivenor.eso.obj;

/**
 * A session type of the list's "sessionTypes" (Gson maps id and name). selected is the filter's
 * check and lives in memory only.
 */
public class SessionType {
	int id;
	String name;
	boolean selected;

	public SessionType() {
	}

	/**
	 * Copies all three fields, the check included.
	 */
	public SessionType(SessionType _sessionType) {
		this.id = _sessionType.id;
		this.name = _sessionType.name;
		this.selected = _sessionType.selected;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
