package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A notification of a geofence: its message, its data (a URL or link) and how a click opens the
 * data: as a landing page, as an app link, or neither (the app is opened).
 */
public final class FilterableNotification implements NotificationTrigger, Parcelable {
    /**
     * handlerType values: the landing page opens the data as a page, the app link opens it as a
     * link. A null handlerType just opens the app.
     */
    public static final String LANDING_PAGE = "landingPage";
    public static final String APPLINK = "applink";

    private final String id;
    private final String message;
    private final String data;
    private final String handlerType;

    public FilterableNotification(String id, String message, String data, String handlerType) {
        this.id = id;
        this.message = message;
        this.data = data;
        this.handlerType = handlerType;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String getData() {
        return data;
    }

    /**
     * LANDING_PAGE, APPLINK or null.
     */
    public String getHandlerType() {
        return handlerType;
    }

    @Override
    public int describeContents() {
        // Holds no file descriptors.
        return 0;
    }

    /**
     * Write order is id, message, data, handlerType, and it must match the argument order in
     * createFromParcel. Null strings survive writeString and readString.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(message);
        dest.writeString(data);
        dest.writeString(handlerType);
    }

    public static final Creator<FilterableNotification> CREATOR = new Creator<FilterableNotification>() {
        @Override
        public FilterableNotification createFromParcel(Parcel in) {
            // Reads the fields back in the order writeToParcel wrote them.
            return new FilterableNotification(in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public FilterableNotification[] newArray(int size) {
            return new FilterableNotification[size];
        }
    };
}
