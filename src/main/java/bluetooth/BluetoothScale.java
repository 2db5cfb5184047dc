/*
 * Keeps one process-wide connection to a Bluetooth scale over an RFCOMM serial socket and turns
 * the scale's text stream into weight readings. connect returns a lazy Observable. On
 * subscription, connectInternal marks the state as connecting and hands createSocket to a
 * one-thread executor. createSocket opens the socket, then schedules readChunk every 100 ms on
 * that same thread. readChunk appends decoded bytes to a buffer, picks a line format once through
 * updateParseMode and detectMode, parses later text with parseWithMode and keeps the unparsed tail
 * for the next read. Connection events and fresh readings go as Messages to each registered
 * Handler, and disconnect resets the state, the reading and the socket.
 */
package bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;

import device.DeviceInfo;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import scale.ScaleType;
import scale.WeightRecord;

import store.DeviceTracker;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;

public class BluetoothScale {
    /**
     * Connection state is 0 when idle, 1 while a socket is being opened and 2 once connected;
     * connect and connectInternal refuse to start a second attempt while it is 1.
     */
    public int state;
    public BluetoothSocket socket = null;
    public InputStream inputStream = null;
    /**
     * Standard Bluetooth Serial Port Profile UUID, used in createSocket to open the RFCOMM
     * channel.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public DeviceInfo device;
    /**
     * Holds the last reading that parsed as fresh. disconnect replaces it with a blank record, so
     * getReading and isParseValid never see a value from an earlier connection.
     */
    public WeightRecord reading;
    /**
     * One thread runs both socket creation and the repeating read task, so a connect attempt and
     * readChunk never run at the same time.
     */
    public final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    public final ArrayList<Handler> handlers = new ArrayList<>();
    public ScheduledFuture readFuture = null;
    /**
     * Holds a format id from ParseMode, or -1 until detectMode recognizes the stream; createSocket
     * resets it, so each connection detects its format anew.
     */
    public int parseMode = -1;

    public BluetoothScale() {
        this.state = 0;
        this.reading = new WeightRecord(ScaleType.BLUETOOTH);
    }

    /**
     * Holder idiom: the JVM creates the instance when getInstance first touches this class.
     */
    public abstract static class InstanceHolder {
        public static BluetoothScale instance = new BluetoothScale();
    }

    public static BluetoothScale getInstance() {
        return BluetoothScale.InstanceHolder.instance;
    }

    public void removeHandler(Handler handler) {
        if (!this.handlers.contains(handler)) {
            return;
        }
        this.handlers.remove(handler);
    }
    public static void sendDeviceMessage(int event, DeviceInfo info, Handler handler) {
        Message message = new Message();
        message.what = event;
        message.obj = info;
        handler.sendMessage(message);
    }

    /**
     * Every handler receives the same WeightRecord object, not a copy of it.
     */
    public static void sendReadingMessage(WeightRecord reading, Handler handler) {
        Message message = new Message();
        message.what = 8345;
        message.obj = reading;
        handler.sendMessage(message);
    }

