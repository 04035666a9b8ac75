/*
 * Checks that each parcelable type of the aidl package comes back from a Parcel with every field
 * intact and in place. roundTrip writes a value, rewinds, rebuilds it through its CREATOR and
 * demands that the read consumed every written byte. The tests then compare field values, using
 * distinct numbers so that swapped fields show up, and check that nulls come back as null rather
 * than empty.
 */
package com.meltelio.sdk.ble.keepfit.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelableTest {

    /**
     * Rewinding to position 0 makes the read start at the first written byte. The dataSize check
     * fails a reader that skips or over-reads a field even when the fields a test looks at happen
     * to match. recycle sits in finally so that a failed assertion still returns the Parcel to its
     * pool.
     */
    private static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            T copy = creator.createFromParcel(parcel);
            assertEquals("every byte written is read back", parcel.dataSize(), parcel.dataPosition());
            return copy;
        } finally {
            parcel.recycle();
        }
    }

    /**
     * The id also appears in the content text, so items can be told apart after the trip: alarm(4)
     * carries "wake 4".
     */
    private static AlarmInfoItem alarm(long id) {
        return new AlarmInfoItem(id, 1, 7, 30, 1, 0, 1, 0, 1, 0, 1, "wake " + id, true);
    }

    @Test
    public void clientOptionCarriesEveryPart() {
        ArrayList<AlarmInfoItem> alarms = new ArrayList<>(Arrays.asList(alarm(3), alarm(4)));
        ArrayList<Weather> weathers = new ArrayList<>(Arrays.asList(
                new Weather(1700000000, 1, 2, -3, 12, 4, 35, 6, 57, 8),
                new Weather(1700086400, 9, 10, 1, 20, 2, 40, 3, 60, 15)));
        BleClientOption option = new BleClientOption(new UserProfile(175, 70, 80, 1, 1, 30),
                new DeviceProfile(true, false, true, 22, 7, 30, 15, true), alarms, weathers);

        BleClientOption copy = roundTrip(option, BleClientOption.CREATOR);

        UserProfile user = copy.getUserProfile();
        assertEquals(Arrays.asList(175, 70, 80, 1, 1, 30), Arrays.asList(user.getHeight(), user.getWeight(),
                user.getStride(), user.getUnit(), user.getGender(), user.getAge()));
        assertTrue(copy.getDeviceProfile().isEnableCalling());
        assertEquals(2, copy.getItemsTimer().size());
        assertEquals("wake 4", copy.getItemsTimer().get(1).getContent());
        assertEquals(-3, copy.getWeather().get(0).getLowestT());
        assertEquals(15, copy.getWeather().get(1).getCurT());

        // The three-argument constructor gets nulls, and the test expects nulls back, not empty
        // lists.
        BleClientOption bare = roundTrip(new BleClientOption(null, null, null), BleClientOption.CREATOR);
        assertNull(bare.getUserProfile());
        assertNull(bare.getItemsTimer());
        assertNull(bare.getWeather());
    }

    @Test
    public void deviceProfileKeepsHoursAndMinutesApart() {
        // the constructor takes both hours first, the Parcel both start fields first
        DeviceProfile copy = roundTrip(new DeviceProfile(false, true, true, 22, 7, 30, 15, false),
                DeviceProfile.CREATOR);
        assertFalse(copy.isEnableLight());
        assertTrue(copy.isEnableVibrate());
        assertTrue(copy.isEnableQuite());
        assertEquals(22, copy.getQuiteStartHour());
        assertEquals(7, copy.getQuiteEndHour());
        assertEquals(30, copy.getQuiteStartMin());
        assertEquals(15, copy.getQuiteEndMin());
        assertFalse(copy.isEnableCalling());
    }

    @Test
    public void alarmAndWeatherKeepEveryField() {
        // 1L << 40 needs more than 32 bits, so a long id cut to an int would fail. The null
        // content checks that a null string survives.
        AlarmInfoItem a = roundTrip(new AlarmInfoItem(1L << 40, 2, 23, 59, 1, 2, 3, 4, 5, 6, 7, null, true),
                AlarmInfoItem.CREATOR);
        assertEquals(1L << 40, a.getAlarm_id());
        assertEquals(Arrays.asList(2, 23, 59, 1, 2, 3, 4, 5, 6, 7), Arrays.asList(a.getEnableType(), a.getHour(),
                a.getMinute(), a.getEnableMonday(), a.getEnableTuesday(), a.getEnableWednesday(),
                a.getEnableThursday(), a.getEnableFriday(), a.getEnableSaturday(), a.getEnableSunday()));
        assertNull(a.getContent());
        assertTrue(a.isSingle());

        // Values 1 to 10 are all distinct, so any two fields written or read in swapped positions
        // break the list comparison.
        Weather w = roundTrip(new Weather(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), Weather.CREATOR);
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), Arrays.asList(w.getTimestamp(),
                w.getDaytimeWeather(), w.getEveningweather(), w.getLowestT(), w.getHightestT(),
                w.getAirQuality(), w.getPM25(), w.getUV(), w.getAQI(), w.getCurT()));
    }

    @Test
    public void listsKeepTheirItems() {
        // The second item has a null phone number, to check that a null string inside a list item
        // reads back as null.
        ContactInfo contacts = roundTrip(new ContactInfo(new ArrayList<>(Arrays.asList(
                new ContactInfoItem(1, "10086", "Ann"), new ContactInfoItem(2, null, "Bo")))), ContactInfo.CREATOR);
        ContactInfoItem bo = contacts.getItemsContact().get(1);
        assertEquals(2, bo.getContactId());
        assertNull(bo.getPhoneNum());
        assertEquals("Bo", bo.getContactName());

        ECardInfo cards = roundTrip(new ECardInfo(new ArrayList<>(Arrays.asList(
                new ECardInfoItem(5, "bus", "card 0042")))), ECardInfo.CREATOR);
        ECardInfoItem card = cards.getItemsECard().get(0);
        // The id is turned into text so that all three values fit one list comparison.
        assertEquals(Arrays.asList("5", "bus", "card 0042"),
                Arrays.asList(String.valueOf(card.getEcardId()), card.getName(), card.getContent()));

        SmsRspInfo replies = roundTrip(new SmsRspInfo(new ArrayList<>(Arrays.asList(
                new SmsRspInfoItem(8, "busy"), new SmsRspInfoItem(9, "call you later")))), SmsRspInfo.CREATOR);
        assertEquals(9, replies.getItems().get(1).getSmsRspId());
        assertEquals("call you later", replies.getItems().get(1).getContent());

        // A null item list must come back as null.
        assertNull(roundTrip(new ECardInfo((ArrayList<ECardInfoItem>) null), ECardInfo.CREATOR).getItemsECard());
    }
}
