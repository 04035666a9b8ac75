/*
 * Holds one contact, an id, phone number and name, and carries it across Android Parcel
 * boundaries. The Parcel constructor reads fields in the order writeToParcel writes them: the int
 * first, then the two strings. CREATOR, also returned by getCreator, hands that constructor to the
 * framework when unparceling.
 */
package com.meltelio.sdk.ble.keepfit.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class ContactInfoItem implements Parcelable {
    private int contactId;
    private String phoneNum;
    private String contactName;

    @Override
    public int describeContents() {
        return 0;
    }

    public ContactInfoItem() {

    }

    public ContactInfoItem(int id, String phoneNum, String contactName) {
        this.contactId = id;
        this.phoneNum = phoneNum;
        this.contactName = contactName;
    }

    /**
     * Reads contactId, phoneNum, contactName in exactly the order writeToParcel writes them.
     * Reordering one side without the other would shift every later field, and the two strings
     * would silently swap.
     */
    public ContactInfoItem(Parcel src) {
        this.contactId = src.readInt();
        this.phoneNum = src.readString();
        this.contactName = src.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null phoneNum or contactName is written as a null marker, and readString returns null
        // for it.
        dest.writeInt(contactId);
        dest.writeString(phoneNum);
        dest.writeString(contactName);
    }

    public int getContactId() {
        return contactId;
    }

    public void setContactId(int contactId) {
        this.contactId = contactId;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public static final Parcelable.Creator<ContactInfoItem> CREATOR = new Parcelable.Creator<ContactInfoItem>() {
        @Override
        public ContactInfoItem[] newArray(int size) {
            return new ContactInfoItem[size];
        }

        @Override
        public ContactInfoItem createFromParcel(Parcel src) {
            return new ContactInfoItem(src);
        }
    };

    public static Creator<ContactInfoItem> getCreator() {
        return CREATOR;
    }
}
