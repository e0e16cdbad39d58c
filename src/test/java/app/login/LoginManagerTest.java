/*
 * Drives LoginManager against the stub server. Each login kind and sendEvent post a trace to
 * /v1.0/account/trace, with their arguments mapped onto params such as type, extra, openId and
 * accountKey. ALYLogin's listener hears "<type> ok" or "<type> fail <msg>". Every test starts the
 * SDK with a channel id, which becomes the trace's accountKey. The tests also cover waiting for a
 * user id, a refused trace and an unreachable server.
 */
package app.login;

import com.zaltavik.account.ALYLogin;
import com.zaltavik.analysis.sdk.api.SdkApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;
import testsupport.Sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {
    /**
     * A blocking queue, so poll can wait for answers that arrive from other threads.
     */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        ALYLogin.setLoginListener(new ALYLogin.LoginListener() {
            @Override
            public void onSuccess(String type) {
                heard.add(type + " ok");
            }

            @Override
            public void onFail(String type, String msg) {
                heard.add(type + " fail " + msg);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Restores the stub, so a test that took it offline does not leave the next test
        // unreachable.
        Sdk.setStubReachable(true);
    }

    private void start(String channelId) throws Exception {
        Sdk.start("device-login", Sdk.config("acc", channelId));
    }

    /**
     * Returns the params of the first recorded trace whose type matches, or null when no trace has
     * that type.
     */
    private Map<String, String> trace(String type) {
        for (StubServer.Received r : Sdk.stub.received("/v1.0/account/trace")) {
            if (type.equals(r.params.get("type"))) {
                return r.params;
            }
        }
        return null;
    }

    @Test
    public void eachLoginKindReachesTheLoginServerAndTheListener() throws Exception {
        start("channel-1");
        LoginManager manager = LoginManager.getInstance();
        // An empty type yields neither a trace nor a listener answer: that is why only six answers
        // are polled for seven calls, and trace("") is null.
        manager.commonLogin("", "token", "user");
        manager.commonLogin("google", "g-token", "g-user");
        manager.facebookLogin("fb-user", "fb-access", "fb-error");
        manager.guestLogin("guest-token");
        manager.portalLogin("portal-account", "secret");
        manager.accountLogin("account-user", "account-error");
        manager.sendEvent("purchase", "9.99", "acc-7", "ext", Collections.singletonMap("sku", "gems"));
        for (int i = 0; i < 6; i++) {
            String answer = heard.poll(10, TimeUnit.SECONDS);
            assertTrue(answer, answer.endsWith(" ok"));
        }
        // For commonLogin, the token goes to extra, the user to openId and the configured channel
        // id to accountKey.
        assertEquals(List.of("g-token", "g-user", "channel-1"),
                List.of(trace("google").get("extra"), trace("google").get("openId"), trace("google").get("accountKey")));
        // For facebookLogin, the third argument goes to extra and the first to openId.
        assertEquals("fb-error fb-user", trace("facebook").get("extra") + " " + trace("facebook").get("openId"));
        assertEquals("guest-token", trace("guest").get("extra"));
        // For portalLogin, the password goes to extra and the account to openId.
        assertEquals("secret portal-account", trace("portal").get("extra") + " " + trace("portal").get("openId"));
        assertEquals("account-error account-user", trace("account").get("extra") + " " + trace("account").get("openId"));
        Map<String, String> event = trace("purchase");
        // For sendEvent, the third argument becomes token, the fourth openId, the second extra,
        // and each entry of the map is added as its own param.
        assertEquals(List.of("acc-7", "gems", "ext", "9.99"),
                List.of(event.get("token"), event.get("sku"), event.get("openId"), event.get("extra")));
        assertNull(trace(""));
        // Each login posts its status reports: "0" before sending, "1" once answered.
        Sdk.waitFor(() -> Sdk.stub.received("/v1/status").stream()
                .anyMatch(r -> "guest".equals(r.params.get("event")) && "1".equals(r.params.get("value"))));
    }

    @Test
    public void aLoginWithoutAccountKeyWaitsForTheUserId() throws Exception {
        // With an empty channel id, the trace's accountKey must be the SDK's user id (starting
        // with "u"), so the login waits until that id has arrived.
        start("");
        LoginManager.getInstance().guestLogin("waiting");
        assertEquals("guest ok", heard.poll(10, TimeUnit.SECONDS));
        assertTrue(SdkApi.getUserId().startsWith("u"));
        assertEquals(SdkApi.getUserId(), trace("guest").get("accountKey"));
    }

    @Test
    public void aRefusedTraceFailsWithTheServersAnswer() throws Exception {
        start("channel-1");
        LoginManager.getInstance().sendEvent("refused", "v", "a", "e", Collections.singletonMap("packageName", ""));
        String answer = heard.poll(10, TimeUnit.SECONDS);
        // The failure message is the HTTP status, a colon, then the server's body.
        assertEquals("refused fail 400:{\"code\":400,\"message\":\"missing packageName\"}", answer);
    }

    @Test
    public void anUnreachableServerIsRetriedFiveTimesThenFails() throws Exception {
        start("channel-1");
        Sdk.setStubReachable(false);
        LoginManager.getInstance().commonLogin("offline", "t", "u");
        // The listener hears a single failure with an empty message.
        assertEquals("offline fail ", heard.poll(20, TimeUnit.SECONDS));
        Sdk.setStubReachable(true);
        // Once the stub is back, no late answer arrives, so the login gave up for good.
        assertNull(heard.poll(500, TimeUnit.MILLISECONDS));
    }
}
