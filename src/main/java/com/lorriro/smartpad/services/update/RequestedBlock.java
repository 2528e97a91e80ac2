/*
 * Holds one block number, which stays BLOCK_MISSING (-1) until setNumber is called.
 */
package com.lorriro.smartpad.services.update;

public class RequestedBlock {

    public static final int BLOCK_MISSING = -1;

    private int mNumber = BLOCK_MISSING;

    public int getNumber() {
        return mNumber;
    }

    public void setNumber(int number) {
        mNumber = number;
    }

}
