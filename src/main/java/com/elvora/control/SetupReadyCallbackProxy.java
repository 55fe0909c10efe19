/*
 * Client-side stub for the setup-ready callback. QSSetupIsReady writes the interface token and the
 * status into a pooled Parcel, sends it under Stub's transaction code and recycles the parcel in
 * finally.
 */
package com.elvora.control;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * IPC proxy for ISetupReadyCallback
 */
class SetupReadyCallbackProxy implements ISetupReadyCallback {
    private IBinder binder = null;

    SetupReadyCallbackProxy(IBinder binder) {
        this.binder = binder;
    }

    public String getInterfaceDescriptor() {
        return "com.elvora.control.ISetupReadyCallback";
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }

    @Override
    public void QSSetupIsReady(int status) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.elvora.control.ISetupReadyCallback");
            data.writeInt(status);
            // One-way with no reply parcel, so the caller does not wait for the remote callback to
            // run.
            binder.transact(Stub.TRANSACTION_QSSetupIsReady, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
