/*
 * Base for helpers that share database ekeyword.db at schema version 2. When a stored file has a
 * lower version, SQLiteOpenHelper calls onUpgrade.
 */
package com.brivenor.eso.database;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class EsoKeywordsDBOpenHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "ekeyword.db";
    private static final int DATABASE_VERSION = 2;

    public EsoKeywordsDBOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
}
