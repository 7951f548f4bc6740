/*
 * Base for helpers that share database espeaker.db at schema version 2. When a stored file has a
 * lower version, SQLiteOpenHelper calls onUpgrade.
 */
package com.brivenor.eso.database;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class EsoSpeakerDBOpenHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "espeaker.db";
    private static final int DATABASE_VERSION = 2;

    public EsoSpeakerDBOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

}
