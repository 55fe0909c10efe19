/*
 * Client-side stub that forwards the two IR-learning status callbacks across a Binder to the
 * remote callback object. Each method packs the interface token and the status int into a pooled
 * Parcel. It sends the parcel under the transaction code Stub defines, then recycles it in finally
 * whether or not transact throws.
 */
package com.elvora.control;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * IPC proxy for ILearnIRStatusCallback
 */
class LearnIRStatusCallbackProxy implements ILearnIRStatusCallback {
    private IBinder binder = null;

    LearnIRStatusCallbackProxy(IBinder binder) {
        this.binder = binder;
    }

    public String getInterfaceDescriptor() {
        return "com.elvora.control.ILearnIRStatusCallback";
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }

    @Override
    public void learnIRReady(int status) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.elvora.control.ILearnIRStatusCallback");
            data.writeInt(status);
            // FLAG_ONEWAY with a null reply parcel means the call returns without waiting for the
            // receiver, so nothing from the receiving side comes back here.
            binder.transact(Stub.TRANSACTION_learnIRReady, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    @Override
    public void learnIRCompleted(int status) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.elvora.control.ILearnIRStatusCallback");
            data.writeInt(status);
            binder.transact(Stub.TRANSACTION_learnIRCompleted, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
