/*
 * Base for helpers that share database e_eeso.db at schema version 6. When a stored file has a
 * lower version, SQLiteOpenHelper calls onUpgrade.
 */
package com.brivenor.eso.database;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class EsoEventDBOpenHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "e_eeso.db";
    private static final int DATABASE_VERSION = 6;

    public EsoEventDBOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
}
