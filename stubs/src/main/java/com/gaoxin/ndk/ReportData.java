package com.gaoxin.ndk;

/**
 * Stand-in for the vendor's ECG DSP library (com.gaoxin): the report of a finished DSP run, which
 * the SDK only hands on.
 */
public class ReportData {
}
