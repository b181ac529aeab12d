// Stand-in for the parcel field writer: a small format of its own, read back by k1.ParcelReader.
// An object is its content length followed by its fields; a field is its id, its value's length and
// the value.
package k1;

import android.os.Parcel;

public final class ParcelWriter {
    private ParcelWriter() {
    }

    /** Opens an object; the returned position goes to endObject() to close it. */
    public static int beginObject(Parcel parcel) {
        int start = parcel.dataPosition();
        parcel.writeInt(0);
        return start;
    }

    /** Closes what was opened at start by writing there the length of what follows. */
    public static void endObject(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start);
        parcel.writeInt(end - start - 4);
        parcel.setDataPosition(end);
    }

    /** Writes an int field. */
    public static void writeInt(Parcel parcel, int id, int value) {
        parcel.writeInt(id);
        parcel.writeInt(4);
        parcel.writeInt(value);
    }

    /** Writes a String field; a null one only when writeNull is true, as a field of length 0. */
    public static void writeString(Parcel parcel, int id, String value, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                parcel.writeInt(id);
                parcel.writeInt(0);
            }
            return;
        }
        parcel.writeInt(id);
        int start = beginObject(parcel);
        parcel.writeString(value);
        endObject(parcel, start);
    }
}
