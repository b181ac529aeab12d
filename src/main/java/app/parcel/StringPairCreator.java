/*
 * Rebuilds a StringPair from a parcel. It reads id-tagged fields up to the end position from
 * beginObject: ids 1 and 2 are the first and second strings, and other ids are passed over. Fields
 * may arrive in any order, and an absent one stays null.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import k1.ParcelReader;

public final class StringPairCreator implements Parcelable.Creator<StringPair> {
    @Override // android.os.Parcelable.Creator
    public StringPair createFromParcel(Parcel parcel) {
        int end = ParcelReader.beginObject(parcel);
        String first = null;
        String second = null;
        while (parcel.dataPosition() < end) {
            switch (ParcelReader.readFieldId(parcel)) {
                case 1:
                    first = ParcelReader.readString(parcel);
                    break;
                case 2:
                    second = ParcelReader.readString(parcel);
                    break;
                default:
                    ParcelReader.skipField(parcel);
            }
        }
        return new StringPair(first, second);
    }

    @Override // android.os.Parcelable.Creator
    public StringPair[] newArray(int size) {
        return new StringPair[size];
    }
}
