/*
 * Stand-in for the Nautiz X6's system service "lovd_device" (com.lovdream.ILovdreamDevice), which
 * this machine lacks: the AIDL-style interface with the one call the app makes, writeToFile.
 */
package com.lovdream;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILovdreamDevice extends IInterface {
    void writeToFile(String path, String value) throws RemoteException;

    abstract class Stub extends Binder implements ILovdreamDevice {
        static final String DESCRIPTOR = "com.lovdream.ILovdreamDevice";

        public static ILovdreamDevice asInterface(IBinder binder) {
            if (binder == null) return null;
            // With no constructor calling attachInterface, queryLocalInterface gives null even for
            // a Stub in this process, so asInterface wraps it in a Proxy; a generated AIDL stub
            // attaches itself and is handed back directly.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ILovdreamDevice ? (ILovdreamDevice) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != FIRST_CALL_TRANSACTION) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            writeToFile(data.readString(), data.readString());
            reply.writeNoException();
            return true;
        }

        private static final class Proxy implements ILovdreamDevice {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void writeToFile(String path, String value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(path);
                    data.writeString(value);
                    remote.transact(FIRST_CALL_TRANSACTION, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
