/*
 * Holds a titled group of display data: a title plus separate lists of Keywords, Speaker and
 * SessionType entries, each reached through its own getter and setter pair.
 */
package com.brivenor.eso.obj;

import java.util.ArrayList;

public class Section {
	
	private String sectionTitle;
	// Data to be displayed in separate section
	private ArrayList<Keywords>allItemsInSection;
	private ArrayList<Speaker>allSpkInSection;
	private ArrayList<SessionType>allSessionTypeInSection;
	
	/**
	 * Only the title is set here, so all three lists stay null until their setters are called, and
	 * a caller reading a list before that gets null.
	 */
	public Section(String sectionTitle){
		super();
		this.sectionTitle = sectionTitle;
	}
	/**
	 * @return the sectionTitle
	 */
	public String getSectionTitle() {
		return sectionTitle;
	}
	/**
	 * @param sectionTitle the sectionTitle to set
	 */
	public void setSectionTitle(String sectionTitle) {
		this.sectionTitle = sectionTitle;
	}
	/**
	 * @return the allItemsInSection
	 */
	public ArrayList<Keywords> getAllItemsInSection() {
		return allItemsInSection;
	}
	/**
	 * @param allItemsInSection the allItemsInSection to set
	 */
	public void setAllItemsInSection(ArrayList<Keywords> allItemsInSection) {
		// The given list reference is stored as is, so later changes the caller makes through it
		// show up in this section.
		this.allItemsInSection = allItemsInSection;
	}
	public ArrayList<Speaker> getAllSpkInSection() {
		return allSpkInSection;
	}
	public void setAllSpkInSection(ArrayList<Speaker> allSpkInSection) {
		this.allSpkInSection = allSpkInSection;
	}

	public ArrayList<SessionType> getAllSessionTypeInSection() {
		return allSessionTypeInSection;
	}
	public void setAllSessionTypeInSection(ArrayList<SessionType> allSessionTypeInSection) {
		this.allSessionTypeInSection = allSessionTypeInSection;
	}
	

}
