/*
 * Checks the legacy SensorProfile from end to end against a SensorStandIn under Robolectric. Each
 * test gets a fresh profile from setUp whose callbacks only append to thread-safe lists, drives it
 * through its public API, and compares those lists with exact expected sequences. Because replies
 * and state changes arrive on other threads, tests poll with waitFor, except where a call must
 * have finished its callbacks before returning. Sensor fields such as batteryLevel, silentCommands
 * or descriptorWriteStatus are set before a step to choose how it answers.
 */
package com.telrezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.telrezo.stubs.SensorStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The legacy-profile module's SensorProfile as an app uses it (scan, connection, commands and
 * data), and the rules these rest on, with the sensor stand-in as the sensor.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorProfileTest {
    static final String MAC = "C0:00:00:00:00:02";

    /**
     * CopyOnWriteArrayList because the profile appends from Bluetooth callback threads while the
     * test thread reads.
     */
    private final List<SensorProfile.BluetoothDeviceStateEx> states = new CopyOnWriteArrayList<>();
    private final List<String> replies = new CopyOnWriteArrayList<>();
    private final List<String> errors = new CopyOnWriteArrayList<>();
    private SensorStandIn sensor;
    private SensorProfile profile;

    @Before
    public void setUp() {
        BluetoothService.GlobalContext = RuntimeEnvironment.getApplication();
        sensor = new SensorStandIn(MAC, "Telrezo", -55);
        sensor.featureMap = 0x400000;
        sensor.advertise();
        profile = new SensorProfile(new SensorProfile.Callbacks() {
            @Override
            public void onStateChange(SensorProfile.BluetoothDeviceStateEx state) {
                states.add(state);
            }

            @Override
            public void onErrorCallback(String error) {
                errors.add(error);
            }
        });
    }

    /**
     * Polls every 10 ms and fails after 5000 ms; a condition that turns true and back to false
     * between polls can be missed.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private CommandResponseCallback record(String name) {
        // cmd is a signed byte, so it is masked to print 0xA1 as 161 rather than -95.
        return (resp, cmd, data) -> replies.add(name + " " + resp + " " + (0xFF & cmd) + " " + Arrays.toString(data));
    }

    private void connect() throws InterruptedException {
        assertEquals(SensorProfile.GF_RET_CODE.GF_SUCCESS, profile.connect(MAC, false));
        // Waiting for MTU 125 as well as Ready keeps the MTU exchange out of the steps that
        // follow.
        waitFor(() -> profile.getState() == SensorProfile.BluetoothDeviceStateEx.Ready && sensor.mtu() == 125);
    }

    @Test
    public void scanFindsTheSensorWhileBluetoothIsOn() throws Exception {
        assertEquals(BluetoothState.On, profile.state());
        List<String> found = new CopyOnWriteArrayList<>();
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(BluetoothDevice device, int rssi) {
                found.add(device.getAddress() + " " + device.getName() + " " + rssi);
            }

            @Override
            public void onScanFailed(int errorCode) {
                found.add("failed " + errorCode);
            }
        };
        assertTrue(profile.startScan(200, callback));
        profile.stopScan();
        assertEquals(Arrays.asList(MAC + " Telrezo -55"), found);
        // The stopped scan's timer, and that of a scan started again, leave the next scan running.
        assertTrue(profile.startScan(200, callback));
        assertTrue(profile.startScan(5000, callback));
        // 400 ms outlasts both 200 ms timers but stays well inside the 5000 ms one, so a
        // registered callback proves the latest scan survived.
        Thread.sleep(400);
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        profile.stopScan();

        SensorStandIn.bluetoothOn(false);
        assertEquals(BluetoothState.Off, profile.state());
        assertFalse(profile.startScan(1000, callback));
        // The refused scan still reaches the callback later, as a failure with code -1000, after
        // the results already found.
        waitFor(() -> found.size() == 4);
        assertEquals("failed -1000", found.get(3));
    }

    @Test
    public void connectReachesReadyOnTheCccdWriteThenAsksForTheMtu() throws Exception {
        assertEquals(SensorProfile.GF_RET_CODE.GF_SUCCESS, profile.connect(MAC, false));
        // A second connect while the first is in progress adds nothing to the state list.
        assertEquals(SensorProfile.GF_RET_CODE.GF_ERROR_BAD_STATE, profile.connect(MAC, false));
        waitFor(() -> profile.getState() == SensorProfile.BluetoothDeviceStateEx.Ready && sensor.mtu() == 125);

        assertTrue(profile.disconnect());
        waitFor(() -> profile.getState() == SensorProfile.BluetoothDeviceStateEx.Disconnected);
        // Ready is expected twice in a row, so a listener must accept a repeated state.
        assertEquals(Arrays.asList(SensorProfile.BluetoothDeviceStateEx.Connecting,
                SensorProfile.BluetoothDeviceStateEx.Connected, SensorProfile.BluetoothDeviceStateEx.Ready,
                SensorProfile.BluetoothDeviceStateEx.Ready, SensorProfile.BluetoothDeviceStateEx.Disconnecting,
                SensorProfile.BluetoothDeviceStateEx.Disconnected), states);
    }

    @Test
    public void commandsGetTheSensorsReplies() throws Exception {
        sensor.batteryLevel = 42;
        connect();
        profile.getFeatureMap(record("features"), 1000);
        profile.getBatteryLevel(record("battery"), 1000);
        profile.setEegDataConfig(250, 0x3, 5, 16, record("set eeg"), 1000);
        profile.getControllerFirmwareVersion(record("firmware"), 1000);
        waitFor(() -> replies.size() == 4);

        // Replies come in send order. With featureMap 0x400000, little-endian bytes give [0, 0,
        // 64, 0], 0x40 being 64; the set command's id 0xA1 prints as 161 with an empty payload.
        assertEquals(Arrays.asList("features 0 1 [0, 0, 64, 0]", "battery 0 8 [42]", "set eeg 0 161 []",
                "firmware 0 6 [1, 0, 2, 7]"), replies);
        // 3L because channelMask is a long; an Integer 3 would not equal a Long.
        assertEquals(Arrays.asList(250, 3L, 5, 16), Arrays.asList(sensor.eegConfig.sampleRate,
                sensor.eegConfig.channelMask, sensor.eegConfig.packageSampleCount, sensor.eegConfig.resolutionBits));
    }

    @Test
    public void aReplyThatComesAfterTheWritesAcknowledgementReachesItsCommand() throws Exception {
        sensor.batteryLevel = 42;
        connect();
        // Set only after connect, so just the two commands below are answered after their write
        // acknowledgement.
        sensor.replyAfterAck = true;
        profile.getBatteryLevel(record("battery"), 1000);
        profile.getFeatureMap(record("features"), 1000);
        waitFor(() -> replies.size() == 2);

        assertEquals(Arrays.asList("battery 0 8 [42]", "features 0 1 [0, 0, 64, 0]"), replies);
    }

    @Test
    public void aFailedCccdWriteDisconnectsAndReportsTheErrorWithoutBlocking() throws Exception {
        connect();
        sensor.descriptorWriteStatus = BluetoothGatt.GATT_FAILURE;
        // On its own thread, so a blocking startDataNotification shows as a thread still alive
        // after the 2 s join instead of hanging the test.
        Thread app = new Thread(() -> profile.startDataNotification(data -> { }));
        app.start();
        app.join(2000);

        assertFalse("blocked", app.isAlive());
        assertEquals(Arrays.asList("ErrorMsg: " + BluetoothGatt.GATT_FAILURE), errors);
        waitFor(() -> profile.getState() == SensorProfile.BluetoothDeviceStateEx.Disconnected);
    }

    @Test
    public void dataNotificationsReachTheCallbackJoinedUntilStopped() throws Exception {
        connect();
        List<byte[]> packets = new CopyOnWriteArrayList<>();
        assertTrue(profile.startDataNotification(packets::add));

        byte[] samples = new byte[200];
        Arrays.fill(samples, (byte) 9);
        assertTrue(sensor.sendData(0x10, 3, samples));
        // 3 header bytes (type 0x10, sequence 3, then 0) before the 200 samples: 203 bytes, more
        // than the 122 that one notification carries at MTU 125.
        byte[] packet = new byte[203];
        Arrays.fill(packet, (byte) 9);
        packet[0] = 0x10;
        packet[1] = 3;
        packet[2] = 0;
        // Checked without waiting, so the whole packet must be delivered before sendData returns.
        assertEquals(1, packets.size());
        assertArrayEquals(packet, packets.get(0));

        assertTrue(profile.stopDataNotification());
        assertFalse(sensor.sendData(0x10, 4, samples));
        assertEquals(1, packets.size());
    }

    @Test
    public void commandsAndConnectsRefusedOutOfState() throws Exception {
        // Before connecting, the command is refused and its callback still runs at once, with
        // result 4 and null data, as a timed-out command gets.
        assertEquals(SensorProfile.GF_RET_CODE.GF_ERROR, profile.getBatteryLevel(record("battery"), 1000));
        assertEquals(Arrays.asList("battery 4 8 null"), replies);
        assertEquals(SensorProfile.GF_RET_CODE.GF_ERROR_BAD_STATE, profile.connect(null, false));

        connect();
        assertEquals(SensorProfile.GF_RET_CODE.GF_ERROR_BAD_STATE, profile.connect(MAC, false));
    }

    @Test
    public void anUnansweredCommandTimesOutAndTheNextIsStillSent() throws Exception {
        connect();
        sensor.silentCommands.add(0x08);
        // Trace: battery gets no answer and ends with 4 at 300 ms; level 1's 200 ms deadline
        // passes while it waits behind it, so it also gets 4 and must not be written; level 2 is
        // sent and answered 0.
        profile.getBatteryLevel(record("battery"), 300);
        profile.setLogLevel(1, record("level 1"), 200);
        profile.setLogLevel(2, record("level 2"), 2000);
        waitFor(() -> replies.size() == 3);
        assertEquals(Arrays.asList("battery 4 8 null", "level 1 4 33 null", "level 2 0 33 []"), replies);
        // A timed-out command would be written right after the later one.
        Thread.sleep(100);
        assertEquals(2, sensor.logLevel);
    }
}
