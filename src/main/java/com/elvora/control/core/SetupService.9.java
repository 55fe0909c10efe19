package com.elvora.control.core;

import android.os.Binder;
import com.elvora.driver.ControlServiceInterface;

public class SetupService extends Binder implements ControlServiceInterface {

	static final int TXN_CODE_46 = 46;
	static final int RESULT_CODE_60 = 60;
	static final int RESULT_CODE_6 = 6;

	// Rethrows any Throwable without the compiler requiring it to be declared or caught.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The generic cast is erased at runtime, so checked exceptions pass through unchanged and
		// undeclared.
		throw (T) thrown;
	}

}
