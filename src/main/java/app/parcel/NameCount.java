package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public final class NameCount extends k1.a_2 {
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
        // Name is entry 1 and count is entry 2. The opening call's int must reach the closing
        // call, as here.
        int header = k1.c_2.a(parcel);
        k1.c_2.m(parcel, 1, this.name, false);
        k1.c_2.h(parcel, 2, this.count);
        k1.c_2.b(parcel, header);
    }
}
