/*
 * BluetoothService.state maps every unmatched adapter value to Off.
 */
package com.telrezo;

/**
 * State of the phone's Bluetooth adapter, one value per BluetoothAdapter.STATE_ constant.
 */
public enum BluetoothState {
    Off,
    TurningOn,
    On,
    TurningOff
}
