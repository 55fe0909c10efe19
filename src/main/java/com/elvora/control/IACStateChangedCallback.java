/*
 * Defines a Binder callback from the service to a client after a function is sent. The sender
 * calls statesChanged on a proxy, which marshals the arguments; the client's Stub unpacks them in
 * onTransact and calls its own statesChanged. The Stub's descriptor and transaction code must
 * match the proxy's for a call to get through.
 */
package com.elvora.control;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Told when the states of an air conditioner change after a function was sent.
 */
public interface IACStateChangedCallback extends IInterface {

	void statesChanged(int functionNumber, AirConState[] states, AirConWidgetStatus[] widgets) throws RemoteException;

	abstract static class Stub extends Binder implements IACStateChangedCallback {
		static final String DESCRIPTOR = "com.elvora.control.IACStateChangedCallback";
		static final int TRANSACTION_statesChanged = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The local object when the binder lives in this process, otherwise a proxy that
		 * forwards the calls through it. Null for null.
		 */
		public static IACStateChangedCallback asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IACStateChangedCallback)
				return (IACStateChangedCallback) iin;
			return new ACStateChangedCallbackProxy(obj);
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
			// The arguments must be read in the order the sender wrote them: the function number,
			// then the states array, then the widget array. Nothing is written to reply.
			case TRANSACTION_statesChanged: {
				data.enforceInterface(DESCRIPTOR);
				int functionNumber = data.readInt();
				AirConState[] states = data.createTypedArray(AirConState.CREATOR);
				AirConWidgetStatus[] widgets = data.createTypedArray(AirConWidgetStatus.CREATOR);
				statesChanged(functionNumber, states, widgets);
				return true;
			}
			default:
				return super.onTransact(code, data, reply, flags);
			}
		}
	}
}
