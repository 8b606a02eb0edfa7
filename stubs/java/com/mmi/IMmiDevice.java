/*
 * Stand-in for the Nautiz X6P's system service "mmi_device" (com.mmi.IMmiDevice), which
 * this machine lacks: the AIDL-style interface with the one call the app makes, writeForBackNode.
 */
package com.mmi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMmiDevice extends IInterface {
    void writeForBackNode(String path, String value) throws RemoteException;

    abstract class Stub extends Binder implements IMmiDevice {
        static final String DESCRIPTOR = "com.mmi.IMmiDevice";

        public static IMmiDevice asInterface(IBinder binder) {
            if (binder == null) return null;
            // With no constructor calling attachInterface, queryLocalInterface gives null even for
            // a Stub in this process, so asInterface wraps it in a Proxy; a generated AIDL stub
            // attaches itself and is handed back directly.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IMmiDevice ? (IMmiDevice) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != FIRST_CALL_TRANSACTION) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            writeForBackNode(data.readString(), data.readString());
            reply.writeNoException();
            return true;
        }

        private static final class Proxy implements IMmiDevice {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void writeForBackNode(String path, String value) throws RemoteException {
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
