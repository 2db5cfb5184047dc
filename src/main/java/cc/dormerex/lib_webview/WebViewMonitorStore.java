/*
 * Persists WebView monitor events as pairs of files under the app's files directory: a plain-text
 * .log and a JSON manifest sharing one generated id. createRecord writes both files. listRecords
 * scans the manifests, replaces unreadable ones with fresh records after moving their files aside,
 * and returns unreported records oldest first. markAttempt and markReported rewrite a manifest and
 * append to its log, and readLogChunks returns the log, cut to head and tail when long. The files
 * are the shared state, and public operations catch every Throwable instead of throwing.
 */
package cc.dormerex.lib_webview;

import android.content.Context;

import io.sentry.instrumentation.file.SentryFileInputStream;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public abstract class WebViewMonitorStore {

    /**
     * Immutable snapshot of a manifest as created or read; after markReported the file says
     * reported=true but an existing instance still holds false, and only listing again reflects
     * the change.
     */
    public static final class MonitorRecord {
        public final String id;
        public final String eventName;
        public final String reason;
        public final boolean privacyAgreedAtDetection;
        public final boolean preRequestAllowed;
        public final boolean reported;
        /**
         * Comes from the manifest's log_file entry, or is derived from the manifest name when that
         * entry is empty.
         */
        public final File logFile;
        public final File manifestFile;

        public MonitorRecord(String id, String eventName, String reason, boolean privacyAgreedAtDetection, boolean preRequestAllowed, boolean reported, File logFile, File manifestFile) {
            this.id = id;
            this.eventName = eventName;
            this.reason = reason;
            this.privacyAgreedAtDetection = privacyAgreedAtDetection;
            this.preRequestAllowed = preRequestAllowed;
            this.reported = reported;
            this.logFile = logFile;
            this.manifestFile = manifestFile;
        }
    }

    /**
     * The label is "full", "head" or "tail"; totalLength is the whole log's character count when
     * truncated and the content length otherwise.
     */
    public static final class LogChunk {
        public final String label;
        public final String content;
        public final int totalLength;
        public final boolean truncated;

        public LogChunk(String label, String content, int totalLength, boolean truncated) {
            this.label = label;
            this.content = content;
            this.totalLength = totalLength;
            this.truncated = truncated;
        }
    }

    /**
     * Holds the last characters of a file plus the count of every character read, which can exceed
     * text.length().
     */
    public static final class LogTail {
        public final String text;
        public final int totalChars;

        public LogTail(String text, int totalChars) {
            this.text = text;
            this.totalChars = totalChars;
        }
    }

    public static MonitorRecord createRecord(Context context, String eventName, String reason, boolean privacyAgreedAtDetection, boolean preRequestAllowed, List<String> logs, JSONObject extraContexts) {
        try {
            File dir = getMonitorDir(context);
            // Returns null without writing anything if the directory cannot be created.
            if (!ensureDirectory(dir)) {
                return null;
            }

            String id = createRecordId();
            // Both names share the id, which is what lets logFileFor map a manifest back to its
            // log.
            File logFile = new File(dir, "webview-monitor-" + id + ".log");
            File manifestFile = new File(dir, "webview-monitor-" + id + ".json");
            long createdAtMs = System.currentTimeMillis();

            JSONObject manifest = new JSONObject();
            manifest.put("id", id);
            manifest.put("event_name", nonNull(eventName));
            manifest.put("reason", nonNull(reason));
            manifest.put("created_at_ms", createdAtMs);
            manifest.put("privacy_agreed_at_detection", privacyAgreedAtDetection);
            manifest.put("pre_privacy_allowed", preRequestAllowed);
            manifest.put("reported", false);
            manifest.put("log_file", logFile.getAbsolutePath());
            manifest.put("manifest_file", manifestFile.getAbsolutePath());
            if (extraContexts != null) {
                // Stored as a nested JSON object in the manifest and as its toString() form in the
                // log header.
                manifest.put("extras", extraContexts);
            }

            // The log is written before the manifest, so a failure on the log leaves no manifest
            // and the record is never listed; reported starts false so listRecords returns it.
            writeFile(logFile, buildLogContent(id, eventName, reason, privacyAgreedAtDetection, preRequestAllowed, createdAtMs, logs, extraContexts), false);
            writeFile(manifestFile, manifest.toString(2), false);
            return new MonitorRecord(id, nonNull(eventName), nonNull(reason), privacyAgreedAtDetection, preRequestAllowed, false, logFile, manifestFile);
        } catch (Throwable throwable) {
            logFailure("create record failed", throwable);
            return null;
        }
    }

    public static void appendLog(MonitorRecord record, String line) {
        if (record == null) {
            return;
        }
        try {
            File logFile = record.logFile;
            if (logFile != null) {
                // Appends in UTF-8 with a trailing newline; a null line becomes an empty line, and
                // failures are only logged.
                writeFile(logFile, nonNull(line) + "\n", true);
            }
        } catch (Throwable throwable) {
            logFailure("append log failed", throwable);
        }
    }

    public static List<MonitorRecord> listRecords(Context context) {
        List<MonitorRecord> records = new ArrayList<MonitorRecord>();
        try {
            File dir = getMonitorDir(context);
            if (!dir.exists()) {
                return records;
            }

            File[] manifestFiles = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Only names ending in .json are manifests; logs end in .log and quarantined
                    // files in .bad or .bad plus a suffix, so neither is parsed here.
                    return name != null && name.endsWith(".json");
                }
            });
            if (manifestFiles == null) {
                return records;
            }

            for (File manifestFile : manifestFiles) {
                MonitorRecord record = readRecord(manifestFile);
                if (record == null) {
                    // A manifest that cannot be parsed is replaced by a new record describing the
                    // corruption, and that new record is what gets returned in its place.
                    record = recoverCorrupted(context, manifestFile);
                }
                // Reported records are skipped, but their files stay on disk.
                if (record != null && !record.reported) {
                    records.add(record);
                }
            }
            // Oldest manifest first.
            Collections.sort(records, new Comparator<MonitorRecord>() {
                @Override
                public int compare(MonitorRecord first, MonitorRecord second) {
                    // The long difference is reduced to its sign instead of cast to int, which
                    // could overflow and flip the order; markAttempt rewrites the manifest, so a
                    // record just attempted sorts after untouched ones.
                    long lastModifiedDiff = first.manifestFile.lastModified() - second.manifestFile.lastModified();
                    if (lastModifiedDiff == 0L) {
                        return 0;
                    }
                    return lastModifiedDiff < 0L ? -1 : 1;
                }
            });
        } catch (Throwable throwable) {
            // On failure the records gathered so far are returned, possibly unsorted.
            logFailure("list records failed", throwable);
        }
        return records;
    }

    public static boolean hasSuccessfulAttempt(MonitorRecord record) {
        try {
            if (record == null || record.manifestFile == null || !record.manifestFile.exists()) {
                return false;
            }
            JSONObject manifest = readJson(record.manifestFile);
            if (manifest == null) {
                return false;
            }
            // Reads the id stored by markAttempt, not the one stored by markReported.
            return hasValidEventId(manifest.optString("last_attempt_sentry_event_id", ""));
        } catch (Throwable throwable) {
            logFailure("check successful attempt failed", throwable);
            return false;
        }
    }

    // True when the comma-separated list holds at least one non-empty, non-zero event id.
    public static boolean hasValidEventId(String eventIds) {
        String ids = nonNull(eventIds);
        if (ids.isEmpty()) {
            return false;
        }
        // Example: " , abc" splits into " " and " abc"; the first trims to empty and is skipped,
        // the second trims to "abc", so the result is true.
        String[] idArray = ids.split(",");
        for (String id : idArray) {
            String value = nonNull(id).trim();
            if (!value.isEmpty() && !"00000000000000000000000000000000".equals(value)) {
                return true;
            }
        }
        return false;
    }

    public static boolean markAttempt(MonitorRecord record, String eventName, String sentryEventId, boolean privacyAgreedAtSend) {
        try {
            if (record == null || record.manifestFile == null || !record.manifestFile.exists()) {
                return false;
            }
            JSONObject manifest = readJson(record.manifestFile);
            if (manifest == null) {
                return false;
            }
            // A missing count reads as 0, so the first attempt stores 1.
            int count = manifest.optInt("attempt_count", 0) + 1;
            manifest.put("attempt_count", count);
            manifest.put("last_attempt_at_ms", System.currentTimeMillis());
            manifest.put("last_attempt_event_name", nonNull(eventName));
            manifest.put("last_attempt_sentry_event_id", nonNull(sentryEventId));
            manifest.put("last_attempt_privacy_agreed", privacyAgreedAtSend);
            // The manifest is rewritten whole with all earlier keys kept; the log line after it is
            // best effort, since appendLog swallows its own failures and true is still returned.
            writeFile(record.manifestFile, manifest.toString(2), false);
            appendLog(record, "attempt_count=" + count
                    + " event_name=" + nonNull(eventName)
                    + " sentry_event_id=" + nonNull(sentryEventId)
                    + " privacy_agreed=" + privacyAgreedAtSend);
            return true;
        } catch (Throwable throwable) {
            logFailure("mark attempt failed", throwable);
            return false;
        }
    }

    public static boolean markReported(MonitorRecord record, String sentryEventId) {
        try {
            if (record == null || record.manifestFile == null || !record.manifestFile.exists()) {
                return false;
            }
            JSONObject manifest = readJson(record.manifestFile);
            if (manifest == null) {
                return false;
            }
            // Once reported is true, listRecords skips this record on later scans.
            manifest.put("reported", true);
            manifest.put("reported_at_ms", System.currentTimeMillis());
            manifest.put("sentry_event_id", nonNull(sentryEventId));
            writeFile(record.manifestFile, manifest.toString(2), false);
            appendLog(record, "reported=true sentry_event_id=" + nonNull(sentryEventId));
            return true;
        } catch (Throwable throwable) {
            logFailure("mark reported failed", throwable);
            return false;
        }
    }

    // Returns the whole log when short, otherwise its head and tail.
    public static List<LogChunk> readLogChunks(MonitorRecord record) {
        List<LogChunk> chunks = new ArrayList<LogChunk>();
        try {
            if (record == null || record.logFile == null || !record.logFile.exists()) {
                // A missing log still yields one empty "full" chunk, so callers get at least one
                // entry unless reading fails.
                chunks.add(new LogChunk("full", "", 0, false));
                return chunks;
            }

            // Reading one character past the limit shows whether the log exceeds 2000 without
            // loading it all. Example: a 1500-char log gives one "full" chunk of length 1500; a
            // 5000-char log gives head = first 2000 and tail = last 2000, both with totalLength
            // 5000.
            String firstChunk = readText(record.logFile, 2001);
            if (firstChunk.length() <= 2000) {
                chunks.add(new LogChunk("full", firstChunk, firstChunk.length(), false));
                return chunks;
            }

            LogTail tail = readTail(record.logFile, 2000);
            // readTail counts the whole file, so it normally supplies the total; the max keeps the
            // count at least as large as what the head read returned.
            int totalChars = Math.max(firstChunk.length(), tail.totalChars);
            chunks.add(new LogChunk("head", firstChunk.substring(0, 2000), totalChars, true));
            chunks.add(new LogChunk("tail", tail.text, totalChars, true));
            return chunks;
        } catch (Throwable throwable) {
            logFailure("read log chunks failed", throwable);
        }
        return chunks;
    }

    public static JSONObject readJson(File file) {
        try {
            // Reads at most 32000 characters; a larger manifest is cut off, fails to parse and
            // yields null, just like an empty or broken file.
            String text = readText(file, 32000);
            if (text.isEmpty()) {
                return null;
            }
            return new JSONObject(text);
        } catch (Throwable throwable) {
            logFailure("read json failed", throwable);
            return null;
        }
    }

    public static File getMonitorDir(Context context) {
        // Sits in the app-private files directory; writers create it through ensureDirectory
        // first.
        return new File(context.getFilesDir(), "webview-monitor");
    }

    public static MonitorRecord readRecord(File manifestFile) {
        try {
            JSONObject manifest = readJson(manifestFile);
            if (manifest == null) {
                return null;
            }
            String logPath = manifest.optString("log_file", "");
            // Missing keys fall back to empty strings and false, so a parseable manifest always
            // yields a record; only a parse failure returns null.
            File logFile = logPath.isEmpty() ? logFileFor(manifestFile) : new File(logPath);
            return new MonitorRecord(
                    manifest.optString("id", ""),
                    manifest.optString("event_name", ""),
                    manifest.optString("reason", ""),
                    manifest.optBoolean("privacy_agreed_at_detection", false),
                    manifest.optBoolean("pre_privacy_allowed", false),
                    manifest.optBoolean("reported", false),
                    logFile,
                    manifestFile
            );
        } catch (Throwable throwable) {
            logFailure("read record failed", throwable);
            return null;
        }
    }

    // Moves an unreadable manifest and its log aside and creates a record describing the loss.
    public static MonitorRecord recoverCorrupted(Context context, File corruptedManifestFile) {
        try {
            // Returns null without touching anything if the manifest is already gone.
            if (context == null || corruptedManifestFile == null || !corruptedManifestFile.exists()) {
                return null;
            }

            // The log path is derived from the manifest's name, because the log_file entry inside
            // the manifest cannot be read.
            File corruptedLogFile = logFileFor(corruptedManifestFile);
            File badManifestFile = quarantineFile(corruptedManifestFile);
            // If the manifest cannot be renamed, nothing else changes, and the same file is tried
            // again on the next listRecords.
            if (badManifestFile == null) {
                return null;
            }
            // A missing log or a failed rename gives null, recorded below as an empty name.
            File badLogFile = quarantineFile(corruptedLogFile);

            List<String> lines = new ArrayList<String>();
            lines.add("corrupted_manifest_name=" + nonNull(corruptedManifestFile.getName()));
            lines.add("corrupted_manifest_bad_name=" + badManifestFile.getName());
            lines.add("corrupted_log_bad_name=" + (badLogFile == null ? "" : badLogFile.getName()));

            JSONObject extras = new JSONObject();
            extras.put("corrupted_manifest_name", nonNull(corruptedManifestFile.getName()));
            extras.put("corrupted_manifest_bad_name", badManifestFile.getName());
            extras.put("corrupted_log_bad_name", badLogFile == null ? "" : badLogFile.getName());
            extras.put("recovered_at_ms", System.currentTimeMillis());

            // The replacement record gets a new id and new files, so the quarantined originals are
            // never parsed again.
            return createRecord(
                    context,
                    "[PFBoss-WebView-Monitor] local-record-corrupted",
                    "local manifest was unreadable, old files were quarantined",
                    false,
                    true,
                    lines,
                    extras
            );
        } catch (Throwable throwable) {
            logFailure("recover corrupted record failed", throwable);
            return null;
        }
    }

    public static File logFileFor(File manifestFile) {
        String name = manifestFile.getName();
        // Example: "webview-monitor-X.json" becomes "webview-monitor-X.log"; a name without .json
        // is returned unchanged.
        String logName = name.endsWith(".json") ? name.substring(0, name.length() - 5) + ".log" : name;
        return new File(manifestFile.getParentFile(), logName);
    }

    public static String buildLogContent(String id, String eventName, String reason, boolean privacyAgreedAtDetection, boolean preRequestAllowed, long createdAtMs, List<String> logs, JSONObject extraContexts) {
        // Produces key=value header lines, an optional extras line, then "logs:" and one line per
        // entry, with null values printed as empty.
        StringBuilder builder = new StringBuilder();
        builder.append("id=").append(nonNull(id)).append('\n');
        builder.append("event_name=").append(nonNull(eventName)).append('\n');
        builder.append("reason=").append(nonNull(reason)).append('\n');
        builder.append("created_at_ms=").append(createdAtMs).append('\n');
        builder.append("privacy_agreed_at_detection=").append(privacyAgreedAtDetection).append('\n');
        builder.append("pre_privacy_allowed=").append(preRequestAllowed).append('\n');
        if (extraContexts != null) {
            builder.append("extras=").append(extraContexts.toString()).append('\n');
        }
        builder.append("logs:\n");
        if (logs != null) {
            for (String line : logs) {
                builder.append(nonNull(line)).append('\n');
            }
        }
        return builder.toString();
    }

    public static boolean ensureDirectory(File dir) {
        try {
            // mkdirs also creates missing parents; false means the directory neither existed nor
            // could be created.
            return dir.exists() || dir.mkdirs();
        } catch (Throwable throwable) {
            logFailure("ensure dir failed", throwable);
            return false;
        }
    }

    // Renames the file to a free "*.bad" name; returns null when that fails.
    public static File quarantineFile(File file) {
        try {
            if (file == null || !file.exists()) {
                return null;
            }
            File dir = file.getParentFile();
            if (dir == null) {
                return null;
            }
            String baseName = nonNull(file.getName());
            // "a.json" becomes "a.json.bad"; a name already ending in .bad keeps it rather than
            // doubling it.
            if (!baseName.endsWith(".bad")) {
                baseName = baseName + ".bad";
            }
            File target = uniqueFile(dir, baseName);
            // A failed rename returns null and the file stays under its old name.
            return file.renameTo(target) ? target : null;
        } catch (Throwable throwable) {
            logFailure("quarantine file failed", throwable);
            return null;
        }
    }

    // Finds a file name in dir that does not exist yet, adding a timestamp suffix when needed.
    public static File uniqueFile(File dir, String baseName) {
        String safeName = nonNull(baseName);
        File target = new File(dir, safeName);
        if (!target.exists()) {
            return target;
        }
        String timestamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date());
        for (int index = 0; index < 100; index++) {
            // Tries base, then base.<ts>, then base.<ts>.1 through base.<ts>.99; the UUID-suffixed
            // name after the loop is returned without an existence check.
            String suffix = index == 0 ? "." + timestamp : "." + timestamp + "." + index;
            target = new File(dir, safeName + suffix);
            if (!target.exists()) {
                return target;
            }
        }
        return new File(dir, safeName + "." + timestamp + "." + UUID.randomUUID().toString().replace("-", ""));
    }

    public static String createRecordId() {
        String timestamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date());
        String uuid = UUID.randomUUID().toString().replace("-", "");
        // A millisecond timestamp followed by the first 8 hex digits of a random UUID makes ids
        // sort by creation time, and two ids made in the same millisecond differ unless those
        // digits match.
        return timestamp + "-" + uuid.substring(0, Math.min(8, uuid.length()));
    }

    public static void writeFile(File file, String text, boolean append) throws IOException {
        OutputStreamWriter writer = null;
        try {
            // append chooses between adding to the end and replacing the file; the stream is
            // wrapped by Sentry's file instrumentation factory and encoded as UTF-8.
            writer = new OutputStreamWriter(SentryFileOutputStream.Factory.create(new FileOutputStream(file, append), file, append), "UTF-8");
            writer.write(nonNull(text));
            writer.flush();
        } finally {
            if (writer != null) {
                try {
                    // Close errors are ignored, but write errors propagate as IOException to the
                    // caller.
                    writer.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    public static String readText(File file, int maxChars) throws IOException {
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(SentryFileInputStream.Factory.create(new FileInputStream(file), file), "UTF-8");
            StringBuilder builder = new StringBuilder();
            // The buffer holds 1 to 1024 chars and each read asks only for what is left, so the
            // result never exceeds maxChars characters, not bytes. Example: maxChars 2001 reads
            // 1024, then at most 977.
            int bufferSize = Math.min(1024, Math.max(1, maxChars));
            char[] buffer = new char[bufferSize];
            int totalRead = 0;
            int read;
            while (totalRead < maxChars && (read = reader.read(buffer, 0, Math.min(bufferSize, maxChars - totalRead))) != -1) {
                builder.append(buffer, 0, read);
                totalRead += read;
            }
            return builder.toString();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    // Reads the whole file, keeping only the last maxChars characters in a ring buffer.
    public static LogTail readTail(File file, int maxChars) throws IOException {
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(SentryFileInputStream.Factory.create(new FileInputStream(file), file), "UTF-8");
            // tailSize is at least 1, so the modulo below never divides by zero.
            int tailSize = Math.max(1, maxChars);
            char[] tail = new char[tailSize];
            int bufferSize = Math.min(1024, Math.max(1, maxChars));
            char[] buffer = new char[bufferSize];
            int storedChars = 0;
            int storeIndex = 0;
            int totalChars = 0;
            int read;
            while ((read = reader.read(buffer)) != -1) {
                for (int i = 0; i < read; i++) {
                    tail[storeIndex] = buffer[i];
                    // storeIndex wraps around, overwriting the oldest character once the buffer is
                    // full, so memory stays bounded while the whole file is read.
                    storeIndex = (storeIndex + 1) % tailSize;
                    if (storedChars < tailSize) {
                        storedChars++;
                    }
                    totalChars++;
                }
            }

            StringBuilder builder = new StringBuilder(storedChars);
            // When the buffer is full, storeIndex points at the oldest character; otherwise data
            // starts at 0. Example: maxChars 3 and "abcde" leave storeIndex 2 and buffer d,e,c,
            // read back as "cde" with totalChars 5.
            int readIndex = storedChars == tailSize ? storeIndex : 0;
            for (int i = 0; i < storedChars; i++) {
                builder.append(tail[(readIndex + i) % tailSize]);
            }
            return new LogTail(builder.toString(), totalChars);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    public static void logFailure(String message, Throwable throwable) {
        try {
            // Swallows logger failures so that the error paths of the store can never throw.
            MonitorLogger.e("WebView monitor store " + nonNull(message), throwable);
        } catch (Throwable ignored) {
        }
    }

    public static String nonNull(String value) {
        // Used so that JSON keys and log fields hold an empty string rather than being dropped by
        // JSONObject.put or printed as "null".
        return value == null ? "" : value;
    }
}
