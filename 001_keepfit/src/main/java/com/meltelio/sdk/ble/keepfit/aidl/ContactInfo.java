/*
 * Carries a list of contact items across Binder. writeToParcel writes the list with writeList, and
 * CREATOR rebuilds it through the Parcel constructor, which reads with ContactInfoItem's class
 * loader so the items can be recreated on the receiving side.
 */
package com.meltelio.sdk.ble.keepfit.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ContactInfo implements Parcelable {
    private ArrayList<ContactInfoItem> itemsContact;

    public ArrayList<ContactInfoItem> getItemsContact() {
        return itemsContact;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show through getItemsContact.
     */
    public ContactInfo(ArrayList<ContactInfoItem> items) {
        this.itemsContact = items;
    }

    public ContactInfo(Parcel src) {
        // A null list written by writeList reads back as null.
        this.itemsContact = src.readArrayList(ContactInfoItem.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(itemsContact);
    }

    public static final Parcelable.Creator<ContactInfo> CREATOR = new Parcelable.Creator<ContactInfo>() {
        @Override
        public ContactInfo[] newArray(int size) {
            return new ContactInfo[size];
        }

        @Override
        public ContactInfo createFromParcel(Parcel src) {
            return new ContactInfo(src);
        }
    };
}
