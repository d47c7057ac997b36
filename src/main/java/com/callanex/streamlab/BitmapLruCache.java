/*
 * LruCache of bitmaps keyed by string whose entry size is getByteCount, so maxSize is a byte
 * budget, not an entry count.
 */
package com.callanex.streamlab;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapLruCache extends LruCache<String, Bitmap> {
    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    @Override // android.util.LruCache
    public final int sizeOf(String key, Bitmap value) {
        Bitmap bitmap = (Bitmap) value;
        return bitmap.getByteCount();
    }
}
