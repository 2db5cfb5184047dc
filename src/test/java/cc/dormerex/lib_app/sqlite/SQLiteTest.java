/*
 * Drives the CapacitorSQLite plugin through MainActivity as the page would. Before each test,
 * start clears recorded scripts, starts the activity and opens a database named shop, and db adds
 * that name to every call's options. The tests cover bound values, the quote-aware split and
 * rollback of multi-statement execute, closing, and the errors for missing or invalid names and
 * statements.
 */
package cc.dormerex.lib_app.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cc.dormerex.secretary.MainActivity;
import cc.dormerex.secretary.Page;
import cc.dormerex.secretary.ScriptRecorder;
import cc.dormerex.secretary.StartTest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class SQLiteTest {
    MainActivity main;

    @Before
    public void start() throws Exception {
        ScriptRecorder.SCRIPTS.clear();
        main = StartTest.startMain(null);
        // Every test relies on shop being open, so a failed open stops the test here.
        assertTrue(db("open", "{}").getBoolean("success"));
    }

    JSONObject db(String method, String options) throws Exception {
        // Parses the options, sets database to shop (replacing any value given) and serialises
        // them again, so tests write only the statement part.
        return Page.call(main, "CapacitorSQLite", method, new JSONObject(options).put("database", "shop").toString());
    }

    @Test
    public void openCreateInsertQueryClose() throws Exception {
        JSONObject create = db("execute", "{\"statements\":\"CREATE TABLE people (id INTEGER PRIMARY KEY, name TEXT, age INTEGER);\"}");
        assertTrue(create.getBoolean("success"));
        JSONObject insert = db("run", "{\"statement\":\"INSERT INTO people (name, age) VALUES (?, ?)\",\"values\":[\"O'Brien\",40]}");
        // The first insert into an empty table changes one row; id is an INTEGER PRIMARY KEY and
        // so aliases the rowid, which makes lastId 1.
        assertEquals(1, insert.getJSONObject("data").getJSONObject("changes").getInt("changes"));
        assertEquals(1, insert.getJSONObject("data").getJSONObject("changes").getInt("lastId"));
        db("run", "{\"statement\":\"INSERT INTO people (name, age) VALUES (?, ?)\",\"values\":[\"Li\",30]}");

        // Answer rows are objects keyed by column name; ORDER BY age puts Li (30) before O'Brien
        // (40), and the apostrophe survives because the value was bound.
        JSONArray rows = db("query", "{\"statement\":\"SELECT name, age FROM people WHERE age > ? ORDER BY age\",\"values\":[20]}")
                .getJSONObject("data").getJSONArray("values");
        assertEquals(2, rows.length());
        assertEquals("Li", rows.getJSONObject(0).getString("name"));
        assertEquals("O'Brien", rows.getJSONObject(1).getString("name"));
        assertEquals(40, rows.getJSONObject(1).getInt("age"));

        JSONObject bad = db("run", "{\"statement\":\"INSERT INTO nowhere VALUES (?)\",\"values\":[1]}");
        assertFalse(bad.getBoolean("success"));
        // SQLite's own error text is passed through in message.
        assertTrue(bad.getString("message").contains("no such table: nowhere"));
        assertTrue(db("close", "{}").getBoolean("success"));
        // After close, calls on shop are refused with a not-open message instead of opening the
        // database again.
        assertEquals("Database shop is not open", db("query", "{\"statement\":\"SELECT 1\"}").getString("message"));
    }

    @Test
    public void valuesAreBoundByTypeNeverSpliced() throws Exception {
        db("execute", "{\"statements\":\"CREATE TABLE t (v TEXT)\"}");
        String hostile = "x'); DROP TABLE t; --";
        // JSONObject.quote escapes the text only for the JSON payload. The exact string is found
        // again by an equality query, so it was stored and matched as a single text value.
        db("run", "{\"statement\":\"INSERT INTO t VALUES (?)\",\"values\":[" + JSONObject.quote(hostile) + "]}");
        JSONObject kept = db("query", "{\"statement\":\"SELECT v FROM t WHERE v = ?\",\"values\":[" + JSONObject.quote(hostile) + "]}");
        assertEquals(hostile, kept.getJSONObject("data").getJSONArray("values").getJSONObject(0).getString("v"));

        // typeof shows the storage class each JSON value binds as: 2 as integer, 1.5 as real, "2"
        // as text, null as null and true as integer.
        JSONObject types = db("query", "{\"statement\":\"SELECT typeof(?) a, typeof(?) b, typeof(?) c, typeof(?) d, typeof(?) e\","
                + "\"values\":[2, 1.5, \"2\", null, true]}").getJSONObject("data").getJSONArray("values").getJSONObject(0);
        assertEquals("integer real text null integer", types.getString("a") + " " + types.getString("b") + " "
                + types.getString("c") + " " + types.getString("d") + " " + types.getString("e"));
    }

    @Test
    public void executeSplitsOutsideQuotesAndRollsBackOnError() throws Exception {
        // The semicolon inside 'a;b' is not a split point, so three statements run; changes counts
        // only the two inserts, not the CREATE.
        JSONObject made = db("execute", "{\"statements\":\"CREATE TABLE t (v TEXT); INSERT INTO t VALUES ('a;b'); INSERT INTO t VALUES ('c')\"}");
        assertEquals(2, made.getJSONObject("data").getJSONObject("changes").getInt("changes"));
        // The second statement has an unclosed quote, so execute fails and the first insert of d
        // is rolled back, leaving only a;b and c.
        JSONObject failed = db("execute", "{\"statements\":\"INSERT INTO t VALUES ('d'); INSERT INTO t VALUES ('e\"}");
        assertFalse(failed.getBoolean("success"));
        JSONArray rows = db("query", "{\"statement\":\"SELECT v FROM t ORDER BY v\"}").getJSONObject("data").getJSONArray("values");
        assertEquals("[{\"v\":\"a;b\"},{\"v\":\"c\"}]", rows.toString());
    }

    @Test
    public void missingOrUnsafeNamesAndStatementsAnswerErrors() throws Exception {
        // Name checks come before the open check: a missing name and a name with a path part such
        // as ../x are refused with different messages.
        assertEquals("Must provide a database name", Page.call(main, "CapacitorSQLite", "query", "{\"statement\":\"SELECT 1\"}").getString("message"));
        assertEquals("Must provide a valid database name", Page.call(main, "CapacitorSQLite", "open", "{\"database\":\"../x\"}").getString("message"));
        // On an open database, run without statement and execute without statements each name the
        // missing option.
        assertEquals("Must provide a statement", db("run", "{}").getString("message"));
        assertEquals("Must provide statements", db("execute", "{}").getString("message"));
    }
}
