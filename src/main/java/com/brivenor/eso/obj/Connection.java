/*
 * Plain holder pairing a session id with its unique id and view time, plus static strings giving a
 * table name and column names that mirror those three fields.
 */
package com.brivenor.eso.obj;

public class Connection {
	int idSession;
	String uniqueId;
	int viewTime;
	
	public final static String UNIQUE_ID = "uniqueId";
	public final static String CONNECTION_TABLE_NAME = "table_connection";
	public final static String ID_SESSION = "idSession";
	public final static String VIEW_TIME = "viewTime";

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public int getViewTime() {
		return viewTime;
	}

	public int getIdSession() {
		return idSession;
	}

	public void setIdSession(int idSession) {
		this.idSession = idSession;
	}

	public void setViewTime(int viewTime) {
		this.viewTime = viewTime;
	}
}
