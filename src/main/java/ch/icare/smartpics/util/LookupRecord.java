package ch.icare.smartpics.util;

import android.os.Parcel;
import android.os.Parcelable;

public class LookupRecord implements Parcelable {
    public static final Creator<LookupRecord> CREATOR = new Creator<LookupRecord>() {
        @Override
        public LookupRecord createFromParcel(Parcel in) {
            return new LookupRecord(in);
        }

        @Override
        public LookupRecord[] newArray(int size) {
            return new LookupRecord[size];
        }
    };
    public AppUtils.UpdateStage codeType;
    public AppUtils.UpdateError state;
    public int pendingCount;
    public int missingCount;
    public int retries;
    public long timestamp;
    public int flags;

    public LookupRecord() {
    }

    /**
     * Reads fields in the exact order writeToParcel writes them; reordering one side corrupts
     * every later field. valueOf throws if a written name no longer exists in the enum.
     */
    public LookupRecord(Parcel in) {
        this.codeType = AppUtils.UpdateStage.valueOf(in.readString());
        this.state = AppUtils.UpdateError.valueOf(in.readString());
        this.pendingCount = in.readInt();
        this.missingCount = in.readInt();
        this.retries = in.readInt();
        this.timestamp = in.readLong();
        this.flags = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // name() throws NullPointerException unless codeType and state are both set before
        // parcelling.
        dest.writeString(this.codeType.name());
        dest.writeString(this.state.name());
        dest.writeInt(this.pendingCount);
        dest.writeInt(this.missingCount);
        dest.writeInt(this.retries);
        dest.writeLong(this.timestamp);
        dest.writeInt(this.flags);
    }
}
