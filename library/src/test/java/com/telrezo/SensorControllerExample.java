/*
 * Runs the whole app path once against a SensorStandIn: advertise, scan through SensorController,
 * connect a SensorProfile, read device info, init, stream two EEG packets, ask for the battery
 * level, set one parameter and disconnect. The call helper and the two latches counted down in the
 * profile delegate turn the asynchronous answers into steps that run one after another. The steps
 * keep the order the library needs: scan before getSensor, Ready before any command, and initALL
 * and startDataNotification before sendData.
 */
package com.telrezo;

import com.telrezo.stubs.SensorStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * How an app uses the library, with the sensor stand-in as the sensor. It prints each step.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorControllerExample {

    /** Runs one asynchronous call and prints its result once it comes. */
    static void call(String what, java.util.function.Consumer<SensorProfile.Callback> request) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        request.accept((code, msg) -> {
            System.out.println(what + ": " + code + " " + msg);
            done.countDown();
        });
        // The boolean from await is ignored, so an answer that never comes costs at most 5 seconds
        // and the run goes on to the next step.
        done.await(5, TimeUnit.SECONDS);
    }

    @Test
    public void run() throws Exception {
        // The application context is handed to BluetoothService before
        // SensorController.getInstance is first called.
        BluetoothService.GlobalContext = RuntimeEnvironment.getApplication();
        SensorStandIn sensor = new SensorStandIn("C0:00:00:00:00:01", "Telrezo EEG", -52);
        // These feature bits decide which features initALL sets up and which notification flags it
        // switches on.
        sensor.featureMap = InternalProfile.GFD_FEAT_EEG | InternalProfile.GFD_FEAT_ECG | InternalProfile.GFD_FEAT_IMPEDANCE;
        // Mask 0x3 with maxChannelCount 2 gives the two channels the packets below carry, and
        // packageSampleCount 2 matches their two frames.
        sensor.eegConfig.channelMask = 0x3;
        sensor.eegConfig.packageSampleCount = 2;
        sensor.eegCap.maxChannelCount = 2;
        sensor.advertise();

        SensorController controller = SensorController.getInstance();
        // The delegate receives a whole list of results in each report, so one report can name
        // several devices.
        controller.delegate = (List<BLEDevice> results) -> {
            for (BLEDevice device : results) {
                System.out.println("found " + device.mac + " " + device.name + " rssi " + device.rssi);
            }
        };
        // The scan is stopped right after it starts, because the sensor has already been reported
        // by the time startScan returns.
        controller.startScan(6000);
        controller.stopScan();

        // getSensor only knows MACs seen in a scan and gives null for any other MAC.
        SensorProfile profile = controller.getSensor(sensor.mac);
        CountDownLatch ready = new CountDownLatch(1);
        CountDownLatch disconnected = new CountDownLatch(1);
        // The delegate is set before connect so that the Connecting state, which connect reports
        // first, is not missed.
        profile.delegate = new SensorProfile.SensorProfileDelegate() {
            @Override
            public void onErrorCallback(SensorProfile profile, String errorMsg) {
                System.out.println("error: " + errorMsg);
            }

            @Override
            public void onStateChange(SensorProfile profile, BLEDevice.State newState) {
                System.out.println("state: " + newState);
                if (newState == BLEDevice.State.Ready) {
                    ready.countDown();
                } else if (newState == BLEDevice.State.Disconnected) {
                    disconnected.countDown();
                }
            }

            @Override
            public void onSensorNotifyData(SensorProfile profile, SensorData sensorData) {
                for (List<SensorData.Sample> channel : sensorData.channelSamples) {
                    for (SensorData.Sample sample : channel) {
                        System.out.println("type " + sensorData.dataType + " channel " + sample.channelIndex
                                + " sample " + sample.sampleIndex + " raw " + sample.rawData + " value " + sample.data);
                    }
                }
            }
        };
        profile.connect();
        ready.await(5, TimeUnit.SECONDS);

        call("fetchDeviceInfo", cb -> profile.fetchDeviceInfo(false, 1000, cb));
        SensorProfile.DeviceInfo info = profile.getDeviceInfo();
        System.out.println("device " + info.deviceName + ", model " + info.modelName + ", hardware "
                + info.hardwareVersion + ", firmware " + info.firmwareVersion + ", MTU " + info.MTUSize);
        // The first argument is the number of samples per channel in each delivery, so each
        // 2-frame packet gives exactly one delivery.
        call("initALL", cb -> profile.initALL(2, 1000, cb));
        call("startDataNotification", profile::startDataNotification);

        // Packets of 2 frames of 2 channels, 24 bits each: channel c of frame f holds 100 * c + f.
        for (int index = 1; index <= 2; index++) {
            byte[] samples = new byte[2 * 2 * 3];
            for (int i = 0; i < 4; i++) {
                // Sample i is channel i % 2 of frame i / 2, so values are laid out frame by frame.
                // For index 1 this gives offsets 0, 100, 1, 101, and index 2 adds 2. The 0x800000
                // offset is removed again when a 24-bit sample is decoded.
                int raw = 0x800000 + 100 * (i % 2) + 2 * (index - 1) + i / 2;
                // The three bytes go most significant first.
                samples[3 * i] = (byte) (raw >> 16);
                samples[3 * i + 1] = (byte) (raw >> 8);
                samples[3 * i + 2] = (byte) raw;
            }
            // Packet indices count up from 1. A gap in the indices would be reported and filled
            // with lost samples.
            sensor.sendData(SensorData.NTF_EEG, index, samples);
        }

        call("getBatteryLevel", cb -> profile.getBatteryLevel(1000, cb));
        call("setParam NTF_ECG OFF", cb -> profile.setParam("NTF_ECG", "OFF", 1000, cb));
        call("stopDataNotification", profile::stopDataNotification);
        // disconnect returns while the profile is still Disconnecting, so the run waits for the
        // Disconnected latch.
        profile.disconnect();
        disconnected.await(5, TimeUnit.SECONDS);
    }
}
