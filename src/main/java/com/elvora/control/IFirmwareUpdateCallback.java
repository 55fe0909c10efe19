/*
 * Binder callback through which the service reports a blaster firmware update: progress values
 * through updateProgress and a result code through updateFinished. Each method has its own
 * transaction code, counted up from FIRST_CALL_TRANSACTION, and onTransact routes on it. The
 * sending proxy must use the same codes and the same descriptor.
 */
package com.elvora.control;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Told the progress of a blaster firmware update and its end.
 */
public interface IFirmwareUpdateCallback extends IInterface {

	void updateProgress(int progress) throws RemoteException;

	void updateFinished(int code) throws RemoteException;

	abstract static class Stub extends Binder implements IFirmwareUpdateCallback {
		static final String DESCRIPTOR = "com.elvora.control.IFirmwareUpdateCallback";
		static final int TRANSACTION_updateProgress = IBinder.FIRST_CALL_TRANSACTION;
		/**
		 * The second method takes the next code. Swapping these constants without changing the
		 * sending proxy would deliver progress values to updateFinished.
		 */
		static final int TRANSACTION_updateFinished = IBinder.FIRST_CALL_TRANSACTION + 1;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The local object when the binder lives in this process, otherwise a proxy that
		 * forwards the calls through it. Null for null.
		 */
		public static IFirmwareUpdateCallback asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IFirmwareUpdateCallback)
				return (IFirmwareUpdateCallback) iin;
			return new FirmwareUpdateCallbackProxy(obj);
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
			case TRANSACTION_updateProgress:
				data.enforceInterface(DESCRIPTOR);
				updateProgress(data.readInt());
				return true;
			case TRANSACTION_updateFinished:
				data.enforceInterface(DESCRIPTOR);
				updateFinished(data.readInt());
				return true;
			// Unknown codes go to Binder's own onTransact.
			default:
				return super.onTransact(code, data, reply, flags);
			}
		}
	}
}
