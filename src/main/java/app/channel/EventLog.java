/*
 * Builds analytics event records and turns them into SQL insert orders for the database worker.
 * createRecord packs version code, SDK version, time, event name, params and device info into one
 * delimited value string and maps the priority to a level from 1 to 3. toDbOrder then fills in
 * defaults and writes a quote-escaped INSERT into an insert-type DbOrder, which DbTaskRunnable
 * batches with its neighbours. encodeMap and encodeList flatten property maps into bracketed
 * key:value text with sanitized values, then apply a length limit and a codec.
 */
package app.channel;

import android.text.TextUtils;

import com.zaltavik.analysis.utils.DeviceInfoUtils;

import java.util.List;
import java.util.Map;

import app.sdk.core.DbSchema.ReportKeys;
import app.user.ChannelSdk;
import app.channel.db.order.DbOrder;
import app.channel.db.order.OrderType;

public class EventLog {
    /**
     * The value gets an empty product id and the same device info stored in extra, and a null
     * params becomes an empty field. The timestamp field is read separately from the one inside
     * value, so the two can differ.
     */
    public static DbRecord createRecord(String eventName, int sdkVersion, EventLevel priority, String params) {
        DbRecord record = new DbRecord();
        int versionCode = DeviceInfoUtils.getVersionCode(ChannelSdk.getInstance().getContext());
        if (ChannelSdk.getInstance().getConfig() != null) {
            encodeMap(ChannelSdk.getInstance().getConfig().gameProps);
        }
        record.extra = DeviceInfoUtils.getDeviceInfo();
        record.key = eventName;
        record.value = formatRecord(versionCode, sdkVersion, System.currentTimeMillis(),
                eventName, params == null ? "" : params, "", record.extra);
        record.state = 1;
        record.level = levelOf(priority);
        record.timestamp = System.currentTimeMillis();
        return record;
    }

    /**
     * Low maps to 1, Mid to 2, and any other value, null included, to 3.
     */
    private static int levelOf(EventLevel priority) {
        return priority == EventLevel.ALYEventLevel_Low_Prority ? 1:
                priority == EventLevel.ALYEventLevel_Mid_Prority ? 2: 3;
    }

    /**
     * Joins the fields with the control character \001 and ends with ';'. For example, ver 12, sdk
     * 3, time 1000, event login, empty params and product id and no device info give
     * 12\0013\0011000\001login\001\001; and the device info field and its separator are left out
     * only when deviceInfo is null.
     */
    private static String formatRecord(int ver, int sdkVersion, long timestamp, String eventName, String params, String productId, String deviceInfo) {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            params	= "";
        }
        if (productId == null) {
            productId = "";
        }

        sb.append(String.valueOf(ver));
        sb.append('\001');
        sb.append(String.valueOf(sdkVersion));
        sb.append('\001');
        sb.append(String.valueOf(timestamp));
        sb.append('\001');
        sb.append(eventName);
        sb.append('\001');
        sb.append(params);
        sb.append('\001');
        sb.append(productId);
        if(deviceInfo!=null) {
            sb.append('\001');
            sb.append(deviceInfo);
        }
        sb.append(';');

