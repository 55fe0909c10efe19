package com.elvora.driver;

/**
 * Events of the blaster driver, implemented by the setup binder (SetupService) and set with
 * IrBlaster.setListener.
 */
public interface ControlServiceInterface {
	/**
	 * A learn run has ended.
	 *
	 * @param code SUCCEEDED with the learned bytes, or the failure status (data is then null)
	 * @param data the learned bytes as the blaster sent them, without status and check bytes
	 */
	void onLearningStatus(IrErrorCode code, byte[] data);

	/**
	 * The blaster has acknowledged the learn command and is waiting for the remote's signal.
	 */
	void onLearningStarted();
}
