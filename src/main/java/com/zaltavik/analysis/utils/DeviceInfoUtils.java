/*
 * Static helpers that report device, app, process and network details, create and cache an open
 * ID, and encode request data and UTF-8 files. getOpenId keeps the ID in openIdCache and persists
 * it through PrefsStore, so it returns "" until PrefsStore is initialized. loadOpenIdAsync checks
 * the channel config first, then a separate stored key, and only then starts a background
 * OpenIdTask. isMainProcess and getNonMainProcessName both build on getCurrentProcessName and
 * isPackageProcess. urlEncodeSafe asks isUrlSafe, which uses isHexChar, whether its input can be
 * left as it is. Most getters catch failures and return "", 0, null or TYPE_UNKNOWN instead of
 * throwing.
 */
package com.zaltavik.analysis.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.utils.PrefsStore;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.BitSet;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import app.sdk.core.DbSchema;
import app.report.DeviceInfo;
import app.user.ChannelSdk;

public class DeviceInfoUtils
{

    /**
     * Codes returned by getNetworkType: -1 means neither Wi-Fi nor mobile is connected, and 0
     * means the type could not be worked out.
     */
    public static final int TYPE_NONE = -1;
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_2G = 2;
    public static final int TYPE_3G = 3;
    public static final int TYPE_4G = 4;
    public static final int TYPE_EXT_17 = 17;
    public static final int TYPE_EXT_18 = 18;
    /**
     * Memory copy of the open ID, filled by getOpenId. Once it is non-empty, later changes to the
     * stored preference are not seen until the field is reassigned.
     */
    public static String openIdCache;

    /**
     * Receives the open ID from loadOpenIdAsync.
     */
    public interface ResultCallback {
        void onResult(String str);
    }

