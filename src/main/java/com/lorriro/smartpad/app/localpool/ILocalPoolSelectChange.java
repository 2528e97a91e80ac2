/*
 * Callback through which a selector hands over the local pool it has chosen.
 */
package com.lorriro.smartpad.app.localpool;

public interface ILocalPoolSelectChange {
    void changeSelectedLocalPool(LocalPool lp);
}
