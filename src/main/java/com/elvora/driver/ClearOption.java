package com.elvora.driver;

// Options for clearing
public enum ClearOption {
		// clear all data.
        ClearAll,

        // clear learned data.
        ClearLearnedCodes,

        // clear image and learned data.
        ClearUpgradeAndLeanredCodes
}
