/*
 * Covers ChannelSdk init against the stub. It checks the user id request to /v1/user/id and its
 * delivery to GetUerIdListeners, the InitListener callbacks, the id's status report and broadcast,
 * the stored user flag, the failure paths, and how RequestQueue passes connectivity changes to
 * registered callbacks. start() registers the listener, starts the SDK, works out which answer
 * this device should get, and drains the queue until that answer arrives.
 */
package app.user;

import android.app.Application;
import android.content.Intent;

import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.sdk.api.InitListener;
import com.zaltavik.analysis.sdk.api.SdkApi;
import com.zaltavik.analysis.utils.PrefsStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.sdk.core.DbSchema.ReportKeys;
import app.sdk.core.network.observer.NetworkCallback;
import app.sdk.core.network.observer.RequestQueue;
import stubserver.StubServer;
import testsupport.Sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChannelSdkTest {
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    /**
     * Holds each doBackgroundOnInting call as "<url> <params>", and "after" for each
     * doSomethingAfterInit call.
     */
    private final List<String> initCalls = new ArrayList<>();
    private final GetUerIdListener listener = new GetUerIdListener() {
        @Override
        public void onSuccess(String userId) {
            heard.add("id:" + userId);
        }

        @Override
        public void onFail(String error) {
            heard.add("fail:" + error);
        }
    };
    private final InitListener initListener = new InitListener() {
        @Override
        public boolean isApkPromotion() {
            return true;
        }

        @Override
        public void doBackgroundOnInting(String url, String params) {
            initCalls.add(url + " " + params);
        }

        @Override
        public void doSomethingAfterInit(boolean isSuccess, String msg) {
            initCalls.add("after");
        }
    };

    @After
    public void tearDown() throws Exception {
        // Unregistered, so answers from later tests do not reach this listener.
        SdkApi.unregistGetUserIdListener(listener);
        Sdk.setStubReachable(true);
    }

    private String start(String androidId) throws Exception {
        SdkApi.registGetUserIdListener(listener);
        heard.clear();
        Sdk.start(androidId, Sdk.config("acc", "ch"), initListener);
        // Another test's late answer may come first: wait for the one to this device.
        String expected = "fail:";
        // Unless the stub's port property is "1", the expected answer is derived from the stub's
        // first recorded answer: "id:<userId>" when it contains a userId, otherwise "fail:".
        if (!"1".equals(System.getProperty(StubServer.PORT_PROPERTY))) {
            Sdk.waitFor(() -> Sdk.stub.received("/v1/user/id").stream().anyMatch(r -> r.answer != null));
            String answer = Sdk.stub.received("/v1/user/id").get(0).answer;
            expected = answer.contains("userId") ? "id:" + new JSONObject(answer).getString("userId") : expected;
        }
        String next;
        // Skips earlier messages until one starts with the expected text. On a 10 s timeout it
        // returns null.
        do {
            next = heard.poll(10, TimeUnit.SECONDS);
        } while (next != null && !next.startsWith(expected));
        return next;
    }

    @Test
    public void initAsksTheStubForTheUserIdAndTellsTheListeners() throws Exception {
        String first = start("device-a");
        assertTrue(first, first.startsWith("id:u"));
        String uid = first.substring(3);
        StubServer.Received request = Sdk.stub.received("/v1/user/id").get(0);
        assertEquals("device-a", request.params.get("androidId"));
        // The background init call receives the user id URL, and its params include the android
        // id.
        assertEquals("https://user.example/v1/user/id", initCalls.get(0).split(" ")[0]);
        assertTrue(initCalls.get(0).contains("device-a"));

        ChannelSdk sdk = ChannelSdk.getInstance();
        assertTrue(sdk.isInited() && sdk.isNetworkAvailable() && sdk.getHandler() != null);
        assertEquals(uid, SdkApi.getUserId());
        Sdk.waitFor(() -> sdk.userIdRequestState.finished);
        Sdk.waitFor(() -> !Sdk.stub.received("/v1/status").isEmpty());
        // The first status report names the user id event.
        assertEquals(ReportKeys.EVENT_USER_ID, Sdk.stub.received("/v1/status").get(0).params.get(ReportKeys.EVENT_KEY));
        // Takes the last broadcast with the user id action and checks that it carries the id.
        Intent broadcast = shadowOf((Application) sdk.getContext()).getBroadcastIntents().stream()
                .filter(i -> ReportKeys.ACTION_USER_ID.equals(i.getAction())).reduce((a, b) -> b).get();
        assertEquals(uid, broadcast.getStringExtra(ReportKeys.EXTRA_USER_ID));

        // A listener registered once the id is known hears it at once.
        List<String> late = new ArrayList<>();
        GetUerIdListener lateListener = new GetUerIdListener() {
            @Override
            public void onSuccess(String userId) {
                late.add(userId);
            }

            @Override
            public void onFail(String error) {
            }
        };
        // Registering after the id is known calls onSuccess at once, before the listener is
        // unregistered.
        SdkApi.registGetUserIdListener(lateListener);
        SdkApi.unregistGetUserIdListener(lateListener);
        assertEquals(List.of(uid), late);
    }

    @Test
    public void theSameDeviceKeepsItsIdAndAnotherGetsAnother() throws Exception {
        String a = start("device-b");
        // The flag reads "0" after the first start and "1" after a second start on the same
        // device, which keeps its id. A different device gets a different id.
        String flagFirstTime = PrefsStore.getString(ReportKeys.PREF_USER_FLAG);
        assertEquals(a, start("device-b"));
        assertEquals("0", flagFirstTime);
        assertEquals("1", PrefsStore.getString(ReportKeys.PREF_USER_FLAG));
        assertNotEquals(a, start("device-c"));
    }

    @Test
    public void aRefusedOrUnreachableRequestEndsInAFailure() throws Exception {
        // An empty android id is refused, and the listener hears "fail:json has error".
        assertEquals("fail:json has error", start(""));
        Sdk.setStubReachable(false);
        String failure = start("device-d");
        assertTrue(failure, failure.startsWith("fail:"));
        // With the stub unreachable, the listener still hears a failure, and the stub records no
        // request.
        assertTrue(Sdk.stub.received("/v1/user/id").isEmpty());
    }

    @Test
    public void connectivityChangesReachEveryRegisteredCallback() throws Exception {
        start("device-e");
        List<String> changes = new ArrayList<>();
        NetworkCallback one = (available, changed) -> changes.add("one " + available + " " + changed);
        NetworkCallback two = (available, changed) -> changes.add("two " + available + " " + changed);
        RequestQueue.getInstance().register(one);
        RequestQueue.getInstance().register(two);
        Sdk.setNetwork(false);
        Sdk.setNetwork(true);
        RequestQueue.getInstance().unregister(one);
        RequestQueue.getInstance().unregister(two);
        assertFalse(changes.isEmpty());
        // Each change reaches every callback in registration order, as (available, changed): going
        // offline and then online gives four entries.
        assertEquals(List.of("one false true", "two false true", "one true true", "two true true"), changes);
    }
}
