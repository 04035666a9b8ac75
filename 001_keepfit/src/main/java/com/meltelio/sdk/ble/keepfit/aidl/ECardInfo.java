/*
 * Wraps a list of ECardInfoItem so the whole list can cross a Parcel boundary as one value.
 * writeList writes the list size, then each element with its class name. The Parcel constructor
 * rebuilds the list with readArrayList.
 */
package com.meltelio.sdk.ble.keepfit.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ECardInfo implements Parcelable {
    private ArrayList<ECardInfoItem> itemsECard;

    public ArrayList<ECardInfoItem> getItemsECard() {
        return itemsECard;
    }

    public void setItemsECard(ArrayList<ECardInfoItem> itemsECard) {
        this.itemsECard = itemsECard;
    }

    public ECardInfo(ArrayList<ECardInfoItem> items) {
        this.itemsECard = items;
    }

    public ECardInfo(Parcel src) {
        // The item class loader lets readArrayList find ECardInfoItem when unparceling each
        // element. A null list written by writeList comes back as null.
        this.itemsECard = src.readArrayList(ECardInfoItem.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(itemsECard);
    }

    public static final Parcelable.Creator<ECardInfo> CREATOR = new Parcelable.Creator<ECardInfo>() {
        @Override
        public ECardInfo[] newArray(int size) {
            return new ECardInfo[size];
        }

        @Override
        public ECardInfo createFromParcel(Parcel src) {
            return new ECardInfo(src);
        }
    };
}
