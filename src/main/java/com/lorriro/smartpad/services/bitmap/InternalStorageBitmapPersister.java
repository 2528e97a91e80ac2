/*
 * Persists bitmaps as PNG files in the application's private internal storage, using each
 * generated file name as the key for reading and deleting.
 */
package com.lorriro.smartpad.services.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.UUID;

import pl.zalbeno.utils.Check;

public class InternalStorageBitmapPersister implements IBitmapPersister {

    private final Context mContext;

    public InternalStorageBitmapPersister(Context context) {

        Check.Argument.isNotNull(context, "context");

        mContext = context;
    }

    @Override
    public String addBitmap(Bitmap bitmap) throws Exception {

        Check.Argument.isNotNull(bitmap, "bitmap");

        // A random UUID plus an extension gives a unique file name, a 36-character UUID followed
        // by .png.
        String bitmapKey = UUID.randomUUID().toString() + ".png";

        FileOutputStream out = mContext.openFileOutput(bitmapKey, Context.MODE_PRIVATE);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        }
        finally {
            // Closing in finally releases the file even when compression or flushing throws; the
            // exception still reaches the caller.
            out.close();
        }

        return bitmapKey;
    }

    @Override
    public void removeBitmap(String bitmapKey) throws Exception {

        Check.Argument.isNotNull(bitmapKey, "bitmapKey");

        // An unknown key simply deletes nothing, since the boolean result is ignored.
        mContext.deleteFile(bitmapKey);
    }

    @Override
    public Bitmap getBitmap(String bitmapKey) throws Exception {

        Check.Argument.isNotNull(bitmapKey, "bitmapKey");

        FileInputStream fis = mContext.openFileInput(bitmapKey);
        try {

            // Returns null if the data cannot be decoded; a missing file instead makes
            // openFileInput throw.
            return BitmapFactory.decodeStream(fis);
        }
        finally {

            fis.close();
        }
    }
}
