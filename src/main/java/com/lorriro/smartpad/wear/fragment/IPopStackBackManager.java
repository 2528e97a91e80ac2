package com.lorriro.smartpad.wear.fragment;

/**
 * Classes implementing such interface will handle {@link #popBackStack()}
 */
public interface IPopStackBackManager {

    /**
     * @return <b>TRUE</b> if back handled, <b>FALSE</b> otherwise
     */
    boolean popBackStack();
}
