/*
 * Binder callback a client implements to hear that the device list changed. devicesChanged carries
 * no arguments, so it tells the client only that a change happened. asInterface returns the Stub
 * itself in-process and a proxy across processes.
 */
package com.elvora.control;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Told when the device list changes.
 */
public interface IControlCallback extends IInterface {

	void devicesChanged() throws RemoteException;

	abstract static class Stub extends Binder implements IControlCallback {
		static final String DESCRIPTOR = "com.elvora.control.IControlCallback";
		static final int TRANSACTION_devicesChanged = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The local object when the binder lives in this process, otherwise a proxy that
		 * forwards the calls through it. Null for null.
		 */
		public static IControlCallback asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IControlCallback)
				return (IControlCallback) iin;
			return new ControlCallbackProxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_devicesChanged:
				// Checks the interface token against DESCRIPTOR before running devicesChanged; no
				// reply data is written.
				data.enforceInterface(DESCRIPTOR);
				devicesChanged();
				return true;
			default:
				return super.onTransact(code, data, reply, flags);
			}
		}
	}
}
