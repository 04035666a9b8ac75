/*
 * Bundles device settings and moves them across Parcel boundaries: light, vibrate, a quite window
 * given as start and end hour and minute, and calling. Booleans travel as single bytes and the
 * four times as ints. The Parcel constructor must read them in the exact order writeToParcel
 * writes them. The no-argument constructor and the field initializers leave every flag false and
 * every time zero. Setters change fields one at a time after construction.
 */
package com.meltelio.sdk.ble.keepfit.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceProfile implements Parcelable {
    /**
     * These defaults are what the no-argument constructor leaves in place. They also supply
     * enableCalling for the seven-argument constructor, which never assigns it.
     */
    private boolean enableLight=false;
    private boolean enableVibrate=false;
    private boolean enableQuite=false;
    private int quiteStartHour=0;
    private int quiteEndHour=0;
    private int quiteStartMin=0;
    private int quiteEndMin=0;
    private boolean enableCalling=false;

    /**
     * Sets all eight fields, taking the time arguments as start hour, end hour, start minute, end
     * minute. For example, a window from 22:30 to 07:15 is passed as 22, 7, 30, 15.
     */
    public DeviceProfile(boolean enableLight, boolean enableVibrate, boolean enableQuite, int startHour, int endHour, int startMin, int endMin, boolean enableCalling) {
        this.enableLight = enableLight;
        this.enableVibrate = enableVibrate;
        this.enableQuite = enableQuite;
        this.quiteStartHour = startHour;
        this.quiteEndHour = endHour;
        this.quiteStartMin = startMin;
        this.quiteEndMin = endMin;
        this.enableCalling = enableCalling;
    }

    /**
     * Argument order is startHour, endHour, startMin, endMin. This differs from the Parcel order,
     * so check positions when calling it. Calling stays off.
     */
    public DeviceProfile(boolean enableLight, boolean enableVibrate, boolean enableQuite, int quiteStartHour, int quiteEndHour, int quiteStartMin, int quiteEndMin) {
        this.enableLight = enableLight;
        this.enableVibrate = enableVibrate;
        this.enableQuite = enableQuite;
        this.quiteStartHour = quiteStartHour;
        this.quiteEndHour = quiteEndHour;
        this.quiteStartMin = quiteStartMin;
        this.quiteEndMin = quiteEndMin;
    }

    public boolean isEnableLight() {
        return enableLight;
    }

    public void setEnableLight(boolean enableLight) {
        this.enableLight = enableLight;
    }

    public boolean isEnableVibrate() {
        return enableVibrate;
    }

    public void setEnableVibrate(boolean enableVibrate) {
        this.enableVibrate = enableVibrate;
    }

    public boolean isEnableQuite() {
        return enableQuite;
    }

    public void setEnableQuite(boolean enableQuite) {
        this.enableQuite = enableQuite;
    }

    public int getQuiteStartHour() {
        return quiteStartHour;
    }

    public void setQuiteStartHour(int quiteStartHour) {
        this.quiteStartHour = quiteStartHour;
    }

    public int getQuiteEndHour() {
        return quiteEndHour;
    }

    public void setQuiteEndHour(int quiteEndHour) {
        this.quiteEndHour = quiteEndHour;
    }

    public int getQuiteStartMin() {
        return quiteStartMin;
    }

    public void setQuiteStartMin(int quiteStartMin) {
        this.quiteStartMin = quiteStartMin;
    }

    public int getQuiteEndMin() {
        return quiteEndMin;
    }

    public void setQuiteEndMin(int quiteEndMin) {
        this.quiteEndMin = quiteEndMin;
    }

    public boolean isEnableCalling() {
        return enableCalling;
    }

    public void setEnableCalling(boolean enableCalling) {
        this.enableCalling = enableCalling;
    }

    public static Creator<DeviceProfile> getCreator() {
        return CREATOR;
    }

    public DeviceProfile(){
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public DeviceProfile(Parcel src) {
        // Each boolean was written as byte 1 or 0; any nonzero byte reads back as true.
        this.enableLight = src.readByte()!=0;
        this.enableVibrate = src.readByte()!=0;
        this.enableQuite = src.readByte()!=0;
        // Times are read as start hour, start minute, end hour, end minute. This matches
        // writeToParcel but differs from the constructor argument order.
        this.quiteStartHour = src.readInt();
        this.quiteStartMin = src.readInt();
        this.quiteEndHour = src.readInt();
        this.quiteEndMin = src.readInt();
        this.enableCalling = src.readByte()!=0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeByte((byte) (enableLight?1:0));
        dest.writeByte((byte) (enableVibrate?1:0));
        dest.writeByte((byte) (enableQuite?1:0));
        // Times are written in pairs, start first and then end. The 22:30 to 07:15 window
        // therefore goes out as 22, 30, 7, 15.
        dest.writeInt(quiteStartHour);
        dest.writeInt(quiteStartMin);
        dest.writeInt(quiteEndHour);
        dest.writeInt(quiteEndMin);
        // enableCalling is written last, after the four ints. A new field has to go at the same
        // position on both the write side and the read side.
        dest.writeByte((byte) (enableCalling?1:0));
    }

    public static final Parcelable.Creator<DeviceProfile> CREATOR = new Parcelable.Creator<DeviceProfile>() {
        @Override
        public DeviceProfile[] newArray(int size) {
            return new DeviceProfile[size];
        }

        @Override
        public DeviceProfile createFromParcel(Parcel src) {
            return new DeviceProfile(src);
        }
    };
}
