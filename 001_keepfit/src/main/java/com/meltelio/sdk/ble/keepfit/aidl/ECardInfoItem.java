/*
 * Holds one e-card entry, an id, a name and a content string, and carries it across Parcel
 * boundaries. It travels either on its own or as an element of the list in ECardInfo.
 * writeToParcel and the Parcel constructor share the order int, name, content. CREATOR, also
 * returned by getCreator, builds instances from a Parcel.
 */
package com.meltelio.sdk.ble.keepfit.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class ECardInfoItem implements Parcelable {
    private int ecardId;
    private String name;
    private String content;

    @Override
    public int describeContents() {
        return 0;
    }

    public ECardInfoItem() {

    }

    public ECardInfoItem(int id, String name, String content) {
        this.ecardId = id;
        this.name = name;
        this.content = content;
    }

    /**
     * Field order must match writeToParcel. Because both fields are strings, swapping name and
     * content on one side only would exchange them with no error.
     */
    public ECardInfoItem(Parcel src) {
        this.ecardId = src.readInt();
        this.name = src.readString();
        this.content = src.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null name or content is written as a null marker and comes back as null from
        // readString.
        dest.writeInt(ecardId);
        dest.writeString(name);
        dest.writeString(content);
    }

    public int getEcardId() {
        return ecardId;
    }

    public void setEcardId(int ecardId) {
        this.ecardId = ecardId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public static Creator<ECardInfoItem> getCreator() {
        return CREATOR;
    }

    public static final Parcelable.Creator<ECardInfoItem> CREATOR = new Parcelable.Creator<ECardInfoItem>() {
        @Override
        public ECardInfoItem[] newArray(int size) {
            return new ECardInfoItem[size];
        }

        @Override
        public ECardInfoItem createFromParcel(Parcel src) {
            return new ECardInfoItem(src);
        }
    };

}
