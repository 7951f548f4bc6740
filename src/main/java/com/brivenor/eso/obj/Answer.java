package com.brivenor.eso.obj;

/**
 * One answer of a quiz question, as methodcall=ecmtest sends it.
 */
public class Answer {
	int id;
	String answer;
	boolean correct;

	public int getId() {
		return id;
	}

	public String getAnswer() {
		return answer;
	}

	public boolean isCorrect() {
		return correct;
	}
}
