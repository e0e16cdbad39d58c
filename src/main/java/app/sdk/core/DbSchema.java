/*
 * Holds string constants shared across the SDK, grouped in ReportKeys by use: the report table's
 * SQL, status-report keys and values, user-id keys, preference keys, login-trace and log-report
 * parameter names, device-info field names, and HTTP header names and values. Keys holds two more
 * keys. DbSchema and both nested classes have private constructors, so they cannot be instantiated
 * from outside and are used only through their static members.
 */
package app.sdk.core;

/**
 * The SDK's shared constants: the report table, request keys, headers and stored preferences.
 */
public final class DbSchema {

    private DbSchema() {
    }

    public static final class ReportKeys {
        // report table
        public static final String TABLE_NAME = "report";
        /**
         * Each row gets an auto-incremented _id; the other six columns match DbRecord's six
         * fields, with state, level and timestamp stored as integers. IF NOT EXISTS lets this run
         * at every start without failing on a table that already exists.
         */
        public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS report ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, state INTEGER, value TEXT, "
                + "extra TEXT, level INTEGER, timestamp INTEGER)";
        /**
         * An index on (state, level) serves lookups by state, or by state and level together; IF
         * NOT EXISTS lets it be re-run without error.
         */
        public static final String CREATE_INDEX_SQL = "CREATE INDEX IF NOT EXISTS report_state_level ON report (state, level)";
        /**
         * INSERT_PREFIX + TABLE_NAME + INSERT_COLUMNS yields INSERT INTO report (key, state,
         * value, extra, level, timestamp) VALUES (' with _id left out so SQLite assigns it. The
         * trailing quote opens the key value, so the caller has to append the key, close the quote
         * and give the remaining five values in the column order shown.
         */
        public static final String INSERT_PREFIX = "INSERT INTO ";
        public static final String INSERT_COLUMNS = " (key, state, value, extra, level, timestamp) VALUES ('";

        // status reports
        public static final String REPORT_URL = "https://stat.example/v1/status";
        public static final String EVENT_KEY = "event";
        public static final String EVENT_VALUE = "value";
        public static final String EVENT_USER_ID = "user_id";
        /**
         * Status values are the strings "1" and "0", since status reports carry a Map<String,
         * String>.
         */
        public static final String STATUS_SUCCESS = "1";
        public static final String STATUS_FAIL = "0";

        // user id
        public static final String KEY_RESULT = "result";
        public static final String KEY_USER_ID = "userId";
        public static final String KEY_CODE = "code";
        public static final String ACTION_USER_ID = "com.dorbetor.north.tower.action.USER_ID";
        public static final String EXTRA_USER_ID = "userId";

        // preferences
        public static final String PREF_USER_ID_KEY = "user_id";
        public static final String PREF_TOKEN_KEY = "token";
        public static final String PREF_USER_FLAG = "user_flag";
        public static final String PREF_GAID = "gaid";

        // login trace
        public static final String PACKAGE_NAME = "packageName";
        public static final String OPEN_ID = "openId";
        public static final String TYPE = "type";
        public static final String EXTRA = "extra";
        public static final String SDK_TYPE = "sdkType";
        public static final String SDK_TYPE_VALUE = "android";
        public static final String ACCOUNT_KEY = "accountKey";
        public static final String SDK_VERSION = "sdkVersion";
        public static final String NETWORK_TYPE = "networkType";
        public static final String LOCATION = "location";
        public static final String TOKEN = "token";
        public static final String RESULT_CODE = "code";
        public static final String SUCCESS_MESSAGE = "success";
        public static final String HTML_PREFIX = "<html";
        public static final String DOCTYPE_PREFIX = "<!DOCTYPE";

