package com.elvora.driver;

// Device model
public enum DeviceModel
{
	/// undefined device model
    Undefined,

    /// device is MaxQ model
    Maxq,

    /// device is P5 model
    SamsungP5,

    /// device is iTwo model
    iTwo
}
