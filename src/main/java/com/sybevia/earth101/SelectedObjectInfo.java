/*
 * Carries one selected object's details between components as a Parcelable. It starts with only
 * the id and gets the rest copied from an ObjectsDB.ObjectInfo by setObjectInfo. writeToParcel
 * flattens it, and CREATOR rebuilds it through the private Parcel constructor. Both sides must
 * keep the same field order and types. id and iconFile are not written but are restored from
 * objectID and tabImageName.
 */
package com.sybevia.earth101;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An object the renderer reports as selected (it creates these by id), filled from ObjectsDB by
 * AppThread.showInfo and shown by the info window. id and objectID hold the same value, and so do
 * iconFile and tabImageName (the Tabs/ asset): setObjectInfo fills both names, and AppThread then
 * assigns tabImageName the same name again.
 */
public final class SelectedObjectInfo implements Parcelable {

    public int id;
    public int objectID;
    public int typeID;
    /**
     * setObjectInfo leaves color unset, so it stays 0 unless assigned directly; it still travels
     * through the parcel.
     */
    public int color;
    public String tabImageName;
    public String iconFile;
    public float latitude;
    public float longitude;
    public float altitude;
    public String icon;
    public float starRadius;
    public int starColor;
    public String name;
    public String infoText;

    public SelectedObjectInfo(int objectID) {
        this.id = objectID;
        this.objectID = objectID;
    }

    void setObjectInfo(ObjectsDB.ObjectInfo info) {
        typeID = info.typeId;
        name = info.name;
        infoText = info.infoText;
        latitude = info.latitude;
        longitude = info.longitude;
        altitude = info.altitude;
        icon = info.icon;
        tabImageName = info.tabImageName;
        iconFile = info.tabImageName;
        starRadius = info.starRadius;
        starColor = info.starColor;
    }

    private SelectedObjectInfo(Parcel in) {
        // The first int written is objectID, and this constructor copies it into id as well.
        this(in.readInt());
        typeID = in.readInt();
        color = in.readInt();
        tabImageName = in.readString();
        // iconFile is not in the parcel; copying it from tabImageName keeps the two equal after a
        // round trip.
        iconFile = tabImageName;
        latitude = in.readFloat();
        longitude = in.readFloat();
        altitude = in.readFloat();
        icon = in.readString();
        starRadius = in.readFloat();
        starColor = in.readInt();
        name = in.readString();
        infoText = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Must match the reads in the Parcel constructor one for one, since a change on one side
        // shifts every later field.
        out.writeInt(objectID);
        out.writeInt(typeID);
        out.writeInt(color);
        out.writeString(tabImageName);
        out.writeFloat(latitude);
        out.writeFloat(longitude);
        out.writeFloat(altitude);
        out.writeString(icon);
        out.writeFloat(starRadius);
        out.writeInt(starColor);
        out.writeString(name);
        out.writeString(infoText);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public static final Creator<SelectedObjectInfo> CREATOR = new Creator<SelectedObjectInfo>() {
        @Override
        public SelectedObjectInfo createFromParcel(Parcel in) {
            return new SelectedObjectInfo(in);
        }

        @Override
        public SelectedObjectInfo[] newArray(int size) {
            return new SelectedObjectInfo[size];
        }
    };
}
