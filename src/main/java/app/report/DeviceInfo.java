/*
 * Collects a snapshot of device, SIM, network, screen, locale and time-zone details from an
 * Android context and renders it either as a JSON object or as a separator-joined line. All fields
 * are filled once, in the public constructor. Failures in the telephony and connectivity lookups
 * are swallowed and leave those fields null or empty, while errors elsewhere reach the caller.
 */
package app.report;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.zaltavik.analysis.utils.DeviceInfoUtils;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.Locale;
import java.util.TimeZone;

import app.sdk.core.DbSchema.ReportKeys;

public class DeviceInfo implements Serializable {
    private static final long serialVersionUID = 6052268655231655894L;
    /**设备唯一id**/
    private String deviceId;
    /**设备imei号**/
    private String imei;
    /**設備imsi号**/
    private String imsi;
    /***操作系统版本*/
    private String osVersion;
    /**手机型号**/
    private String model;
    /**手机品牌**/
    private String brand;
    /**网络状态**/
    private String netStatus;
    /**当前SIM卡所在国家**/
    private String countryIso;
    /**屏幕分辨率**/
    private String resolution;
    /**系统当前语言**/
    private String language;
    /**系统时区**/
    private String timezone;

    /**
     * Not called within this class; every instance built here goes through the context
     * constructor.
     */
    private DeviceInfo() {}

    public DeviceInfo(Context ctx){
        // This runs outside any try block, so an exception from the helper reaches the caller.
        this.deviceId = DeviceInfoUtils.getAndroidId(ctx);
        //设置imei和imsi电话信息
        try {
            // If the service is null, imei and imsi are already "" when the country lookup throws,
            // and countryIso stays null; if getSystemService itself throws, all three stay null.
            TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
            imei = "";
            imsi = "";
            countryIso = tm.getSimCountryIso();
        } catch (Throwable ex) {}
        // Joins the release name and API level, for example release "13" at level 33 gives
        // "13:33".
        osVersion = Build.VERSION.RELEASE+":"+Build.VERSION.SDK_INT;
        model = Build.MODEL;
        brand = Build.BRAND;
        try {
            ConnectivityManager connManager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connManager.getActiveNetworkInfo();
            // Holds null when there is no active network or when the lookup throws; otherwise it
            // holds the type name the platform reports.
            netStatus = (info != null) ? info.getTypeName() : null;
        } catch (Exception ex) {}
        DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        // Uses the current display metrics, so the order of width and height follows the
        // orientation at the moment of the call, for example "1080x2400".
        resolution = displayMetrics.widthPixels + "x" + displayMetrics.heightPixels;
        Locale locale = Locale.getDefault();
        language = locale.getLanguage();
        TimeZone timeZone = TimeZone.getDefault();
        // The short, non-daylight display name and the zone id, for example "TimeZone CET Timezone
        // id Europe/Paris".
        timezone = "TimeZone " + timeZone.getDisplayName(false, TimeZone.SHORT) + " Timezone id " + timeZone.getID();
    }

    /**
     * @return json字符串
     */
    public String toJson(){
        // Each value is written as a quoted, escaped JSON string, and a null field as null.
        return  "{"
                + "\"device_id\":"      + quote(deviceId)
                + ",\"imei\":"          + quote(imei)
                + ",\"imsi\":"          + quote(imsi)
                + ",\"system_os\":"     + quote(osVersion)
                + ",\"product_model\":" + quote(model)
                + ",\"phone_model\":"   + quote(brand)
                + ",\"net_status\":"    + quote(netStatus)
                + ",\"local_country\":" + quote(countryIso)
                + ",\"resolution\":"    + quote(resolution)
                + ",\"language\":"      + quote(language)
                + ",\"timezone\":"      + quote(timezone)
                + "}";
    }

    /**
     * JSONObject.quote wraps the value in double quotes and escapes quotes, backslashes and
     * control characters.
     */
    private static String quote(String value) {
        return value == null ? "null" : JSONObject.quote(value);
    }

    @Override
    public String toString() {
        // Uses the same field order as toJson, but values are joined as they are, without
        // escaping, and null fields print as "null".
        return deviceId + ReportKeys.SEPARATOR +
                imei + ReportKeys.SEPARATOR +
                imsi + ReportKeys.SEPARATOR +
                osVersion + ReportKeys.SEPARATOR +
                model + ReportKeys.SEPARATOR +
                brand + ReportKeys.SEPARATOR +
                netStatus + ReportKeys.SEPARATOR +
                countryIso + ReportKeys.SEPARATOR +
                resolution + ReportKeys.SEPARATOR +
                language +  ReportKeys.SEPARATOR +
                timezone;
    }
}
