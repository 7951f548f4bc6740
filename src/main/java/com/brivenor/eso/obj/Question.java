package com.brivenor.eso.obj;

import java.util.ArrayList;

/**
 * A CME quiz question as methodcall=ecmtest sends it (Gson maps the JSON keys onto the fields of
 * the same name). The currentuser_ fields hold the answer the user picked and whether it is
 * correct.
 */
public class Question {
	int id;
	String questiontext;
	ArrayList<Answer> answers;
	int currentuser_answerid;
	boolean currentuser_corretta;

	public int getId() {
		return id;
	}

	public String getQuestiontext() {
		return questiontext;
	}

	public ArrayList<Answer> getAnswers() {
		return answers;
	}

	public int getCurrentuser_answerid() {
		return currentuser_answerid;
	}

	public void setCurrentuser_answerid(int currentuser_answerid) {
		this.currentuser_answerid = currentuser_answerid;
	}

	public void setCurrentuser_corretta(boolean currentuser_corretta) {
		this.currentuser_corretta = currentuser_corretta;
	}
}
