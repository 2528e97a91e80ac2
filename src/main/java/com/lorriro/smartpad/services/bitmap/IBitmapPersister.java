/*
 * Stores bitmaps under generated string keys; the key returned by addBitmap later retrieves or
 * removes that bitmap.
 */
package com.lorriro.smartpad.services.bitmap;

import android.graphics.Bitmap;

public interface IBitmapPersister {

    public String addBitmap(Bitmap bitmap) throws Exception;

    public void removeBitmap(String bitmapKey) throws Exception;

    public Bitmap getBitmap(String bitmapKey) throws Exception;

}
