package com.meltelio.sdk.ble.keepfit.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Do-not-disturb window and alert switches. The Parcel order puts both start fields before the end
 * fields, which is not the field order or the constructor order.
 */
public class DeviceProfile implements Parcelable {

    private boolean enableLight = false;
    private boolean enableVibrate = false;
    private boolean enableQuite = false;
    /**
     * All four window fields default to 0, so a DeviceProfile built with the no-argument
     * constructor describes a window from 0:00 to 0:00.
     */
    private int quiteStartHour = 0;
    private int quiteEndHour = 0;
    private int quiteStartMin = 0;
    private int quiteEndMin = 0;

    /**
     * Argument order is startHour, endHour, startMin, endMin. This differs from the Parcel order,
     * so check positions when calling it.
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

    public static Creator<DeviceProfile> getCreator() {
        return CREATOR;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public DeviceProfile() {
    }

    /**
     * Read order: three boolean bytes, then startHour, startMin, endHour, endMin. It must match
     * writeToParcel exactly or the hour and minute values get swapped.
     */
    public DeviceProfile(Parcel source) {
        this.enableLight = source.readByte() != 0;
        this.enableVibrate = source.readByte() != 0;
        this.enableQuite = source.readByte() != 0;
        this.quiteStartHour = source.readInt();
        this.quiteStartMin = source.readInt();
        this.quiteEndHour = source.readInt();
        this.quiteEndMin = source.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are written as one byte each, 1 or 0, and read back as nonzero equals true.
        dest.writeByte((byte) (this.enableLight ? 1 : 0));
        dest.writeByte((byte) (this.enableVibrate ? 1 : 0));
        dest.writeByte((byte) (this.enableQuite ? 1 : 0));
        dest.writeInt(this.quiteStartHour);
        dest.writeInt(this.quiteStartMin);
        dest.writeInt(this.quiteEndHour);
        dest.writeInt(this.quiteEndMin);

    }

    public static final Creator<DeviceProfile> CREATOR = new Creator<DeviceProfile>() {
        @Override
        public DeviceProfile[] newArray(int size) {
            return new DeviceProfile[size];
        }

        @Override
        public DeviceProfile createFromParcel(Parcel source) {
            return new DeviceProfile(source);
        }
    };
}
