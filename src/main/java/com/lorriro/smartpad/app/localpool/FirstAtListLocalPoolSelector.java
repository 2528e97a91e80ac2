/*
 * Reacts to a change in the app's local pool list by selecting the first pool in that list, and
 * selects nothing when the list is empty.
 */
package com.lorriro.smartpad.app.localpool;

import com.lorriro.smartpad.app.SmartPadApp;

import java.util.List;

import pl.zalbeno.utils.Check;

/**
 * Selects the first local pool from the list whenever the local pools change.
 */

public class FirstAtListLocalPoolSelector implements ILocalPoolsChange {
    private ILocalPoolSelectChange mLocalPoolChange;

    public FirstAtListLocalPoolSelector(ILocalPoolSelectChange poolSelectChange) {
        Check.Argument.isNotNull(poolSelectChange, "ILocalPoolChange");
        mLocalPoolChange = poolSelectChange;
    }

    @Override
    public void localPoolsHadChange() {
        List<LocalPool> localPools = SmartPadApp.getInstance().getLocalPools();
        // Guards get(0) against an empty list; in that case the callback is not called.
        if (localPools.size() > 0)
            mLocalPoolChange.changeSelectedLocalPool(localPools.get(0));
    }
}
