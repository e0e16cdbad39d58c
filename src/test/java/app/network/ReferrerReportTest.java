/*
 * Checks the referrer report that init posts to /v1/referrer. The configured referrer and the
 * android id are sent, an empty referrer sends nothing, and a referrer that failed while offline
 * is sent again once the network returns.
 */
package app.network;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.user.ChannelSdk;
import testsupport.Sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReferrerReportTest {

    @After
    public void tearDown() throws Exception {
        // Resets the stub and the network, so a test that went offline does not affect the next
        // one.
        Sdk.setStubReachable(true);
        Sdk.setNetwork(true);
    }

    private ChannelSdk.Config config(String referrer) {
        ChannelSdk.Config config = Sdk.config("acc", "ch");
        config.referrer = referrer;
        return config;
    }

    @Test
    public void initSendsTheReferrer() throws Exception {
        Sdk.start("device-r", config("utm_source=game"));
        Sdk.waitFor(() -> !Sdk.stub.received("/v1/referrer").isEmpty());
        assertEquals("utm_source=game", Sdk.stub.received("/v1/referrer").get(0).params.get("referrer"));
        assertEquals("device-r", Sdk.stub.received("/v1/referrer").get(0).params.get("androidId"));
    }

    @Test
    public void withoutAReferrerNothingIsSent() throws Exception {
        Sdk.start("device-r", config(""));
        // The user id request marks init as having run. The extra 300 ms gives a referrer request
        // time to show up before its absence is asserted.
        Sdk.waitFor(() -> !Sdk.stub.received("/v1/user/id").isEmpty());
        Thread.sleep(300);
        assertTrue(Sdk.stub.received("/v1/referrer").isEmpty());
    }

    @Test
    public void aReferrerThatFailedOfflineIsSentOnceTheNetworkIsBack() throws Exception {
        Sdk.setStubReachable(false);
        Sdk.setNetwork(false);
        Sdk.start("device-r", config("utm_source=later"));
        // Waits until the offline attempt has finished. Making the stub reachable alone does not
        // resend; only the network change below does.
        Sdk.waitFor(() -> !ReportUtils.getterTask.isRunning());
        Sdk.setStubReachable(true);
        assertTrue(Sdk.stub.received("/v1/referrer").isEmpty());
        Sdk.setNetwork(true);
        Sdk.waitFor(() -> !Sdk.stub.received("/v1/referrer").isEmpty());
        assertEquals("utm_source=later", Sdk.stub.received("/v1/referrer").get(0).params.get("referrer"));
    }
}
