package com.gaoxin.proxy.controller;

import com.gaoxin.ndk.EcgInfo;
import com.gaoxin.ndk.ReportData;
import com.gaoxin.proxy.cb.EcgCallBackInterface;

/**
 * Stand-in for the vendor's ECG DSP library (com.gaoxin). It filters the samples it is given for
 * real: the baseline filter is a high-pass of the set order (that many first-order sections in a
 * row) with its cut-off set in hundredths of a hertz, at 256 samples a second. While started, each
 * sample gives one EcgInfo callback; getDrawData maps a filtered value to a y position in the
 * window.
 */
public class EcgDspProxy {
    private static final double SAMPLE_RATE = 256.0;
    private static EcgDspProxy instance;

    private int filter;
    private int order = 1;
    private int cutoff = 50;
    private int windowHeight;
    private EcgCallBackInterface callBack;
    private volatile boolean started;
    private double[] lastIn = new double[0];
    private double[] lastOut = new double[0];
    private ReportData reportData;

    public static synchronized EcgDspProxy getInstance() {
        if (instance == null) {
            instance = new EcgDspProxy();
        }
        return instance;
    }

    /** Clears the filter state; mode 1 is the only mode. */
    public void dspInit(int mode) {
        resetFilter();
    }

    /** 1 selects the baseline filter; any other value passes the samples through. */
    public void selectFilter(int filter) {
        this.filter = filter;
    }

    public void setFilterBaseCForder(int order) {
        this.order = Math.max(1, order);
        resetFilter();
    }

    /** Cut-off in hundredths of a hertz. */
    public void setFilterBaseCFcuff(int cutoff) {
        this.cutoff = cutoff;
    }

    public void setWindowHeight(int height) {
        windowHeight = height;
    }

    public void setEcgCallBack(EcgCallBackInterface callBack) {
        this.callBack = callBack;
    }

    public void startDSP() {
        resetFilter();
        started = true;
    }

    public void stopDSP() {
        started = false;
        reportData = new ReportData();
    }

    /** The report of the last stopped run, or null before any run ended. */
    public ReportData getReportData() {
        return reportData;
    }

    public synchronized void parseEcgRawDataByInt(int value) {
        if (!started) {
            return;
        }
        double filtered = filter == 1 ? baseFilter(value) : value;
        EcgCallBackInterface cb = callBack;
        if (cb != null) {
            cb.receiveBaseFilterData(filtered);
            cb.receiveEcgInfo(new EcgInfo(filtered));
        }
    }

    /**
     * y position of a filtered value: 0 in the middle of the window, a 12-bit sample's half range
     * (2048) spanning half the height upwards or downwards, clamped to the window.
     */
    public double getDrawData(double value) {
        double half = windowHeight / 2.0;
        double y = half - value * half / 2048.0;
        return Math.max(0, Math.min(windowHeight, y));
    }

    private void resetFilter() {
        lastIn = new double[order];
        lastOut = new double[order];
        primed = false;
    }

    private boolean primed;

    private double baseFilter(double x) {
        double rc = 1.0 / (2 * Math.PI * (cutoff / 100.0));
        double alpha = rc / (rc + 1.0 / SAMPLE_RATE);
        if (!primed) {
            // start from the first sample's level, so the trace does not begin with a jump
            for (int i = 0; i < order; i++) {
                lastIn[i] = i == 0 ? x : 0;
            }
            primed = true;
        }
        for (int i = 0; i < order; i++) {
            double y = alpha * (lastOut[i] + x - lastIn[i]);
            lastIn[i] = x;
            lastOut[i] = y;
            x = y;
        }
        return x;
    }
}
