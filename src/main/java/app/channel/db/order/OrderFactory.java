/*
 * Static helpers that build DbOrder objects for the worker queue: a query order with table and
 * callback, a plain order with SQL and type, and a void-call order with a callback and a free
 * parameter.
 */
package app.channel.db.order;

public class OrderFactory {

    public static DbOrder newQueryOrder(String sql, String tableName, OrderCallback callback) {
        DbOrder dbOrder = new DbOrder();
        dbOrder.tableName = tableName;
        dbOrder.sql = sql;
        dbOrder.type = OrderType.ALYDBOrderTypeQueryData;
        dbOrder.callback = callback;
        return dbOrder;
    }

    public static DbOrder newOrder(String sql, OrderType type) {
        DbOrder dbOrder = new DbOrder();
        dbOrder.sql = sql;
        dbOrder.type = type;
        return dbOrder;
    }

    /**
     * The worker passes this order and the open database to onVoidCall, so the callback can read
     * param back from obj.
     */
    public static DbOrder newVoidCallOrder(OrderCallback callback, Object param) {
        DbOrder dbOrder = new DbOrder();
        dbOrder.type = OrderType.ALYDBOrderTypeExeVoidCall;
        dbOrder.callback = callback;
        dbOrder.obj = param;
        return dbOrder;
    }
}
