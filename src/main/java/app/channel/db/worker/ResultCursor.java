/*
 * Wraps an Android Cursor handed to query callbacks and gives null-tolerant reads. With no cursor,
 * lookups return null, -1 or the supplied default, and counts return 0. Reads by name resolve the
 * column with getColumnIndex and keep the default when the column is absent; reads by position
 * first check the index against the column count. The caller moves the cursor with moveToFirst and
 * moveToNext, tests the end with hasNext, and releases it with close2.
 */
package app.channel.db.worker;

import android.database.Cursor;

public class ResultCursor {
    private Cursor dataCursor;

    /**
     * Any error closes and drops the cursor, then is rethrown wrapped in a RuntimeException.
     */
    public boolean hasNext() {
        try {
            if (dataCursor == null || dataCursor.isClosed())
                return false;
            return !dataCursor.isAfterLast();
        } catch (Throwable ex) {
            close2();
            throw new RuntimeException(ex);
        }
    }

    public void moveToNext() {
        if (dataCursor != null) {
            dataCursor.moveToNext();
        }
    }

    public void moveToFirst() {
        if(dataCursor!=null) {
            dataCursor.moveToFirst();
        }
    }

    public int getColumnCount() {
        if (dataCursor != null) {
            return dataCursor.getColumnCount();
        }
        return 0;
    }

    public int getCount2() {
        if (dataCursor != null && !dataCursor.isClosed()) {
            return dataCursor.getCount();
        }
        return 0;
    }

    public String getStringByName(String field) {
        String result = null;
        if (dataCursor != null && field!=null) {
            int idx = dataCursor.getColumnIndex(field);
            if(idx>=0) {
                result = dataCursor.getString(idx);
            }
        }
        return result;
    }

    /**
     * defVal applies only when there is no cursor, field is null or the column does not exist, not
     * when the stored value itself is null.
     */
    public int getIntByNameOr(String field, int defVal) {
        int result = defVal;
        if (dataCursor != null && field!=null) {
            int idx = dataCursor.getColumnIndex(field);
            if(idx>=0) {
                result = dataCursor.getInt(idx);
            }
        }
        return result;
    }

    public int getIntByName(String field) {
        return getIntByNameOr(field, -1);
    }

    public long getLongByName(String field, long defVal) {
        long result = defVal;
        if (dataCursor != null && field!=null) {
            int idx = dataCursor.getColumnIndex(field);
            if(idx>=0) {
                result = dataCursor.getLong(idx);
            }
        }
        return result;
    }

    public String getStringAt(int idx) {
        String result = null;
        if (dataCursor != null) {
            // Positions outside 0 to columnCount-1 give null instead of throwing.
            if(idx>=0 && idx<dataCursor.getColumnCount()) {
                result = dataCursor.getString(idx);
            }
        }
        return result;
    }

    public int getIntAt(int idx) {
        return getIntAtOr(idx, -1);
    }

    public int getIntAtOr(int idx, int vOr) {
        int result = vOr;
        if (dataCursor != null) {
            if(idx>=0 && idx<dataCursor.getColumnCount()) {
                result = dataCursor.getInt(idx);
            }
        }
        return result;
    }

    public void setCursor(Cursor cursor) {
        this.dataCursor = cursor;
    }

    /**
     * Closes the cursor if still open, ignores close errors and always clears the reference, so
     * later reads behave as if no cursor was set.
     */
    public void close2() {
        if (dataCursor != null) {
            try {
                if (!dataCursor.isClosed()) {
                    dataCursor.close();
                }
            } catch (Exception ex) {

            } finally {
                dataCursor = null;
            }
        }
    }
}
