package com.elvora.quickset.online;

/**
 * Answer of SubmitReport. Its content is not read.
 */
public class SubmitReportResponse {
}
