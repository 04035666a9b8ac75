/*
 * Wraps a list of SmsRspInfoItem so it crosses a Parcel boundary as one value. getItems returns,
 * and setItemsECard replaces, the same list reference that writeToParcel sends.
 */
package com.meltelio.sdk.ble.keepfit.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SmsRspInfo implements Parcelable {
    private ArrayList<SmsRspInfoItem> itemsSmsRsp;

    public ArrayList<SmsRspInfoItem> getItems() {
        return itemsSmsRsp;
    }

    public void setItemsECard(ArrayList<SmsRspInfoItem> itemsSmsRsp) {
        this.itemsSmsRsp = itemsSmsRsp;
    }

    public SmsRspInfo(ArrayList<SmsRspInfoItem> items) {
        this.itemsSmsRsp = items;
    }

    public SmsRspInfo(Parcel src) {
        // readArrayList needs the SmsRspInfoItem class loader to rebuild each element that
        // writeList wrote. A null list round-trips as null.
        this.itemsSmsRsp = src.readArrayList(SmsRspInfoItem.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(itemsSmsRsp);
    }

    public static final Parcelable.Creator<SmsRspInfo> CREATOR = new Parcelable.Creator<SmsRspInfo>() {
        @Override
        public SmsRspInfo[] newArray(int size) {
            return new SmsRspInfo[size];
        }

        @Override
        public SmsRspInfo createFromParcel(Parcel src) {
            return new SmsRspInfo(src);
        }
    };
}
