/*
 * Rebuilds a NameCount from a parcel. It reads id-tagged fields until the parcel reaches the end
 * position that beginObject returned: id 1 is the name, id 2 the count, and any other id is
 * skipped. Fields may therefore come in any order, and a missing field keeps null or 0.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import k1.ParcelReader;

public final class NameCountCreator implements Parcelable.Creator<NameCount> {
    @Override // android.os.Parcelable.Creator
    public NameCount createFromParcel(Parcel parcel) {
        int end = ParcelReader.beginObject(parcel);
        String name = null;
        int count = 0;
        // The loop stops at this object's end, so a second object written after it in the same
        // parcel is left for the next read.
        while (parcel.dataPosition() < end) {
            switch (ParcelReader.readFieldId(parcel)) {
                case 1:
                    name = ParcelReader.readString(parcel);
                    break;
                case 2:
                    count = ParcelReader.readInt(parcel);
                    break;
                default:
                    ParcelReader.skipField(parcel);
            }
        }
        return new NameCount(name, count);
    }

    @Override // android.os.Parcelable.Creator
    public NameCount[] newArray(int size) {
        return new NameCount[size];
    }
}
