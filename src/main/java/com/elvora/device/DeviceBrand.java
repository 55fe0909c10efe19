/*
 * Lists the device brands; DeviceIds starts its _dev field at Unknown.
 */
package com.elvora.device;

// Device brands
public enum DeviceBrand
{

    Unknown,
    Oppo
}
