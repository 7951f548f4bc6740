/*
 * Abstract base that binds any subclass to the efuture.db file at schema version 1.
 * SQLiteOpenHelper runs the subclass's create and upgrade steps when it first opens the file.
 */
package com.brivenor.eso.db;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Apre il database delle presentazioni future
 */
public abstract class EsoFutureDBOpenHelper extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "efuture.db";

	public EsoFutureDBOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
}
