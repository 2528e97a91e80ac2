/*
 * Contract for starting, cancelling and fully removing a discovery run that reports to a callback.
 */
package com.lorriro.smartpad.advertiments;

/**
 * Advertisement inquirer
 */
public interface IAdvertisementInquirer {
    void startInquirer(IAdvertisementCallBack iAdvertisementCallBack);

    void cancelInquirer();

    void removeInquirer();
}
