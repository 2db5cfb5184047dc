// Stand-in for the Sunmi print service's AIDL interface (a vendor device service), hand-written as
// aidl would write it, with only the calls the code makes (sendRAWData: bytes for the printer as
// they are; lib_print's older SunmiPrinter also sets the font size and alignment and prints text,
// bar codes and QR codes). The descriptor is the interface's name; the transaction numbers are
// this stand-in's own.
package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IWoyouService extends IInterface {
    String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";

    void sendRAWData(byte[] data, ICallback callback) throws RemoteException;

    void setFontSize(float size, ICallback callback) throws RemoteException;

    void setAlignment(int alignment, ICallback callback) throws RemoteException;

    void printText(String text, ICallback callback) throws RemoteException;

    void printBarCode(String data, int symbology, int height, int width, int textPosition, ICallback callback) throws RemoteException;

    void printQRCode(String data, int moduleSize, int errorLevel, ICallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IWoyouService {
        static final int TRANSACTION_sendRAWData = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_setFontSize = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_setAlignment = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_printText = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_printBarCode = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_printQRCode = IBinder.FIRST_CALL_TRANSACTION + 5;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IWoyouService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IWoyouService ? (IWoyouService) local : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < TRANSACTION_sendRAWData || code > TRANSACTION_printQRCode) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            if (code == TRANSACTION_sendRAWData) {
                sendRAWData(data.createByteArray(), null);
            } else if (code == TRANSACTION_setFontSize) {
                setFontSize(data.readFloat(), null);
            } else if (code == TRANSACTION_setAlignment) {
                setAlignment(data.readInt(), null);
            } else if (code == TRANSACTION_printText) {
                printText(data.readString(), null);
            } else if (code == TRANSACTION_printBarCode) {
                printBarCode(data.readString(), data.readInt(), data.readInt(), data.readInt(), data.readInt(), null);
            } else {
                printQRCode(data.readString(), data.readInt(), data.readInt(), null);
            }
            // The callback binder is read here only to consume it and is then dropped. Each call
            // above gets null where aidl's generated code would pass the caller's callback, so a
            // service built on this Stub can never answer through ICallback.
            data.readStrongBinder();
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IWoyouService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void sendRAWData(byte[] bytes, ICallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeByteArray(bytes);
                call(TRANSACTION_sendRAWData, data, callback);
            }

            @Override
            public void setFontSize(float size, ICallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeFloat(size);
                call(TRANSACTION_setFontSize, data, callback);
            }

            @Override
            public void setAlignment(int alignment, ICallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(alignment);
                call(TRANSACTION_setAlignment, data, callback);
            }

            @Override
            public void printText(String text, ICallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(text);
                call(TRANSACTION_printText, data, callback);
            }

            @Override
            public void printBarCode(String text, int symbology, int height, int width, int textPosition, ICallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(text);
                data.writeInt(symbology);
                data.writeInt(height);
                data.writeInt(width);
                data.writeInt(textPosition);
                call(TRANSACTION_printBarCode, data, callback);
            }

            @Override
            public void printQRCode(String text, int moduleSize, int errorLevel, ICallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(text);
                data.writeInt(moduleSize);
                data.writeInt(errorLevel);
                call(TRANSACTION_printQRCode, data, callback);
            }

            // Sends a call whose arguments are written, the callback last.
            private void call(int code, Parcel data, ICallback callback) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    data.writeStrongBinder(callback == null ? null : callback.asBinder());
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
