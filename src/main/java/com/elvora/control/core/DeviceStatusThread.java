package com.elvora.control.core;

import com.elvora.driver.LockState;

class DeviceStatusThread extends Thread
{
	final IrBlaster owner;

	DeviceStatusThread(IrBlaster owner)
	{
		this.owner = owner;
	}

	public void run()
	{
		// Recovery runs only when the lock state is not Normal and the monitor asks for it.
		boolean locked = owner.driver.getLockState() != LockState.Normal;
		if ((locked) && (owner.monitor.needsRecovery()))
			owner.monitor.recover();
		owner.checkingStatus = false;
	}
}
