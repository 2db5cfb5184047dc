// Stand-in for the Sunmi print service's result callback (AIDL, a vendor device service): the type
// the service's calls take, with the four results lib_print's older SunmiPrinter answers. The
// stand-in service never calls back, so the Stub has no transactions of its own.
package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ICallback extends IInterface {
    String DESCRIPTOR = "woyou.aidlservice.jiuiv5.ICallback";

    void onPrintResult(int code, String msg) throws RemoteException;

    void onReturnString(String result) throws RemoteException;

    void onRaiseException(int code, String msg) throws RemoteException;

    void onRunResult(boolean isSuccess) throws RemoteException;

    /**
     * Unlike an aidl-generated Stub, this one has no asInterface to wrap a received IBinder.
     */
    abstract class Stub extends Binder implements ICallback {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
