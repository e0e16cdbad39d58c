package app.channel.db.order;

import android.database.sqlite.SQLiteDatabase;

import app.channel.db.worker.ResultCursor;

/**
 * Hears an order's outcome on the database thread.
 */
public interface OrderCallback {
    void onQueryResult(DbOrder order, ResultCursor cursor);

    void onVoidCall(DbOrder order, SQLiteDatabase database);

    void onExecResult(DbOrder order, Boolean success);
}
