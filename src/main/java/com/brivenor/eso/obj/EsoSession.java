/*
 * Mutable holder for one session's media: the media path, its slides, paths to the slide PDF,
 * subtitles and transcriptions, an external video reference, and the view time, unique id and
 * played time that SessionDBOHelper saves and reloads.
 */
package com.brivenor.eso.obj;

import java.util.ArrayList;

public class EsoSession {
	String mediapath;
	ArrayList<Slide> slides = new ArrayList<Slide>();
	String pdfslidespath;
	String subtitlespath;
	String subtitlespath_new;
	String transcriptionspath;
	String externalvideo;
	int viewTime ;
	String uniqueId;
	int played_time;

	public String getMediapath() {
		return mediapath;
	}
	public void setMediapath(String mediapath) {
		this.mediapath = mediapath;
	}
	public ArrayList<Slide> getSlides() {
		return slides;
	}
	public void setSlides(ArrayList<Slide> slides) {
		this.slides = slides;
	}
	/**
	 * Recreates the list if setSlides was given null, so adding still works.
	 */
	public void addSlide(Slide sl){
		if (this.slides==null) this.slides = new ArrayList<Slide>();
		this.slides.add(sl);
	}
	public void setPdfslidespath(String pdfslidespath) {
		this.pdfslidespath = pdfslidespath;
	}
	public String getPdfslidespath() {
		return pdfslidespath;
	}
	public String getSubtitlespath() {
		return subtitlespath;
	}
	public void setSubtitlespath(String subtitlespath) {
		this.subtitlespath = subtitlespath;
	}
	public String getTranscriptionspath() {
		return transcriptionspath;
	}
	public void setTranscriptionspath(String transcriptionspath) {
		this.transcriptionspath = transcriptionspath;
	}
	public String getExternalvideo() {
		return externalvideo;
	}
	public void setExternalvideo(String externalvideo) {
		this.externalvideo = externalvideo;
	}
	public String getSubtitlespath_new() {
		// Derived from subtitlespath, not from the subtitlespath_new field: the text before the
		// first ".srt" match plus "_new.srt", so "talk.srt" becomes "talk_new.srt"; a path without
		// ".srt" just gets "_new.srt" appended.
		return getSubtitlespath().split(".srt")[0]+"_new.srt";
	}

	public int getViewTime() {
		return viewTime;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public void setViewTime(int viewTime) {
		this.viewTime = viewTime;
	}

	public int getPlayed_time() {
		return played_time;
	}

	public void setPlayed_time(int played_time) {
		this.played_time = played_time;
	}
}
