package com.alnoro.btswitch;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A paired audio device as the app keeps it: its bonded name, its address and the name the user
 * chose to show (empty until set). Stored in the preferences as JSON through Gson and sent in the
 * update intent's "AllList". Two entries are the same device when their addresses match, ignoring
 * case.
 */
public class BTDevice implements Parcelable {

    private String name;
    private String address;
    private String displayName = "";

    public BTDevice() {
    }

    protected BTDevice(Parcel in) {
        name = in.readString();
        address = in.readString();
        displayName = in.readString();
    }

    public static final Creator<BTDevice> CREATOR = new Creator<BTDevice>() {
        @Override
        public BTDevice createFromParcel(Parcel in) {
            return new BTDevice(in);
        }

        @Override
        public BTDevice[] newArray(int size) {
            return new BTDevice[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BTDevice)) {
            return false;
        }
        String other = ((BTDevice) o).address;
        return address == null ? other == null : address.equalsIgnoreCase(other);
    }

    @Override
    public int hashCode() {
        return address == null ? 0 : address.toUpperCase().hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(address);
        dest.writeString(displayName);
    }
}
