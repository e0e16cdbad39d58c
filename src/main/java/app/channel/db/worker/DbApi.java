/*
 * The database worker's contract: set up by name and version, queue DbOrders, and observe tables
 * by name.
 */
package app.channel.db.worker;

import android.content.Context;

import app.channel.db.order.DbOrder;
import app.channel.db.support.TableObserver;

public interface DbApi {
    void init(Context context, String dbName, int version);

    void enqueue(DbOrder order);

    void registerObserver(String tableName, TableObserver observer);
}
