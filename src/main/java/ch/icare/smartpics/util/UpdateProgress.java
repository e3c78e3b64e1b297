/*
 * Carries an update's stage, error and file counters through a Parcel. The Parcel constructor
 * reads the fields in exactly the order writeToParcel writes them, so the two must change
 * together.
 */
package ch.icare.smartpics.util;

import android.os.Parcel;
import android.os.Parcelable;

public class UpdateProgress implements Parcelable {
    /**
     * The Parcelable framework uses CREATOR to rebuild instances from a Parcel through the Parcel
     * constructor.
     */
    public static final Creator<UpdateProgress> CREATOR = new Creator<UpdateProgress>() {
        @Override
        public UpdateProgress createFromParcel(Parcel in) {
            return new UpdateProgress(in);
        }

        @Override
        public UpdateProgress[] newArray(int size) {
            return new UpdateProgress[size];
        }
    };
    public AppUtils.UpdateStage stage;
    public AppUtils.UpdateError error;
    public int progress;
    public int currentFile;
    public int fileAmount;
    public long nextIncUpdateId;
    public int nextIncUpdateSize;

    public UpdateProgress() {
    }

    public UpdateProgress(Parcel in) {
        // Stages and errors travel as names, not ordinals, so reordering those enums keeps parcels
        // readable, while a renamed constant makes valueOf throw IllegalArgumentException.
        this.stage = AppUtils.UpdateStage.valueOf(in.readString());
        this.error = AppUtils.UpdateError.valueOf(in.readString());
        this.progress = in.readInt();
        this.currentFile = in.readInt();
        this.fileAmount = in.readInt();
        // nextIncUpdateId is the one long field, so it needs readLong here and writeLong there.
        this.nextIncUpdateId = in.readLong();
        this.nextIncUpdateSize = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // name() throws NullPointerException unless stage and error are both set before
        // parcelling.
        dest.writeString(this.stage.name());
        dest.writeString(this.error.name());
        dest.writeInt(this.progress);
        dest.writeInt(this.currentFile);
        dest.writeInt(this.fileAmount);
        dest.writeLong(this.nextIncUpdateId);
        dest.writeInt(this.nextIncUpdateSize);
    }
}
