/*
 * Callback that is given the device id and the install id.
 */
package com.bytedance.ttgame.module.crash;

public interface OnDeviceConfigReadyListener {
    void onUpdate(String deviceId, String installId);
}
