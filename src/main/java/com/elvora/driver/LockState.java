package com.elvora.driver;

//Locking state
public enum LockState {
    /**
     * Declaration order fixes the ordinals: Invalid 0, Normal 1, Locked 2.
     */
    Invalid,
    
    Normal,

    /// the driver is locked.
    Locked
}
