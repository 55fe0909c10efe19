/*
 * Relays firmware update progress and completion to a remote IFirmwareUpdateCallback over Binder.
 * Each call is a one-way transaction carrying one int after the interface token.
 */
package com.elvora.control;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * IPC proxy for IFirmwareUpdateCallback
 */
class FirmwareUpdateCallbackProxy implements IFirmwareUpdateCallback {
    private IBinder binder;

    FirmwareUpdateCallbackProxy(IBinder binder) {
        this.binder = binder;
    }

    public String getInterfaceDescriptor() {
        return "com.elvora.control.IFirmwareUpdateCallback";
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }

    @Override
    public void updateFinished(int code) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.elvora.control.IFirmwareUpdateCallback");
            data.writeInt(code);
            // The parcel is recycled in finally even when transact throws RemoteException, so no
            // pooled parcel is left unreturned.
            binder.transact(Stub.TRANSACTION_updateFinished, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    @Override
    public void updateProgress(int progress) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.elvora.control.IFirmwareUpdateCallback");
            data.writeInt(progress);
            // This has the same layout as updateFinished but its own transaction code, so the
            // receiver tells the two calls apart only by that code.
            binder.transact(Stub.TRANSACTION_updateProgress, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
