/*
 * Queues DbOrder objects and drains them on a dedicated handler thread named channelSDK. init has
 * to run first, because it builds the open helper, a fair read/write lock, the pending list and
 * the handler. enqueue adds an order and, when no drain is running or scheduled, posts
 * DbTaskRunnable to run 50 ms later. The runnable reads and updates pending, scheduled, running,
 * databaseOpen, database and mObservers directly through package access.
 */
package app.channel.db.worker;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.channel.db.order.DbOrder;
import app.channel.db.support.DbHelper;
import app.channel.db.support.TableObserver;

public class DbManager implements DbApi {
    private Runnable taskRunnable = new DbTaskRunnable(this);
    DbHelper dbHelper;
    SQLiteDatabase database;
    Map<String, TableObserver> mObservers;

    List<DbOrder> pending;
    Lock readLock;
    private ReadWriteLock mLock;
    private Handler mHandler;
    boolean scheduled;
    boolean running;
    private Lock writeLock;
    boolean databaseOpen;

    @Override
    public void init(Context context, String dbName, int version) {
        this.dbHelper = new DbHelper(context, dbName, null, version);
        this.mLock = new ReentrantReadWriteLock(true);
        this.readLock = this.mLock.readLock();
        this.writeLock = this.mLock.writeLock();
        this.pending = new ArrayList<>();
        HandlerThread thread = new HandlerThread("channelSDK");
        thread.start();
        this.mHandler = new Handler(thread.getLooper());
    }

    @Override
    public void enqueue(DbOrder order) {
        this.writeLock.lock();
        // contains compares with equals, so an order still waiting is not queued a second time.
        if (!this.pending.contains(order)) {
            this.pending.add(order);
        }
        boolean wasRunning = this.running;
        boolean wasScheduled = this.scheduled;
        this.writeLock.unlock();
        // The 50 ms delay lets further enqueues collect in pending so that one drain picks them up
        // together.
        if (!wasRunning && !wasScheduled) {
            this.scheduled = true;
            this.mHandler.postDelayed(this.taskRunnable, 50);
        }
    }

    @Override
    public void registerObserver(String tableName, TableObserver observer) {
        // Null arguments are ignored, and each table keeps one observer: registering again for the
        // same name replaces the previous one.
        if (tableName != null && observer != null) {
            if (this.mObservers == null) {
                this.mObservers = new ConcurrentHashMap<>();
            }
            this.mObservers.put(tableName, observer);
        }
    }
}
