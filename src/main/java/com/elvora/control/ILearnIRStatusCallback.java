/*
 * Binder callback through which the service reports on one IR learning session: learnIRReady when
 * the blaster can take the code, and learnIRCompleted when learning ends, each with an int status.
 * onTransact checks the descriptor and maps the two transaction codes to these methods.
 */
package com.elvora.control;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Told when the blaster is ready to learn an IR code and when learning has ended, with a status.
 */
public interface ILearnIRStatusCallback extends IInterface {

	void learnIRReady(int status) throws RemoteException;

	void learnIRCompleted(int status) throws RemoteException;

	abstract static class Stub extends Binder implements ILearnIRStatusCallback {
		static final String DESCRIPTOR = "com.elvora.control.ILearnIRStatusCallback";
		static final int TRANSACTION_learnIRReady = IBinder.FIRST_CALL_TRANSACTION;
		/**
		 * Ready is FIRST_CALL_TRANSACTION and completed is the one after. The sending proxy must
		 * use the same numbers, or a ready status would arrive as a completion.
		 */
		static final int TRANSACTION_learnIRCompleted = IBinder.FIRST_CALL_TRANSACTION + 1;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The local object when the binder lives in this process, otherwise a proxy that
		 * forwards the calls through it. Null for null.
		 */
		public static ILearnIRStatusCallback asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof ILearnIRStatusCallback)
				return (ILearnIRStatusCallback) iin;
			return new LearnIRStatusCallbackProxy(obj);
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
			case TRANSACTION_learnIRReady:
				data.enforceInterface(DESCRIPTOR);
				// The status int is read straight from the parcel, and nothing is written back.
				learnIRReady(data.readInt());
				return true;
			case TRANSACTION_learnIRCompleted:
				data.enforceInterface(DESCRIPTOR);
				learnIRCompleted(data.readInt());
				return true;
			default:
				return super.onTransact(code, data, reply, flags);
			}
		}
	}
}
