/*
 * Sets the file name and schema version for subclasses such as ConnectionDBHelper. Raising the
 * version makes SQLiteOpenHelper call onUpgrade on existing databases.
 */
package com.brivenor.eso.database;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class EsoConnectionDBOpenHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "econnection.db";
    private static final int DATABASE_VERSION = 1;

    public EsoConnectionDBOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
}
