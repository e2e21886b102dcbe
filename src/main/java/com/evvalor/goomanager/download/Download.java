/*
 * Describes one file download (source URL, extra URL text, destination path, expected MD5 sum and
 * length) and passes it between Android components as a Parcelable. Only six fields cross a
 * parcel, and the atomic flags and byte counter start fresh on the receiving side. Equality and
 * hashing depend on the descriptive fields, not on retry count or progress.
 */
package com.evvalor.goomanager.download;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class Download implements Parcelable {
    public String url;
    public String urlExtras;
    public String outputFile;
    public String md5Sum;
    /**
     * Stays -1 unless a real length is assigned or read from a parcel.
     */
    public long fileLength = -1;

    int numberOfTimesTried = 0;

    /**
     * Atomic types let these values be read and changed from several threads without locking.
     */
    AtomicBoolean continueDownloading = new AtomicBoolean(true);
    AtomicBoolean isDownloading = new AtomicBoolean(false);
    AtomicLong downloadedAmount = new AtomicLong(0);

    // used by Parcelable methods
    public static final Parcelable.Creator<Download> CREATOR = new Parcelable.Creator<Download>() {
        @Override
        public Download createFromParcel(Parcel source) {
            Download download = new Download();
            // Fields must be read in the same order writeToParcel writes them; any mismatch shifts
            // every later value into the wrong field.
            download.url = source.readString();
            download.urlExtras = source.readString();
            download.outputFile = source.readString();
            download.md5Sum = source.readString();
            download.fileLength = source.readLong();
            download.numberOfTimesTried = source.readInt();
            return download;
        }

        @Override
        public Download[] newArray(int i) {
            return new Download[i];
        }
    };

    // Methods implemented to make class parceled

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.url);
        dest.writeString(this.urlExtras);
        dest.writeString(this.outputFile);
        dest.writeString(this.md5Sum);
        dest.writeLong(this.fileLength);
        dest.writeInt(this.numberOfTimesTried);
    }

    // Equal when url, extras, output file, md5 sum and length all match
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Download)) {
            return false;
        }

        Download objectDownload = (Download) o;

        // url and outputFile must be non-null on this object, while urlExtras and md5Sum may be
        // null on both sides and then count as equal.
        return (
                (this.url == objectDownload.url || this.url.equals(objectDownload.url)) &&
                        (this.urlExtras == objectDownload.urlExtras || (this.urlExtras != null && this.urlExtras.equals(objectDownload.urlExtras))) &&
                        (this.outputFile == objectDownload.outputFile || this.outputFile.equals(objectDownload.outputFile)) &&
                        (this.md5Sum == objectDownload.md5Sum || (this.md5Sum != null && this.md5Sum.equals(objectDownload.md5Sum))) &&
                        (this.fileLength == objectDownload.fileLength)
        );
    }

    @Override
    public int hashCode() {
        int result = 17;
        // fileLength is left out of the hash, which still agrees with equals because objects equal
        // there produce the same value here.
        result = 31 * result + this.url.hashCode();
        result = 31 * result + (this.urlExtras == null ? 0 : this.urlExtras.hashCode());
        result = 31 * result + this.outputFile.hashCode();
        result = 31 * result + (this.md5Sum != null ? this.md5Sum.hashCode() : 0);
        return result;
    }
}
