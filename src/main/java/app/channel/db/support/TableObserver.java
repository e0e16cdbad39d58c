/*
 * Notified by the database worker, with the table name, after an insert batch naming it commits.
 */
package app.channel.db.support;

public interface TableObserver {
    void onTableChanged(String tableName);
}
