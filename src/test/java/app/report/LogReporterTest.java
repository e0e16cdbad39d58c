/*
 * Exercises ZFLogReport and LogReporter against the stub's /p/ggdirect endpoint. Each report posts
 * eventName, eventType, eventId, accountId, appKey and locale. The outer listener hears "ok" or
 * "fail" with the server's answer, and the report listener hears each step as "<event> <data>".
 * The tests cover an accountId that waits for the user id, a refusal without a message, giving up
 * after the retries, and logReport returning false before init.
 */
package app.report;

import com.zaltavik.analysis.sdk.api.SdkApi;
import com.zaltavik.ext.ZFReporterOuterListener;
import com.zaltavik.zflog.ZFLogReport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.sdk.core.DbSchema.ReportKeys;
import app.user.ChannelSdk;
import testsupport.Sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogReporterTest {
    private final BlockingQueue<String> outer = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> steps = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        ZFLogReport.setOuterListener(new ZFReporterOuterListener() {
            @Override
            public void onSuccess() {
                outer.add("ok");
            }

            @Override
            public void onFail(String response) {
                outer.add("fail " + response);
            }
        });
        // LogReporter is a singleton, so the listener is set for each test and cleared in
        // tearDown.
        LogReporter.getInstance().setReportListener((event, data) -> steps.add(event + " " + data));
    }

    @After
    public void tearDown() throws Exception {
        LogReporter.getInstance().setReportListener(null);
        Sdk.setStubReachable(true);
    }

    /**
     * Returns the params of the first report with this eventType. The get() throws, and so fails
     * the test, when there is none.
     */
    private Map<String, String> report(String eventType) {
        return Sdk.stub.received("/p/ggdirect").stream().filter(r -> eventType.equals(r.params.get("eventType")))
                .findFirst().get().params;
    }

    @Test
    public void logReportsReachTheReportServerAndTheListeners() throws Exception {
        Sdk.start("device-log", Sdk.config("player-1", "ch"));
        // The first argument becomes eventName, the second eventType and the third eventId.
        // accountId is the config's "player-1".
        assertTrue(ZFLogReport.logReport("game-1", "level_up", "5"));
        assertEquals("ok", outer.poll(10, TimeUnit.SECONDS));
        HashMap<String, String> extra = new HashMap<>();
        extra.put("coins", "10");
        // The server id goes to extraInfo, and the extra map is sent as URL-encoded JSON in
        // payload.
        assertTrue(ZFLogReport.logReportWithServerAndExtraMap("game-1", "s9", "shop", "gems", extra));
        assertEquals("ok", outer.poll(10, TimeUnit.SECONDS));
        assertTrue(ZFLogReport.logReportWithServer("", "s9", "quit", "0"));
        // The stub refuses an empty eventName, and the outer listener hears "fail" followed by the
        // server's body.
        assertEquals("fail {\"message\":\"missing eventName\"}", outer.poll(10, TimeUnit.SECONDS));

        Map<String, String> first = report("level_up");
        assertEquals(List.of("game-1", "player-1", "5", "app-key", "en_US"), List.of(first.get("eventName"),
                first.get("accountId"), first.get("eventId"), first.get("appKey"), first.get("locale")));
        Map<String, String> second = report("shop");
        assertEquals("s9", second.get("extraInfo"));
        assertEquals("{\"coins\":\"10\"}", java.net.URLDecoder.decode(second.get("payload"), "UTF-8"));
        // The first step is the summary with taskCount 1. A later result step carries the server's
        // answer.
        String summary = steps.poll(1, TimeUnit.SECONDS);
        assertTrue(summary, summary.startsWith(ReportKeys.REPORT_EVENT_NAME + " taskCount: 1;"));
        assertTrue(steps.stream().anyMatch(s -> s.startsWith(ReportKeys.NOTIFY_RESULT + " result: {\"message\":\"ok\"}")));
    }

    @Test
    public void aReportWithoutAccountIdWaitsForTheUserId() throws Exception {
        Sdk.start("device-log", Sdk.config("", "ch"));
        assertTrue(ZFLogReport.logReport("game-1", "wait", "1"));
        assertEquals("ok", outer.poll(10, TimeUnit.SECONDS));
        assertEquals(SdkApi.getUserId(), report("wait").get("accountId"));
    }

    @Test
    public void aRefusalWithoutMessageFailsOnceAndIsNotSentAgain() throws Exception {
        ChannelSdk.Config config = Sdk.config("player-1", "ch");
        Sdk.start("device-log", config);
        // Cleared after start, so the report goes out without an appKey and the stub refuses it
        // with no message.
        config.appKey = "";
        assertTrue(ZFLogReport.logReport("game-1", "refused", "1"));
        // A refusal without a message reaches the outer listener as "inner error".
        assertEquals("fail inner error", outer.poll(10, TimeUnit.SECONDS));
        Sdk.setNetwork(true);
        assertNull(outer.poll(500, TimeUnit.MILLISECONDS));
        // The network change after the refusal does not resend it: the stub has seen exactly one
        // report.
        assertEquals(1, Sdk.stub.received("/p/ggdirect").size());
    }

    @Test
    public void aReportGivesUpOnceItsRetriesRunOut() throws Exception {
        Sdk.start("device-log", Sdk.config("player-1", "ch"));
        Sdk.setStubReachable(false);
        assertTrue(ZFLogReport.logReport("game-1", "lost", "1"));
        // Once the task has used its retries, the next network change cleans it up.
        Sdk.waitFor(() -> {
            // The network is toggled on each poll until the result step with "inner error"
            // appears.
            Sdk.setNetwork(true);
            return steps.stream().anyMatch(s -> s.equals(ReportKeys.NOTIFY_RESULT + " result: inner error"));
        });
        steps.clear();
        Sdk.setStubReachable(true);
        Sdk.setNetwork(true);
        Thread.sleep(300);
        // After the give-up, restoring the stub and the network starts no new attempt, and nothing
        // reaches the stub.
        assertFalse(steps.stream().anyMatch(s -> s.startsWith(ReportKeys.NOTIFY_START)));
        assertTrue(Sdk.stub.received("/p/ggdirect").isEmpty());
    }

    @Test
    public void withoutInitLogReportReturnsFalse() throws Exception {
        // ChannelSdk's private context is cleared by reflection to mimic an SDK that has not been
        // initialized. It is put back in finally, because the singleton is shared by the other
        // tests.
        Field context = ChannelSdk.class.getDeclaredField("context");
        context.setAccessible(true);
        Object before = context.get(ChannelSdk.getInstance());
        context.set(ChannelSdk.getInstance(), null);
        try {
            assertFalse(ZFLogReport.logReport("game-1", "early", "1"));
        } finally {
            context.set(ChannelSdk.getInstance(), before);
        }
    }
}
