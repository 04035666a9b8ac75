package com.gaoxin.proxy.cb;

import com.gaoxin.ndk.EcgInfo;

/**
 * Stand-in for the vendor's ECG DSP library (com.gaoxin): what EcgDspProxy reports while started.
 */
public interface EcgCallBackInterface {
    /** Called once per sample given to the proxy. */
    void receiveEcgInfo(EcgInfo mEcgInfo);

    void receiveAutoFilterData(double value);

    /** Called once per sample with the baseline-filtered value. */
    void receiveBaseFilterData(double value);
}
