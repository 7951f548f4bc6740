/*
 * Abstract base that binds any subclass to the e_eeso.db file at schema version 1. Subclasses
 * supply the table creation and upgrade steps.
 */
package com.brivenor.eso.db;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Apre il database delle presentazioni
 */
public abstract class EsoEventDBOpenHelper extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "e_eeso.db";

	public EsoEventDBOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
}