    /**
     * If a handler throws, forEach stops, so the handlers after it miss this event; the exception
     * is only logged.
     */
    public final void notifyDevice(int event, DeviceInfo device) {
        if (handlers.isEmpty()) return;
        try {
            handlers.forEach(h -> sendDeviceMessage(event, device, h));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void notifyReading(WeightRecord reading) {
        if (handlers.isEmpty()) return;
        if (reading == null) return;
        try {
            handlers.forEach(h -> sendReadingMessage(reading, h));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing without an open stream. The buffer belongs to this task alone, so text one
     * readChunk call leaves unparsed is prepended on the next call. The first read starts after
     * 100 ms, and each later one 100 ms after the previous read ends.
     */
    public final void startReading() {
        if (inputStream == null) return;
        SentryLogcatAdapter.i("BluetoothScale", "start read data");
        AtomicReference<String> buffer = new AtomicReference<>("");
        readFuture = executor.scheduleWithFixedDelay(
                () -> readChunk(buffer), 100, 100, TimeUnit.MILLISECONDS
        );
    }

    /**
     * Polls callable every 100 ms until it returns true or timeInSeconds passes. An exception from
     * callable counts as false, and polling goes on. With 3 the loop runs for up to 3000 ms, about
     * 30 polls.
     */
    public final boolean waitUntil(Callable<Boolean> callable, long timeInSeconds) {
        long current = System.currentTimeMillis();
        long maxEnd = current + timeInSeconds * 1000;
        while (System.currentTimeMillis() < maxEnd) {
            try {
                boolean result = callable.call();
                if (result) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Ignores a handler that is already registered, so each handler gets one message per event.
     */
    public void addHandler(Handler handler) {
        if (this.handlers.contains(handler)) {
            return;
        }
        this.handlers.add(handler);
    }

    /**
     * Detection runs only once per connection, and only after more than 50 characters have been
     * buffered, so detectMode sees several records; until then readChunk keeps appending text
     * without parsing it.
     */
    public final void updateParseMode(String chunk) {
        if (this.parseMode != -1) {
            return;
        }
        if (chunk.length() <= 50) {
            return;
        }
        this.parseMode = detectMode(chunk);
    }

    /**
     * Ids of the formats detectMode can pick; the value -1 in parseMode means no format has been
     * picked yet.
     */
    private static abstract class ParseMode {
        private final static int NUMERIC_LINE = 1;
        private final static int REVERSED = 3;
        private final static int CRLF = 4;
        private final static int GROSS_NET = 13;
        private final static int RAW_LINE = 99;
    }

    /**
     * With a known mode exactly one parser runs. The -1 branch tries the parsers in a different
     * order from detectMode. If none of them gives a fresh reading, control falls to the default
     * case, which returns the whole chunk unparsed.
     */
    public final ParseResult parseWithMode(String chunk, int mode) {
        // Mode not detected yet: try every parser in turn
        if (mode == -1) {
            ParseResult numeric = parseNumericLine(chunk);
            if (numeric.weight.isFresh()) {
                return numeric;
            }
            ParseResult reversed = parseReversedNumber(chunk);
            if (reversed.weight.isFresh()) {
                return reversed;
            }
            ParseResult weightCrlf = parseWeightLineCrlf(chunk);
            if (weightCrlf.weight.isFresh()) {
                return weightCrlf;
            }
            ParseResult grossNet = parseGrossTareNet(chunk);
            if (grossNet.weight.isFresh()) {
                return grossNet;
            }
            ParseResult weightLine = parseWeightLine(chunk);
            if (weightLine.weight.isFresh()) {
                return weightLine;
            }
        }
        switch (mode) {
            case ParseMode.RAW_LINE: {
                return parseWeightLine(chunk);
            }
            case ParseMode.GROSS_NET: {
                return parseGrossTareNet(chunk);
            }
            case ParseMode.NUMERIC_LINE: {
                return parseNumericLine(chunk);
            }
            case ParseMode.REVERSED: {
                return parseReversedNumber(chunk);
            }
            case ParseMode.CRLF: {
                return parseWeightLineCrlf(chunk);
            }
            default: {
                return new ParseResult(chunk);
            }
        }
    }

    /**
     * Blocks the calling thread for up to 3 seconds while waiting for a fresh reading, then
     * reports whether one arrived.
     */
    public boolean isParseValid() {
        SentryLogcatAdapter.i("BluetoothScale", "start check parse data valid");
        waitUntil(this::isReadingValid, 3);
        SentryLogcatAdapter.i("BluetoothScale", "parse data valid: " + this.reading.isFresh());
        return this.reading.isFresh();
    }

    /**
     * An already connected scale yields false even when the address matches. For a different
     * address the scale is disconnected first, so the caller must call connect again to reach the
     * new device.
     */
    public Observable<Boolean> connect(DeviceInfo device) {
        SentryLogcatAdapter.i("BluetoothScale", "start connect");
        if (device == null || state == 1) {
            return Observable.just(false);
        }
        if (isConnected()) {
            if (!this.device.getDevice().getAddress().equals(device.getDevice().getAddress())) {
                disconnect();
            }
            return Observable.just(false);
        }
        SentryLogcatAdapter.i("BluetoothScale", "start connect: " + device.getDevice().getAddress());
        return connectAsync(device);
    }

    /**
     * Fields are reset before listeners are told, so the event carries the previous device because
     * device is already null. Cancelling the task with interrupt and closing the socket stop
     * readChunk. Any exception still leaves state at 0.
     */
    public void disconnect() {
        SentryLogcatAdapter.i("BluetoothScale", "start disconnect");
        try {
            DeviceInfo previous = device;
            device = null;
            this.state = 0;
            reading = new WeightRecord(ScaleType.BLUETOOTH);
            if (previous != null) {
                notifyDevice(16537, previous);
            }
            if (readFuture != null) {
                readFuture.cancel(true);
                readFuture = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
                inputStream = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.state = 0;
        }
    }

    public DeviceInfo getDevice() {
        return device;
    }

    /**
     * Keeps the last line that ends in CR LF, with an optional sign, decimal part and unit. For
     * example, "12.5 kg\r\n3" gives gross 12.5 with unit kg and rest "3", which is held for the
     * next read. With no match, rest is the whole chunk and the reading stays blank.
     */
    public final ParseResult parseWeightLineCrlf(String chunk) {
        Pattern regex = Pattern.compile("(((\\+|\\-)?\\d*(\\.\\d+)?)\\s*(g|kg|斤)?\\r\\n)");
        Matcher matcher = regex.matcher(chunk);
        int rest = 0;
        String weight = null;
        String unit = null;
        WeightRecord reading = new WeightRecord(ScaleType.BLUETOOTH);
        while (matcher.find()) {
            weight = matcher.group(2);
            unit = matcher.group(5);
            if (weight != null) {
                rest = matcher.end(1);
                reading = WeightRecord.fromGross(weight.trim(), ScaleType.BLUETOOTH);
                reading.setUnit(unit);
            }
        }
        return new ParseResult(reading, chunk.substring(rest));
    }

    /**
     * Works like parseWeightLineCrlf, but a record ends at LF, needs at least one digit and may
     * have spaces after the sign.
     */
    public final ParseResult parseWeightLine(String chunk) {
        Pattern regex = Pattern.compile("(((\\+|\\-)?\\s*\\d+(\\.\\d+)?)\\s*(g|kg|斤)?\\n)");
        Matcher matcher = regex.matcher(chunk);
        int rest = 0;
        String weight = null;
        String unit = null;
        WeightRecord reading = new WeightRecord(ScaleType.BLUETOOTH);
        while (matcher.find()) {
            weight = matcher.group(2);
            unit = matcher.group(5);
            if (weight != null) {
                rest = matcher.end(1);
                reading = WeightRecord.fromGross(weight.trim(), ScaleType.BLUETOOTH);
                reading.setUnit(unit);
            }
        }
        return new ParseResult(reading, chunk.substring(rest));
    }

    // The value between '=' marks arrives with its characters reversed
    public final ParseResult parseReversedNumber(String chunk) {
        Pattern regex = Pattern.compile("=(\\d*(\\.\\d+)?(\\+|\\-)?)=");
        Matcher matcher = regex.matcher(chunk);
        int rest = 0;
        String weight = null;
        WeightRecord reading = new WeightRecord(ScaleType.BLUETOOTH);
        while (matcher.find()) {
            weight = matcher.group(1);
            if (weight != null) {
                // end(1) stops before the closing '=', so rest starts with that '=' and it can
                // open the next record. For example, "=05.21-=" captures "05.21-", which reversed
                // reads "-12.50".
                rest = matcher.end(1);
                StringBuffer value = new StringBuffer(weight);
                value.reverse();
                reading = WeightRecord.fromGross(value.toString().trim(), ScaleType.BLUETOOTH);
            }
        }
        return new ParseResult(reading, chunk.substring(rest));
    }

    /**
     * Builds one labelled field: optional spaces, a signed number in a named group, exactly one
     * whitespace character, a unit, then CR LF.
     */
    public final String buildNamedPattern(String name) {
        return String.format("\\s*(?<%s>-?\\d*(\\.\\d*)?)\\s(g|kg|斤)\\r\\n", name);
    }

    /**
     * Needs G, T and N fields in that order. The numbered groups are 2 for gross, 4 for the gross
     * unit, 5 for tare and 8 for net, and the reading takes its unit from the gross field only.
     * For example, "G 1.50 kg\r\nT 0.20 kg\r\nN 1.30 kg\r\n" gives 1.50, 0.20 and 1.30 in kg.
     */
    public final ParseResult parseGrossTareNet(String chunk) {
        Pattern regex = Pattern.compile(String.format(
                "(G%sT%sN%s)",
                buildNamedPattern("gross"), buildNamedPattern("tare"), buildNamedPattern("net")
        ));
        Matcher matcher = regex.matcher(chunk);
        String gross = null;
        String tare = null;
        String net = null;
        String unit = null;
        int rest = 0;
        WeightRecord reading = new WeightRecord(ScaleType.BLUETOOTH);
        while (matcher.find()) {
            gross = matcher.group(2);
            tare = matcher.group(5);
            net = matcher.group(8);
            unit = matcher.group(4);
            rest = matcher.end(1);
            if (gross == null || tare == null || net == null) {
                continue;
            }
            reading = new WeightRecord(gross.trim(), tare.trim(), net.trim(), ScaleType.BLUETOOTH);
            reading.setUnit(unit);
        }
        return new ParseResult(reading, chunk.substring(rest));
    }

    /**
     * Reads bare numbers, each ending in CR LF with no sign or unit; the last one wins.
     */
    public final ParseResult parseNumericLine(String chunk) {
        Pattern regex = Pattern.compile("(\\d*(\\.\\d+)?\\r\\n)");
        Matcher matcher = regex.matcher(chunk);
        int rest = 0;
        String grossNum = null;
        WeightRecord reading = new WeightRecord(ScaleType.BLUETOOTH);
        while (matcher.find()) {
            grossNum = matcher.group(1);
            if (grossNum != null) {
                rest = matcher.end(1);
                reading = WeightRecord.fromGross(grossNum.trim(), ScaleType.BLUETOOTH);
            }
        }
        return new ParseResult(reading, chunk.substring(rest));
    }

    public int getState() {
        return state;
    }

    /**
     * Returns a blank record instead of a reading that is not fresh.
     */
    public WeightRecord getReading() {
        if (reading.isFresh()) {
            return reading;
        }
        return new WeightRecord(ScaleType.BLUETOOTH);
    }

    /**
     * Needs both state 2 and a socket; while connecting, state is 1, so this returns false.
     */
    public boolean isConnected() {
        return this.getState() == 2 && socket != null;
    }

    public final Boolean isReadingValid() {
        return reading.isFresh();
    }

    /**
     * Observable.create is lazy: nothing connects until a subscription, and each subscription
     * calls connectInternal again.
     */
    public final Observable connectAsync(DeviceInfo device) {
        return Observable.create(emitter -> connectInternal(device, emitter));
    }

    /**
     * Runs on the executor thread, where socket.connect blocks until the link is up or fails. On
     * IOException, listeners first get event 24729. disconnect then sends its own event for the
     * same device and resets the state before onError.
     */
    public final void createSocket(DeviceInfo device, ObservableEmitter emitter) {
        parseMode = -1;
        BluetoothDevice d = device.getDevice();
        try {
            this.device = device;
            this.state = 1;
            notifyDevice(12441, device);
            SentryLogcatAdapter.i("BluetoothScale", "start create socket");
            socket = d.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            if (socket != null) {
                SentryLogcatAdapter.i("BluetoothScale", "start connect socket");
                socket.connect();
                inputStream = socket.getInputStream();
                this.state = 2;
                notifyDevice(20633, device);
                DeviceTracker.track(d.getAddress());
                SentryLogcatAdapter.i("BluetoothScale", "start read thread");
                startReading();
                emitter.onNext(true);
                emitter.onComplete();
                return;
            }
        } catch (IOException e) {
            SentryLogcatAdapter.i("BluetoothScale", "create socket error: " + e);
            e.printStackTrace();
            notifyDevice(24729, device);
            disconnect();
        }
        emitter.onError(new Exception("Socket连接失败"));
        emitter.onComplete();
    }

    /**
     * Rechecks the state at subscription time, because the check in connect may be stale: a
     * pending attempt emits false and a live link emits true. Setting state to 1 before queueing
     * createSocket makes a later subscriber see the attempt as pending.
     */
    public final void connectInternal(DeviceInfo device, ObservableEmitter emitter) {
        SentryLogcatAdapter.i("BluetoothScale", "current state " + state);
        if (state == 1 || state == 2) {
            emitter.onNext((state == 2));
            emitter.onComplete();
            return;
        }
        SentryLogcatAdapter.i("BluetoothScale", "start schedule create socket");
        this.state = 1;
        executor.execute(() -> createSocket(device, emitter));
    }

    /**
     * Bytes are decoded as GBK and appended to the buffer. Until a mode is known the whole text
     * stays buffered; after that, the buffer is cut down to the unparsed tail. If read returns -1
     * at end of stream, the String constructor throws, and that ends in disconnect.
     */
    public final void readChunk(AtomicReference<String> buffer) {
        try {
            byte[] bytes = new byte[1024];
            int count = inputStream.read(bytes);
            String value = buffer.get() + new String(bytes, 0, count, Charset.forName("GBK"));
            buffer.set(value);
            updateParseMode(value);
            if (parseMode != -1) {
                ParseResult result = parseWithMode(value, parseMode);
                buffer.set(result.rest);
                // A chunk without a complete record keeps the last reading.
                if (result.weight.isFresh()) {
                    reading = result.weight;
                    notifyReading(reading);
                }
            }
        } catch (NumberFormatException e) {
            // A malformed record is dropped with the text read so far; the link stays up.
            buffer.set("");
        } catch (Exception e) {
            e.printStackTrace();
            disconnect();
        }
    }

    /**
     * A format counts as present when its parser consumed any text, which shows as rest being
     * shorter than chunk. The checks start with G/T/N and end with the bare LF line, and the first
     * hit wins. For example, a chunk of "12.5 kg\r\n" lines stops at CRLF and never reaches
     * NUMERIC_LINE, whose pattern would also match the CR LF.
     */
    public final int detectMode(String chunk) {
        ParseResult gross = parseGrossTareNet(chunk);
        if (gross.rest.length() != chunk.length()) {
            return ParseMode.GROSS_NET;
        }
        ParseResult crlf = parseWeightLineCrlf(chunk);
        if (crlf.rest.length() != chunk.length()) {
            return ParseMode.CRLF;
        }
        ParseResult reversed = parseReversedNumber(chunk);
        if (reversed.rest.length() != chunk.length()) {
            return ParseMode.REVERSED;
        }
        ParseResult numeric = parseNumericLine(chunk);
        if (numeric.rest.length() != chunk.length()) {
            return ParseMode.NUMERIC_LINE;
        }
        ParseResult line = parseWeightLine(chunk);
        if (line.rest.length() != chunk.length()) {
            return ParseMode.RAW_LINE;
        }
        return -1;
    }
}