    /**
     * A missing file gives null, while a read failure inside readStream gives "", so callers can
     * tell the two apart.
     */
    public static String readFile(File file) {
        try {
            if (file.exists()) {
                return readStream(new FileInputStream(file), true);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Copies the stream one byte at a time into memory and then decodes it as UTF-8. If anything
     * throws, the method returns "". When close is true the stream is closed in every case,
     * including after a failure.
     */
    public static String readStream(InputStream is, boolean close) {
        String string = "";
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            while (true) {
                int c = is.read();
                if (c == -1) {
                    break;
                }
                bout.write(c);
            }
            byte[] data = bout.toByteArray();
            bout.close();
            string = new String(data, "UTF-8");
            // Converts CRLF line endings to LF, so "a\r\nb" becomes "a\nb". A lone "\r" is left as
            // it is.
            string = string.replaceAll("\\r\\n", "\n");
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            if (close && is != null) {
                try {
                    is.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
        }
        return string;
    }

// 异步获取 OpenID（带缓存）
public static void loadOpenIdAsync(Context context, ResultCallback callback) {
    // 1. 先检查配置里的 openId
    String configId = ChannelSdk.getInstance().getConfig().openId;
    // A configured ID that is non-empty is handed to the callback at once, on the caller's thread,
    // and nothing is stored.
    if (!TextUtils.isEmpty(configId)) {
        callback.onResult(configId);
        return;
    }

    // 2. 检查持久化缓存
    String cachedId = PrefsStore.getString(DbSchema.Keys.KEY_OPEN_ID_ASYNC);
    // Reads KEY_OPEN_ID_ASYNC, which is a different key from the KEY_OPEN_ID used by getOpenId, so
    // the two methods can return different IDs.
    if (!TextUtils.isEmpty(cachedId)) {
        callback.onResult(cachedId);
        return;
    }

    // 3. 缓存无，启动异步线程获取
    new Thread(new OpenIdTask(context, callback)).start();
}


    // 判断是否为十六进制字符
    private static boolean isHexChar(char c) {
        // Only uppercase A–F counts. With "%2f", isUrlSafe returns false and urlEncodeSafe encodes
        // the whole string, turning "%" into "%25".
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'F');
    }


    private static boolean isPackageProcess(Context context, String processName) {
        // The main process is the one whose name equals the package name. A secondary process such
        // as "pkg:remote" fails the check, and so does a null name or null context.
        return processName != null && context != null && context.getPackageName().equals(processName);
    }

    public static boolean isNetworkConnected(NetworkInfo networkInfo) {
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * A null data value returns false before the file is touched. Once FileOutputStream opens the
     * file it is created or truncated, so a later write failure can leave it empty or partly
     * written.
     */
    public static boolean writeFile(String data, File file) {
        BufferedWriter bw = null;
        OutputStreamWriter osw = null;
        if (data == null) {
            return false;
        }
        try {
            osw = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            bw = new BufferedWriter(osw);
            bw.write(data);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            try {
                if (bw != null) {
                    bw.close();
                }
                if (osw != null) {
                    osw.close();
                }
                return false;
            } catch (Exception e2) {
                e2.printStackTrace();
                return false;
            }
        } catch (Exception e3) {
            try {
                if (bw != null) {
                    bw.close();
                }
                if (osw != null) {
                    osw.close();
                }
                return false;
            } catch (Exception e4) {
                e4.printStackTrace();
                return false;
            }
        } catch (Throwable th) {
            try {
                if (bw != null) {
                    bw.close();
                }
                if (osw != null) {
                    osw.close();
                }

            } catch (Exception e5) {
                e5.printStackTrace();
            }
            // Errors that are not Exceptions are rethrown after a best-effort close, unlike the
            // failures above, which return false.
            throw th;
        }
        try {
            // Closing the BufferedWriter flushes the buffered text. Success is reported only after
            // this point.
            bw.close();
            osw.close();
        } catch (Exception e6) {
            e6.printStackTrace();
        }
        return true;
    }

    // 构建请求标签
    public static String buildRequestTag(String appKey, String sign) {
        // The tag is plain concatenation with fixed literals, so appKey "k" and sign "s" give
        // "2kXXs^^^^00,00".
        return "2" + appKey + "XX" + sign + "^^^^00,00";
    }

    public static String getCurrentProcessName(Context context) {
        try {
            List<ActivityManager.RunningAppProcessInfo> processInfos = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
            if (processInfos == null) {
                return null;
            }

            // Finds the entry whose pid matches this process. It returns null if the list is null,
            // if no entry matches, or if the lookup throws.
            for (ActivityManager.RunningAppProcessInfo appProcess : processInfos) {
                if (appProcess.pid == android.os.Process.myPid() && appProcess.processName != null) {
                    return appProcess.processName;
                }
            }
            return null;
        } catch (Throwable th) {
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        try {
            // Returns 0 when the package lookup fails. Callers can treat 0 as "unknown".
            return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionCode;
        } catch (Throwable e) {
            e.printStackTrace();
            return 0;
        }
    }

    // 计算 MD5 哈希
    public static String md5Hex(String input) throws IOException, NoSuchAlgorithmException {
        final char[] HEX_CHARS = "0123456789abcdef".toCharArray();
        // getBytes uses the platform default charset, so non-ASCII input hashes according to that
        // charset. A null input throws NullPointerException.
        byte[] dataBytes = input.getBytes();
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(dataBytes, 0, dataBytes.length);
        byte[] hashBytes = digest.digest();
        char[] result = new char[hashBytes.length * 2];
        int index = 0;
        for (byte b : hashBytes) {
            int value = b & 0xFF; // 确保是无符号值
            // Each byte becomes two lowercase hex digits, so the result always has 32 characters.
            // For example, byte -89 masks to 167: 167 >>> 4 is 10, giving "a", and 167 & 0x0F is
            // 7, giving "7", so the pair is "a7".
            result[index++] = HEX_CHARS[value >>> 4]; // 高4位
            result[index++] = HEX_CHARS[value & 0x0F]; // 低4位
        }
        return new String(result);
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Throwable th) {
            return "";
        }
    }

    public static String urlEncodeSafe(String raw) {
        // Encodes only non-empty input that fails isUrlSafe, and input that already passes is
        // returned as it is. Empty input and an encoding failure return "".
        if (!TextUtils.isEmpty(raw) && !isUrlSafe(raw)) {
            try {
                return URLEncoder.encode(raw, "UTF-8");
            } catch (Throwable th) {
                return "";
            }
        }
        // Input that is already safe, such as "abc-1.2" or "a%2Fb", is returned without change.
        // Null becomes "".
        return raw == null ? "" : raw;
    }

    // 获取当前日期时间戳
    public static long getDate() {
        long date = 0;
        try {
            Calendar calendar = Calendar.getInstance();
            // Clears the time-of-day fields in the default time zone, so a calendar at
            // 15:42:10.123 becomes 00:00:00.000 of the same day. The method returns 0 only if this
            // throws.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            date = calendar.getTimeInMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    // 获取设备型号
    public static String getModel() {
        try {
            // Spaces become underscores, so "A B" becomes "A_B". A null MODEL throws inside the
            // try and gives "".
            return Build.MODEL.replace(" ", "_");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // 获取 OpenID（带缓存）
    public static String getOpenId() {
        if (!TextUtils.isEmpty(openIdCache)) {
            return openIdCache;
        }
        // Without PrefsStore, nothing is generated or cached and "" is returned, so a later call
        // will try again.
        if (PrefsStore.isInitialized()) {
            openIdCache = PrefsStore.getString(DbSchema.Keys.KEY_OPEN_ID);
            if (TextUtils.isEmpty(openIdCache)) {
                // If generateOpenId fails it returns "", and that "" is stored. The next call then
                // finds an empty value and generates again.
                openIdCache = generateOpenId();
                PrefsStore.putString(DbSchema.Keys.KEY_OPEN_ID, openIdCache);
            }
            return openIdCache;
        }
        return "";
    }

    // 获取 Android 系统版本号
    public static int getOsVersion() {
        try {
            return Build.VERSION.SDK_INT;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    // 检查类是否存在
    public static boolean hasClass(String className) {
        try {
            // Any Throwable counts as absent, including linkage or static-initializer errors, not
            // only ClassNotFoundException.
            Class.forName(className);
            return true;
        } catch (Throwable th) {
            return false;
        }
    }

    // 获取 Android 系统版本名
    public static String getOsRelease() {
        try {
            return Build.VERSION.RELEASE;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // 生成新的 OpenID
    public static String generateOpenId() {
        try {
            // Hashes a random UUID string, so every call gives a new 32-character lowercase hex
            // ID. It returns "" only if MD5 fails.
            return md5Hex(UUID.randomUUID().toString());
        } catch (Exception e) {
            return "";
        }
    }

    // 获取 SDK 标签（并校验长度）
    public static String getSdkTag(Context context) {
        try {
            String sdkTag = "_";
            // Caps the tag at 61 characters.
            if (sdkTag.length() > 61) {
                sdkTag = sdkTag.substring(0, 61);
            }
            return sdkTag;
        } catch (Exception ignore) {
            return "";
        }
    }


    // 检查网络是否可用
    public static boolean isNetworkAvailable(Context context) {
        // Returns false when there is no active network or when getActiveNetworkInfo failed and
        // returned null.
        return isNetworkConnected(getActiveNetworkInfo(context));
    }

    // 检查是否主进程
    public static boolean isMainProcess(Context context) {
        // Returns false for a null context, when the process name cannot be found, and in every
        // secondary process.
        if (context == null) {
            return false;
        }
        return isPackageProcess(context, getCurrentProcessName(context));
    }

    // 获取本地化名称
    public static String getLocaleName(Context context) {
        try {
            Locale config = context.getResources().getConfiguration().locale;
            // Returns the app configuration's locale in Locale.toString form, e.g. "en_US".
            return config.toString();
        } catch (Throwable th) {
            // Also returns "" when context is null.
            return "";
        }
    }

    // 获取设备制造商
    public static String getManufacturer() {
        try {
            // Same space-to-underscore rule as getModel.
            return Build.MANUFACTURER.replace(" ", "_");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String encodeParams(Map<String, String> params) {
        try {
            JSONObject jsonObject = new JSONObject();
            // org.json removes a key when its value is null, so null-valued entries are left out
            // of the JSON.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }
            // The whole JSON text is URL-encoded, so {"a":"b c"} becomes
            // "%7B%22a%22%3A%22b+c%22%7D". A null map throws inside the try and gives "".
            return URLEncoder.encode(jsonObject.toString(), "UTF-8");
        } catch (Throwable th) {
            return "";
        }
    }

    // 获取设备标识（渠道名 + 后缀）
    public static String getDeviceTag(Context context) {
        String channelName = getChannelName(context);
        String suffix = getEmptyString(context);
        // The suffix is added only when it is non-null and differs from the channel name. Channel
        // "abc" with suffix "" gives "abc__", and an empty channel gives "__".
        return channelName + "_" + (suffix != null && !suffix.equals(channelName) ? suffix : "") + "_";
    }


    public static NetworkInfo getActiveNetworkInfo(Context context) {
        try {
            // Returns null on failure, for example when context is null, and isNetworkConnected
            // treats that null as not connected.
            return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getChannelName(Context context) {
        String channelName = "";
        try {
            if (TextUtils.isEmpty("")) {
                // Uses the channel name from the SDK config. A null name or a failed config lookup
                // gives "".
                channelName = ChannelSdk.getInstance().getConfig().channelName;
                if (channelName == null) {
                    channelName = "";
                }
            }
        } catch (Exception ignore) {
        }
        return channelName != null ? channelName : "";
    }


    public static String getNonMainProcessName(Context context) {
        String processName = "";
        try {
            processName = getCurrentProcessName(context);
            // Uses the same main-process test as isMainProcess, but computed from the name already
            // fetched here.
            boolean isMainProcess = isPackageProcess(context, processName);

            if (ALYSDKConstant.DEBUG) {
                Logger.log("|   processName: " + processName);
                Logger.log("| isMainProcess: " + isMainProcess);
            }

            // A secondary process name is replaced by its MD5 hex. The main process, or a name
            // that cannot be found, gives "". If hashing throws, the unhashed name is returned.
            if (!TextUtils.isEmpty(processName) && !isMainProcess) {
                processName = md5Hex(processName);
            } else {
                processName = "";
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        return processName;
    }


    // 检查 URL 是否安全
private static boolean isUrlSafe(String url) {
    // The set is rebuilt on every call. It holds letters, digits and + - _ . *, and any character
    // code above 255 is read as not set and so counts as unsafe.
    BitSet dontNeedEncoding = new BitSet(256);

    // 允许的字符
    for (int i = 97; i <= 122; i++) dontNeedEncoding.set(i); // 'a'-'z'
    for (int i = 65; i <= 90; i++) dontNeedEncoding.set(i);  // 'A'-'Z'
    for (int i = 48; i <= 57; i++) dontNeedEncoding.set(i);  // '0'-'9'

    dontNeedEncoding.set(43);  // '+'
    dontNeedEncoding.set(45);  // '-'
    dontNeedEncoding.set(95);  // '_'
    dontNeedEncoding.set(46);  // '.'
    dontNeedEncoding.set(42);  // '*'

    boolean unsafe = false;
    for (int i = 0; i < url.length(); i++) {
        char c = url.charAt(i);

        if (!dontNeedEncoding.get(c)) {
            // A "%" counts as safe only when two more characters follow and both pass isHexChar.
            // "ab%4" and a trailing "%" make the string unsafe.
            if (c == '%' && i + 2 < url.length()) {
                // Both increments move i past the two hex digits, so the loop goes on after the
                // escape.
                char c1 = url.charAt(++i);
                char c2 = url.charAt(++i);
                if (isHexChar(c1) && isHexChar(c2)) {
                    continue;
                } else {
                    unsafe = true;
                    break;
                }
            } else {
                unsafe = true;
                break;
            }
        }
    }
    return !unsafe;
}

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay()
                .getMetrics(metrics);
        // No try block here, so a null context or missing service throws to the caller instead of
        // returning 0.
        return metrics.widthPixels;
    }


    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay()
                .getMetrics(metrics);
        // Same lookup as getScreenWidth, with the same throwing behaviour.
        return metrics.heightPixels;
    }

    public static String getEmptyString(Context context) {
        // Returns "" for any context, so getDeviceTag's suffix is always empty.
        return "";
    }

    public static String getPackageName(Context context){
        try {
            return context.getPackageName();
        } catch (Throwable th) {
            // A null context gives "" instead of throwing.
            return "";
        }
    }
    public static int getNetworkType(Context context) {
        // A null context and any exception give TYPE_UNKNOWN, while a missing mobile connection
        // gives TYPE_NONE. Callers can tell "unknown" from "no network".
        if (context == null) {
            return TYPE_UNKNOWN;
        }
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Wi-Fi is checked first, so it wins when both are up.
            NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifi != null && wifi.isConnectedOrConnecting()) {
                return TYPE_WIFI;
            }
            NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // Only Wi-Fi and mobile are checked, so any other transport, or mobile that is merely
            // disconnected, reports TYPE_NONE.
            if (mobile == null || !mobile.isAvailable() || !mobile.isConnectedOrConnecting()) {
                return TYPE_NONE;
            }
            // Anything newer than LTE returns TYPE_UNKNOWN.
            switch (mobile.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return TYPE_2G;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                // IWLAN is counted as 3G here.
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    return TYPE_3G;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return TYPE_4G;
                default:
                    return TYPE_UNKNOWN;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return TYPE_UNKNOWN;
        }
    }

    // The device's ANDROID_ID, or "" when there is none.
    public static String getAndroidId(Context context) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        } catch (Throwable th) {
            return "";
        }
    }

    // The SDK context's device snapshot, its fields joined by SEPARATOR.
    public static String getDeviceInfo() {
        // Reads the context stored in ChannelSdk, not one passed in, so it depends on ChannelSdk
        // already holding a context.
        return new DeviceInfo(ChannelSdk.getInstance().getContext()).toString();
    }

}
