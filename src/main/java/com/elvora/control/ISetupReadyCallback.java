/*
 * Binder callback through which the service tells a client whether the setup services are ready:
 * status 0 means ready, and any other value gives the reason. The client extends Stub, whose
 * onTransact unpacks the single int and calls QSSetupIsReady.
 */
package com.elvora.control;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Told when the setup services are ready (status 0) or why they are not.
 */
public interface ISetupReadyCallback extends IInterface {

	void QSSetupIsReady(int status) throws RemoteException;

	abstract static class Stub extends Binder implements ISetupReadyCallback {
		static final String DESCRIPTOR = "com.elvora.control.ISetupReadyCallback";
		/**
		 * This is the only method, so it takes the first call code; the sending proxy must use the
		 * same code and DESCRIPTOR.
		 */
		static final int TRANSACTION_QSSetupIsReady = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The local object when the binder lives in this process, otherwise a proxy that
		 * forwards the calls through it. Null for null.
		 */
		public static ISetupReadyCallback asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof ISetupReadyCallback)
				return (ISetupReadyCallback) iin;
			return new SetupReadyCallbackProxy(obj);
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
			case TRANSACTION_QSSetupIsReady:
				// A parcel whose interface token is not DESCRIPTOR makes enforceInterface throw
				// instead of calling QSSetupIsReady.
				data.enforceInterface(DESCRIPTOR);
				QSSetupIsReady(data.readInt());
				return true;
			default:
				return super.onTransact(code, data, reply, flags);
			}
		}
	}
}
