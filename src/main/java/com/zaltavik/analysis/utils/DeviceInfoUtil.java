/*
 * Collects device, app, locale, storage, memory and identifier values from Android system services
 * and static build fields, and assembles them into string maps for reporting. Most getters wrap
 * their lookup in a catch-all and return a neutral default such as an empty string, 0, "NoCarrier"
 * or -1 instead of throwing. That lets the two map builders call them in sequence without guarding
 * each one. The builders, getDeviceInfoMap and getBasicInfoMap, mix getters from this class with
 * those of DeviceInfoUtils. They also read stored and configured values from PrefsStore and
 * ChannelSdk.
 */
package com.zaltavik.analysis.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaDrm;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import app.sdk.core.DbSchema;
import app.user.ChannelSdk;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Covers deprecated calls used below, such as StatFs block counts, Configuration.locale and
 * PackageInfo.versionCode.
 */
@SuppressWarnings("deprecation")
public class DeviceInfoUtil {
    private final static String ATTRIBUTION_ID_COLUMN = "aid";
    /**
     * Queried by getAttributionId; the provider belongs to another installed app, and when it is
     * absent the resolver gives no cursor and the getter returns an empty string.
     */
    private final static Uri ATTRIBUTION_URI = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
    private static boolean cachedFlag = false;
    private static String cachedValue = "";


    /**
     * Multiplying by 1d forces floating division, so 3221225472 bytes gives 3.0 rather than a
     * truncated integer.
     */
    private static double bytesToGb(long bytes) {
        return 1d * bytes / (1024 * 1024 * 1024);
    }

    /**
     * Expects a byte count and rounds to the nearest whole GiB: 64424509440 bytes gives 60, and
     * anything under half a GiB gives 0.
     */
    private static long roundGb(double size) {
        return Math.round(size / (1024 * 1024 * 1024));
    }

    private static boolean isPackageInstalled(String packagename, Context context) {
        try {
            // Any exception, including a name-not-found failure, is taken to mean the package is
            // absent.
            context.getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * 获取设备可用内存
     * @param context
     * @return
     */
    public static String getAvailableMemory(Context context) {
        ActivityManager.MemoryInfo meminfo = null;
        String availMem;
        try {
            meminfo = getMemoryInfo(context);
            // "%.1f" uses the default locale, so 3758096384 bytes becomes "3.5", or "3,5" where
            // the locale uses a comma separator; any failure gives "0".
            availMem = String.format("%.1f", bytesToGb(meminfo.availMem));
        } catch (Throwable e) {
            availMem = "0";
            e.printStackTrace();
        }
        return availMem;
    }

    /**
     * 获得MemoryInfo
     * @param context
     * @return
     */
    public static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        // A null service or failed call is not caught here; getAvailableMemory and getTotalMemory
        // catch it.
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memInfo);
        return memInfo;
    }

    /**
     * 获取userAgent
     * @param context
     * @return
     */
    public static String getUserAgent(Context context) {
        // Delegates to getUserAgentString, which returns a fixed string regardless of the device.
        return getUserAgentString(context);
    }

    /**
     * 获取系统总内存
     * @param context
     * @return
     */
    public static String getTotalMemory(Context context) {
        long totalmem = 0;
        String mem;
        try {
            totalmem = getMemoryInfo(context).totalMem;
            // Same formatting and "0" fallback as getAvailableMemory, applied to total rather than
            // available memory.
            mem = String.format("%.1f", bytesToGb(totalmem));
        } catch (Throwable e) {
            mem = "0";
            e.printStackTrace();
        }

        return mem;
    }

