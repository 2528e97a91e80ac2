/*
 * Holds the application-wide IBitmapPersister and falls back to the shared MemoryBitmapPersister
 * whenever no instance, or null, has been set.
 */
package com.lorriro.smartpad.services.bitmap;

public final class BitmapPersister {

    private static IBitmapPersister mInstance = null;

    private BitmapPersister() {

    }

    public static IBitmapPersister getInstance() {
        return  mInstance != null ? mInstance : MemoryBitmapPersister.Instance;
    }

    public static void setInstance(IBitmapPersister instance) {
        mInstance = instance;
    }
}
