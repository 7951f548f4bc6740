package com.brivenor.eso.db;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Apre il database delle sessioni riproposto => presenze alle presentazioni
 */
public abstract class EsoDBOpenHelper extends SQLiteOpenHelper {
	/**
	 * Raising this runs onUpgrade in the subclass, which drops the table and loses every stored
	 * session.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "eeso.db";

	public EsoDBOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
}
