/*
 * Plain holder with public mutable fields; State is what SensorProfile's delegate and
 * getDeviceState report in the library tests.
 */
package com.telrezo;

/**
 * A sensor found by a scan: MAC address, advertised name and signal strength. State lists the
 * connection states that a profile goes through.
 */
public class BLEDevice {
    public String mac;
    public String name;
    public int rssi;

    public enum State {
        Disconnected,
        Connecting,
        Connected,
        Ready,
        Disconnecting,
        Invalid
    }
}
