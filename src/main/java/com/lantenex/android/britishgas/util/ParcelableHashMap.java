/*
 * Wraps a String-to-String HashMap so it can travel in a Parcel. writeToParcel writes the entry
 * count followed by alternating key and value strings, and CREATOR rebuilds the map by reading
 * them back in the same order. putAll copies entries in and skips null keys.
 */
package com.lantenex.android.britishgas.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public final class ParcelableHashMap implements Parcelable {

    private HashMap<String, String> map = new HashMap<String, String>();

    public ParcelableHashMap() {
        // nothing
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The count comes first so the reader knows how many pairs follow; two entries are written
        // as 2, k1, v1, k2, v2.
        dest.writeInt(map.size());
        for (final String key : map.keySet()) {
            dest.writeString(key);
            dest.writeString(map.get(key));
        }
    }

    protected ParcelableHashMap(final Parcel source) {
        readFromParcel(source);
    }

    private void readFromParcel(final Parcel source) {
        final int size = source.readInt();
        for (int x = 0; x < size; x++) {
            // Java evaluates arguments left to right, so the first readString is the key and the
            // second is the value, matching the write order.
            map.put(source.readString(), source.readString());
        }
    }

    public static final Creator<ParcelableHashMap> CREATOR = new Creator() {

        @Override
        public Object createFromParcel(final Parcel source) {
            return new ParcelableHashMap(source);
        }

        @Override
        public Object[] newArray(final int size) {
            return new ParcelableHashMap[size];
        }
    };

    public void putAll(final HashMap<String, String> map2) {
        if (map2 == null) {
            return;
        }
        for (final String key : map2.keySet()) {
            // Null keys are skipped, but null values are copied as they are.
            if (key != null) {
                map.put(key, map2.get(key));
            }
        }
    }
}
