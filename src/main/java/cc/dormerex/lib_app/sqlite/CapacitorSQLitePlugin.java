/*
 * Keeps one SQLiteDatabase per name the page opens, so every other method must name a database
 * that open has stored; databaseOf answers the call with an error otherwise. execute splits a
 * script and runs it in one transaction, run compiles one statement, and query builds rows through
 * a cursor factory, with run and query binding the page's values in order. Change counts are the
 * difference in total_changes() before and after, wrapped by changes, and handleOnDestroy closes
 * whatever is still open.
 */
package cc.dormerex.lib_app.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;
import android.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.annotation.Keep;
import app.files.PathSafety;
import cc.dormerex.lib_webview.JsonParams;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

/**
 * Named databases ({database}SQLite.db in the app's database directory) in the shape of
 * @capacitor-community/sqlite: open, execute (statements separated by ';', in one transaction),
 * run (one statement with values), query (values; rows as objects), close. Values are always
 * bound as parameters.
 */
@CapacitorPlugin(name = "CapacitorSQLite")
@Keep
public class CapacitorSQLitePlugin extends Plugin {
    /**
     * Keyed by the name the page passed, so opening the same name again reuses the connection.
     */
    public final Map<String, SQLiteDatabase> databases = new HashMap<>();

    @Keep
    @PluginMethod()
    public void open(PluginCall call) {
        String name = call.getString("database");
        // The name becomes part of a file name, so it is refused unless PathSafety.isSafeFileName
        // accepts it.
        if (name == null || !PathSafety.isSafeFileName(name)) {
            call.sendError("Must provide a valid database name");
            return;
        }
        if (!databases.containsKey(name)) {
            // Example: "notes" opens notesSQLite.db, creating it if absent.
            databases.put(name, getContext().openOrCreateDatabase(name + "SQLite.db", Context.MODE_PRIVATE, null));
        }
        call.success();
    }

    @Keep
    @PluginMethod()
    public void close(PluginCall call) {
        SQLiteDatabase db = databaseOf(call);
        // databaseOf has already answered the call when it returns null, so this method and the
        // others just return.
        if (db == null) return;
        db.close();
        databases.remove(call.getString("database"));
        call.success();
    }

    @Keep
    @PluginMethod()
    public void execute(PluginCall call) {
        SQLiteDatabase db = databaseOf(call);
        String statements = call.getString("statements");
        if (db == null) return;
        if (statements == null) {
            call.sendError("Must provide statements");
            return;
        }
        long before = totalChanges(db);
        db.beginTransaction();
        try {
            for (String statement : split(statements)) {
                db.execSQL(statement);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            call.sendErrorWithException("Execute failed: " + e.getMessage(), e);
            // Returning from catch still runs finally, and since setTransactionSuccessful was not
            // reached, endTransaction rolls back every statement of the script.
            return;
        } finally {
            db.endTransaction();
        }
        // total_changes counts rows changed on this connection since it opened; e.g. 10 before and
        // 13 after reports 3.
        call.successWithData(changes(totalChanges(db) - before, null));
    }

    @Keep
    @PluginMethod()
    public void run(PluginCall call) {
        SQLiteDatabase db = databaseOf(call);
        String statement = call.getString("statement");
        if (db == null) return;
        if (statement == null) {
            call.sendError("Must provide a statement");
            return;
        }
        long before = totalChanges(db);
        try (SQLiteStatement program = db.compileStatement(statement)) {
            bind(program, call.getArray("values"));
            program.execute();
        } catch (Exception e) {
            call.sendErrorWithException("Run failed: " + e.getMessage(), e);
            return;
        }
        // last_insert_rowid is the rowid of the latest successful insert on this connection, so
        // after an UPDATE it reports an earlier insert.
        call.successWithData(changes(totalChanges(db) - before,
                DatabaseUtils.longForQuery(db, "SELECT last_insert_rowid()", null)));
    }

    @Keep
    @PluginMethod()
    public void query(PluginCall call) {
        SQLiteDatabase db = databaseOf(call);
        String statement = call.getString("statement");
        if (db == null) return;
        if (statement == null) {
            call.sendError("Must provide a statement");
            return;
        }
        JSONArray values = call.getArray("values");
        JSONArray rows = new JSONArray();
        // The factory receives the compiled query before the cursor exists, which lets numbers and
        // nulls be bound; rawQuery's selection arguments take strings only.
        try (Cursor cursor = db.rawQueryWithFactory((database, driver, table, query) -> {
            bind(query, values);
            return new SQLiteCursor(driver, table, query);
        }, statement, null, null)) {
            while (cursor.moveToNext()) {
                JsonParams row = new JsonParams();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Each row becomes an object keyed by column name, with values converted by
                    // valueOf.
                    row.put(cursor.getColumnName(i), valueOf(cursor, i));
                }
                rows.put(row);
            }
        } catch (Exception e) {
            call.sendErrorWithException("Query failed: " + e.getMessage(), e);
            return;
        }
        call.successWithData(new JsonParams().put("values", rows));
    }