        return sb.toString();
    }

    /**
     * Changes the caller's record in place before writing it: null extra becomes empty, state is
     * forced to 1, and a zero timestamp becomes the current time.
     */
    public static DbOrder toDbOrder(DbRecord record) {
        DbOrder dbOrder = new DbOrder();
        dbOrder.type = OrderType.ALYDBOrderTypeInsertData;
        if (record.extra == null) {
            record.extra = "";
        }

        if (record.state != 1) {
            record.state = 1;
        }

        if (record.timestamp == 0) {
            record.timestamp = System.currentTimeMillis();
        }

        StringBuilder sb = new StringBuilder();
        sb.append(ReportKeys.INSERT_PREFIX);
        sb.append(ReportKeys.TABLE_NAME);
        sb.append(ReportKeys.INSERT_COLUMNS);
        // Text values are escaped and quoted, while state, level and timestamp go in as bare
        // numbers, in the order key, state, value, extra, level, timestamp, which INSERT_COLUMNS
        // has to match; a null key is appended as the word null.
        sb.append(escapeSql(record.key)).append("',");
        sb.append(record.state).append(",'");
        sb.append(escapeSql(record.value)).append("','");
        sb.append(escapeSql(record.extra)).append("',");
        sb.append(record.level).append(',');
        sb.append(record.timestamp);
        sb.append(')');
        dbOrder.sql = sb.toString();
        dbOrder.tableName = ReportKeys.TABLE_NAME;
        return dbOrder;
    }

    // doubles single quotes so the text stays inside its SQL string literal
    private static String escapeSql(String text) {
        // For example, it's becomes it''s, and null is returned unchanged.
        return text == null ? null : text.replace("'", "''");
    }

    /**
     * Writes entries as key:value joined by backticks inside brackets, in the map's iteration
     * order. For example, {lv=a b, vip=1} gives [lv:a_b`vip:1] before encoding, and an empty map
     * gives []. Only values are sanitized, not keys, and a null map or any exception returns null.
     */
    public static String encodeMap(Map<String, String> gameProps) {
        if(gameProps!=null) {
            try {
                StringBuilder sb = new StringBuilder();
                sb.append('[');
                for (Map.Entry <String, String> entry : gameProps.entrySet()) {
                    String key = entry.getKey();
                    String value = escapeValue(entry.getValue(), 2);
                    sb.append(key).append(':').append(value).append('`');
                }
                // Drops the trailing backtick after the last entry, if there is one.
                if (!gameProps.isEmpty()) {
                    sb.deleteCharAt(sb.length() - 1);
                }
                sb.append(']');
                String ret =  sb.toString().trim();
                return encodeWithLimit(ret);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Every map, the last one included, is followed by ^, so [{a=1},{b=2}] gives [a:1^b:2^];
     * unlike encodeMap, no exception is caught here.
     */
    public static String encodeList(List<Map< String, String>> gameProps) {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (Map<String, String> entry : gameProps) {
            StringBuilder sb2 = new StringBuilder();
            for (Map.Entry<String,String> e1 : entry.entrySet()) {
                String key = e1.getKey();
                String value = escapeValue(e1.getValue(), 2);
                sb2.append(key).append(':').append(value).append('`');
            }
            sb2.deleteCharAt(sb2.length() - 1);
            sb.append(sb2.toString()).append('^');
        }
        sb.append(']');
        String ret =  sb.toString().trim();
        return encodeWithLimit(ret);
    }

    /**
     * Text longer than 32768 characters returns null instead of an encoded string.
     */
    public static String encodeWithLimit(String entry) {
        if(entry.length()>32768) {
            return null;
        }
        entry = com.zaltavik.analysis.utils.codec.StringCodec.encode(entry);
        return entry;
    }

    /**
     * Replaces with underscores the characters the encoders use as delimiters, so a value cannot
     * split a pair, an entry or a record. Filters 1 and 4 replace only space, comma and both quote
     * marks, while any other filter, including the 2 used here, also replaces ^ ` [ ] : and ;.
     * Null, empty input or any error gives an empty string.
     */
    private static String escapeValue(String bulk, int valueFilter) {
        if (TextUtils.isEmpty(bulk)) {
            return "";
        }
        try {
            if(valueFilter!=1 && valueFilter!=4) {
                bulk = bulk.replace(' ', '_');
                bulk = bulk.replace('^', '_');
                bulk = bulk.replace('`', '_');
                bulk = bulk.replace('[', '_');
                bulk = bulk.replace(']', '_');
                bulk = bulk.replace(',', '_');
                bulk = bulk.replace(':', '_');
                bulk = bulk.replace(';', '_');
                bulk = bulk.replace('\"', '_');
                bulk = bulk.replace('\'', '_');
            }else {
                bulk = bulk.replace(' ', '_');
                bulk = bulk.replace(',', '_');
                bulk = bulk.replace('\"', '_');
                bulk = bulk.replace('\'', '_');
            }
        }catch (Throwable ex){
            bulk = "";
        }
        return bulk;
    }
}
