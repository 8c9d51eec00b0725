/*
 * Static helpers around SQLiteDatabase for queries, inserts, deletes, updates and raw statements.
 * Each helper catches any Throwable, logs the SQL, table and arguments through Log, and returns a
 * sentinel instead of throwing: a null cursor, false, 0 or -1. Overloads without bindArgs forward
 * null, which is then replaced by the empty sBindArgs. exist and scale are built on select and
 * close the cursor they open, while callers of select itself own the returned cursor and must
 * close it.
 */
package com.prilania.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.prilania.common.KMArrays;
import com.prilania.common.KMLog;
import com.prilania.common.KMTime;

public class KMSQLite {
    public static final KMLog Log = KMLog.getLog("KMSQLite");
    public static final KMTime.TimeFormat timeFormat = KMTime.TimeFormat.Second;

    /**
     * Zero-length argument array passed to SQLite whenever a caller gives null bindArgs, so the
     * statement runs with no bound parameters.
     */
    static final String[] sBindArgs = new String[0];

    public static Cursor select(final SQLiteDatabase db, final String sql) {
        return select(db, sql, null);
    }

    /**
     * 执行查询
     * @param db 数据库
     * @param sql 查询语句
     * @param bindArgs 参数
     * @return 查询结果, 失败时为null
     */
    public static Cursor select(final SQLiteDatabase db, final String sql, final String[] bindArgs) {
        // Stays null if rawQuery throws, so callers must null-check before use and close any
        // non-null cursor.
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, (null == bindArgs) ? sBindArgs : bindArgs);
        } catch (Throwable e) {
            Log.e("", "KMSQLite.select() failed, sql: %s, args: %s. Reason: %s",
                    sql, KMArrays.toString(bindArgs), e.toString());
        }
        return cursor;
    }

    public static boolean exist(final SQLiteDatabase db, final String sql) {
        return exist(db, sql, null);
    }

    public static boolean exist(final SQLiteDatabase db, final String sql, final String[] bindArgs) {
        Cursor cursor = select(db, sql, bindArgs);
        try {
            // A null cursor from a failed query yields false, the same result as a query with no
            // rows.
            return (null != cursor) && !isEmpty(cursor);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    public static boolean isEmpty(final Cursor cursor) {
        // Only meaningful for a cursor that has not been moved yet: with zero rows its initial
        // position is both before the first row and after the last, while with one or more rows
        // isAfterLast is false.
        return (null == cursor) || (cursor.isBeforeFirst() && cursor.isAfterLast());
    }

    public static int scale(final SQLiteDatabase db, final String sql) {
        return scale(db, sql, null);
    }

    public static int scale(final SQLiteDatabase db, final String sql, final String[] bindArgs) {
        // Stays 0 when the query fails, returns no rows or getInt throws, so 0 cannot tell those
        // cases from a real zero. For example, "SELECT COUNT(*) FROM t" on a table of 3 rows
        // returns 3 from column 0 of the first row.
        int resCnt = 0;
        Cursor cursor = select(db, sql, bindArgs);
        if (null != cursor) {
            try {
                if (cursor.moveToNext()) {
                    resCnt = cursor.getInt(0);
                }
            } catch (Throwable e) {
                Log.e("", "KMSQLite.scale() failed, sql: %s, args: %s. Reason: %s",
                        sql, KMArrays.toString(bindArgs), e.toString());
            } finally {
                cursor.close();
            }
        }
        return resCnt;
    }

    /**
     * 插入数据
     *
     * @param db        数据库
     * @param tableName 表名
     * @param values    内容
     * @return true则成功, false则失败
     */
    public static boolean insert(final SQLiteDatabase db, final String tableName, ContentValues values) {
        boolean ok = false;
        try {
            long lineId = db.insert(tableName, null, values);
            // SQLiteDatabase.insert returns the new row id, or -1 on error; any id above 0 counts
            // as success.
            ok = (lineId > 0);
        } catch (Throwable e) {
            Log.e("", "KMSQLite.insert(%s) failed, values: %s. Reason: %s",
                    tableName, values.toString(), e.toString());
        }
        return ok;
    }

    public static int delete(final SQLiteDatabase db, final String tableName, final String where) {
        return delete(db, tableName, where, null);
    }

    /**
     * 删除数据
     *
     * @param db        数据库
     * @param tableName 表名
     * @param where     满足的条件
     * @param bindArgs  sql参数
     * @return -1表示失败, 否则表示命中的数据量
     */
    public static int delete(final SQLiteDatabase db, final String tableName,
                             final String where, final String[] bindArgs) {
        int hitCnt = -1;
        try {
            // An empty or null where becomes "1", which matches every row, so the whole table is
            // deleted and its row count returned; -1 is kept only when an exception is caught.
            hitCnt = db.delete(tableName, TextUtils.isEmpty(where) ? "1" : where, (null == bindArgs) ? sBindArgs : bindArgs);
        } catch (Throwable e) {
            Log.e("", "KMSQLite.delete(%s) failed, where: %s, args: %s. Reason: %s",
                    tableName, where, KMArrays.toString(bindArgs), e.toString());
        }
        return hitCnt;
    }

    public static int update(final SQLiteDatabase db, final String tableName,
                             final ContentValues values, final String where) {
        return update(db, tableName, values, where, null);
    }

    /**
     * 更新数据
     *
     * @param db        数据库
     * @param tableName 表名
     * @param values    内容
     * @param where     条件
     * @param bindArgs  sql参数
     * @return -1表示失败, 否则表示命中的数据量
     */
    public static int update(final SQLiteDatabase db, final String tableName,
                             ContentValues values, final String where, final String[] bindArgs) {
        int hitCnt = -1;
        try {
            // Same where rule as delete: an empty condition updates every row, and the result is
            // the number of rows changed, or -1 on an exception.
            hitCnt = db.update(tableName, values, TextUtils.isEmpty(where) ? "1" : where, (null == bindArgs) ? sBindArgs : bindArgs);
        } catch (Throwable e) {
            Log.e("", "KMSQLite.update(%s) failed, values: %s, where: %s, args: %s. Reason: %s",
                    tableName, values.toString(), where, KMArrays.toString(bindArgs), e.toString());
        }
        return hitCnt;
    }

    public static boolean schema(final SQLiteDatabase db, final String sql) {
        return schema(db, sql, null);
    }

    /**
     * 执行schema语句
     *
     * @param db       数据库
     * @param sql 语句, 如： UPDATE alarms SET enabled=1 WHERE hour=23 AND minute=55
     * @param bindArgs sql参数
     * @return true则成功, false则失败
     */
    public static boolean schema(final SQLiteDatabase db, final String sql, final Object[] bindArgs) {
        boolean ok = false;
        try {
            // execSQL returns nothing, so success here means only that no exception was thrown;
            // bindArgs may hold any objects, not just strings.
            db.execSQL(sql, (null == bindArgs) ? sBindArgs : bindArgs);
            ok = true;
        } catch (Throwable e) {
            Log.e("", "KMSQLite.schema() failed, sql: %s, args: %s. Reason: %s",
                    sql, KMArrays.toString(bindArgs), e.toString());
        }
        return ok;
    }
}
