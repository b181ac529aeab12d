/*
 * Round-trips parcelables through their CREATORs. The first test writes a NameCount and a
 * StringPair into one parcel, rewinds, and reads them back in the same order. The second test
 * builds a NameCount object by hand with ParcelWriter, with fields out of order, an unknown id and
 * a null name, followed by a normally written one. Both reads must come out right, which shows
 * that each read ends exactly at its object's end.
 */
package app.parcel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import k1.ParcelWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    @Test
    public void nameCountAndStringPairComeBackThroughTheirCreators() {
        Parcel parcel = Parcel.obtain();
        new NameCount("lion", 7).writeToParcel(parcel, 0);
        StringPair pair = new StringPair("cat", null);
        pair.writeToParcel(parcel, 0);

        // Rewinds to the first object. Each createFromParcel leaves the position where its object
        // ends, so the StringPair read starts at the right place.
        parcel.setDataPosition(0);
        NameCount count = NameCount.CREATOR.createFromParcel(parcel);
        StringPair pairCopy = StringPair.CREATOR.createFromParcel(parcel);

        assertEquals("lion", count.getName());
        assertEquals(7, count.getCount());
        // The pair is compared by its marshalled bytes, so losing or changing the null second
        // string would make the arrays differ.
        assertArrayEquals(marshall(pair), marshall(pairCopy));
        assertEquals(3, NameCount.CREATOR.newArray(3).length);
        assertEquals(2, StringPair.CREATOR.newArray(2).length);
    }

    @Test
    public void fieldsAreFoundByIdAndUnknownOnesPassedOver() {
        Parcel parcel = Parcel.obtain();
        // The returned header is handed to endObject, which closes the object written between the
        // two calls.
        int header = ParcelWriter.beginObject(parcel);
        // Id 2 comes first and id 9 is not one that NameCountCreator knows, so the read must find
        // fields by id and skip the string under id 9.
        ParcelWriter.writeInt(parcel, 2, 5);
        ParcelWriter.writeString(parcel, 9, "unknown", false);
        // Id 1 is written as null and must read back as a null name.
        ParcelWriter.writeString(parcel, 1, null, true);
        ParcelWriter.endObject(parcel, header);
        // A second object follows. Reading it correctly shows the first read stopped at the
        // hand-built object's end.
        new NameCount(null, 0).writeToParcel(parcel, 0);

        parcel.setDataPosition(0);
        NameCount reordered = NameCount.CREATOR.createFromParcel(parcel);
        NameCount nameless = NameCount.CREATOR.createFromParcel(parcel);
        assertNull(reordered.getName());
        assertEquals(5, reordered.getCount());
        assertNull(nameless.getName());
        assertEquals(0, nameless.getCount());
    }

    private static byte[] marshall(StringPair pair) {
        Parcel parcel = Parcel.obtain();
        pair.writeToParcel(parcel, 0);
        return parcel.marshall();
    }
}
