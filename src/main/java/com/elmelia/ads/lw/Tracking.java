/*
 * Holds one ad tracking event as an integer type taken from its name, plus a url and an offset,
 * and can be written to and rebuilt from an Android Parcel. The public constructor turns the event
 * name into its position in EVENT_NAMES through indexOfEvent. The private constructor and
 * writeToParcel must handle the fields in the same order.
 */
package com.elmelia.ads.lw;

import android.os.Parcel;
import android.os.Parcelable;

/*************************************************************************
 * A single tracking event with its url and offset.
 *************************************************************************/
class Tracking implements Parcelable {

    /*******************************************
     * Tracking event names; an event's index in this array is its type.
     *******************************************/
    static final String EVENT_NAMES[] = { "finalReturn",
            "impression",
            "start",
            "firstQuartile",
            "midpoint",
            "thirdQuartile",
            "complete",
            "mute",
            "unmute",
            "pause",
            "resume",
            "fullscreen",
            "close",
            "skip", "progress",
            "volumeChanged", "normalScreen" };

    /******************************************
     * Member variables.
     ******************************************/
    private int eventType;
    private String url;
    private String offset;

    @Override
    public int describeContents() {
        // Zero means the parcelled form holds no special objects such as file descriptors.
        return 0;
    }

    /**
     * Reads the int and then two strings in exactly the order writeToParcel writes them;
     * reordering either side would put values into the wrong fields.
     */
    private Tracking(Parcel in) {
        eventType = in.readInt();
        url = in.readString();
        offset = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(eventType);
        dest.writeString(url);
        dest.writeString(offset);
    }

    public static final Creator<Tracking> CREATOR = new Creator<Tracking>() {
        @Override
        public Tracking createFromParcel(Parcel in) {
            return new Tracking(in);
        }

        @Override
        public Tracking[] newArray(int size) {
            return new Tracking[size];
        }
    };

    /**********************************************************
     * The constructor.
     **********************************************************/
    Tracking(String event, String url, String offset) {

        // Tracking event.
        this.eventType = indexOfEvent(event);

        // Url.
        this.url = url;

        // Offset
        this.offset = offset;

        LVDOAdUtil.log("Tracking", "EVENT = " + this.eventType + "   URL = "
                + url + "   OFFSET = " + offset);
    }

    /**********************************************************
     * Get the index of an event name in the EVENT_NAMES array.
     **********************************************************/
    int indexOfEvent(String name) {

        // Linear scan that returns the first exact, case-sensitive match, so "midpoint" gives 4
        // and "finalReturn" gives 0.
        for (int ii = 0; ii < Tracking.EVENT_NAMES.length; ii++) {

            if (EVENT_NAMES[ii].equals(name)) {
                return ii;
            }
        }

        // Reached for any name not in the array, including null, because equals never matches
        // null.
        return -1;
    }

    /**********************************************
     * Getters.
     **********************************************/
    int getEventType() {
        // Either an index into EVENT_NAMES or -1 when the name was not recognised, so callers must
        // check before indexing.
        return this.eventType;
    }

    String getUrl() {
        return this.url;
    }

    String getOffset() {
        return this.offset;
    }
}
