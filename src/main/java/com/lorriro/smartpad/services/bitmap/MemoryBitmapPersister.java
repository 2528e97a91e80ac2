/*
 * Keeps bitmaps in one process-wide in-memory map under random UUID keys, exposed through a single
 * shared instance; all map access synchronizes on the map itself.
 */
package com.lorriro.smartpad.services.bitmap;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import pl.zalbeno.utils.Check;

public final class MemoryBitmapPersister implements IBitmapPersister {

    /**
     * Created eagerly; the private constructor prevents other instances, so every caller shares
     * one map.
     */
    public static final MemoryBitmapPersister Instance = new MemoryBitmapPersister();

    private final Map<String, Bitmap> mBitmaps = new HashMap<String, Bitmap>();

    private MemoryBitmapPersister() {

    }

    @Override
    public String addBitmap(Bitmap bitmap) throws Exception {

        Check.Argument.isNotNull(bitmap, "bitmap");

        synchronized (mBitmaps) {

            String bitmapKey = UUID.randomUUID().toString();
            // The map holds a strong reference, so the bitmap stays in memory until removeBitmap
            // is called with its key.
            mBitmaps.put(bitmapKey, bitmap);
            return bitmapKey;
        }
    }

    @Override
    public void removeBitmap(String bitmapKey) throws Exception {

        Check.Argument.isNotNull(bitmapKey, "bitmapKey");

        synchronized (mBitmaps) {

            mBitmaps.remove(bitmapKey);
        }
    }

    @Override
    public Bitmap getBitmap(String bitmapKey) throws Exception {

        Check.Argument.isNotNull(bitmapKey, "bitmapKey");

        synchronized (mBitmaps) {

            // Returns null for an unknown or already removed key.
            return mBitmaps.get(bitmapKey);
        }
    }
}
