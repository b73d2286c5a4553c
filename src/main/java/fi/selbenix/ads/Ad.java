/*
 * Describes one downloadable ad by its identifier, remote URL, container directory and byte size,
 * and derives its on-disk locations from these. The ad's own directory is the container plus the
 * identifier, its entry page is index.html inside that directory, and a shared temp directory sits
 * in the container itself. Ads can be passed between Android components through a Parcel, which
 * writes and reads the four fields in the same fixed order.
 */
package fi.selbenix.ads;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

public final class Ad implements Parcelable {

    static final int UNKNOWN_AD = 0;
    static final int NATIVE_AD = 1;
    static final int NATIVE_MULTI_PAGE_AD = 2;
    static final int MRAID_AD = 3;

    enum State {
        EXISTS, COPYING, DOWNLOADING, DELETED, NEW
    }

    private final String mIdentifier;
    private final URL mRemoteURL;
    private final File mContainerDir;
    private final long mByteSize;

    /**
     * A null identifier fails here with a NullPointerException, and an empty one is rejected
     * outright.
     */
    Ad(String identifier, URL url, File containerDir, long byteSize) {
        if (identifier.isEmpty()) {
            throw new IllegalArgumentException("identifier cannot be blank");
        }
        mIdentifier = identifier;
        mRemoteURL = url;
        mContainerDir = containerDir;
        mByteSize = byteSize;
    }

    Ad(String identifier, URL url, File containerDir) {
        // Byte size defaults to 0 when it is not known.
        this(identifier, url, containerDir, 0);
    }

    @Override
    public String toString() {
        return "Ad@" + Integer.toHexString(super.hashCode()) + "{ identifier='" + getIdentifier() + "', url='" + getRemoteURL() + "', container='" + getContainerDir() + "'";
    }

    String getIdentifier() {
        return mIdentifier;
    }

    URL getRemoteURL() {
        return mRemoteURL;
    }

    File getContainerDir() {
        return mContainerDir;
    }

    File getTempDir() {
        // The temp directory is a sibling of the ad directories in the container, for example
        // container/RichieTempDir, not a folder inside this ad's directory.
        return new File(mContainerDir, "RichieTempDir");
    }

    String getLocalIndexURL() {
        URI uri = getLocalIndex().toURI();
        return uri.getScheme() + "://" + uri.getPath();
    }

    File getLocalIndex() {
        // Same location as getDir() plus index.html.
        return new File(getContainerDir(), getIdentifier() + File.separator + "index.html");
    }

    long getByteSize() {
        return mByteSize;
    }

    File getDir() {
        return new File(mContainerDir, mIdentifier);
    }

    static boolean isOrWillBeAvailableOnDisk(Ad.State state) {
        // NEW and DELETED return false, and every other state returns true.
        return (state == Ad.State.EXISTS || state == Ad.State.COPYING || state == Ad.State.DOWNLOADING);
    }

    // Parcelable

    public static final Parcelable.Creator<Ad> CREATOR = new Parcelable.Creator<Ad>() {
        @Override
        public Ad createFromParcel(Parcel in) {
            return new Ad(in);
        }

        @Override
        public Ad[] newArray(int size) {
            return new Ad[size];
        }
    };

    /**
     * Reads must mirror writeToParcel exactly: identifier, URL string, container as Serializable,
     * then byte size.
     */
    protected Ad(Parcel in) {
        mIdentifier = in.readString();
        try {
            mRemoteURL = new URL(in.readString());
        } catch (MalformedURLException e) {
            // This won't happen as we are reformatting a valid URL.
            throw new RuntimeException(e);
        }
        mContainerDir = (File)in.readSerializable();
        mByteSize = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mIdentifier);
        dest.writeString(mRemoteURL.toString());
        dest.writeSerializable(mContainerDir);
        dest.writeLong(mByteSize);
    }
}
