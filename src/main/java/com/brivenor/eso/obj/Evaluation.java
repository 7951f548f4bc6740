package com.brivenor.eso.obj;

/**
 * One evaluation question, whether its stars can still be changed, and the stars given (0 for
 * none).
 */
public class Evaluation {
	String question;
	boolean enabled;
	int rating;

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}
}
