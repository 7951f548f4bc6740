package com.brivenor.eso.obj;

/**
 * A slide of a session bundle, read from its XML: title, path and time.
 */
public class Slide {
	String title;
	String slidepath;
	int time;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSlidepath(String slidepath) {
		this.slidepath = slidepath;
	}

	public void setTime(int time) {
		this.time = time;
	}
}
