/*
 * Holds one weather report as ten int values and makes it Parcelable so it can be passed between
 * processes. The value constructor and the Parcel constructor each set all ten fields, and
 * writeToParcel emits them in the same order the Parcel constructor reads them, which is the only
 * contract binding the pair. The class has no no-argument constructor, so instances come only from
 * those two constructors.
 */
package com.meltelio.sdk.ble.keepfit.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class Weather implements Parcelable {


    private int timestamp = 0;
    private int DaytimeWeather = 0;
    private int Eveningweather = 0;
    private int lowestT = 0;
    private int hightestT = 0;
    private int airQuality = 0;
    private int PM25 = 0;
    private int UV = 0;
    private int AQI = 0;
    private int CurT = 0;


    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public int getDaytimeWeather() {
        return DaytimeWeather;
    }

    public void setDaytimeWeather(int daytimeWeather) {
        DaytimeWeather = daytimeWeather;
    }

    public int getEveningweather() {
        return Eveningweather;
    }

    public void setEveningweather(int eveningweather) {
        Eveningweather = eveningweather;
    }

    public int getLowestT() {
        return lowestT;
    }

    public void setLowestT(int lowestT) {
        this.lowestT = lowestT;
    }

    public int getHightestT() {
        return hightestT;
    }

    public void setHightestT(int hightestT) {
        this.hightestT = hightestT;
    }

    public int getAirQuality() {
        return airQuality;
    }

    public void setAirQuality(int airQuality) {
        this.airQuality = airQuality;
    }

    public int getPM25() {
        return PM25;
    }

    public void setPM25(int PM25) {
        this.PM25 = PM25;
    }

    public int getUV() {
        return UV;
    }

    public void setUV(int UV) {
        this.UV = UV;
    }

    public int getAQI() {
        return AQI;
    }

    public void setAQI(int AQI) {
        this.AQI = AQI;
    }

    public int getCurT() {
        return CurT;
    }

    public void setCurT(int curT) {
        CurT = curT;
    }

    /**
     * All ten parameters are plain ints in a fixed order, so swapped arguments such as lowestT and
     * hightestT compile without complaint and are stored as given.
     */
    public Weather(int timestamp, int daytimeWeather, int eveningweather, int lowestT, int hightestT, int airQuality, int PM25, int UV, int AQI, int curT) {
        this.timestamp = timestamp;
        this.DaytimeWeather = daytimeWeather;
        this.Eveningweather = eveningweather;
        this.lowestT = lowestT;
        this.hightestT = hightestT;
        this.airQuality = airQuality;
        this.PM25 = PM25;
        this.UV = UV;
        this.AQI = AQI;
        this.CurT = curT;
    }

    /**
     * Reads ten ints in the order writeToParcel writes them; the two lists must stay aligned,
     * because the parcel carries no field names and a mismatch only shows up as values landing in
     * the wrong field.
     */
    public Weather(Parcel source) {
        this.timestamp = source.readInt();
        this.DaytimeWeather = source.readInt();
        this.Eveningweather = source.readInt();
        this.lowestT = source.readInt();
        this.hightestT = source.readInt();
        this.airQuality = source.readInt();
        this.PM25 = source.readInt();
        this.UV = source.readInt();
        this.AQI = source.readInt();
        this.CurT = source.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the same ten fields in constructor order; flags is ignored, and a field added to the
     * class has to be added here and in the Parcel constructor at the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.timestamp);
        dest.writeInt(this.DaytimeWeather);
        dest.writeInt(this.Eveningweather);
        dest.writeInt(this.lowestT);
        dest.writeInt(this.hightestT);
        dest.writeInt(this.airQuality);
        dest.writeInt(this.PM25);
        dest.writeInt(this.UV);
        dest.writeInt(this.AQI);
        dest.writeInt(this.CurT);
    }


    /**
     * Used by Android to rebuild instances from a parcel; newArray gives an array of null slots
     * for the framework to fill.
     */
    public static final Creator<Weather> CREATOR = new Creator<Weather>() {
        @Override
        public Weather[] newArray(int size) {
            return new Weather[size];
        }

        @Override
        public Weather createFromParcel(Parcel source) {
            return new Weather(source);
        }
    };
}
