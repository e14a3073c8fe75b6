/*
 * Called once per packet even when it exceeds one notification, e.g. 203 bytes at MTU 125.
 */
package com.telrezo;

/**
 * Receives each whole data packet that the sensor notifies, header bytes included.
 */
public interface DataNotificationCallback {
    void onData(byte[] data);
}
