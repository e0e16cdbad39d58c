/*
 * Test helper that brings the SDK up against the local StubServer under Robolectric. start()
 * lazily creates one shared stub, empties its request log, writes an ANDROID_ID into secure
 * settings and calls ChannelSdk's init. The other helpers flip the shadow network state, turn the
 * stub routing's port away and back, and poll for asynchronous results with a ten-second limit.
 */
package testsupport;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.zaltavik.analysis.sdk.api.InitListener;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.user.ChannelSdk;
import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the SDK against the stub server for a test, and moves the network and the clock.
 */
public class Sdk {
    /**
     * Shared by all tests in the JVM: start() creates it only while it is null and never replaces
     * it afterwards.
     */
    public static StubServer stub;

    public static ChannelSdk.Config config(String accountId, String channelId) {
        ChannelSdk.Config config = new ChannelSdk.Config();
        // A non-empty appKey is needed, since the stub answers code 401 on every basic-data path
        // when appKey or androidId is empty.
        config.appKey = "app-key";
        config.appId = 3;
        config.accountId = accountId;
        config.channelId = channelId;
        config.channelName = "gp";
        return config;
    }

    /** Gives the device an ANDROID_ID, starts the stub and inits the SDK with config. */
    public static Application start(String androidId, ChannelSdk.Config config, InitListener listener) throws Exception {
        if (stub == null) {
            stub = StubServer.start();
        }
        // Only the request log is emptied. The stub's set of known devices survives, so an
        // androidId and package already seen in an earlier test get code 200 rather than 201 from
        // /v1/user/id.
        stub.clear();
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        ChannelSdk.getInstance().init(app, config, listener);
        return app;
    }

    /** Inits with a listener that waits until the user-id request goes out: the advertising id is stored then. */
    public static Application start(String androidId, ChannelSdk.Config config) throws Exception {
        // Counted down once, by doBackgroundOnInting.
        CountDownLatch asking = new CountDownLatch(1);
        Application app = start(androidId, config, new InitListener() {
            @Override
            public boolean isApkPromotion() {
                return false;
            }

            @Override
            public void doBackgroundOnInting(String url, String params) {
                asking.countDown();
            }

            @Override
            public void doSomethingAfterInit(boolean isSuccess, String msg) {
            }
        });
        // Fails the test after ten seconds instead of hanging when the callback never comes.
        assertTrue(asking.await(10, TimeUnit.SECONDS));
        return app;
    }

    public static void setNetwork(boolean connected) {
        Application app = RuntimeEnvironment.getApplication();
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // Both the active network and the mobile-type entry get the same info, so either lookup
        // sees one consistent state.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the queued broadcast on the main looper, so receivers have seen the change before
        // this method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Points the *.example routing at a closed port, or back at the stub. */
    public static void setStubReachable(boolean reachable) throws Exception {
        if (reachable) {
            // Restarts nothing: the stub keeps its single instance and only writes its real port
            // back into the property.
            StubServer.start();
        } else {
            System.setProperty(StubServer.PORT_PROPERTY, "1");
        }
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms. A condition that turns true after 150 ms ends the loop after about
        // eight sleeps.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Checked once more after the loop, so a condition that turns true right at the deadline
        // still passes, and one still false fails here.
        assertTrue(condition.getAsBoolean());
    }
}