        // log report
        public static final String PARAM_USER_ID = "userId";
        public static final String PARAM_LOCALE = "locale";
        public static final String PARAM_APP_KEY = "appKey";
        public static final String PARAM_APP_ID = "appId";
        public static final String PARAM_DEVICE_INFO = "deviceInfo";
        public static final String PARAM_PACKAGE_NAME = "packageName";
        public static final String PARAM_ACCOUNT_ID = "accountId";
        public static final String PARAM_DEVICE_MODEL = "deviceModel";
        public static final String PARAM_NETWORK_TYPE = "networkType";
        public static final String PARAM_EXTRA = "extra";
        public static final String PARAM_TOKEN = "token";
        public static final String PARAM_EVENT_ID = "eventId";
        public static final String PARAM_EVENT_TYPE = "eventType";
        public static final String PARAM_SDK_VERSION = "sdkVersion";
        public static final String PARAM_EVENT_NAME = "eventName";
        public static final String PARAM_EXTRA_INFO = "extraInfo";
        public static final String PARAM_PAYLOAD = "payload";
        /**
         * Unlike the other keys, this one ends in ": ", so it reads as a label: PARAM_TASK_COUNT +
         * 3 gives "taskCount: 3".
         */
        public static final String PARAM_TASK_COUNT = "taskCount: ";
        public static final String EXTRA_KEY = "extra";
        public static final String REPORT_EVENT_NAME = "logReport";
        public static final String NOTIFY_START = "start";
        public static final String NOTIFY_GIVE_UP = "giveUp";
        public static final String NOTIFY_RESULT = "result";
        public static final String ERROR_INNER = "inner error";

        // device info
        public static final String SEPARATOR = "|";
        public static final String ANDROID_ID = "androidId";
        public static final String SYSTEM_NAME = "systemName";
        public static final String SYSTEM_VERSION = "systemVersion";
        public static final String BRAND = "brand";
        public static final String MODEL = "model";
        public static final String APP_VERSION_CODE = "appVersionCode";
        public static final String APP_VERSION_NAME = "appVersionName";
        public static final String SCREEN_WIDTH = "screenWidth";
        public static final String SCREEN_HEIGHT = "screenHeight";
        public static final String LANGUAGE = "language";
        public static final String APP_PACKAGE = "appPackage";
        public static final String ATTRIBUTION_ID = "attributionId";
        public static final String LOCALE = "locale";
        public static final String TIME_ZONE_NAME = "timeZoneName";
        public static final String TIME_ZONE_ID = "timeZoneId";
        public static final String CARRIER_NAME = "carrierName";
        public static final String DENSITY = "density";
        public static final String CPU_COUNT = "cpuCount";
        public static final String EXTERNAL_STORAGE_TOTAL = "externalStorageTotal";
        public static final String EXTERNAL_STORAGE_AVAILABLE = "externalStorageAvailable";
        public static final String BUILD_ID = "buildId";
        public static final String RESERVED = "reserved";
        public static final String FIRST_PACKAGE_NAME = "com.facebook.katana";
        public static final String SECOND_PACKAGE_NAME = "com.android.vending";
        public static final String STORAGE_VOLUME_CLASS = "android.os.storage.StorageVolume";
        public static final String GET_VOLUME_LIST_METHOD = "getVolumeList";
        public static final String GET_PATH_METHOD = "getPath";
        public static final String IS_REMOVABLE_METHOD = "isRemovable";

        // requests
        public static final String LOCALE_KEY = "locale";
        public static final String RESULT_CODE_KEY = "code";
        public static final String PROCESS_NAME_KEY = "processName";
        public static final String HEADER_CONTENT_TYPE = "Content-Type";
        public static final String HEADER_USER_AGENT = "User-Agent";
        public static final String HEADER_CONNECTION = "Connection";
        public static final String HEADER_ACCEPT = "Accept";
        public static final String HEADER_EXTRA = "X-Extra";
        public static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";
        public static final String CONTENT_TYPE_JSON = "application/json";
        public static final String CONTENT_TYPE_TEXT = "text/plain";
        public static final String VALUE_KEEP_ALIVE = "Keep-Alive";
        public static final String VALUE_ACCEPT_ALL = "*/*";

        private ReportKeys() {
        }
    }

    /**
     * Two more keys, reached as DbSchema.Keys rather than through ReportKeys.
     */
    public static final class Keys {
        public static final String KEY_OPEN_ID = "open_id";
        public static final String KEY_OPEN_ID_ASYNC = "open_id_async";

        private Keys() {
        }
    }
}
