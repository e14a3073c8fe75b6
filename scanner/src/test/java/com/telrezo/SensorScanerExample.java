/*
 * Uses the scanner module on its own: SensorScaner finds two advertised SensorStandIn sensors,
 * gives out the InternalProfile for the first one, connects it, sends two read commands and
 * disconnects. Unlike SensorController, scan results arrive one device at a time through a
 * ScanCallback, as a BluetoothDevice and an RSSI. Command replies come through the matching method
 * of InternalProfile.CommandResponseCallback. Latches counted down in onStateChange hold the run
 * until Ready and, at the end, until Disconnected, each for at most 5 seconds.
 */
package com.telrezo;

import android.bluetooth.BluetoothDevice;

import com.telrezo.stubs.SensorStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * How an app uses the scanner module's SensorScaner, with two sensor stand-ins as the sensors. It
 * prints each step.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorScanerExample {

    @Test
    public void run() throws Exception {
        // The application context goes to BluetoothService before SensorScaner.getInstance is
        // first called.
        BluetoothService.GlobalContext = RuntimeEnvironment.getApplication();
        SensorStandIn first = new SensorStandIn("C0:00:00:00:00:31", "Telrezo A", -45);
        SensorStandIn second = new SensorStandIn("C0:00:00:00:00:32", "Telrezo B", -70);
        // This is the level that the getBatteryLevel reply prints later.
        first.batteryLevel = 77;
        first.advertise();
        second.advertise();

        SensorScaner scaner = SensorScaner.getInstance();
        System.out.println("isEnable: " + scaner.isEnable());
        scaner.startScan(1000, new ScanCallback() {
            @Override
            public void onScanResult(BluetoothDevice device, int rssi) {
                System.out.println("found " + device.getAddress() + " " + device.getName() + " rssi " + rssi);
            }

            @Override
            public void onScanFailed(int errorCode) {
                System.out.println("scan failed: " + errorCode);
            }
        });
        // Stopping the scan does not drop the found sensors; getSensor can still look them up
        // afterwards.
        scaner.stopScan();

        InternalProfile profile = scaner.getSensor(first.mac);
        CountDownLatch ready = new CountDownLatch(1);
        CountDownLatch disconnected = new CountDownLatch(1);
        // The callbacks are set before connect so that every state change from the start is
        // printed.
        profile.setCallBack(new InternalProfile.Callbacks() {
            @Override
            public void onStateChange(InternalProfile profile, BLEDevice.State newState) {
                System.out.println("state: " + newState);
                if (newState == BLEDevice.State.Ready) {
                    ready.countDown();
                } else if (newState == BLEDevice.State.Disconnected) {
                    disconnected.countDown();
                }
            }

            @Override
            public void onErrorCallback(InternalProfile profile, String msg) {
                System.out.println("error: " + msg);
            }
        });
        profile.connect(false);
        ready.await(5, TimeUnit.SECONDS);

        // The callback overrides only onGetBatteryLevel, and resp is the command's result code.
        profile.getBatteryLevel(new InternalProfile.CommandResponseCallback() {
            @Override
            public void onGetBatteryLevel(int resp, int batteryLevel) {
                System.out.println("battery level: " + batteryLevel + " (result " + resp + ")");
            }
        }, 1000);
        profile.getDeviceName(new InternalProfile.CommandResponseCallback() {
            @Override
            public void onGetDeviceName(int resp, String deviceName) {
                System.out.println("device name: " + deviceName + " (result " + resp + ")");
            }
        }, 1000);

        // Prints each sensor that getSensors holds, with its current state.
        for (InternalProfile sensor : scaner.getSensors()) {
            System.out.println("sensor " + sensor.getDevice().getAddress() + " " + sensor.getState());
        }
        profile.disconnect();
        disconnected.await(5, TimeUnit.SECONDS);
    }
}
