/*
 * BluetoothService.startScan forwards each single or batched scan result here, one device at a
 * time.
 */
package com.telrezo;

import android.bluetooth.BluetoothDevice;

/**
 * Receives the devices found by a scan, or the error code of a scan that failed.
 */
public interface ScanCallback {
    void onScanResult(BluetoothDevice device, int rssi);

    void onScanFailed(int errorCode);
}
