/*
 * An immutable pair of strings that can travel through a Parcel. writeToParcel writes them as
 * fields 1 and 2 inside one framed object, and CREATOR reads them back.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import k1.AbstractParcelable;
import k1.ParcelWriter;

public final class StringPair extends AbstractParcelable {
    public static final Parcelable.Creator<StringPair> CREATOR = new StringPairCreator();
    private final String first;
    private final String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        // Field numbers 1 and 2 identify the strings on the reading side, so their order and ids
        // must match the creator.
        int header = ParcelWriter.beginObject(parcel);
        ParcelWriter.writeString(parcel, 1, this.first, false);
        ParcelWriter.writeString(parcel, 2, this.second, false);
        ParcelWriter.endObject(parcel, header);
    }
}
