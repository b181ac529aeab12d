// Stand-in for the base class of the parcelables in app.parcel; they write themselves through
// k1.ParcelWriter.
package k1;

import android.os.Parcelable;

public abstract class AbstractParcelable implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }
}
