/*
 * Opens the SQLite database "Cursor" at schema version 1. It holds a listdata table for lists and
 * a usersdata table pairing user names with row ids. Upgrading throws away all stored rows by
 * dropping both tables and rebuilding them.
 */
package com.seldezo.listanywhere;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 *
 *         This class extends the SQLiteOpenHelper and it creates and upgrades the database
 *         Its version is now set to 1
 *
 *
 */

public class DatabaseHelper extends SQLiteOpenHelper
{
    /**
     * Primary key column in both tables, read back by this name from query cursors.
     */
    public static final String KEY_ID="_id";

    public DatabaseHelper(Context applicationcontext)
    {
        // Raising the version number makes the next open call onUpgrade, which deletes every
        // stored list and user.
        super(applicationcontext, "Cursor", null, 1);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column except _id is TEXT, so dates and location numbers are stored and parsed
        // back as strings.
        String createListTable = "CREATE TABLE IF NOT EXISTS listdata (" +
                "" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "listTitle TEXT, " +
                "listType TEXT, " +
                "listContent TEXT, " +
                "locationAddress TEXT, " +
                "locationNumbers TEXT, " +
                "sharedWith TEXT, " +
                "dateCreated TEXT, " +
                "dateModified TEXT)";

        String createUsersTable = "CREATE TABLE IF NOT EXISTS usersdata (" +
                "" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "userName TEXT, " +
                "userRowId TEXT)";

            db.execSQL(createListTable);
            db.execSQL(createUsersTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int version_old, int current_version) {
        String query;
        query = "DROP TABLE IF EXISTS listdata";
        db.execSQL(query);
        query = "DROP TABLE IF EXISTS usersdata";
        db.execSQL(query);
        // Rebuilds both tables empty after the drops above.
        onCreate(db);
    }

}
