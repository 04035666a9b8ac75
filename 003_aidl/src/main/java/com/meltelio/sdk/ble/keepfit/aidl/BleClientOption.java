package com.meltelio.sdk.ble.keepfit.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Carries the user profile, device profile, alarm list and weather in one Parcel. The write order
 * in writeToParcel and the read order in the Parcel constructor must stay the same.
 */
public class BleClientOption implements Parcelable {

    private UserProfile userProfile;
    private DeviceProfile deviceProfile;
    private ArrayList<AlarmInfoItem> itemsTimer;
    private Weather weather;

    public void setWeather(Weather weather) {
        this.weather = weather;
    }

    public Weather getWeather() {
        return weather;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public DeviceProfile getDeviceProfile() {
        return deviceProfile;
    }

    public void setDeviceProfile(DeviceProfile deviceProfile) {
        this.deviceProfile = deviceProfile;
    }

    public ArrayList<AlarmInfoItem> getItemsTimer() {
        return itemsTimer;
    }

    public void setItemsTimer(ArrayList<AlarmInfoItem> itemsTimer) {
        this.itemsTimer = itemsTimer;
    }

    /**
     * Leaves weather null. writeParcelable then writes a null marker, and readParcelable returns
     * null for it.
     */
    public BleClientOption(UserProfile userProfile, DeviceProfile deviceProfile, ArrayList<AlarmInfoItem> itemsTimer) {
        this.userProfile = userProfile;
        this.deviceProfile = deviceProfile;
        this.itemsTimer = itemsTimer;
    }

    public BleClientOption(UserProfile userProfile, DeviceProfile deviceProfile, ArrayList<AlarmInfoItem> itemsTimer, Weather weather) {
        this.userProfile = userProfile;
        this.deviceProfile = deviceProfile;
        this.itemsTimer = itemsTimer;
        this.weather = weather;
    }

    /**
     * Each nested object is read with its own class loader so its CREATOR can be found on the
     * receiving side.
     */
    public BleClientOption(Parcel source) {
        this.userProfile = source.readParcelable(UserProfile.class.getClassLoader());
        this.deviceProfile = source.readParcelable(DeviceProfile.class.getClassLoader());
        // readArrayList rebuilds a list written by writeList. A null list written there reads back
        // as null, not as an empty list.
        this.itemsTimer = source.readArrayList(AlarmInfoItem.class.getClassLoader());
        this.weather = source.readParcelable(Weather.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.userProfile, flags);
        dest.writeParcelable(this.deviceProfile, flags);
        // writeList writes each AlarmInfoItem with its class name, which costs more bytes than
        // writeTypedList.
        dest.writeList(this.itemsTimer);
        dest.writeParcelable(this.weather, flags);
    }

    public static final Creator<BleClientOption> CREATOR = new Creator<BleClientOption>() {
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