    /**
     * 获取运营商名字
     * @param context
     * @return
     */
    public static String getCarrierName(Context context) {
        String carrierName = "";
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            carrierName = tm.getNetworkOperatorName();
        } catch (Throwable e) {
        }
        // Both a failed lookup and an empty operator name are reported as "NoCarrier".
        return TextUtils.isEmpty(carrierName) ? "NoCarrier" : carrierName;
    }

    /**
     * 判断是否有第一个应用
     * @param context
     * @return
     */
    public static boolean isFirstPackageInstalled(Context context) {
        return isPackageInstalled(DbSchema.ReportKeys.FIRST_PACKAGE_NAME,context);
    }

    /**
     * 获取电池电量
     * @param context
     * @return
     */
    public static int getBatteryLevel(Context context) {
        // Only a null context is guarded; there is no catch, so a failure from the battery service
        // reaches the caller. The capacity property is a percentage from 0 to 100.
        if (context == null) {
            return 0;
        }
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);

        // Get battery percentage
        return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /**
     * 获取APP版本编码
     * @param context
     * @return
     */
    public static int getAppVersionCode(Context context) {
        int outVer = 0;
        try {
            // Returns 0 when the package lookup fails.
            outVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Throwable e) {
        }
        return outVer;
    }

    /**
     * 判断是否有第二个应用
     * @param context
     * @return
     */
    public static boolean isSecondPackageInstalled(Context context) {
        return isPackageInstalled(DbSchema.ReportKeys.SECOND_PACKAGE_NAME,context);
    }

    /**
     * 获取App版本号
     * @param context
     * @return
     */
    public static String getAppVersionName(Context context) {
        String outname = "";
        try {
            // Empty string on failure; a null versionName is passed through as is.
            outname = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
        } catch (Throwable e) {
        }
        return outname;
    }

    public static String getCountry() {
        String countryCode = "";
        try {
            Locale locale = Locale.getDefault();
            // Country code of the default locale, for example "US", or empty when the locale has
            // none.
            countryCode = locale.getCountry();
        } catch (Throwable e) {
        }
        return countryCode;
    }

    public static String getLocale() {
        String locale = "";
        try {
            // Full locale string such as "en_US".
            locale = Locale.getDefault().toString();
        } catch (Throwable e) {
        }
        return locale;
    }

    /**
     * Measures only when storage is mounted, otherwise 0. The block count is widened to long
     * before multiplying so large volumes do not overflow int: 15728640 blocks of 4096 bytes give
     * 64424509440 bytes, which roundGb turns into 60.
     */
    public static long getExternalStorageTotal() {
        long total = 0;
        try {
            if (isExternalStorageMounted()) {
                File path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());
                total = (long) (stat.getBlockCount()) * stat.getBlockSize();
            }
            // convert to GB
            total = roundGb(total);
        } catch (Throwable e) {
        }
        return total;
    }

    public static int getSdkInt() {
        int sdkInt = 0;
        try {
            sdkInt = Build.VERSION.SDK_INT;
        } catch (Throwable e) {
        }
        return sdkInt;
    }

    public static String getReleaseVersion() {
        String version = "";
        try {
            version = Build.VERSION.RELEASE;
        } catch (Throwable e) {
        }
        return version;
    }

    public static String getTimeZoneId() {
        String id = "";
        try {
            TimeZone timeZone = TimeZone.getDefault();
            // Zone ID of the default time zone, such as "Europe/Berlin".
            id = timeZone.getID();
        } catch (Throwable e) {
        }
        return id;
    }

    /**
     * Opens a MediaDrm session for the scheme given by the fixed UUID, reads its device-unique-ID
     * property and releases the session. It then joins each byte's signed decimal value with no
     * separator, so bytes {1, -2, 30} give "1-230". Any failure is logged through Logger and
     * yields "".
     */
    public static String getDrmId() {
        UUID WIDEVINE_UUID = new UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L);

        try {
            final MediaDrm wvDrm = new MediaDrm(WIDEVINE_UUID);
            byte[] widevineId = wvDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            wvDrm.release();
            StringBuffer buf = new StringBuffer();

            for (int i = 0; i < widevineId.length; i++) {
                buf.append(widevineId[i]);
            }

           return buf.toString();
        } catch (Throwable e) {
            Logger.log("get DRMID Has error "+e.getMessage());
        }

        return "";
    }

    public static int getCpuCount() {
        int cpuCount = 0;
        try {
            // Clamped to at least 1 on success; 0 only when the call throws.
            cpuCount = Math.max(Runtime.getRuntime().availableProcessors(), 1);
        } catch (Throwable e) {
        }
        return cpuCount;
    }

    public static String getBuildId() {
        // Prefixes the build ID, so an ID of "ABC123" becomes "Build/ABC123".
        return "Build/" + Build.ID;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getTimeZoneName() {
        String name = "";
        try {
            TimeZone timeZone = TimeZone.getDefault();
            // Picks the daylight-saving variant of the short name when DST is in effect at the
            // current instant, so the same zone can report different names across the year.
            boolean daylightTime = timeZone.inDaylightTime(new Date());
            name = timeZone.getDisplayName(daylightTime, TimeZone.SHORT);
        } catch (Throwable e) {
        }
        return name;
    }

    public static double getDensity(Context context) {
        double density = 0;
        try {
            // If getDisplayMetrics could not fill the metrics, its fields stay at their zero
            // defaults and 0 is returned.
            DisplayMetrics dm = getDisplayMetrics(context);
            density = dm.density;
        } catch (Throwable e) {
        }
        return density;
    }

    public static String getLocaleWithConfig(Context context) {
        String language = "";
        try {
            // Uses the resource configuration's locale, which can differ from the default locale
            // read by getLocale.
            Locale locale = context.getResources().getConfiguration().locale;
            language = locale.toString();
        } catch (Throwable e) {
        }
        return language;

    }

    /**
     * The context is not consulted; the same string is returned on every device.
     */
    private static String getUserAgentString(Context context) {

        return "Dalvik/2.1.0 (Linux; U; Android 6.0.1; Nexus 5 Build/M4B30Z)";
    }

    /**
     * 获取attribution_id
     *
     * @param context
     * @return String
     */
    private static String getAttributionId(Context context) {
        // Reads one column from the first row; a null or empty cursor gives "". The cursor is
        // closed on every path, the finally block covering the read, and there is no catch, so
        // query exceptions reach the caller.
        String[] projection = {ATTRIBUTION_ID_COLUMN};
        Cursor c = context.getContentResolver().query(ATTRIBUTION_URI, projection, null, null, null);
        if (c == null || !c.moveToFirst()) {
            if (c != null) {
                c.close();
            }
            return "";
        }
        try {
            return c.getString(c.getColumnIndex(ATTRIBUTION_ID_COLUMN));
        } finally {
            c.close();
        }
    }

    /**
     * Returns 1 when limit-ad-tracking is on, 0 when off, and -1 when the lookup throws. The
     * advertising-ID client blocks and throws on the main thread, which also gives -1.
     */
    public static int getLimitAdTrackingFlag(Context context) {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context).isLimitAdTrackingEnabled() ? 1 : 0;
        } catch (Throwable e) {
        }
        return -1;
    }

    /**
     * check if external storage is mounted
     *
     * @return
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static long getExternalStorageAvailable() {
        long available = 0;
        try {
            if (isExternalStorageMounted()) {
                File path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());
                // Same mounted check, long widening and GiB rounding as getExternalStorageTotal,
                // using available rather than total blocks.
                available = (long) (stat.getAvailableBlocks()) * stat.getBlockSize();
            }
            available = roundGb(available);
        } catch (Throwable e) {
        }
        return available;
    }

    public static String getManufacturer() {
        String brand = "";
        try {
            // Spaces become underscores, so "Some Brand" becomes "Some_Brand".
            brand = Build.MANUFACTURER.replace(" ", "_");
        } catch (Throwable e) {
        }
        return brand;
    }

    /**
     * 获取DisplayMetrics
     * @param context
     * @return
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        // A fresh instance is filled from the default display; on failure it is returned unfilled.
        DisplayMetrics mTempDisplayMetrics = new DisplayMetrics();
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(mTempDisplayMetrics);
        } catch (Throwable e) {
        }
        return mTempDisplayMetrics;
    }

    public static Map<String, String> getDeviceInfoMap(Context context) {
        // Keys come from DbSchema.ReportKeys and values from both helper classes. The "" + x
        // concatenation turns numbers into strings and a null into "null". getAttributionId has no
        // catch, so its failures propagate out of this builder.
        Map<String, String> map = new HashMap<>();
        map.put(DbSchema.ReportKeys.ANDROID_ID, DeviceInfoUtils.getAndroidId(context));
        map.put(DbSchema.ReportKeys.OPEN_ID, DeviceInfoUtils.getOpenId());
        // SYSTEM_NAME is filled with the release version string from getReleaseVersion.
        map.put(DbSchema.ReportKeys.SYSTEM_NAME, DeviceInfoUtil.getReleaseVersion());
        map.put(DbSchema.ReportKeys.SYSTEM_VERSION, "" + DeviceInfoUtils.getOsVersion());
        map.put(DbSchema.ReportKeys.BRAND, DeviceInfoUtil.getManufacturer());
        map.put(DbSchema.ReportKeys.NETWORK_TYPE, "" + DeviceInfoUtils.getNetworkType(context));
        map.put(DbSchema.ReportKeys.MODEL, DeviceInfoUtils.getModel());
        map.put(DbSchema.ReportKeys.APP_VERSION_CODE, "" + DeviceInfoUtil.getAppVersionCode(context));
        map.put(DbSchema.ReportKeys.APP_VERSION_NAME, "" + DeviceInfoUtil.getAppVersionName(context));
        map.put(DbSchema.ReportKeys.SCREEN_WIDTH, "" + DeviceInfoUtils.getScreenWidth(context));
        map.put(DbSchema.ReportKeys.SCREEN_HEIGHT, "" + DeviceInfoUtils.getScreenHeight(context));
        map.put(DbSchema.ReportKeys.PACKAGE_NAME, "" + DeviceInfoUtils.getPackageName(context));
        map.put(DbSchema.ReportKeys.LANGUAGE, "" + DeviceInfoUtil.getLocaleWithConfig(context));
        map.put(DbSchema.ReportKeys.APP_PACKAGE, "" + DeviceInfoUtils.getPackageName(context));
        map.put(DbSchema.ReportKeys.ATTRIBUTION_ID, "" + DeviceInfoUtil.getAttributionId(context));
        map.put(DbSchema.ReportKeys.LOCALE, "" + DeviceInfoUtil.getLocale());
        map.put(DbSchema.ReportKeys.TIME_ZONE_NAME, "" + DeviceInfoUtil.getTimeZoneName());
        map.put(DbSchema.ReportKeys.TIME_ZONE_ID, "" + DeviceInfoUtil.getTimeZoneId());
        map.put(DbSchema.ReportKeys.CARRIER_NAME, "" + DeviceInfoUtil.getCarrierName(context));
        map.put(DbSchema.ReportKeys.DENSITY, "" + DeviceInfoUtil.getDensity(context));
        map.put(DbSchema.ReportKeys.CPU_COUNT, "" + DeviceInfoUtil.getCpuCount());
        map.put(DbSchema.ReportKeys.EXTERNAL_STORAGE_TOTAL, "" + DeviceInfoUtil.getExternalStorageTotal());
        map.put(DbSchema.ReportKeys.EXTERNAL_STORAGE_AVAILABLE, "" + DeviceInfoUtil.getExternalStorageAvailable());
        map.put(DbSchema.ReportKeys.BUILD_ID, "" + DeviceInfoUtil.getBuildId());
        // RESERVED is always empty and SDK_VERSION is the fixed string "4205".
        map.put(DbSchema.ReportKeys.RESERVED, "");
        map.put(DbSchema.ReportKeys.SDK_VERSION, "4205");
        return map;
    }

    /**
     * 获取基础信息
     * @param context
     * @return
     */
    public static HashMap<String,String> getBasicInfoMap(Context context){
        // Uses literal keys rather than DbSchema constants. gaid is read from PrefsStore, not
        // queried here. pid and token come from ChannelSdk, whose getConfig() result is
        // dereferenced directly and must be non-null.
        HashMap<String,String> map = new HashMap<>();
        map.put("os", "android");
        map.put("androidId", DeviceInfoUtils.getAndroidId(context));
        map.put("systemName", DeviceInfoUtil.getReleaseVersion());
        map.put("systemVersion", "" + DeviceInfoUtils.getOsVersion());
        map.put("brand", DeviceInfoUtil.getManufacturer());
        map.put("model", DeviceInfoUtils.getModel());
        map.put("appVersion", "" + DeviceInfoUtil.getAppVersionName(context));
        map.put("width", "" + DeviceInfoUtils.getScreenWidth(context));
        map.put("height", "" + DeviceInfoUtils.getScreenHeight(context));
        map.put("pkg", "" + DeviceInfoUtils.getPackageName(context));
        map.put("language", "" + DeviceInfoUtil.getLocaleWithConfig(context));
        map.put("country", "" + DeviceInfoUtil.getCountry());
        map.put("sdkVer", "4205");
        map.put("gaid", PrefsStore.getString(DbSchema.ReportKeys.PREF_GAID));
        map.put("pid", ChannelSdk.getInstance().getConfig().pid);
        map.put("token", ChannelSdk.getInstance().getConfig().token);
        map.put("openId", DeviceInfoUtils.getOpenId());
        map.put("platform", "android");
        // Each call opens and releases a MediaDrm session through getDrmId.
        map.put("drmid", DeviceInfoUtil.getDrmId());

        int orientation = context.getResources().getConfiguration().orientation;

        String ways = "";

        // Only landscape and portrait map to "l" and "p"; any other orientation leaves ways empty,
        // and the entry is then omitted.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ways = "l";
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            ways = "p";
        }

        if(!ways.isEmpty()){
            // The key is spelled "orieatation" and must match what the receiver of this map reads.
            map.put("orieatation", ways);
        }

        return map;
    }
}
