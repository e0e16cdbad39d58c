/*
 * Checks DeviceInfoUtil's two info maps and its getters against Robolectric's defaults and against
 * values set on shadow Build, TelephonyManager, PackageManager and StatFs. setUp starts the SDK
 * with android id a1 and a config carrying pid and token, and both values reappear in the basic
 * map. Both maps must also repeat the open id that DeviceInfoUtils reports. Further tests cover
 * the orientation key, whole-gigabyte rounding of storage, the carrier name, two package checks
 * and the battery level with a null context.
 */
package com.zaltavik.analysis.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Map;

import app.user.ChannelSdk;
import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoUtilTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ChannelSdk.Config config = new ChannelSdk.Config();

    @Before
    public void setUp() throws Exception {
        // Set before Sdk.start, so these values are already in the config when the basic map is
        // built.
        config.pid = "p1";
        config.token = "t1";
        // Waits until the user-id request has read the open id, before the tests read it.
        Sdk.start("a1", config);
    }

    @Test
    public void mapsDescribeTheDevice() {
        // Spaces come back as underscores in both maps: Foo Bar becomes Foo_Bar and Pixel 7
        // becomes Pixel_7.
        ShadowBuild.setModel("Pixel 7");
        ShadowBuild.setManufacturer("Foo Bar");
        Map<String, String> info = DeviceInfoUtil.getDeviceInfoMap(ctx);
        Map<String, String> basic = DeviceInfoUtil.getBasicInfoMap(ctx);

        String openId = DeviceInfoUtils.getOpenId();
        // The open id is read after the SDK has started, and the maps must carry this same
        // 32-character value.
        assertEquals(32, openId.length());
        // 320 by 470 at density 1.0 matches Robolectric's default display; both storage values are
        // 0 here, while the storage test below mounts storage and registers stats to get nonzero
        // values.
        String[][] expected = {{"androidId", "a1"}, {"openId", openId}, {"systemName", Build.VERSION.RELEASE},
                {"systemVersion", "" + Build.VERSION.SDK_INT}, {"brand", "Foo_Bar"}, {"model", "Pixel_7"},
                {"networkType", "2"}, {"appVersionCode", "0"}, {"appVersionName", "null"}, {"screenWidth", "320"},
                {"screenHeight", "470"}, {"packageName", ctx.getPackageName()}, {"appPackage", ctx.getPackageName()},
                {"attributionId", ""}, {"carrierName", "NoCarrier"}, {"density", "1.0"},
                {"buildId", "Build/" + Build.ID}, {"reserved", ""}, {"sdkVersion", "4205"},
                {"cpuCount", "" + Math.max(Runtime.getRuntime().availableProcessors(), 1)},
                {"externalStorageTotal", "0"}, {"externalStorageAvailable", "0"}};
        for (String[] e : expected) {
            // The key doubles as the assertion message, so a failure names the field that differs.
            assertEquals(e[0], e[1], info.get(e[0]));
        }
        // sdkVer must equal the info map's sdkVersion, so both maps report one SDK version;
        // orieatation p is what the default portrait configuration gives.
        String[][] expectedBasic = {{"os", "android"}, {"androidId", "a1"}, {"brand", "Foo_Bar"}, {"model", "Pixel_7"},
                {"appVersion", "null"}, {"width", "320"}, {"height", "470"}, {"pkg", ctx.getPackageName()},
                {"sdkVer", info.get("sdkVersion")}, {"pid", "p1"}, {"token", "t1"}, {"openId", openId},
                {"platform", "android"}, {"drmid", ""}, {"orieatation", "p"}};
        for (String[] e : expectedBasic) {
            assertEquals(e[0], e[1], basic.get(e[0]));
        }
    }

    @Test
    public void orientationKeyOnlyForLandscapeOrPortrait() {
        // The +land qualifier switches the configuration to landscape, which yields l.
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals("l", DeviceInfoUtil.getBasicInfoMap(ctx).get("orieatation"));

        ctx.getResources().getConfiguration().orientation = Configuration.ORIENTATION_UNDEFINED;
        // With an undefined orientation the key is left out of the map altogether, not written as
        // an empty value.
        assertFalse(DeviceInfoUtil.getBasicInfoMap(ctx).containsKey("orieatation"));
    }

    @Test
    public void storageIsCountedInWholeGigabytesOnceMounted() {
        // Storage has to be mounted first for the StatFs counts below to be reported.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 15625000 blocks of 4096 bytes: 64000000000 bytes, past int range; 59.6 GiB rounds to 60.
        // 131072 available blocks are half a GiB, which rounds up to 1.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 15625000, 0, 131072);
        assertEquals(60, DeviceInfoUtil.getExternalStorageTotal());
        assertEquals(1, DeviceInfoUtil.getExternalStorageAvailable());
        // One block fewer is 536866816 bytes, just under half a GiB, so the available count rounds
        // down to 0.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 15625000, 0, 131071);
        assertEquals(0, DeviceInfoUtil.getExternalStorageAvailable());
    }

    @Test
    public void gettersFallBackOrReadTheDevice() {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperatorName("Carrier X");
        // The operator name from the TelephonyManager is returned as set, instead of the NoCarrier
        // text the map shows when no name is set.
        assertEquals("Carrier X", DeviceInfoUtil.getCarrierName(ctx));

        assertFalse(DeviceInfoUtil.isFirstPackageInstalled(ctx));
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(ctx.getPackageManager()).installPackage(facebook);
        // Installing com.facebook.katana turns the first check true while the second stays false,
        // so the two checks look for different packages.
        assertTrue(DeviceInfoUtil.isFirstPackageInstalled(ctx));
        assertFalse(DeviceInfoUtil.isSecondPackageInstalled(ctx));

        // A null context gives 0 instead of throwing.
        assertEquals(0, DeviceInfoUtil.getBatteryLevel(null));
    }
}
