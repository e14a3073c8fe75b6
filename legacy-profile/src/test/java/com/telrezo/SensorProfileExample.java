/*
 * Walks through a whole SensorProfile session against a SensorStandIn. It reports the adapter
 * state, scans briefly, connects and blocks until Ready, then sends several query and set commands
 * whose replies are printed by callbacks. Next it subscribes to data, has the sensor push two
 * packets, unsubscribes and disconnects. Two latches tie the asynchronous state callback to the
 * main thread, one released on Ready and one on Disconnected. Nothing is asserted; the printed
 * output is the result.
 */
package com.telrezo;

import android.bluetooth.BluetoothDevice;

import com.telrezo.stubs.SensorStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * How an app uses the legacy-profile module's SensorProfile, with the sensor stand-in as the
 * sensor. It prints each step.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorProfileExample {

    /**
     * Gives each command its own labelled printer; the command id argument is not printed.
     */
    static CommandResponseCallback print(String what) {
        return (resp, cmd, data) -> System.out.println(what + ": result " + resp + ", payload " + Arrays.toString(data));
    }

    @Test
    public void run() throws Exception {
        // Must come before the SensorProfile below is built, because BluetoothService reads this
        // context in its constructor.
        BluetoothService.GlobalContext = RuntimeEnvironment.getApplication();
        SensorStandIn sensor = new SensorStandIn("C0:00:00:00:00:02", "Telrezo EEG", -60);
        sensor.featureMap = 0x400000;
        sensor.advertise();

        CountDownLatch ready = new CountDownLatch(1);
        CountDownLatch disconnected = new CountDownLatch(1);
        SensorProfile profile = new SensorProfile(new SensorProfile.Callbacks() {
            @Override
            public void onStateChange(SensorProfile.BluetoothDeviceStateEx state) {
                System.out.println("state: " + state);
                if (state == SensorProfile.BluetoothDeviceStateEx.Ready) {
                    ready.countDown();
                } else if (state == SensorProfile.BluetoothDeviceStateEx.Disconnected) {
                    disconnected.countDown();
                }
            }

            @Override
            public void onErrorCallback(String error) {
                System.out.println("error: " + error);
            }
        });
        System.out.println("Bluetooth: " + profile.state());

        profile.startScan(1000, new ScanCallback() {
            @Override
            public void onScanResult(BluetoothDevice device, int rssi) {
                System.out.println("found " + device.getAddress() + " " + device.getName() + " rssi " + rssi);
            }

            @Override
            public void onScanFailed(int errorCode) {
                System.out.println("scan failed: " + errorCode);
            }
        });
        profile.stopScan();

        profile.connect(sensor.mac, false);
        // await returns false after five seconds without Ready and the example goes on regardless,
        // so the commands below could then be refused.
        ready.await(5, TimeUnit.SECONDS);

        profile.getFeatureMap(print("getFeatureMap"), 1000);
        profile.getBatteryLevel(print("getBatteryLevel"), 1000);
        profile.getControllerFirmwareVersion(print("getControllerFirmwareVersion"), 1000);
        profile.getEegDataConfig(print("getEegDataConfig"), 1000);
        profile.setDataNotifSwitch(SensorProfile.DataNotifFlags.DNF_EEG, print("setDataNotifSwitch"), 1000);

        profile.startDataNotification(data -> System.out.println("data: " + Arrays.toString(data)));
        // Each call sends one packet; the printed array starts with the header, here [16, 1, 0, 1,
        // 2, 3, 4, 5, 6], since 0x10 is 16.
        sensor.sendData(0x10, 1, new byte[]{1, 2, 3, 4, 5, 6});
        sensor.sendData(0x10, 2, new byte[]{7, 8, 9, 10, 11, 12});
        profile.stopDataNotification();
        System.out.println("disconnect: " + profile.disconnect());
        disconnected.await(5, TimeUnit.SECONDS);
    }
}
