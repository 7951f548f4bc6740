/*
 * Holds one keyword's id and label plus selection and favourite state; getcontentValueDB writes
 * only id and label under the ID and LABEL column names, while the copy constructor duplicates all
 * four fields.
 */
package com.brivenor.eso.obj;

import android.content.ContentValues;

public class Keywords {
	int id;
	String label;
	boolean isSelected ;
	boolean favourite;
	
	
	public final static String KEYWORDS_TABLE_NAME = "table_keywords";
	public final static String ID = "id";
	public final static String LABEL = "label";

	public Keywords() {
		super();
		this.isSelected = false;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
	
	public ContentValues getcontentValueDB(){
		ContentValues values = new ContentValues();
		values.put(ID, getId());
		values.put(LABEL, getLabel());
		
		return values;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setFavourite(boolean isFavourite){
		this.favourite = isFavourite;
	}

	public boolean isFavourite(){
		return favourite;
	}

	/**
	 * Copies field by field, so changing selection or favourite on the copy leaves the original as
	 * it was.
	 */
	public Keywords(Keywords _keywords){
		this.id = _keywords.id;
		this.label = _keywords.label;
		this.favourite = _keywords.favourite;
		this.isSelected = _keywords.isSelected;
	}
}
