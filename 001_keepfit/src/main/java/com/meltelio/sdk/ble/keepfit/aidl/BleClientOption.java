/*
 * Bundles a user profile, a device profile, a list of alarms and a list of weather entries into
 * one Parcelable so they can cross a process boundary together. Callers fill it through a
 * constructor or the setters. writeToParcel flattens the four fields, and the Parcel constructor,
 * reached through CREATOR, rebuilds them in the same order.
 */
package com.meltelio.sdk.ble.keepfit.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class BleClientOption implements Parcelable {
    private UserProfile userProfile;
    private DeviceProfile deviceProfile;
    private ArrayList<AlarmInfoItem> itemsTimer;

    private ArrayList<Weather> weathers;

    public void setWeather(ArrayList<Weather> whs){
        weathers=whs;
    }

    public ArrayList<Weather> getWeather(){
        return weathers;
    }

    /**
     * 用户配置写入
     */
    public void setUserProfile(UserProfile profile) {
        userProfile = profile;
    }

    /**
     * 获得传递的用户信息
     */
    public UserProfile getUserProfile() {
        return userProfile;
    }

    /**
     * 获得设备配置
     */
    public DeviceProfile getDeviceProfile() {
        return deviceProfile;
    }

    /**
     * 配置设备
     */
    public void setDeviceProfile(DeviceProfile profile) {
        deviceProfile = profile;
    }

    /**
     * 获得要写入的定时闹钟
     */
    public ArrayList<AlarmInfoItem> getItemsTimer() {
        return itemsTimer;
    }

    /**
     * 配置定时闹钟
     */
    public void setItemsTimer(ArrayList<AlarmInfoItem> itemsTimer) {
        this.itemsTimer = itemsTimer;
    }

    /**
     * Leaves weathers null, so writeList records a null list and the receiving side reads it back
     * as null.
     */
    public BleClientOption(UserProfile userProfile, DeviceProfile deviceProfile, ArrayList<AlarmInfoItem> itemsTimer) {
        this.userProfile = userProfile;
        this.deviceProfile = deviceProfile;
        this.itemsTimer = itemsTimer;
    }
    public BleClientOption(UserProfile userProfile, DeviceProfile deviceProfile, ArrayList<AlarmInfoItem> itemsTimer,ArrayList<Weather> weathers) {
        this.userProfile = userProfile;
        this.deviceProfile = deviceProfile;
        this.itemsTimer = itemsTimer;
        this.weathers=weathers;
    }

    /**
     * The reads must follow the write order in writeToParcel exactly: user profile, device
     * profile, alarms, then weathers. Swapping any two would misread the stream. Each element
     * class's loader is passed so the nested Parcelable types can be found.
     */
    public BleClientOption(Parcel source) {
        userProfile = source.readParcelable(
                UserProfile.class.getClassLoader());
        deviceProfile = source.readParcelable(
                DeviceProfile.class.getClassLoader());
        itemsTimer=source.readArrayList(AlarmInfoItem.class.getClassLoader());
        weathers=source.readArrayList(Weather.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // Returns 0, which declares no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(userProfile, flags);
        dest.writeParcelable(deviceProfile, flags);
        dest.writeList(itemsTimer);
        dest.writeList(weathers);
    }
    /**
     * The Parcelable contract requires this field. The framework calls createFromParcel to rebuild
     * an instance and newArray when it needs a typed array.
     */
    public static final Parcelable.Creator<BleClientOption> CREATOR = new Creator<BleClientOption>() {
        @Override
        public BleClientOption[] newArray(int size) {
            return new BleClientOption[size];
        }

        @Override
        public BleClientOption createFromParcel(Parcel source) {
            return new BleClientOption(source);
        }
    };

}
