/*
 * Drives the SdkDataFetcher request methods against the stub server that Sdk.start starts with app
 * key key-1 and android id device-1. It checks both what listeners hear and what the server
 * records. Heard implements every listener type, so one class serves all requests, and it keeps
 * each answer's text and the AbTestCache value at that moment. requestConfig and requestAfId are
 * called without a listener, so their requests are checked by polling the stub in receivedOnce.
 * The tests cover the full set of requests, input refused before sending, replies that cannot be
 * used, and HTTP failure.
 */
package net.rentarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaltavik.analysis.basicdata.abtest.UserAbTestDataListener;
import com.zaltavik.analysis.basicdata.payuserlayer.PayUserLayerDataListener;
import com.zaltavik.analysis.basicdata.useradlayer.UserAdLayerDataListener;
import com.zaltavik.analysis.basicdata.userdllayer.UserDlLayerDataListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.login.LoginManager;
import app.user.ChannelSdk;
import stubserver.StubServer;
import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class SdkDataFetcherTest {
    /**
     * Conversion data with af_status set; the conversion request answers with its media_source,
     * fb, and the DL layer with its deep_link_value, promo.
     */
    private static final String PAID = "{\"af_status\":\"Non-organic\",\"media_source\":\"fb\","
            + "\"deep_link_value\":\"promo\"}";

    private StubServer stub;
    private final ChannelSdk.Config config = new ChannelSdk.Config();
    private final SdkDataFetcher fetcher = new SdkDataFetcher();

    /**
     * Hears the answers of any basic-data listener as "ok:..." or "fail:...", joined by " then "
     * when there are more, and the AB group cached when the last one came.
     */
    static class Heard implements ReportRequest, UserDlLayerDataListener, UserAbTestDataListener,
            PayUserLayerDataListener, UserAdLayerDataListener {
        final CountDownLatch latch = new CountDownLatch(1);
        volatile String result;
        volatile String abCached;

        public void onSuccess(String data) {
            answer("ok:" + data);
        }

        public void onFail(String error) {
            answer("fail:" + error);
        }

        /**
         * Synchronized so two answers arriving on different threads cannot lose one while joining;
         * the latch opens on the first answer.
         */
        private synchronized void answer(String text) {
            result = result == null ? text : result + " then " + text;
            // A snapshot taken when the answer arrives, so the test can tell whether the AB group
            // was cached before the listener ran.
            abCached = AbTestCache.abValue;
            latch.countDown();
        }

        public void onSuccess(String response, int code) {
            onSuccess(response);
        }

        /**
         * A failure message gets its code appended after a space, in the same text form the
         * basic-data listeners use.
         */
        public void onFailure(String message, int code) {
            onFail(message + " " + code);
        }

        String await() throws InterruptedException {
            assertTrue("no answer", latch.await(10, TimeUnit.SECONDS));
            return result;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Set before start, so the requests carry key-1 as appKey.
        config.appKey = "key-1";
        Sdk.start("device-1", config);
        stub = Sdk.stub;
    }

    @After
    public void tearDown() throws Exception {
        StubServer.start();
    }

    private StubServer.Received receivedOnce(String path) throws InterruptedException {
        // Polls up to 500 times at 20 ms, about 10 seconds, then requires exactly one request on
        // the path.
        for (int i = 0; i < 500 && stub.received(path).isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals(path, 1, stub.received(path).size());
        return stub.received(path).get(0);
    }

    @Test
    public void fetchesEachBasicDataFromTheServer() throws Exception {
        Heard sdk = new Heard(), app = new Heard(), conversion = new Heard(), dl = new Heard();
        Heard ab = new Heard(), pay = new Heard(), ad = new Heard();
        // Cleared, so abCached can match below only if the AB group was stored before the listener
        // was called.
        AbTestCache.abValue = "";
        fetcher.requestSdkData(sdk);
        fetcher.requestAppData(app);
        fetcher.requestConfig("level");
        fetcher.requestAfId("af-9");
        fetcher.requestConversionData(PAID, conversion);
        fetcher.requestDlLayer(PAID, dl);
        fetcher.requestAbTest("button", ab);
        fetcher.requestPayUserLayer(pay);
        fetcher.requestAdUserLayer(ad);

        assertTrue(sdk.await().contains("\"appKey\":\"key-1\""));
        assertTrue(app.await().contains("\"appKey\":\"key-1\""));
        assertEquals("ok:fb", conversion.await());
        assertEquals("ok:promo", dl.await());
        assertTrue(pay.await().matches("ok:(low|mid|high)"));
        assertTrue(ad.await().matches("ok:(low|mid|high)"));
        // Strips ok: and reads the ab field, which has the form key:group, for example button:A.
        String group = new JSONObject(ab.await().substring(3)).getString("ab");
        assertTrue(group.matches("button:[AB]"));
        assertEquals(group, ab.abCached);
        // Later requests send the group: AbstractHttpRequest as a param, RetryableRequest as a header.
        AbstractHttpRequest later = new SimpleHttpRequest("https://stat.example/later", 0);
        later.addCommonParams();
        later.execute();
        LoginManager.getInstance().guestLogin("t");
        Sdk.waitFor(() -> !stub.received("/later").isEmpty() && !stub.received("/v1.0/account/trace").isEmpty());
        // The colon in the group is URL-encoded in the query param but sent unchanged in the trace
        // header.
        assertEquals(URLEncoder.encode(group, "UTF-8"), stub.received("/later").get(0).params.get("ab"));
        assertEquals(group, stub.received("/v1.0/account/trace").get(0).header("ab"));

        // requestConfig sends its argument as the key param.
        assertEquals("level", receivedOnce("/v1/config").params.get("key"));
        StubServer.Received afId = receivedOnce("/v1/afid");
        assertEquals("af-9", afId.params.get("afId"));
        assertEquals("key-1", afId.params.get("appKey"));
        assertEquals("device-1", afId.params.get("androidId"));
    }

    @Test
    public void refusesBadConversionDataBeforeSending() throws Exception {
        Heard[] heard = {new Heard(), new Heard(), new Heard(), new Heard()};
        fetcher.requestConversionData("", heard[0]);
        fetcher.requestConversionData("{\"media_source\":\"fb\"}", heard[1]);
        fetcher.requestDlLayer("", heard[2]);
        fetcher.requestDlLayer("{\"media_source\":\"fb\"}", heard[3]);

        // Empty data and data without af_status are both refused locally, so neither path receives
        // anything.
        assertEquals("fail:data is empty", heard[0].await());
        assertEquals("fail:data has no af_status", heard[1].await());
        assertEquals("fail:data is empty", heard[2].await());
        assertEquals("fail:data has no af_status", heard[3].await());
        assertTrue(stub.received("/v1/conversion").isEmpty());
        assertTrue(stub.received("/v1/dllayer").isEmpty());
    }

    @Test
    public void refusesMissingListenerOrKey() throws Exception {
        fetcher.requestConversionData(PAID, null);
        fetcher.requestDlLayer(PAID, null);
        fetcher.requestAbTest("button", null);
        fetcher.requestPayUserLayer(null);
        fetcher.requestAdUserLayer(null);
        fetcher.requestAfId("");
        // A request sent after them arrives; none of theirs does.
        Heard pay = new Heard();
        fetcher.requestPayUserLayer(pay);
        assertTrue(pay.await().startsWith("ok:"));

        // Only the later pay request reached the server; the earlier one with a null listener was
        // never sent.
        assertEquals(1, stub.received("/v1/payuserlayer").size());
        for (String path : new String[] {"conversion", "dllayer", "abtest", "aduserlayer", "afid"}) {
            assertTrue(path, stub.received("/v1/" + path).isEmpty());
        }
    }

    @Test
    public void reportsAnswersItCannotUse() throws Exception {
        Heard noData = new Heard(), noVal = new Heard(), noGroup = new Heard();
        fetcher.requestAbTest("", noData);
        // Organic data passes the af_status check, but the reply cannot be parsed.
        fetcher.requestDlLayer("{\"af_status\":\"Organic\"}", noVal);
        assertEquals("fail:response has no data", noData.await());
        assertEquals("fail:response can't be parsed", noVal.await());
        // This device is held out of the "price" experiment.
        fetcher.requestAbTest("price", noGroup);
        // The JSON parser's own message is appended after a colon.
        assertEquals("fail:response can't be parsed : No value for ab", noGroup.await());

        // Changed after start; the next request carries the empty key, and the stub refuses it
        // with 401.
        config.appKey = "";
        Heard refused = new Heard();
        fetcher.requestAdUserLayer(refused);
        assertEquals("fail:result code is not 200 : 401", refused.await());
    }

    @Test
    public void reportsHttpFailureAfterRetries() throws Exception {
        // With the port set to 1 no reply comes back, so the failure reports code 0 and empty
        // text.
        System.setProperty(StubServer.PORT_PROPERTY, "1");
        Heard heard = new Heard();
        fetcher.requestPayUserLayer(heard);
        assertEquals("fail:request failed code :0 : ", heard.await());
    }
}
