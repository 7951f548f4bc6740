/*
 * Base for helpers that share database eeso.db at schema version 4. When a stored file has a lower
 * version, SQLiteOpenHelper calls onUpgrade.
 */
package com.brivenor.eso.database;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class EsoDBOpenHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "eeso.db";
    private static final int DATABASE_VERSION = 4;

    public EsoDBOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

}
