/*
 * An immutable name and count pair that can travel through a Parcel. writeToParcel writes the name
 * as field 1 and the count as field 2, framed by a begin/end header, and CREATOR rebuilds
 * instances on the reading side.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import k1.AbstractParcelable;
import k1.ParcelWriter;

public final class NameCount extends AbstractParcelable {
    public static final Parcelable.Creator<NameCount> CREATOR = new NameCountCreator();
    private final int count;
    private final String name;

    public NameCount(String name, int count) {
        this.name = name;
        this.count = count;
    }

    public final int getCount() {
        return this.count;
    }

    public final String getName() {
        return this.name;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        // The header returned by beginObject must be handed to endObject so the object's length
        // can be closed off.
        int header = ParcelWriter.beginObject(parcel);
        ParcelWriter.writeString(parcel, 1, this.name, false);
        ParcelWriter.writeInt(parcel, 2, this.count);
        ParcelWriter.endObject(parcel, header);
    }
}
