/*
 * Resolves a writable app-specific directory on external storage and keeps it in a static field
 * for the life of the process. getExternalSDPath is the entry point. It asks
 * getPrimaryStoragePath, which first calls findStoragePath to walk the storage manager's volume
 * list by reflection, then falls back to fixed and context-provided directories. The chosen
 * directory is created if missing; if that fails, the OBB and external cache directories are
 * tried. getVoldMountPoints and getSecondaryStoragePath form a separate path that parses the
 * output of the shell "mount" command.
 */
package com.zaltavik.analysis.utils;

import android.content.Context;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Locale;

import app.sdk.core.DbSchema;

/**
 * @title 安卓外部存储相关工具类
 */

public class ALYSDCardUtil {

    /**
     * Set by the first getExternalSDPath call that finds a usable directory and returned by every
     * later call; while it is null, each call repeats the full lookup. It is not synchronized, so
     * concurrent first calls may each compute it.
     */
    private static String cachedExternalPath;

    /**
     * Returns the path of the first volume whose removable flag equals isExternal, so true picks
     * the first removable volume and false the first non-removable one. The volume class and
     * method names come from DbSchema.ReportKeys, and the list result is read as an array through
     * java.lang.reflect.Array.
     */
    private static String findStoragePath(Context context, boolean isExternal) {
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            Class<?> storageVolumnClazz = Class.forName(DbSchema.ReportKeys.STORAGE_VOLUME_CLASS);
            Method getVolumnsMethod = storageManager.getClass().getMethod(DbSchema.ReportKeys.GET_VOLUME_LIST_METHOD); //遍历外部存储设备
            Method getPathMethod = storageVolumnClazz.getMethod(DbSchema.ReportKeys.GET_PATH_METHOD);//获取路径
            Method isRemovableMethod = storageVolumnClazz.getMethod(DbSchema.ReportKeys.IS_REMOVABLE_METHOD);//是否可以移除
            Object result = getVolumnsMethod.invoke(storageManager);
            final int length = Array.getLength(result);
            for (int i = 0; i < length; i++) {
                Object storageVolumeElement = Array.get(result, i);
                String path = (String) getPathMethod.invoke(storageVolumeElement);
                // Unboxing a null result here would throw, which lands in the Throwable catch and
                // gives null.
                boolean removable = (Boolean) isRemovableMethod.invoke(storageVolumeElement);
                if (isExternal == removable) {
                    return path;
                }
            }
        } catch (ClassNotFoundException e) {
            // Each failure is only printed, and the method returns null so callers move on to
            // their fallbacks.
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * On a cache miss, takes getPrimaryStoragePath, creates it if needed and discards it if it
     * still does not exist. Without a surviving path, the OBB directory and then the external
     * cache directory are tried, and only an existing one is cached. If neither exists, the null
     * or empty value is returned uncached, so the next call retries.
     */
    public static String getExternalSDPath(Context context) {
        if (cachedExternalPath != null) {
            return cachedExternalPath;
        }

        String sddir = getPrimaryStoragePath(context);

        if (!TextUtils.isEmpty(sddir)) {
            File sddirFile = new File(sddir);
            if (!sddirFile.exists()) {
                try {
                    // mkdirs reports failure through its boolean result rather than an exception,
                    // so the exists() check below is what decides.
                    sddirFile.mkdirs();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                if (!sddirFile.exists()) {
                    sddir = null;
                }
            }
        }

        if (!TextUtils.isEmpty(sddir)) {
            cachedExternalPath = sddir;
        } else {
            File scardDir = context.getObbDir();
            if (scardDir != null && scardDir.exists()) {
                cachedExternalPath = scardDir.getAbsolutePath();
                return cachedExternalPath;
            }
            scardDir = context.getExternalCacheDir();
            if (scardDir != null && scardDir.exists()) {
                cachedExternalPath = scardDir.getAbsolutePath();
                return cachedExternalPath;
            }
            return sddir;
        }
        return sddir;
    }


    /**
     * Runs "mount", waits for it to exit and reads its combined output. It keeps lines that
     * mention vold, one of the listed filesystem types and "rw", and skips any line containing
     * "asec". From a kept line, each space-separated token that starts with "/" and lacks "vold"
     * is added. For example, "/dev/block/vold/179:65 /mnt/sdcard2 vfat rw" yields "/mnt/sdcard2".
     * A failed command leaves the text empty and gives an empty set; null comes back only if
     * parsing throws.
     */
    private static HashSet<String> getVoldMountPoints() {
        String mountText = "";
        try {
            Process process = new ProcessBuilder()
                    .command("mount")
                    .redirectErrorStream(true)
                    .start();
            process.waitFor();
            InputStream in = process.getInputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Each chunk is decoded with the platform default charset and appended.
                mountText = mountText + new String(buffer, 0, count);
            }
            in.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        HashSet<String> arrPoints = new HashSet<String>();
        try {
            String[] datas = mountText.split("\n");
            for (String mountInfo : datas) {
                if (mountInfo.toLowerCase(Locale.US).contains("asec")) {
                    continue;
                }
                if (mountInfo.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")) {
                    String[] pars = mountInfo.split(" ");
                    for (String p : pars) {
                        if (p.startsWith("/")) {
                            if (p.toLowerCase(Locale.US).contains("vold")) {
                                continue;
                            }
                            arrPoints.add(p);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
        return arrPoints;
    }

    /**
     * Picks the first mount point, in HashSet iteration order, that is not a prefix of the app's
     * external files directory. If none qualifies it uses that directory itself, and it returns
     * null when the app has no external files directory.
     */
    private static String getSecondaryStoragePath(Context context) {
        String secStName = null;
        HashSet<String> mountPoints = getVoldMountPoints();
        File SCARD_ext_Dir = context.getExternalFilesDir(null);
        if (SCARD_ext_Dir == null)
            return null;
        String SCARD_path = SCARD_ext_Dir.getAbsolutePath();
        for (String str : mountPoints) {
            if (secStName == null && !SCARD_path.startsWith(str)) {
                secStName = str;
            }
        }
        if (secStName == null) {
            secStName = SCARD_path;
        }
        return secStName;
    }


    /**
     * Order: removable volume path, then "/sdcard/", then a path derived from the OBB dir, then
     * the app external files dir, or null when there is none.
     */
    private static String getPrimaryStoragePath(Context context) {
        String path = findStoragePath(context, true);

        if (TextUtils.isEmpty(path)) {
            // Whether "/sdcard/" exists decides between building on that root and the OBB-based
            // fallback.
            File SCARD_ext_Dir = new File("/sdcard/");
            if (!SCARD_ext_Dir.exists()) {
                File obb_Dir = context.getObbDir();
                if (obb_Dir != null && obb_Dir.exists()) {
                    // Walks up from the OBB directory, one extra level when the parent ends in
                    // "/obb", then appends data/<package>/files. For example,
                    // .../Android/obb/com.x gives .../Android, and the result is
                    // .../Android/data/com.x/files.
                    File sumDir = obb_Dir.getParentFile();
                    if (sumDir.getAbsolutePath().endsWith("/obb")) {
                        sumDir = sumDir.getParentFile();
                    }
                    if (sumDir != null && sumDir.exists()) {
                        return new File(sumDir, "data/" + context.getPackageName() + "/files").getAbsolutePath();
                    }
                }
                SCARD_ext_Dir = context.getExternalFilesDir(null);
                path = SCARD_ext_Dir == null ? null : SCARD_ext_Dir.getAbsolutePath();
                return path;
            }
            path = "/sdcard/";
        }
        File sardDir = context.getExternalFilesDir(null);
        // Both the reflected volume path and "/sdcard/" are joined with
        // Android/data/<package>/files, so "/sdcard/" with package com.x gives
        // /sdcard/Android/data/com.x/files.
        File rtnValue = new File(path, "Android/data/" + context.getPackageName() + "/files");
        return rtnValue.getAbsolutePath();
    }
}
