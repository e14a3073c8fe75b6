/*
 * Drives SensorController, SensorProfile and InternalProfile as an app would, against a
 * SensorStandIn chosen by Bench.sensor's feature bits. Bench.connect hands back a profile that has
 * reached Ready and records its states, errors and data in a Bench.Delegate. answer turns one
 * callback into a code and a message. Most tests check both what the library answers and what the
 * sensor then holds, such as its notification switch or its filter switch. Success codes differ by
 * call: 1 for connection-level calls and inits, 0 for setParam and the InternalProfile set
 * commands, and a count, level or flag word where a call returns one.
 */
package com.telrezo;

import static com.telrezo.Bench.MAC;
import static com.telrezo.Bench.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.telrezo.stubs.SensorStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The library's calls as an app makes them, from SensorController down, with the sensor stand-in
 * as the sensor.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorControllerTest {
    /**
     * Every feature bit, so every single init in singleInitsReportTheirChannels succeeds.
     * SensorProfileTest also uses this constant.
     */
    static final int ALL_FEATURES = InternalProfile.GFD_FEAT_ACC | InternalProfile.GFD_FEAT_GYRO
            | InternalProfile.GFD_FEAT_EMG | InternalProfile.GFD_FEAT_EEG | InternalProfile.GFD_FEAT_ECG
            | InternalProfile.GFD_FEAT_IMPEDANCE | InternalProfile.GFD_FEAT_IMU | InternalProfile.GFD_FEAT_BRTH;
    /**
     * BRTH is left out, so initBRTH on such a sensor answers -1.
     */
    static final int EEG_ECG_IMPEDANCE = InternalProfile.GFD_FEAT_EEG | InternalProfile.GFD_FEAT_ECG
            | InternalProfile.GFD_FEAT_IMPEDANCE;

    @Test
    public void bluetoothOffTurnsTheSensorInvalidAndStopsScans() throws Exception {
        Bench.sensor(0);
        SensorProfile profile = Bench.connect(new Bench.Delegate());
        assertTrue(SensorController.getInstance().isEnable());

        // All effects of switching Bluetooth off are checked right after this call, with no
        // waiting.
        SensorStandIn.bluetoothOn(false);
        assertFalse(SensorController.getInstance().isEnable());
        assertFalse(InternalScaner.getInstance().isEnable());
        // A connected profile becomes Invalid rather than passing through Disconnecting.
        assertEquals(BLEDevice.State.Invalid, profile.getDeviceState());
        // startScan refuses while Bluetooth is off and returns false.
        assertFalse(SensorController.getInstance().startScan(6000));
        assertFalse(SensorController.getInstance().isScaning());
    }

    @Test
    public void scanReportsTheSensor() throws Exception {
        Bench.sensor(0);
        SensorController controller = SensorController.getInstance();
        List<BLEDevice> found = new CopyOnWriteArrayList<>();
        controller.delegate = found::addAll;

        // The delegate already holds the report when startScan returns, so no waiting is needed
        // before counting it.
        assertTrue(controller.startScan(6000));
        assertTrue(controller.isScaning());
        assertEquals(1, found.size());
        BLEDevice device = found.get(0);
        // The name and RSSI are the ones the sensor from Bench.sensor advertises.
        assertEquals(Arrays.asList(MAC, "Telrezo", -50), Arrays.asList(device.mac, device.name, device.rssi));
        // getDevice returns the same object that the scan reported, not a copy made by lookup.
        assertSame(device, controller.getDevice(MAC));
        assertEquals(found, controller.getScanResults());

        controller.stopScan();
        assertFalse(controller.isScaning());
    }

    @Test
    public void anEarlierScansTimerLeavesTheNextScanRunning() throws Exception {
        Bench.sensor(0);
        InternalScaner scaner = InternalScaner.getInstance();
        // Two 200 ms scans are started, the first stopped by hand. The third call returns true
        // even though a scan is already running. After 400 ms both 200 ms timers have run out, yet
        // the 5000 ms scan is still going.
        assertTrue(scaner.startScan(200, null));
        scaner.stopScan();
        assertTrue(scaner.startScan(200, null));
        assertTrue(scaner.startScan(5000, null));

        Thread.sleep(400);
        assertTrue(scaner.isScanning());
    }

    @Test
    public void getSensorKeepsOneProfilePerScannedSensor() throws Exception {
        Bench.sensor(0);
        SensorController controller = SensorController.getInstance();
        controller.startScan(6000);
        controller.stopScan();

        // The scan must come first, because getSensor gives null for a MAC that has not been
        // scanned.
        SensorProfile profile = controller.getSensor(MAC);
        assertEquals(MAC, profile.getDevice().mac);
        assertSame(profile, controller.getSensor(MAC));
        assertEquals(Collections.singletonList(profile), controller.getSensors());
    }

    @Test
    public void connectReachesReadyAndDisconnectEndsIt() throws Exception {
        Bench.sensor(0);
        Bench.Delegate delegate = new Bench.Delegate();
        SensorProfile profile = Bench.connect(delegate);
        // connect reports each state exactly once and in order, ending at Ready before
        // Bench.connect returns.
        assertEquals(Arrays.asList(BLEDevice.State.Connecting, BLEDevice.State.Connected, BLEDevice.State.Ready),
                delegate.states);
        assertEquals("Ready", profile.getDeviceStateString());

        profile.disconnect();
        // disconnect only moves the profile to Disconnecting. Disconnected comes later, so the
        // test polls for it.
        assertEquals(BLEDevice.State.Disconnecting, profile.getDeviceState());
        Bench.waitFor(() -> profile.getDeviceState() == BLEDevice.State.Disconnected);
        assertEquals(Arrays.asList(BLEDevice.State.Connecting, BLEDevice.State.Connected, BLEDevice.State.Ready,
                BLEDevice.State.Disconnecting, BLEDevice.State.Disconnected), delegate.states);
    }

    @Test
    public void fetchDeviceInfoFillsTheDeviceInfo() throws Exception {
        Bench.sensor(0);
        SensorProfile profile = Bench.connect(new Bench.Delegate());

        assertEquals(1, answer(cb -> profile.fetchDeviceInfo(false, 1000, cb)).code);
        SensorProfile.DeviceInfo info = profile.getDeviceInfo();
        // An MTU of 247 is reported as fine.
        assertEquals(Arrays.asList("Telrezo", "TZ-1", "3", "1.0.2.7", 247, true),
                Arrays.asList(info.deviceName, info.modelName, info.hardwareVersion, info.firmwareVersion, info.MTUSize,
                        info.isMTUFine));
    }

    @Test
    public void initAllSetsUpEachFeatureAndItsNotifications() throws Exception {
        SensorStandIn sensor = Bench.sensor(EEG_ECG_IMPEDANCE);
        SensorProfile profile = Bench.connect(new Bench.Delegate());

        // initALL answers 1, turns on the sensor's packageControl, and sets one notification flag
        // for each feature in its map.
        assertEquals(1, answer(cb -> profile.initALL(1, 1000, cb)).code);
        assertTrue(profile.hasInit());
        assertTrue(sensor.packageControl);
        assertEquals(InternalProfile.DataNotifFlags.DNF_EEG | InternalProfile.DataNotifFlags.DNF_ECG
                | InternalProfile.DataNotifFlags.DNF_IMPEDANCE, sensor.dataNotifSwitch);
        // Default channel counts: 8 for EEG, 1 for ECG.
        assertEquals(8, profile.getDeviceInfo().EEGChannelCount);
        assertEquals(1, profile.getDeviceInfo().ECGChannelCount);

        // Asking for a feature outside the sensor's feature map answers -1 with a message instead
        // of a channel count.
        Bench.Answer brth = answer(cb -> profile.initBRTH(1, 1000, cb));
        assertEquals(Arrays.asList(-1, "Brth not support"), Arrays.asList(brth.code, brth.msg));
    }

    @Test
    public void singleInitsReportTheirChannels() throws Exception {
        SensorStandIn sensor = Bench.sensor(ALL_FEATURES);
        SensorProfile profile = Bench.connect(new Bench.Delegate());

        // initDataTransfer(true) answers the sensor's feature map as its code.
        assertEquals(ALL_FEATURES, answer(cb -> profile.initDataTransfer(true, 1000, cb)).code);
        List<Integer> channels = new ArrayList<>();
        // Each init answers its channel count: EEG 8, ECG 1, EMG 8, IMU 3, Acc 3, Gyro 3, BRTH 1,
        // Impedance 1.
        channels.add(answer(cb -> profile.initEEG(1, 1000, cb)).code);
        channels.add(answer(cb -> profile.initECG(1, 1000, cb)).code);
        channels.add(answer(cb -> profile.initEMG(1, 1000, cb)).code);
        channels.add(answer(cb -> profile.initIMU(1, 1000, cb)).code);
        channels.add(answer(cb -> profile.initAcc(1, 1000, cb)).code);
        channels.add(answer(cb -> profile.initGyro(1, 1000, cb)).code);
        channels.add(answer(cb -> profile.initBRTH(1, 1000, cb)).code);
        channels.add(answer(cb -> profile.initImpedance(1, 1000, cb)).code);
        assertEquals(Arrays.asList(8, 1, 8, 3, 3, 3, 1, 1), channels);

        // initDataTransfer(false) answers the notification flag word, and the same word is what
        // the sensor ends up holding.
        int flag = answer(cb -> profile.initDataTransfer(false, 1000, cb)).code;
        assertEquals(0x2F0083, flag);
        assertEquals(flag, sensor.dataNotifSwitch);
    }

    @Test
    public void dataNotificationDeliversDecodedSamples() throws Exception {
        SensorStandIn sensor = Bench.sensor(InternalProfile.GFD_FEAT_EEG);
        // Two channels, one sample per packet, so every packet holds one sample for each channel.
        sensor.eegConfig.channelMask = 0x3;
        sensor.eegCap.maxChannelCount = 2;
        sensor.eegConfig.packageSampleCount = 1;
        Bench.Delegate delegate = new Bench.Delegate();
        SensorProfile profile = Bench.connect(delegate);
        answer(cb -> profile.initALL(1, 1000, cb));

        assertEquals(1, answer(profile::startDataNotification).code);
        assertTrue(profile.hasStartDataNotification());
        // sendData returns true once the packet is delivered, and the delivery reaches the
        // delegate before it returns. Raw 0x800000 + 10 decodes to 10 and a value of 5.0; 0x800000
        // - 4 decodes to -4 and -2.0. With this setup the value is half the raw number.
        assertTrue(sensor.sendData(SensorData.NTF_EEG, 1, Bench.samples(24, 0x800000 + 10, 0x800000 - 4)));
        SensorData data = delegate.data.get(0);
        assertEquals(SensorData.NTF_EEG, data.dataType);
        assertEquals(5.0f, data.channelSamples.get(0).get(0).data, 0);
        assertEquals(-2.0f, data.channelSamples.get(1).get(0).data, 0);

        Bench.Answer stop = answer(profile::stopDataNotification);
        assertFalse(profile.hasStartDataNotification());
        // With notifications stopped, the sensor refuses to send and sendData returns false.
        assertFalse(sensor.sendData(SensorData.NTF_EEG, 2, Bench.samples(24, 0, 0)));
        profile.disconnect();
        // stop already holds the answer taken before disconnect, so checking it last still sees
        // code 1.
        assertEquals(1, stop.code);
    }

    @Test
    public void batteryLevelComesFromTheSensor() throws Exception {
        SensorStandIn sensor = Bench.sensor(0);
        sensor.batteryLevel = 64;
        SensorProfile profile = Bench.connect(new Bench.Delegate());

        assertEquals(64, answer(cb -> profile.getBatteryLevel(1000, cb)).code);
    }

    @Test
    public void setParamSwitchesFiltersAndNotifications() throws Exception {
        SensorStandIn sensor = Bench.sensor(EEG_ECG_IMPEDANCE);
        SensorProfile profile = Bench.connect(new Bench.Delegate());
        answer(cb -> profile.initALL(1, 1000, cb));

        // setParam answers 0 and "OK" on success, unlike the 1 that other calls use. The sensor's
        // filterSwitch then reads 0x0E.
        Bench.Answer filter = answer(cb -> profile.setParam("FILTER_50HZ", "OFF", 1000, cb));
        assertEquals(Arrays.asList(0, "OK"), Arrays.asList(filter.code, filter.msg));
        assertEquals(0x0E, sensor.filterSwitch);
        // Switching off NTF_EEG clears only DNF_EEG and leaves the other two flags set.
        assertEquals(0, answer(cb -> profile.setParam("NTF_EEG", "OFF", 1000, cb)).code);
        assertEquals(InternalProfile.DataNotifFlags.DNF_ECG | InternalProfile.DataNotifFlags.DNF_IMPEDANCE,
                sensor.dataNotifSwitch);
    }

    @Test
    public void internalProfileCommandsGetTypedReplies() throws Exception {
        SensorStandIn sensor = Bench.sensor(0);
        Bench.connect(new Bench.Delegate());
        // The scanner module's profile for the same MAC, reached through InternalScaner after the
        // SensorProfile has connected.
        InternalProfile profile = InternalScaner.getInstance().getSensor(MAC);
        List<String> replies = new CopyOnWriteArrayList<>();
        // Only the replies this test asks for are overridden. Each one appends a line, so the list
        // shows both the order and the content of the replies.
        InternalProfile.CommandResponseCallback record = new InternalProfile.CommandResponseCallback() {
            @Override
            public void onSetCommandResponse(int resp) {
                replies.add("set " + resp);
            }

            @Override
            public void onGetEegDataConfig(int resp, int sampleRate, long channelCount, int packageSampleCount,
                                           int resolutionBits, double microVoltConversionK) {
                replies.add("eeg " + sampleRate + " " + channelCount + " " + packageSampleCount + " " + resolutionBits);
            }

            @Override
            public void onGetFilter(int resp, int feature_map) {
                replies.add("filter " + feature_map);
            }

            @Override
            public void onGetSerialNumber(int resp, String serialNumber) {
                replies.add("serial " + serialNumber);
            }

            @Override
            public void onGetControllerFirmwareVersion(int resp, String controllerFirmwareVersion) {
                replies.add("firmware " + controllerFirmwareVersion);
            }

            @Override
            public void onGetHardwareVersion(int resp, String hardwareType, String hardwareVersion) {
                replies.add("hardware " + hardwareVersion + " type " + hardwareType);
            }
        };

        // The ten commands are sent without waiting between them, and their replies come back in
        // the order sent. Every set command, including systemReset and powerOff, answers 0.
        profile.setLogLevel(InternalProfile.LogLevel.LOG_LEVEL_WARN, record, 1000);
        // Read back as sample rate 1000, channel count 15, 20 samples per package and 16 bits.
        profile.setEegDataConfig(1000, 0xF, 20, 16, record, 1000);
        profile.getEegDataConfig(record, 1000);
        profile.setFilter(5, record, 1000);
        profile.getFilter(record, 1000);
        profile.getSerialNumber(record, 1000);
        profile.getControllerFirmwareVersion(record, 1000);
        profile.getHardwareVersion(record, 1000);
        profile.systemReset(record, 1000);
        profile.powerOff(record, 1000);
        // Ten replies: one for each command sent.
        Bench.waitFor(() -> replies.size() == 10);
        assertEquals(Arrays.asList("set 0", "set 0", "eeg 1000 15 20 16", "set 0", "filter 5", "serial SN0001",
                "firmware 1.0.2.7", "hardware 3 type 1", "set 0", "set 0"), replies);
        assertEquals(InternalProfile.LogLevel.LOG_LEVEL_WARN, sensor.logLevel);
    }
}
