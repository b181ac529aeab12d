package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public final class StringPair extends k1.a_2 {
    public static final Parcelable.Creator<StringPair> CREATOR = new StringPairCreator();
    private final String first;
    private final String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        // Entries 1 and 2 are first and second. The int from the opening call must be passed to
        // the closing one.
        int header = k1.c_2.a(parcel);
        k1.c_2.m(parcel, 1, this.first, false);
        k1.c_2.m(parcel, 2, this.second, false);
        k1.c_2.b(parcel, header);
    }
}
