package com.gaoxin.ndk;

/**
 * Stand-in for the vendor's ECG DSP library (com.gaoxin): one processed sample, as handed to
 * EcgCallBackInterface.receiveEcgInfo.
 */
public class EcgInfo {
    /** The sample after the baseline filter. */
    public double baseFilterData;

    public EcgInfo(double baseFilterData) {
        this.baseFilterData = baseFilterData;
    }
}
