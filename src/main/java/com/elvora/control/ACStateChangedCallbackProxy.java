/*
 * Sends AC state-change notifications to a remote IACStateChangedCallback over Binder. Each call
 * is packed into a Parcel and sent as a one-way transaction, so the caller never waits for the
 * receiver.
 */
package com.elvora.control;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * IPC proxy for IACStateChangedCallback
 */
class ACStateChangedCallbackProxy implements IACStateChangedCallback {
    private IBinder binder = null;

    ACStateChangedCallbackProxy(IBinder binder) {
        this.binder = binder;
    }

    public String getInterfaceDescriptor() {
        return "com.elvora.control.IACStateChangedCallback";
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }

    @Override
    public void statesChanged(int functionNumber, AirConState[] states, AirConWidgetStatus[] widgets) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.elvora.control.IACStateChangedCallback");
            data.writeInt(functionNumber);
            data.writeTypedArray(states, 0);
            data.writeTypedArray(widgets, 0);
            // With FLAG_ONEWAY and a null reply parcel, the call returns once it is queued. The
            // receiver must read the token, the int and both typed arrays in exactly this order.
            binder.transact(Stub.TRANSACTION_statesChanged, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
