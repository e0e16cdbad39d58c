/*
 * Checks DeviceInfo's snapshot of the device, both as pipe-separated text and as JSON. Android id,
 * build, SIM country and the active network are set through Robolectric shadows. The fields appear
 * in the same order in both forms: device id, imei, imsi, OS, model, brand, network type name,
 * country, resolution, language and time zone.
 */
package app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * The OS field is the release, a colon, then the SDK level.
     */
    private final String os = Build.VERSION.RELEASE + ":" + Build.VERSION.SDK_INT;

    @Before
    public void setUp() {
        // The default time zone is JVM-wide, so it is fixed to UTC to keep the time zone field
        // predictable and restored in tearDown.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private void setActiveNetwork(NetworkInfo info) {
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    /** Robolectric's NetworkInfo has no type name; the device's would. */
    private static NetworkInfo network(int type, String typeName) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true);
        // The network field is this type name, so it is set through reflection.
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        return info;
    }

    @Test
    public void toJsonAndToStringListTheDevice() {
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "a1");
        ShadowBuild.setModel("Pixel 7");
        ShadowBuild.setBrand("google");
        shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
        setActiveNetwork(network(ConnectivityManager.TYPE_WIFI, "WIFI"));

        DeviceInfo info = new DeviceInfo(ctx);
        // imei and imsi are empty. Resolution 320x470 and language en come from the emulated
        // environment. The model comes before the brand.
        assertEquals("a1|||" + os + "|Pixel 7|google|WIFI|de|320x470|en|TimeZone UTC Timezone id UTC", info.toString());
        assertEquals("{\"device_id\":\"a1\",\"imei\":\"\",\"imsi\":\"\",\"system_os\":\"" + os + "\",\"product_model\":\"Pixel 7\""
                + ",\"phone_model\":\"google\",\"net_status\":\"WIFI\",\"local_country\":\"de\",\"resolution\":\"320x470\""
                + ",\"language\":\"en\",\"timezone\":\"TimeZone UTC Timezone id UTC\"}", info.toJson());
    }

    @Test
    public void noActiveNetworkGivesNullAndSnapshotIsNotRefreshed() {
        setActiveNetwork(null);
        DeviceInfo info = new DeviceInfo(ctx);
        setActiveNetwork(network(ConnectivityManager.TYPE_MOBILE, "MOBILE"));

        // With no active network, the network field is the text "null" and the JSON value null.
        // The android id and country are empty.
        assertEquals("|||" + os + "|robolectric|robolectric|null||320x470|en|TimeZone UTC Timezone id UTC", info.toString());
        assertTrue(info.toJson().contains(",\"net_status\":null,"));
        // The earlier object kept its snapshot; only a new DeviceInfo sees the mobile network, at
        // field 6.
        assertEquals("MOBILE", new DeviceInfo(ctx).toString().split("\\|")[6]);
    }
}
