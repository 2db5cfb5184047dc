/*
 * Printer driver that binds the vendor print service and sends raw bytes through its AIDL
 * interface. prepare binds once, and the ServiceConnection sets or clears service. isConnected,
 * getType and write all depend on whether service is set. Binding completes asynchronously, so
 * connect reports the state at the moment it returns, which can be false before onServiceConnected
 * arrives. disconnect unbinds only if binding succeeded and always clears service.
 */
package sunmi;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import cc.dormerex.lib_print.ActivityHolder;

import io.sentry.android.core.SentryLogcatAdapter;

import app.printer.PrinterType;

import printer.PrintTarget;
import printer.PrinterDriver;

import io.reactivex.rxjava3.core.Observable;

import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * The Sunmi terminal's built-in printer, through Sunmi's print service, bound as lib_print's
 * older SunmiPrinter binds it (its package and action are blank there, and stay so). A job's
 * bytes go to the service as they are.
 */
public class SunmiPrinter extends PrinterDriver {
    public IWoyouService service;
    /**
     * True only when bindService accepted the request; it stops a second bind in prepare and an
     * unbind of a connection that was never bound.
     */
    public boolean bound = false;

    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Called on the main thread once the bind completes; until then service stays null.
            service = IWoyouService.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Runs when the service process goes away while still bound; bound stays true, so
            // prepare won't bind again.
            service = null;
        }
    };

    public SunmiPrinter(ActivityHolder port) {
        super(port);
    }

    // Binds the service (the plugin prepares this driver at load on Sunmi devices).
    @Override
    public void prepare() {
        if (bound) return;
        Intent intent = new Intent();
        intent.setPackage("");
        intent.setAction("");
        bound = port.getContext().bindService(intent, connection, Service.BIND_AUTO_CREATE);
    }

    @Override
    public Boolean isConnected() {
        return service != null;
    }

    @Override
    public PrinterType getType() {
        // Returns null rather than a type while the service is not set.
        return isConnected() ? PrinterType.SUNMI : null;
    }

    @Override
    public Observable<Boolean> connect(PrintTarget target) {
        super.connect(target);
        prepare();
        return Observable.just(isConnected());
    }

    @Override
    public Observable<Boolean> disconnect() {
        if (bound) {
            port.getContext().unbindService(connection);
            bound = false;
        }
        service = null;
        return Observable.just(true);
    }

    @Override
    public Observable<Boolean> write(byte[] buffer) {
        // A missing service gives false rather than an error, while a failing AIDL call is logged
        // and surfaced as an error.
        if (service == null) return Observable.just(false);
        try {
            // The callback argument is null, so the service reports no completion back to this
            // driver.
            service.sendRAWData(buffer, null);
        } catch (Exception e) {
            SentryLogcatAdapter.i("SunmiPrinter", "" + e);
            return Observable.error(e);
        }
        return Observable.just(true);
    }
}
