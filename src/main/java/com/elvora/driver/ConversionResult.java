package com.elvora.driver;

/**
 * Outcome of the last WaveformBuilder conversion, read through getStatus.
 */
public enum ConversionResult {
    	/// conversion was successful
        Success,

        /// conversion has failed
        Fail,

        /// partial conversion
        PartialConverted,

        /// maximum allowed duration exceeded
        MaxDurationExceeded,

        /// invalid carrier frequency
        InvalidFrequency
}
