/*
 * Holds six integer body settings and moves them across Binder. writeToParcel writes the fields
 * one after another, and CREATOR hands the Parcel to the reading constructor, which must take them
 * back in the same order.
 */
package com.meltelio.sdk.ble.keepfit.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The wearer's body data that setUserInfo sends to the device. The Parcel order is height, weight,
 * stride, unit, gender, age, the same as the constructor's.
 */
public class UserProfile implements Parcelable {
    private int height;
    private int weight;
    private int stride;
    private int unit;
    private int gender;
    private int age;

    public UserProfile(int height, int weight, int stride, int unit, int gender, int age) {
        this.height = height;
        this.weight = weight;
        this.stride = stride;
        this.unit = unit;
        this.gender = gender;
        this.age = age;
    }

    /**
     * Must read in exactly the order writeToParcel writes. All six values are plain ints with no
     * tags, so swapping two reads would swap the values silently rather than fail; ParcelableTest
     * catches this by sending 175, 70, 80, 1, 1, 30.
     */
    public UserProfile(Parcel source) {
        this.height = source.readInt();
        this.weight = source.readInt();
        this.stride = source.readInt();
        this.unit = source.readInt();
        this.gender = source.readInt();
        this.age = source.readInt();
    }

    public int getHeight() {
        return height;
    }

    public int getWeight() {
        return weight;
    }

    public int getStride() {
        return stride;
    }

    public int getUnit() {
        return unit;
    }

    public int getGender() {
        return gender;
    }

    public int getAge() {
        return age;
    }

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.height);
        dest.writeInt(this.weight);
        dest.writeInt(this.stride);
        dest.writeInt(this.unit);
        dest.writeInt(this.gender);
        dest.writeInt(this.age);
    }

    /**
     * Parcelable requires this public static field under exactly this name, because Parcel and
     * AIDL code look it up by reflection to rebuild the object.
     */
    public static final Creator<UserProfile> CREATOR = new Creator<UserProfile>() {
        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }

        @Override
        public UserProfile createFromParcel(Parcel source) {
            return new UserProfile(source);
        }
    };
}
