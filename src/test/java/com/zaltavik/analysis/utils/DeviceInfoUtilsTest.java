/*
 * Exercises DeviceInfoUtils helpers: reading and writing files, MD5 hex, the cached open id and
 * its asynchronous loader, URL encoding of text and of parameter maps, network type from shadow
 * connectivity state, and tag strings. setUp starts the SDK and then clears openIdCache, so each
 * open-id test begins from what is stored and not from a value an earlier call left in memory. The
 * config passed to Sdk.start is the same object the tests later change. The new channelName and
 * openId values show up in the results, so these fields are read when each call runs.
 */
package com.zaltavik.analysis.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.sdk.core.DbSchema.Keys;
import app.user.ChannelSdk;
import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoUtilsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ChannelSdk.Config config = new ChannelSdk.Config();

    @Before
    public void setUp() throws Exception {
        // Waits until the user-id request has read the open id, before the tests read it.
        Sdk.start("device-utils", config);
        // Cleared after start, because start itself reads the open id; without this, getOpenId
        // could answer from memory instead of from the store.
        DeviceInfoUtils.openIdCache = null;
    }

    @Test
    public void filesRoundTripWithLineEndingsNormalized() {
        File file = new File(ctx.getFilesDir(), "note.txt");
        // A file that does not exist reads as null, not as empty text.
        assertNull(DeviceInfoUtils.readFile(file));
        assertTrue(DeviceInfoUtils.writeFile("a\r\nb\rc é", file));
        // The round trip turns the \r\n pair into \n but keeps the lone \r; é checks that
        // non-ASCII text survives.
        assertEquals("a\nb\rc é", DeviceInfoUtils.readFile(file));
        // Null content and a directory as the target both return false.
        assertFalse(DeviceInfoUtils.writeFile(null, file));
        assertFalse(DeviceInfoUtils.writeFile("x", ctx.getFilesDir()));
    }

    @Test
    public void md5HexIsLowercaseHex() throws Exception {
        // Both expected values are the standard MD5 digests of their inputs; bytes below 0x10,
        // such as the 01 in the first one, must keep their leading zero so each result has 32
        // characters.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", DeviceInfoUtils.md5Hex("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", DeviceInfoUtils.md5Hex(""));
    }

    @Test
    public void openIdIsGeneratedOnceThenCached() {
        String id = DeviceInfoUtils.getOpenId();
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        assertEquals(id, PrefsStore.getString(Keys.KEY_OPEN_ID));
        // Changing the store has no effect while the in-memory cache holds the id.
        PrefsStore.putString(Keys.KEY_OPEN_ID, "other");
        assertEquals(id, DeviceInfoUtils.getOpenId());

        DeviceInfoUtils.openIdCache = null;
        // With the cache cleared, the stored value other is read back instead of a new id being
        // generated.
        assertEquals("other", DeviceInfoUtils.getOpenId());
    }

    @Test
    public void loadOpenIdAsyncTriesConfigThenStoreThenTask() throws Exception {
        // A synchronized list and a latch are used because the first answer may arrive on another
        // thread.
        List<String> got = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch answered = new CountDownLatch(1);
        DeviceInfoUtils.loadOpenIdAsync(ctx, id -> {
            got.add(id);
            answered.countDown();
        });
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        // With nothing set in config or store, the loader answers with the same id getOpenId gives
        // and saves it under KEY_OPEN_ID_ASYNC.
        String generated = DeviceInfoUtils.getOpenId();
        assertEquals(generated, PrefsStore.getString(Keys.KEY_OPEN_ID_ASYNC));

        PrefsStore.putString(Keys.KEY_OPEN_ID_ASYNC, "stored");
        // These two calls have no latch: the list check below expects each answer to be delivered
        // before its call returns.
        DeviceInfoUtils.loadOpenIdAsync(ctx, got::add);
        config.openId = "configured";
        // A config openId takes precedence over the stored one, so the answers run generated, then
        // stored, then configured.
        DeviceInfoUtils.loadOpenIdAsync(ctx, got::add);
        assertEquals(List.of(generated, "stored", "configured"), got);
    }

    @Test
    public void urlEncodeSafeEncodesOnlyUnsafeText() {
        // Text made only of letters, digits, + - _ . * and uppercase %XX escapes stays as it is;
        // anything else is encoded whole, so the percent sign of a lowercase %2f or a cut-off %2
        // becomes %25, and é becomes its UTF-8 bytes %C3%A9.
        String[][] cases = {{"", ""}, {"aZ09+-_.*%2F", "aZ09+-_.*%2F"}, {"a b/c", "a+b%2Fc"}, {"%2f", "%252f"},
                {"a%2", "a%252"}, {"é", "%C3%A9"}};
        for (String[] c : cases) {
            assertEquals(c[0], c[1], DeviceInfoUtils.urlEncodeSafe(c[0]));
        }
        // The map is written as JSON, {"a":"b c"}, and that text is encoded; a null map gives
        // empty text.
        assertEquals("%7B%22a%22%3A%22b+c%22%7D", DeviceInfoUtils.encodeParams(Collections.singletonMap("a", "b c")));
        assertEquals("", DeviceInfoUtils.encodeParams(null));
    }

    @Test
    public void networkTypeByConnectionAndSubtype() {
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE));
        // With neither Wi-Fi nor mobile info available the result is TYPE_NONE.
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertEquals(DeviceInfoUtils.TYPE_NONE, DeviceInfoUtils.getNetworkType(ctx));
        // Each pair is a mobile subtype and the type expected for it; subtype 20 gives 0.
        int[][] subtypes = {{1, 2}, {11, 2}, {3, 3}, {18, 3}, {13, 4}, {20, 0}};
        for (int[] s : subtypes) {
            cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, s[0], true, true));
            assertEquals("subtype " + s[0], s[1], DeviceInfoUtils.getNetworkType(ctx));
        }
        // The last mobile info set above is still connected, so Wi-Fi takes precedence over
        // mobile.
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        assertEquals(DeviceInfoUtils.TYPE_WIFI, DeviceInfoUtils.getNetworkType(ctx));
        // A null context gives 0 instead of throwing.
        assertEquals(0, DeviceInfoUtils.getNetworkType(null));
    }

    @Test
    public void tagsFollowTheirFormat() {
        config.channelName = "gp";
        // The device tag is the channel name followed by two underscores; a null channel counts as
        // empty, giving __.
        assertEquals("gp__", DeviceInfoUtils.getDeviceTag(ctx));
        config.channelName = null;
        assertEquals("__", DeviceInfoUtils.getDeviceTag(ctx));
        // The request tag is 2, then the key, then XX, then the second argument, then ^^^^00,00.
        assertEquals("2k1XXs^^^^00,00", DeviceInfoUtils.buildRequestTag("k1", "s"));
    }
}
