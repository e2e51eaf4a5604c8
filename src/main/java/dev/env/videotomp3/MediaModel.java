/*
 * Carries one picked file's path between screens as a Parcelable. Only url goes into the parcel,
 * and createFromParcel reads that one string back, so the two methods must stay in step if a field
 * is ever added.
 */
package dev.env.videotomp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One item picked in BucketHomeFragmentActivity; url is the picked file's path.
 */
public class MediaModel implements Parcelable {
    public String url;

    public MediaModel(String url) {
        this.url = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write must match the single readString in createFromParcel, in the same order.
        dest.writeString(url);
    }

    public static final Creator<MediaModel> CREATOR = new Creator<MediaModel>() {
        @Override
        public MediaModel createFromParcel(Parcel in) {
            return new MediaModel(in.readString());
        }

        @Override
        public MediaModel[] newArray(int size) {
            return new MediaModel[size];
        }
    };
}
