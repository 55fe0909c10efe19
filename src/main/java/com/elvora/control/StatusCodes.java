/*
 * Defines the integer status values: 0 idle, 1 active and 2 pending.
 */
package com.elvora.control;

/**
 * Status codes definitions
 */
public class StatusCodes {
    public static final int STATUS_PENDING = 2;
    public static final int STATUS_ACTIVE = 1;
    public static final int STATUS_IDLE = 0;
}
