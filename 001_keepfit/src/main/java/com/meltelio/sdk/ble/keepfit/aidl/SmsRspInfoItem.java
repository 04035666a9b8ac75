/*
 * Holds one entry, an int id and a content string, and carries it across Parcel boundaries, either
 * alone or inside the list in SmsRspInfo. The Parcel constructor reads the int and then the
 * string, the same order writeToParcel writes them. CREATOR, also returned by getCreator, builds
 * instances from a Parcel.
 */
package com.meltelio.sdk.ble.keepfit.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class SmsRspInfoItem implements Parcelable {
    private int smsRspId;
    private String content;

    @Override
    public int describeContents() {
        return 0;
    }

    public SmsRspInfoItem() {

    }

    public SmsRspInfoItem(int id, String content) {
        this.smsRspId = id;
        this.content = content;
    }

    public SmsRspInfoItem(Parcel src) {
        // The read order must stay int then string, matching writeToParcel.
        this.smsRspId = src.readInt();
        this.content = src.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(smsRspId);
        // A null content is written as a null marker and read back as null by readString.
        dest.writeString(content);
    }

    public int getSmsRspId() {
        return smsRspId;
    }

    public void setSmsRspId(int smsRspId) {
        this.smsRspId = smsRspId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public static Creator<SmsRspInfoItem> getCreator() {
        return CREATOR;
    }

    public static final Parcelable.Creator<SmsRspInfoItem> CREATOR = new Parcelable.Creator<SmsRspInfoItem>() {
        @Override
        public SmsRspInfoItem[] newArray(int size) {
            return new SmsRspInfoItem[size];
        }

        @Override
        public SmsRspInfoItem createFromParcel(Parcel src) {
            return new SmsRspInfoItem(src);
        }
    };


}
