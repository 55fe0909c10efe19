/*
 * Forwards a devices-changed notification, which has no arguments, to a remote IControlCallback
 * over Binder as a one-way transaction.
 */
package com.elvora.control;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * IPC proxy for IControlCallback
 */
class ControlCallbackProxy implements IControlCallback {
    private IBinder binder = null;

    ControlCallbackProxy(IBinder binder) {
        this.binder = binder;
    }

    public String getInterfaceDescriptor() {
        return "com.elvora.control.IControlCallback";
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }

    @Override
    public void devicesChanged() throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.elvora.control.IControlCallback");
            // Only the interface token is written, so the receiver reads no arguments, and the
            // one-way flag means there is no reply to wait for.
            binder.transact(Stub.TRANSACTION_devicesChanged, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
