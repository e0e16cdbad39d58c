/*
 * SQLiteOpenHelper that creates the report table and its index from schema SQL on first open.
 */
package app.channel.db.support;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.sdk.core.DbSchema.ReportKeys;

public class DbHelper extends SQLiteOpenHelper {
    public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    private void createTables(SQLiteDatabase db) {
        db.execSQL(ReportKeys.CREATE_TABLE_SQL);
        db.execSQL(ReportKeys.CREATE_INDEX_SQL);
    }

    @Override
    public void close() {
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Versions 4 and above need no change; older databases get the same create statements as
        // onCreate, and nothing is dropped first.
        if (oldVersion < 4) {
            createTables(db);
        }
    }

}
