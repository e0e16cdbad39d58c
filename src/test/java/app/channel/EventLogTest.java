/*
 * Tests the event log's way into the local report table. EventLog builds DbRecords and turns them
 * into DbOrders, a DbManager runs those orders, and a final query order lists the table and
 * releases the test through a latch. Each test enqueues its orders first and the query last, so
 * the assertions expect the orders to run in the order they were enqueued. The last two tests
 * cover EventLog's Base64 encoding of maps and lists, and its length limit.
 */
package app.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.channel.db.order.DbOrder;
import app.channel.db.order.OrderCallback;
import app.channel.db.order.OrderFactory;
import app.channel.db.order.OrderType;
import app.channel.db.worker.DbApi;
import app.channel.db.worker.DbManager;
import app.channel.db.worker.ResultCursor;
import app.sdk.core.DbSchema.ReportKeys;
import app.user.ChannelSdk;
import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class EventLogTest {
    private final DbApi db = new DbManager();
    /**
     * Synchronized, because the order callbacks and the table observer add to it from whichever
     * thread runs the orders.
     */
    private final List<Object> heard = Collections.synchronizedList(new ArrayList<>());
    /**
     * Filled only by the query callback. The test reads it after done.await(), and the latch's
     * countDown/await pairing makes those additions visible to the test thread.
     */
    private final List<String> rows = new ArrayList<>();
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * Starts true, so assertFalse(moreAfterClose) passes only if the query callback really ran and
     * hasNext() returned false after close2().
     */
    private volatile boolean moreAfterClose = true;

    @Before
    public void setUp() throws Exception {
        Sdk.start("device-db", new ChannelSdk.Config());
        db.init(RuntimeEnvironment.getApplication(), "events.db", 4);
    }

    /** Records what each order reports; a query lists its rows and ends the run. */
    private final OrderCallback callback = new OrderCallback() {
        // The first line records the row count. Each row then becomes
        // key,state,value,extra,level,timestamp, with -1 standing for a missing timestamp. The
        // loop relies on hasNext() being true while the cursor is on a row: a count of 1 gives
        // exactly one row line.
        public void onQueryResult(DbOrder order, ResultCursor c) {
            rows.add("count " + c.getCount2());
            for (c.moveToFirst(); c.hasNext(); c.moveToNext()) {
                rows.add(c.getStringByName("key") + "," + c.getIntByName("state") + "," + c.getStringByName("value")
                        + "," + c.getStringByName("extra") + "," + c.getIntByName("level") + "," + c.getLongByName("timestamp", -1));
            }
            c.close2();
            // Sampled after close2(), so the test can check that a closed cursor reports no
            // further rows.
            moreAfterClose = c.hasNext();
            // Counted down last, so every row is recorded before the waiting test wakes.
            done.countDown();
        }

        public void onVoidCall(DbOrder order, SQLiteDatabase database) {
            // Records the order's obj and whether the database it was handed is open, for example
            // "void p true".
            heard.add("void " + order.obj + " " + database.isOpen());
        }

        public void onExecResult(DbOrder order, Boolean success) {
            // Records the order type and its outcome, for example "ALYDBOrderTypeExeSql false"
            // when the SQL fails.
            heard.add(order.type + " " + success);
        }
    };

    /**
     * Enqueued behind everything the test queued, so the rows reflect all earlier orders. If the
     * query never answers within 10 s, assertTrue fails the test.
     */
    private void queryAndWait() throws InterruptedException {
        db.enqueue(OrderFactory.newQueryOrder("SELECT * FROM " + ReportKeys.TABLE_NAME + " ORDER BY _id", ReportKeys.TABLE_NAME, callback));
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /**
     * A minimal record for insert tests: key, value "v" and level 1. The other fields are left for
     * toDbOrder to fill.
     */
    private static DbRecord record(String key) {
        DbRecord r = new DbRecord();
        r.key = key;
        r.value = "v";
        r.level = 1;
        return r;
    }

    @Test
    public void recordLandsInReportTable() throws Exception {
        // The quotes in the key and the extra check that both survive the SQL insert unchanged.
        DbRecord r = EventLog.createRecord("it's", 3, EventLevel.ALYEventLevel_Mid_Prority, "a'b");
        db.enqueue(EventLog.toDbOrder(r));
        queryAndWait();

        // The -1 limit keeps trailing empty fields. Field 2 is a timestamp: f.set returns it, the
        // test checks that it is positive, and replaces it with "ts" for the list comparison.
        List<String> f = new ArrayList<>(Arrays.asList(r.value.split("\001", -1)));
        assertTrue(Long.parseLong(f.set(2, "ts")) > 0);
        // The record's value packs "0", the state 3, the timestamp, the key, the extra, an empty
        // field and r.extra followed by ";", separated by \001.
        assertEquals(Arrays.asList("0", "3", "ts", "it's", "a'b", "", r.extra + ";"), f);
        // The stored row has state 1, not the 3 passed in, and level 2 for the mid priority.
        assertEquals(Arrays.asList("count 1", "it's,1," + r.value + "," + r.extra + ",2," + r.timestamp), rows);
        assertFalse(moreAfterClose);
    }

    @Test
    public void recordDefaultsAndLevels() {
        DbRecord r = new DbRecord();
        r.state = 5;
        // toDbOrder fills the defaults on the record itself: extra becomes "", the timestamp is
        // set and state 5 is reset to 1.
        EventLog.toDbOrder(r);
        assertEquals("", r.extra);
        assertEquals(1, r.state);
        assertTrue(r.timestamp > 0);
        int[] levels = new int[4];
        EventLevel[] in = {EventLevel.ALYEventLevel_Low_Prority, EventLevel.ALYEventLevel_Mid_Prority,
                EventLevel.ALYEventLevel_High_Prority, null};
        for (int i = 0; i < 4; i++) {
            levels[i] = EventLog.createRecord("e", 1, in[i], null).level;
        }
        // Low, mid and high map to 1, 2 and 3, and a null level also maps to 3.
        assertArrayEquals(new int[] {1, 2, 3, 3}, levels);
    }

    @Test
    public void insertsCommitInBatchesAndFailedBatchRollsBack() throws Exception {
        // The observer is handed the table name each time changes to the report table are
        // committed.
        db.registerObserver(ReportKeys.TABLE_NAME, heard::add);
        DbOrder bad = OrderFactory.newOrder("INSERT INTO missing VALUES (1)", OrderType.ALYDBOrderTypeInsertData);
        bad.tableName = ReportKeys.TABLE_NAME;
        DbOrder update = OrderFactory.newOrder("UPDATE report SET level = 9", OrderType.ALYDBOrderTypeExeSql);
        update.callback = callback;
        // Inserts k1 and k2 are followed by an update, insert k3 by a void call, and insert k4 by
        // a bad insert aimed at a missing table but tagged with the report table.
        for (DbOrder o : new DbOrder[] {EventLog.toDbOrder(record("k1")), EventLog.toDbOrder(record("k2")), update,
                EventLog.toDbOrder(record("k3")), OrderFactory.newVoidCallOrder(callback, "p"),
                EventLog.toDbOrder(record("k4")), bad}) {
            db.enqueue(o);
        }
        queryAndWait();

        // The table is noticed once for k1+k2 and once for k3, each before the order that follows
        // them. The failing batch of k4 and the bad insert brings no notice.
        assertEquals(Arrays.asList(ReportKeys.TABLE_NAME, "ALYDBOrderTypeExeSql true", ReportKeys.TABLE_NAME, "void p true"), heard);
        // The update reached only k1 and k2 (level 9), since k3 was inserted after it. k4 is gone
        // because it was rolled back with the bad insert in its batch.
        assertEquals(Arrays.asList("k1,9", "k2,9", "k3,1"), Arrays.asList(keyAndLevel(1), keyAndLevel(2), keyAndLevel(3)));
        assertEquals("count 3", rows.get(0));
    }

    /**
     * rows.get(0) is the count line, so data rows start at index 1. The level is read as the
     * second-to-last field, counting from the end rather than relying on the fields in the middle.
     */
    private String keyAndLevel(int row) {
        String[] f = rows.get(row).split(",");
        return f[0] + "," + f[f.length - 2];
    }

    @Test
    public void execOrdersReportOutcome() throws Exception {
        // No observer is registered here, so heard holds only the three exec outcomes.
        db.enqueue(EventLog.toDbOrder(record("k")));
        String[][] orders = {{"UPDATE report SET state = 0", "ALYDBOrderTypeResetSendState"},
                {"DELETE FROM report", "ALYDBOrderTypeDeleteData"}, {"DELETE FROM missing", "ALYDBOrderTypeExeSql"}};
        for (String[] o : orders) {
            DbOrder order = OrderFactory.newOrder(o[0], OrderType.valueOf(o[1]));
            order.callback = callback;
            db.enqueue(order);
        }
        queryAndWait();

        // Reset and delete both report success, and a statement on a missing table reports false
        // instead of throwing.
        assertEquals(Arrays.asList("ALYDBOrderTypeResetSendState true", "ALYDBOrderTypeDeleteData true",
                "ALYDBOrderTypeExeSql false"), heard);
        assertEquals(Arrays.asList("count 0"), rows);
    }

    /**
     * Reverses EventLog's encoding: standard Base64 of the UTF-8 bytes.
     */
    private static String decode(String s) {
        return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
    }

    @Test
    public void encodeEscapesValuesAndJoinsEntries() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("a b", "x y:z^`[],;\"'");
        map.put("n", null);
        // Keys are kept as they are ("a b"). In values, the space and each of : ^ ` [ ] , ; " '
        // becomes "_", giving "x_y_z" plus eight underscores. A null value becomes empty. Entries
        // are written key:value, joined by a backtick and wrapped in brackets.
        assertEquals("[a b:x_y_z________`n:]", decode(EventLog.encodeMap(map)));
        assertNull(EventLog.encodeMap(null));

        Map<String, String> second = Collections.singletonMap("b", "é");
        // In a list, each map's entries end with "^", and the whole list is wrapped once in
        // brackets.
        assertEquals("[a b:x_y_z________`n:^b:é^]", decode(EventLog.encodeList(Arrays.asList(map, second))));
        // A null list and a list holding an empty map must both throw a RuntimeException.
        for (List<Map<String, String>> bad : Arrays.asList(null, Collections.<Map<String, String>>singletonList(new LinkedHashMap<>()))) {
            try {
                EventLog.encodeList(bad);
                throw new AssertionError("no exception for " + bad);
            } catch (RuntimeException expected) {
            }
        }
    }

    @Test
    public void encodeLimitCountsCharactersBeforeEncoding() {
        // 32768 "é" characters are 65536 UTF-8 bytes and are still accepted, so the limit counts
        // characters. One character more returns null.
        String max = "é".repeat(32768);
        assertEquals(max, decode(EventLog.encodeWithLimit(max)));
        assertNull(EventLog.encodeWithLimit(max + "a"));
        // "[k:" plus 32766 "v" plus "]" is 32770 characters, over the 32768 limit, so encodeMap
        // returns null as well.
        assertNull(EventLog.encodeMap(Collections.singletonMap("k", "v".repeat(32766))));
    }
}
