/*
 * Carries one alarm's settings (an id, a type value, hour and minute, one int per weekday, a text
 * and a single flag) as a Parcelable, so it can cross process boundaries such as an AIDL call.
 * writeToParcel and the Parcel constructor form a matched pair: they write and read the same
 * thirteen values in the same order, and CREATOR routes incoming parcels to that constructor.
 * Everything else is plain getters and setters with no checks, so any int or string is accepted as
 * given.
 */
package com.meltelio.sdk.ble.keepfit.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class AlarmInfoItem implements Parcelable {

    private long alarm_id;
    private int enableType;
    private int hour;  //闹钟的时间
    private int minute;

    private int enableMonday;
    private int enableTuesday;
    private int enableWednesday;
    private int enableThursday;
    private int enableFriday;
    private int enableSaturday;
    private int enableSunday;
    private String content;
    /**
     * Defaults to false, so an instance built with the no-argument constructor is not single until
     * setSingle is called; in a parcel it travels as a one-byte value.
     */
    private  boolean isSingle = false;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Leaves every numeric field at zero and content null, so callers fill it through the setters
     * before writing it to a parcel.
     */
    public AlarmInfoItem() {
    }

    public AlarmInfoItem(long alarm_id, int enableType, int  hour, int  minute, int enableMonday,
                         int enableTuesday, int enableWednesday, int enableThursday, int enableFriday, int enableSaturday, int enableSunday,
                         String content, boolean isSingle) {
        this.alarm_id = alarm_id;
        this.enableType = enableType;
        this.hour = hour;
        this.minute = minute;
        this.enableMonday = enableMonday;
        this.enableTuesday = enableTuesday;
        this.enableWednesday = enableWednesday;
        this.enableThursday = enableThursday;
        this.enableFriday = enableFriday;
        this.enableSaturday = enableSaturday;
        this.enableSunday = enableSunday;
        this.content = content;
        this.isSingle =  isSingle;
    }

    /**
     * Reads back in exactly the order writeToParcel wrote: one long, ten ints, one string, one
     * byte. Moving any read shifts every later field, for example reading minute before hour would
     * swap the two silently, with no error.
     */
    public AlarmInfoItem(Parcel source) {
        this.alarm_id = source.readLong();
        this.enableType = source.readInt();
        this.hour = source.readInt();
        this.minute = source.readInt();
        this.enableMonday = source.readInt();
        this.enableTuesday = source.readInt();
        this.enableWednesday = source.readInt();
        this.enableThursday = source.readInt();
        this.enableFriday = source.readInt();
        this.enableSaturday = source.readInt();
        this.enableSunday = source.readInt();
        this.content = source.readString();
        // Any non-zero byte counts as true, while writeToParcel only ever emits 1 or 0.
        this.isSingle = source.readByte() != 0;

    }

    /**
     * The order here is the wire format shared with the Parcel constructor; a field added or moved
     * must be changed in both places at the same position. The flags argument is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.alarm_id);
        dest.writeInt(this.enableType);
        dest.writeInt(this.hour);
        dest.writeInt(this.minute);
        dest.writeInt(this.enableMonday);
        dest.writeInt(this.enableTuesday);
        dest.writeInt(this.enableWednesday);
        dest.writeInt(this.enableThursday);
        dest.writeInt(this.enableFriday);
        dest.writeInt(this.enableSaturday);
        dest.writeInt(this.enableSunday);
        // Parcel.writeString accepts null, so a null content round-trips as null rather than an
        // empty string.
        dest.writeString(this.content);
        dest.writeByte((byte) (this.isSingle ? 1 : 0));
    }

    public boolean isSingle() {
        return isSingle;
    }

    public void setSingle(boolean single) {
        isSingle = single;
    }

    public int getEnableType() {
        return enableType;
    }

    public void setEnableType(int enableType) {
        this.enableType = enableType;
    }

    public int getEnableMonday() {
        return enableMonday;
    }

    public void setEnableMonday(int enableMonday) {
        this.enableMonday = enableMonday;
    }

    public int getEnableTuesday() {
        return enableTuesday;
    }

    public void setEnableTuesday(int enableTuesday) {
        this.enableTuesday = enableTuesday;
    }

    public int getEnableWednesday() {
        return enableWednesday;
    }

    public void setEnableWednesday(int enableWednesday) {
        this.enableWednesday = enableWednesday;
    }

    public int getEnableThursday() {
        return enableThursday;
    }

    public void setEnableThursday(int enableThursday) {
        this.enableThursday = enableThursday;
    }

    public int getEnableFriday() {
        return enableFriday;
    }

    public void setEnableFriday(int enableFriday) {
        this.enableFriday = enableFriday;
    }

    public int getEnableSaturday() {
        return enableSaturday;
    }

    public void setEnableSaturday(int enableSaturday) {
        this.enableSaturday = enableSaturday;
    }

    public int getEnableSunday() {
        return enableSunday;
    }

    public void setEnableSunday(int enableSunday) {
        this.enableSunday = enableSunday;
    }

    public long getAlarm_id() {
        return alarm_id;
    }

    public void setAlarm_id(long alarm_id) {
        this.alarm_id = alarm_id;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Returns the same static CREATOR instance, for callers that reach it through a method instead
     * of the field.
     */
    public static Creator<AlarmInfoItem> getCreator() {
        return CREATOR;
    }

    /**
     * Android looks up this field by name when unparceling; createFromParcel hands the parcel to
     * the constructor above, and newArray returns an array whose slots are all null.
     */
    public static final Creator<AlarmInfoItem> CREATOR = new Creator<AlarmInfoItem>() {
        @Override
        public AlarmInfoItem[] newArray(int size) {
            return new AlarmInfoItem[size];
        }

        @Override
        public AlarmInfoItem createFromParcel(Parcel source) {
            return new AlarmInfoItem(source);
        }
    };
}
