package app.channel.db.order;

/**
 * One piece of work for DbManager: its type, SQL, table and who hears the outcome.
 */
public class DbOrder {
    public OrderType type;
    public String sql;
    public String tableName;
    public OrderCallback callback;
    public Object obj;
}
