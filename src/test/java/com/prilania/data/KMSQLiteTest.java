/*
 * Runs KMSQLite's insert, select, exist, scale, update, delete and schema helpers against an
 * in-memory SQLite database. The database is created and given a printer table before each test
 * and closed after it. The first test takes rows through a full insert, query, update and delete
 * cycle and checks the sums and counts. The second checks that each helper reports a failed
 * statement through its return value (null, false, 0 or -1) rather than by throwing.
 */
package com.prilania.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KMSQLiteTest {
    private SQLiteDatabase db;

    @Before
    public void open() {
        // A null path gives a fresh in-memory database, so no test sees another's rows.
        db = SQLiteDatabase.create(null);
        assertTrue(KMSQLite.schema(db, "CREATE TABLE printer (name TEXT, address TEXT, copies INTEGER)"));
    }

    @After
    public void close() {
        db.close();
    }

    private static ContentValues printer(String name, String address, int copies) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("address", address);
        values.put("copies", copies);
        return values;
    }

    @Test
    public void insertSelectUpdateDeleteOnARealDatabase() {
        assertTrue(KMSQLite.insert(db, "printer", printer("T20-A", "00:11:22:33:44:55", 1)));
        assertTrue(KMSQLite.insert(db, "printer", printer("T10-B", "00:11:22:33:44:66", 2)));

        assertTrue(KMSQLite.exist(db, "SELECT * FROM printer WHERE name = ?", new String[]{"T20-A"}));
        assertFalse(KMSQLite.exist(db, "SELECT * FROM printer WHERE name = ?", new String[]{"D10"}));
        // scale reads a single number from the query: the two inserts give 1 + 2 = 3 copies.
        assertEquals(3, KMSQLite.scale(db, "SELECT SUM(copies) FROM printer"));

        ContentValues copies = new ContentValues();
        copies.put("copies", 5);
        // update returns the number of rows changed, and only the T10-B row matches.
        assertEquals(1, KMSQLite.update(db, "printer", copies, "name = ?", new String[]{"T10-B"}));
        // After the update T10-B holds 5, so the sum is 1 + 5 = 6.
        assertEquals(6, KMSQLite.scale(db, "SELECT SUM(copies) FROM printer"));

        // An empty condition matches every row.
        assertEquals(2, KMSQLite.delete(db, "printer", ""));
        assertEquals(0, KMSQLite.scale(db, "SELECT COUNT(*) FROM printer"));
    }

    @Test
    public void failuresAreReportedNotThrown() {
        assertNull(KMSQLite.select(db, "SELECT * FROM missing_table"));
        assertFalse(KMSQLite.exist(db, "SELECT * FROM missing_table"));
        // On a failing query scale gives 0, the same value COUNT(*) gives on an empty table, so 0
        // alone does not signal an error.
        assertEquals(0, KMSQLite.scale(db, "SELECT * FROM missing_table"));
        assertFalse(KMSQLite.insert(db, "missing_table", printer("T20", "", 1)));
        // delete and update return -1 on error, which keeps it apart from 0 rows affected.
        assertEquals(-1, KMSQLite.delete(db, "missing_table", null));
        assertEquals(-1, KMSQLite.update(db, "missing_table", printer("T20", "", 1), null));
        assertFalse(KMSQLite.schema(db, "NOT SQL"));
    }
}
