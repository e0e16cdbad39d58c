/*
 * Sends requests from subclasses of HttpPostTask, AbstractHttpRequest, BasicDataTask and
 * RetryableRequest to the stub server that Sdk.start sets up. It checks what the server receives
 * and what the callback hears. Heard turns an onSuccess or onFailure into text and releases the
 * waiting test. Each test caller counts its shouldRetry calls and allows retries calls, so a limit
 * of 2 gives three sends, as the 404 test checks. The tests cover query params, form body and
 * headers, retries that end in 404, offline failure, an empty url, null params and param values
 * that are not strings.
 */
package net.rentarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.user.ChannelSdk;
import stubserver.StubServer;
import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class RequestBasesTest {
    private StubServer stub;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Records an answer as ok: plus the response, or fail: plus the message, a space and the code.
     */
    static class Heard implements ReportRequest {
        final CountDownLatch latch = new CountDownLatch(1);
        /**
         * Volatile because the callback may run on a request thread while the test thread reads
         * the result.
         */
        volatile String result;

        public void onSuccess(String response, int code) {
            result = "ok:" + response;
            latch.countDown();
        }

        public void onFailure(String message, int code) {
            result = "fail:" + message + " " + code;
            latch.countDown();
        }

        String await() throws InterruptedException {
            // Fails the test if no answer arrives within 10 seconds.
            assertTrue("no answer", latch.await(10, TimeUnit.SECONDS));
            return result;
        }
    }

    /** A caller's POST: params in the query, a form body, an extra header. */
    static class Post extends HttpPostTask {
        final String url;
        final int retries;
        /**
         * Counts the shouldRetry calls made by the request code; the offline test reads this
         * count.
         */
        final AtomicInteger asked = new AtomicInteger();
        final Map<String, String> params = new HashMap<>();
        final Heard heard = new Heard();

        Post(String url, int retries) {
            this.url = url;
            this.retries = retries;
            params.put("appKey", "key-post");
            params.put("androidId", "device-1");
            // The callback is set in the constructor, so every execute reports to heard.
            setCallback(heard);
        }

        public String getUrl() {
            return url;
        }

        /**
         * The stub records note=hello from this form body next to the query params.
         */
        public String getBody() {
            return "note=hello";
        }

        public Map getParams() {
            return params;
        }

        public boolean shouldRetry() {
            // True for the first retries calls: with retries 2, calls 1 and 2 return true and call
            // 3 returns false.
            return asked.incrementAndGet() <= retries;
        }

        public boolean allowsNullParams() {
            return false;
        }

        public String getContentType() {
            // The tests expect this value to reach the server in the X-Extra header.
            return "extra-1";
        }
    }

    /** A caller's GET with the common device params. */
    static class Get extends AbstractHttpRequest {
        final String url;
        final int retries;
        final AtomicInteger asked = new AtomicInteger();
        final Heard heard = new Heard();

        Get(String url, int retries) {
            this.url = url;
            this.retries = retries;
            // addCommonParams supplies androidId and os=android, which the GET test reads back
            // from the query.
            addCommonParams();
            addParam("appKey", "key-get");
            setCallback(heard);
        }

        public String getUserAgent() {
            // Arrives at the server as the User-Agent header.
            return "agent-1";
        }

        public String getUrl() {
            return url;
        }

        public boolean shouldRetry() {
            return asked.incrementAndGet() <= retries;
        }

        public boolean allowNullParams() {
            return false;
        }

        public Map getParams() {
            return params;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Init stores the advertising id, which addCommonParams needs, before it asks for the user id.
        Sdk.start("device-1", new ChannelSdk.Config());
        stub = Sdk.stub;
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including those that set PORT_PROPERTY to 1.
        StubServer.start();
    }

    @Test
    public void postTaskSendsQueryParamsAndBody() throws Exception {
        Post post = new Post("https://data.example/v1/sdk", 0);
        post.execute();

        assertTrue(post.heard.await().startsWith("ok:{\"code\":200"));
        StubServer.Received received = stub.received("/v1/sdk").get(0);
        assertEquals("key-post", received.params.get("appKey"));
        assertEquals("hello", received.params.get("note"));
        // Post never puts processName, so it must be added by the task itself.
        assertNotNull(received.params.get("processName"));
        assertEquals("extra-1", received.header("X-Extra"));
    }

    @Test
    public void httpRequestSendsCommonParamsInQuery() throws Exception {
        Get get = new Get("https://data.example/v1/sdk", 0);
        get.execute();

        assertTrue(get.heard.await().startsWith("ok:{\"code\":200"));
        StubServer.Received received = stub.received("/v1/sdk").get(0);
        assertEquals("key-get", received.params.get("appKey"));
        assertEquals("device-1", received.params.get("androidId"));
        assertEquals("android", received.params.get("os"));
        assertEquals("agent-1", received.header("User-Agent"));
    }

    @Test
    public void retriesWhileAllowedThenReportsTheCode() throws Exception {
        // The stub answers 404 on these paths; with retries 2 each request is sent three times,
        // and the failure comes with an empty message and code 404.
        Post post = new Post("https://data.example/v1/none-post", 2);
        Get get = new Get("https://data.example/v1/none-get", 2);
        post.execute();
        get.execute();

        assertEquals("fail: 404", post.heard.await());
        assertEquals("fail: 404", get.heard.await());
        assertEquals(3, stub.received("/v1/none-post").size());
        assertEquals(3, stub.received("/v1/none-get").size());
    }

    @Test
    public void failsWithNoNetworkWhenOfflineAndRetriesAreOver() throws Exception {
        // No active network, together with port 1, makes every send fail and ends in the no
        // network message with code 10004.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        System.setProperty(StubServer.PORT_PROPERTY, "1");
        Post post = new Post("https://data.example/v1/sdk", 1);
        Get get = new Get("https://data.example/v1/sdk", 1);
        post.execute();
        get.execute();

        assertEquals("fail:no network 10004", post.heard.await());
        assertEquals("fail:no network 10004", get.heard.await());
        // Two calls: the first shouldRetry returns true and the second returns false, which ends
        // the loop.
        assertEquals(2, post.asked.get());
        assertEquals(2, get.asked.get());
    }

    @Test
    public void emptyUrlFailsWithoutSending() throws Exception {
        Post post = new Post("", 0);
        Get get = new Get("", 0);
        post.execute();
        get.execute();

        // An empty url is refused with the url is null message and -400, before anything is sent.
        assertEquals("fail:url is null -400", post.heard.await());
        assertEquals("fail:url is null -400", get.heard.await());
    }

    @Test
    public void nullParamsFailUnlessAllowed() throws Exception {
        Get get = new Get("https://data.example/v1/sdk", 0);
        get.params = null;
        get.execute();
        // Null params are refused with the map is null message and -400 when they are not allowed.
        assertEquals("fail:map is null -400", get.heard.await());

        Heard heard = new Heard();
        // Here null params are allowed, so the request is sent anyway, and the reply, whose body
        // carries code 401, still arrives through onSuccess.
        BasicDataTask allowed = new BasicDataTask("sdk", null, null) {
            public boolean allowsNullParams() {
                return true;
            }

            public Map getParams() {
                return null;
            }
        };
        allowed.setListener(heard);
        allowed.startRequest();
        assertEquals("ok:{\"code\":401}", heard.await());
    }

    @Test
    public void getSendsParamsThatAreNotStrings() throws Exception {
        Heard heard = new Heard();
        RetryableRequest get = new RetryableRequest() {
            public String getUrl() {
                return "https://data.example/v1/sdk";
            }

            public Map getParams() {
                // An Integer value among String values; the stub receives it as the text 7.
                return Map.of("appKey", "key-get", "androidId", "device-1", "level", 7);
            }

            public boolean shouldRetry() {
                return false;
            }

            public boolean allowsNullParams() {
                return false;
            }

            public String getContentType() {
                return "";
            }
        };
        get.setCallback(heard);
        get.execute();

        assertTrue(heard.await().startsWith("ok:{\"code\":200"));
        assertEquals("7", stub.received("/v1/sdk").get(0).params.get("level"));
    }
}
