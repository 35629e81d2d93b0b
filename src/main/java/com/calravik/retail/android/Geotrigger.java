/*
 * Carries one geotrigger of a geofence as a Parcelable; name and data may be null, as the push
 * parser leaves them when they are absent.
 */
package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A trigger of a geofence that the app handles itself: an id, a name and its data.
 */
public final class Geotrigger implements Parcelable {
    private final String id;
    private final String name;
    private final String data;

    public Geotrigger(String id, String name, String data) {
        this.id = id;
        this.name = name;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }

    @Override
    public int describeContents() {
        // Nothing special such as a file descriptor is written, so the flags are zero.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order id, name, data must match the read order in createFromParcel, or the
        // fields come back swapped.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(data);
    }

    public static final Creator<Geotrigger> CREATOR = new Creator<Geotrigger>() {
        @Override
        public Geotrigger createFromParcel(Parcel in) {
            return new Geotrigger(in.readString(), in.readString(), in.readString());
        }

        @Override
        public Geotrigger[] newArray(int size) {
            return new Geotrigger[size];
        }
    };
}
