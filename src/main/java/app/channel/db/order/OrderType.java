/*
 * Six kinds of DbOrder work: insert, query, void call, SQL execution, send-state reset and delete.
 */
package app.channel.db.order;

public enum OrderType {
    ALYDBOrderTypeInsertData,
    ALYDBOrderTypeQueryData,
    ALYDBOrderTypeExeVoidCall,
    ALYDBOrderTypeExeSql,
    ALYDBOrderTypeResetSendState,
    ALYDBOrderTypeDeleteData
}
