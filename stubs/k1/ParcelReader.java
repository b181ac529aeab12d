// Stand-in reader for the format that k1.ParcelWriter writes: the parcelables' creators read fields
// by id.
package k1;

import android.os.Parcel;

public final class ParcelReader {
    private ParcelReader() {
    }

    /** Reads an object's length and returns the position where the object ends. */
    public static int beginObject(Parcel parcel) {
        int length = parcel.readInt();
        return parcel.dataPosition() + length;
    }

    /** Reads the id of the next field; its value follows. */
    public static int readFieldId(Parcel parcel) {
        return parcel.readInt();
    }

    public static int readInt(Parcel parcel) {
        int end = valueEnd(parcel);
        int value = parcel.readInt();
        parcel.setDataPosition(end);
        return value;
    }

    /** A field of length 0 is a null String. */
    public static String readString(Parcel parcel) {
        int end = valueEnd(parcel);
        String value = parcel.dataPosition() == end ? null : parcel.readString();
        parcel.setDataPosition(end);
        return value;
    }

    /** Passes over the value of a field whose id the reader doesn't know. */
    public static void skipField(Parcel parcel) {
        parcel.setDataPosition(valueEnd(parcel));
    }

    private static int valueEnd(Parcel parcel) {
        int length = parcel.readInt();
        return parcel.dataPosition() + length;
    }
}
