/*
 * Callbacks for firmware checks: update found, check finished, auto-update start, and resolving
 * the revision and header to a firmware type.
 */
package com.lorriro.smartpad.firmaware;

import com.lorriro.smartpad.services.update.FirmwareType;

import pl.zalbeno.utils.Version;

public interface CheckFirmwareUpdates {
    void onUpdateAvailable();
    void onFinish();
    boolean startAutoUpdate();
    FirmwareType getDeviceType(Version firmwareRevision, byte[] header);
}
