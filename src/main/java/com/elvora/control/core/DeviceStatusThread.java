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
		// Recovery runs only when the lock state is not Normal and the device manager finds the
		// 30-day search window over; it then unlocks the blaster and restarts the search count.
		boolean locked = owner.blaster.getLockState() != LockState.Normal;
		if ((locked) && (owner.deviceManager.isSearchExpired()))
			owner.deviceManager.resetDriver();
		owner.statusThreadStarted = false;
	}
}