    @Override
    public void handleOnDestroy() {
        for (SQLiteDatabase db : databases.values()) {
            db.close();
        }
        // Clearing the map makes any later call report its database as not open.
        databases.clear();
    }

    /**
     * The open database the call names, or null once an error has answered.
     */
    public final SQLiteDatabase databaseOf(PluginCall call) {
        String name = call.getString("database");
        SQLiteDatabase db = name == null ? null : databases.get(name);
        if (db == null) {
            call.sendError(name == null ? "Must provide a database name" : "Database " + name + " is not open");
        }
        return db;
    }

    public static void bind(SQLiteProgram program, JSONArray values) {
        // SQLite parameters are numbered from 1, so values [5, "a"] fill the first ? with 5 and
        // the second with 'a'.
        for (int i = 0; i < values.length(); i++) {
            Object value = values.opt(i);
            if (value == null || value == JSONObject.NULL) {
                program.bindNull(i + 1);
            } else if (value instanceof Integer || value instanceof Long) {
                program.bindLong(i + 1, ((Number) value).longValue());
            } else if (value instanceof Number) {
                program.bindDouble(i + 1, ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                program.bindLong(i + 1, (Boolean) value ? 1 : 0);
            } else {
                program.bindString(i + 1, value.toString());
            }
        }
    }

    public static Object valueOf(Cursor cursor, int i) {
        switch (cursor.getType(i)) {
            case Cursor.FIELD_TYPE_NULL:
                return JSONObject.NULL;
            case Cursor.FIELD_TYPE_INTEGER:
                return cursor.getLong(i);
            case Cursor.FIELD_TYPE_FLOAT:
                return cursor.getDouble(i);
            case Cursor.FIELD_TYPE_BLOB:
                // Blobs have no JSON form, so they are sent as Base64 without line breaks.
                return Base64.encodeToString(cursor.getBlob(i), Base64.NO_WRAP);
            default:
                return cursor.getString(i);
        }
    }

    /**
     * The statements of a script: split at each ';' outside quotes, blanks dropped. A trigger body
     * holding ';' must go through run instead.
     */
    public static List<String> split(String script) {
        List<String> statements = new ArrayList<>();
        char quote = 0;
        int start = 0;
        for (int i = 0; i < script.length(); i++) {
            char c = script.charAt(i);
            // Inside quotes every character is skipped until the same quote closes it; a doubled
            // quote as in 'it''s' closes and reopens at once, so the string is still treated as
            // one.
            if (quote != 0) {
                if (c == quote) quote = 0;
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == ';') {
                // Example: "CREATE TABLE t(a); INSERT INTO t VALUES('x;y');" gives two statements,
                // the ';' inside 'x;y' being kept.
                String statement = script.substring(start, i).trim();
                if (!statement.isEmpty()) statements.add(statement);
                start = i + 1;
            }
        }
        // Text after the last ';' counts as a statement when not blank, so a final ';' is
        // optional.
        if (!script.substring(start).trim().isEmpty()) statements.add(script.substring(start).trim());
        return statements;
    }

    public static long totalChanges(SQLiteDatabase db) {
        return DatabaseUtils.longForQuery(db, "SELECT total_changes()", null);
    }

    /**
     * Wraps the counts one level deeper: 3 changes with lastId 8 gives {changes: {changes: 3,
     * lastId: 8}}; execute passes null, so its answer has no lastId.
     */
    public static JsonParams changes(long changes, Long lastId) {
        JsonParams result = new JsonParams().put("changes", changes);
        if (lastId != null) {
            result.put("lastId", lastId);
        }
        return new JsonParams().put("changes", result);
    }
}
