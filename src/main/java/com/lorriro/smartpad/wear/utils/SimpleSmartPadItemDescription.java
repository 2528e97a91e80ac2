/*
 * Plain holder for a list item's image resource id, display name and integer type; only the image
 * and type can be changed after construction.
 */
package com.lorriro.smartpad.wear.utils;

public class SimpleSmartPadItemDescription {
    public String getName() {
        return mName;
    }

    /**
     * Resource id of the item's image, returned unchanged by getImageRes.
     */
    int mImageRes;
    String mName;
    int type;

    public SimpleSmartPadItemDescription(int imageRes, String name, int type) {
        mImageRes = imageRes;
        mName = name;
        this.type = type;
    }

    public int getImageRes() {
        return mImageRes;
    }

    public void setImageRes(int imageRes) {
        mImageRes = imageRes;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
