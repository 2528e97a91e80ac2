/*
 * Hook for being told that the set of local pools has changed; both selectors here implement it.
 */
package com.lorriro.smartpad.app.localpool;

public interface ILocalPoolsChange {
    void localPoolsHadChange();
}
