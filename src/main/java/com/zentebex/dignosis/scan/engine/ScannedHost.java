/*
 * Mutable description of one discovered host, shown as a list row and passed between components as
 * a Parcelable. readFromParcel must read the fields in exactly the order and types that
 * writeToParcel writes them, or every later field is misread.
 */
package com.zentebex.dignosis.scan.engine;

import android.os.Parcel;
import android.os.Parcelable;

import com.zentebex.dignosis.core.ListItem;

public class ScannedHost implements Parcelable, ListItem {

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public ScannedHost createFromParcel(Parcel in) {
            return new ScannedHost(in);
        }

        public ScannedHost[] newArray(int size) {
            return new ScannedHost[size];
        }
    };

    public int iconResId = 0;
    /**
     * HostListAdapter shows status 1 in the regular text colour and any other value in the light
     * colour.
     */
    public int status = 1;
    public int flags = 0;
    public int priority = 0;
    public String ipAddress = "";
    public String hostName = "";
    /**
     * This all-zero value marks an unknown MAC; HostListAdapter hides the MAC and vendor fields
     * while it is set.
     */
    public String macAddress = "00:00:00:00:00:00";
    public String vendor = "Unknown";
    public String model = "Unknown";

    public ScannedHost() {

    }

    public int describeContents() {
        return 0;
    }

    private void readFromParcel(Parcel in) {
        iconResId = in.readInt();
        status = in.readInt();
        ipAddress = in.readString();
        hostName = in.readString();
        macAddress = in.readString();
        vendor = in.readString();
        model = in.readString();
        priority = in.readInt();
        flags = in.readInt();
    }

    public void writeToParcel(Parcel dst, int flags) {
        dst.writeInt(iconResId);
        dst.writeInt(status);
        dst.writeString(ipAddress);
        dst.writeString(hostName);
        dst.writeString(macAddress);
        dst.writeString(vendor);
        dst.writeString(model);
        dst.writeInt(priority);
        // this.flags is the field; the flags parameter holds parcel write flags and is not itself
        // written.
        dst.writeInt(this.flags);
    }

    /**
     * Creates a this object from a parcel
     *
     * @param in Parcel
     */
    public ScannedHost(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int getKind() {
        return KIND_THIRD;
    }
}
