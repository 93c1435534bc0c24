/*
 * Wraps the store's parcelable Status so it can travel as the "resolution" extra to
 * HuaweiBillingProxyActivity; writeToParcel and CREATOR write and read that single field in the
 * same order.
 */
package games.my.mrgs.billing.internal.huawei;

import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hms.support.api.client.Status;

/** Carries a store Status in an Intent extra. */
public final class StatusFix implements Parcelable {
    private final Status status;

    public StatusFix(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(status, flags);
    }

    public static final Creator<StatusFix> CREATOR = new Creator<StatusFix>() {
        @Override
        public StatusFix createFromParcel(Parcel in) {
            // Status's own class loader is passed so the parcel can rebuild that class.
            return new StatusFix(in.readParcelable(Status.class.getClassLoader()));
        }

        @Override
        public StatusFix[] newArray(int size) {
            return new StatusFix[size];
        }
    };
}
