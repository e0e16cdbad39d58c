/*
 * Drains the DbManager's pending queue on its handler thread, opening the writable database first
 * if needed. Each pass, under the lock, takes either the run of insert orders at the head of the
 * queue or the single non-insert order there, then executes it outside the lock. Inserts share one
 * transaction, and after commit each distinct table they named is reported once to its observer.
 * Queries, void calls and plain SQL orders report through the order's own callback, and the loop
 * stops only when it finds the queue empty.
 */
package app.channel.db.worker;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.channel.db.order.DbOrder;
import app.channel.db.order.OrderType;
import app.channel.db.support.TableObserver;

class DbTaskRunnable implements Runnable {
    final DbManager manager;

    DbTaskRunnable(DbManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // Cleared before work starts; until running is set below, an enqueue posts another run,
        // which the handler thread executes after this one.
        this.manager.scheduled = false;
        if (!this.manager.databaseOpen) {
            try {
                this.manager.database = this.manager.dbHelper.getWritableDatabase();
                this.manager.databaseOpen = this.manager.database != null && this.manager.database.isOpen();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // On failure the run returns with every order still pending and nothing rescheduled,
            // so the next enqueue triggers another attempt.
            if (!this.manager.databaseOpen) {
                return;
            }
        }
        List<DbOrder> insert = new ArrayList<>();
        boolean more = true;
        this.manager.running = true;
        while (more) {
            insert.clear();
            this.manager.readLock.lock();
            int orderCount = this.manager.pending.size();
            DbOrder order = null;
            if (orderCount > 0) {
                order = this.manager.pending.get(0);
                // Takes consecutive inserts from the head. For example, pending [I1, I2, Q, I3]
                // gives the batch [I1, I2] now, Q alone on the next pass, then [I3].
                while (order.type == OrderType.ALYDBOrderTypeInsertData) {
                    insert.add(order);
                    this.manager.pending.remove(order);
                    if (this.manager.pending.size() <= 0) {
                        break;
                    }
                    order = this.manager.pending.get(0);
                }
                // The head is not an insert, so it leaves the queue here and is handled alone
                // below.
                if (insert.size() == 0) {
                    this.manager.pending.remove(order);
                }
            } else {
                // The loop ends only once pending is seen empty. running is cleared under the same
                // lock, so an enqueue after this point posts a new drain.
                more = false;
                this.manager.running = false;
            }
            this.manager.readLock.unlock();
            if ((more && insert.size() > 0) || order != null) {
                try {
                    ArrayList<String> tables = null;
                    if (more && insert.size() > 0) {
                        if (this.manager.mObservers != null) {
                            tables = new ArrayList<>();
                        }
                        // One transaction for the whole batch: any failure rolls back every row,
                        // and because these orders already left pending, the batch is dropped and
                        // no observer hears of it.
                        this.manager.database.beginTransaction();
                        boolean transactionEnded = false;
                        try {
                            for (DbOrder ins : insert) {
                                if (!TextUtils.isEmpty(ins.sql)) {
                                    this.manager.database.execSQL(ins.sql);
                                }
                                if (this.manager.mObservers != null && !TextUtils.isEmpty(ins.tableName) && tables != null) {
                                    if (!tables.contains(ins.tableName)) {
                                        tables.add(ins.tableName);
                                    }
                                }
                            }
                            this.manager.database.setTransactionSuccessful();
                            this.manager.database.endTransaction();
                            transactionEnded = true;
                            // Observers run only after endTransaction, so they see committed rows,
                            // and each table is reported once however many rows it got.
                            if (this.manager.mObservers != null && tables.size() > 0) {
                                for (String name : tables) {
                                    TableObserver ob = this.manager.mObservers.get(name);
                                    if (ob != null) {
                                        ob.onTableChanged(name);
                                    }
                                }
                            }
                        } catch (Throwable th) {
                            // Guards against ending the transaction a second time when the failure
                            // came from an observer after commit.
                            if (!transactionEnded) {
                                try {
                                    this.manager.database.endTransaction();
                                } catch (Throwable ignored) {
                                }
                            }
                            th.printStackTrace();
                        }
                        insert.clear();
                    } else if (order != null) {
                        if (!TextUtils.isEmpty(order.sql) && order.type == OrderType.ALYDBOrderTypeQueryData) {
                            Cursor cursor = null;
                            try {
                                // The callback takes over the cursor and has to close it; without
                                // a callback it is closed here, and on an exception it is closed
                                // as well.
                                cursor = this.manager.database.rawQuery(order.sql, null);
                                ResultCursor resultCursor = new ResultCursor();
                                resultCursor.setCursor(cursor);
                                if (order.callback != null) {
                                    order.callback.onQueryResult(order, resultCursor);
                                } else if (cursor != null) {
                                    cursor.close();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                        } else if (order.type == OrderType.ALYDBOrderTypeExeVoidCall) {
                            // Runs the callback on the worker thread with the open database; no
                            // SQL is executed for this type.
                            if (order.callback != null) {
                                order.callback.onVoidCall(order, this.manager.database);
                            }
                        } else if (!TextUtils.isEmpty(order.sql) && (order.type == OrderType.ALYDBOrderTypeExeSql
                                || order.type == OrderType.ALYDBOrderTypeResetSendState
                                || order.type == OrderType.ALYDBOrderTypeDeleteData)) {
                            // Execution errors are swallowed, and the callback learns only whether
                            // execSQL succeeded.
                            boolean succeeded = false;
                            try {
                                this.manager.database.execSQL(order.sql);
                                succeeded = true;
                            } catch (Exception e) {
                            }
                            if (order.callback != null) {
                                order.callback.onExecResult(order, succeeded);
                            }
                        }
                    }
                } catch (Throwable th) {
                    // Any other failure is logged and the loop moves on to the next order.
                    th.printStackTrace();
                }
            }
        }
    }
}
