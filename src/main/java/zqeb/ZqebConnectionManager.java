/*
 * Connects to the built-in ZQEB scale, but only on devices whose Build.BRAND starts with "ZhiQ".
 * Once connected, it polls the driver every 100 ms and sends each weight record to registered
 * Handlers as a Message. The state field goes 0 → 1 while opening, to 2 on success, and back to 0
 * on failure or disconnect; isConnected reads only that field.
 */
package zqeb;

import android.os.Build;
import android.os.Handler;
import android.os.Message;

import cc.dormerex.lib_weight.WeightManager;

import driver.ZqebScaleDriver;

import java.util.ArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import scale.ScaleType;
import scale.WeightRecord;

public class ZqebConnectionManager {


    /**
     * 0 means closed, 1 opening and 2 open; volatile so that writes from tryConnect and disconnect
     * are seen by other threads calling isConnected.
     */
    private volatile int state = 0;
    private final Boolean zqebDevice;
    private final ScheduledThreadPoolExecutor scheduler;
    private ScheduledFuture pollTask = null;
    private final ArrayList handlers;
    private WeightRecord connectionInfo;

    private final ZqebScaleDriver driver;

    public ZqebConnectionManager() {
        this.zqebDevice = Build.BRAND.startsWith("ZhiQ");
        this.scheduler = new ScheduledThreadPoolExecutor(1);
        this.handlers = new ArrayList();
        connectionInfo = new WeightRecord(ScaleType.ZQEB);
        this.driver = new ZqebScaleDriver();
    }

    public void addListener(Handler handler) {
        if (handlers.contains(handler))
            return;
        this.handlers.add(handler);
    }

    public void tryConnect(String port) {
        if (!zqebDevice)
            return;
        // The attempt is also skipped silently when WeightManager has no dispatcher, leaving state
        // unchanged.
        if (WeightManager.getInstance().getDispatcher() == null)
            return;
        // Calling this while connected closes the old link first, then opens the given port.
        if (isConnected()){
            disconnect();
        }
        try {
            this.state = 1;
            int openResult = driver.open(port, WeightManager.getInstance().getContext());
            // A non-negative result from driver.open counts as success; a negative result or an
            // exception leaves state at 0 with no polling.
            if (openResult >= 0) {
                this.state = 2;
                startPolling();
            } else {
                this.state = 0;
            }
        } catch (Exception e) {
            this.state = 0;
            e.printStackTrace();
        }
    }

    public void disconnect() {
        this.state = 0;
        if (pollTask != null) {
            // cancel(true) interrupts a poll that is running; driver.close is called even when
            // nothing was open.
            pollTask.cancel(true);
            pollTask = null;
        }
        driver.close();
    }

    public WeightRecord getConnectionInfo() {
        return connectionInfo;
    }

    public boolean isConnected() {
        return this.state == 2;
    }

    private void startPolling() {
        pollTask = scheduler.scheduleWithFixedDelay(this::pushStatus, 100, 100, TimeUnit.MILLISECONDS);
    }


    private void pushStatus() {
        // The catch keeps the schedule alive: an exception escaping a scheduleWithFixedDelay task
        // would stop all later polls, e.g. when the status field is not a number.
        try {
            restoreConnectionInfo();
            broadcastStatus(connectionInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void restoreConnectionInfo() {
        String[] zqState = driver.read();
        if (zqState != null) {
            // Field 0 is a numeric status. Only status 0 replaces the record, taking field 1 as
            // gross and field 2 as tare; other statuses or a null read rebroadcast the previous
            // record.
            int curStatus = Integer.parseInt(zqState[0]);
            switch (curStatus) {
                case 0:
                    connectionInfo = WeightRecord.fromGrossAndTare(zqState[1], zqState[2], ScaleType.ZQEB);
                    break;
                case 1:
                case 2:
                    String port = zqState[1];
                    String error = zqState[2];
                    break;
            }
        }
    }


    public void removeListener(Handler handler) {
        if (!handlers.contains(handler))
            return;
        this.handlers.remove(handler);
    }

    private void broadcastStatus(WeightRecord info) {
        if (handlers.isEmpty())
            return;
        if (info == null)
            return;
        try {
            handlers.forEach(handler -> sendStatus(info, (Handler) handler));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static ZqebConnectionManager getInstance() {
        return InstanceHolder.getInstance();
    }

    private static void sendStatus(WeightRecord info, Handler handler) {
        Message msg = Message.obtain();
        // 8201 is the what value ZqebConnector's handler checks; every listener receives the same
        // record reference.
        msg.what = 8201;
        msg.obj = info;
        handler.sendMessage(msg);
    }

    private abstract static class InstanceHolder {
        private final static ZqebConnectionManager instance = new ZqebConnectionManager();

        static ZqebConnectionManager getInstance() {
            return instance;
        }
    }
}
