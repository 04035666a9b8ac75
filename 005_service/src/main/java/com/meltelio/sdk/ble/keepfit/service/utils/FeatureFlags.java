/*
 * Seven public boolean flags with no behaviour; each starts false.
 */
package com.meltelio.sdk.ble.keepfit.service.utils;

public class FeatureFlags {

    public boolean flagA;
    public boolean flagB;  
    public boolean flagC;  
    public boolean flagD;
    public boolean flagE;
    public boolean flagF;
    public boolean flagG;
}
