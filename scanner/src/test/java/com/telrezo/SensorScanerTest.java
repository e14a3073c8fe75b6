package com.telrezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;

import com.telrezo.stubs.SensorStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * SensorScaner scans and hands out one InternalProfile per address, with two sensor
 * stand-ins as the sensors.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorScanerTest {
    private SensorStandIn first;
    private SensorStandIn second;
    private SensorScaner scaner;
    /**
     * Each entry reads "address name rssi", for example "C0:00:00:00:00:31 Telrezo A -45", so the
     * tests compare whole scan results as plain strings.
     */
    private final List<String> found = new CopyOnWriteArrayList<>();
    private final ScanCallback record = new ScanCallback() {
        @Override
        public void onScanResult(BluetoothDevice device, int rssi) {
            found.add(device.getAddress() + " " + device.getName() + " " + rssi);
        }

        @Override
        public void onScanFailed(int errorCode) {
            found.add("failed " + errorCode);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Clears the private static instance by reflection, so getInstance builds a new scanner
        // and no profiles or scan state carry over from an earlier test.
        Field instance = SensorScaner.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        BluetoothService.GlobalContext = RuntimeEnvironment.getApplication();
        first = new SensorStandIn("C0:00:00:00:00:31", "Telrezo A", -45);
        second = new SensorStandIn("C0:00:00:00:00:32", "Telrezo B", -70);
        // Each advertise switches Bluetooth on and queues one scan result for that sensor on the
        // shadow LE scanner.
        first.advertise();
        second.advertise();
        scaner = SensorScaner.getInstance();
    }

    /**
     * Polls every 10 ms and fails with "timed out" once 5 seconds pass without the condition
     * holding.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private static List<BLEDevice.State> recordStates(InternalProfile profile) {
        List<BLEDevice.State> states = new CopyOnWriteArrayList<>();
        // Replaces the profile's callback and ignores errors, so the returned list records only
        // the order of state changes.
        profile.setCallBack(new InternalProfile.Callbacks() {
            @Override
            public void onStateChange(InternalProfile profile, BLEDevice.State newState) {
                states.add(newState);
            }

            @Override
            public void onErrorCallback(InternalProfile profile, String msg) {
            }
        });
        return states;
    }

    @Test
    public void scanThenDriveASensorThroughItsProfile() throws Exception {
        assertTrue(scaner.isEnable());
        assertTrue(scaner.startScan(1000, record));
        assertTrue(scaner.isScanning());
        scaner.stopScan();
        // Checked right after stopScan with no wait, so both results must already have been
        // reported while the scan ran; comparing sets leaves their order free.
        assertEquals(new HashSet<>(Arrays.asList(first.mac + " Telrezo A -45", second.mac + " Telrezo B -70")),
                new HashSet<>(found));
        assertEquals(first.mac, scaner.getDevice(first.mac).getAddress());

        InternalProfile profile = scaner.getSensor(first.mac);
        List<BLEDevice.State> states = recordStates(profile);
        first.batteryLevel = 61;
        assertEquals(InternalProfile.GF_RET_CODE.GF_SUCCESS, profile.connect(false));
        waitFor(() -> profile.getState() == BLEDevice.State.Ready);
        List<Integer> levels = new CopyOnWriteArrayList<>();
        profile.getBatteryLevel(new InternalProfile.CommandResponseCallback() {
            @Override
            public void onGetBatteryLevel(int resp, int batteryLevel) {
                levels.add(batteryLevel);
            }
        }, 1000);
        // Checked at once, so the reply must have reached the callback by the time getBatteryLevel
        // returns.
        assertEquals(Arrays.asList(61), levels);

        assertTrue(profile.disconnect());
        waitFor(() -> profile.getState() == BLEDevice.State.Disconnected);
        assertEquals(Arrays.asList(BLEDevice.State.Connecting, BLEDevice.State.Connected, BLEDevice.State.Ready,
                BLEDevice.State.Disconnecting, BLEDevice.State.Disconnected), states);
    }

    @Test
    public void anEarlierScansTimerLeavesTheNextScanRunning() throws Exception {
        // Both 200 ms scans leave a timer behind, and the third call restarts the scan for 5000
        // ms. After the 400 ms sleep both short timers have expired, yet scanning must still be
        // on.
        assertTrue(scaner.startScan(200, record));
        scaner.stopScan();
        assertTrue(scaner.startScan(200, record));
        assertTrue(scaner.startScan(5000, record));

        Thread.sleep(400);
        assertTrue(scaner.isScanning());
    }

    @Test
    public void eachAddressIsReportedOncePerScan() throws Exception {
        // The first sensor now has two queued results, but the scan must still report only two
        // entries, one per address.
        first.advertise();
        scaner.startScan(1000, record);
        assertEquals(2, found.size());
        // A second startScan without a stop begins a new scan that reports both addresses again.
        // That gives 4 entries, with the last two forming the same set as the first two.
        scaner.startScan(1000, record);
        scaner.stopScan();
        assertEquals(4, found.size());
        assertEquals(new HashSet<>(found.subList(0, 2)), new HashSet<>(found.subList(2, 4)));
    }

    @Test
    public void getSensorKeepsOneProfilePerAddress() {
        InternalProfile profile = scaner.getSensor(first.mac);
        assertSame(profile, scaner.getSensor(first.mac));
        InternalProfile other = scaner.getSensor(second.mac);
        // getSensors must hold exactly the two profiles created above, with no duplicate for the
        // repeated address.
        assertEquals(new HashSet<>(Arrays.asList(profile, other)), new HashSet<>(Arrays.asList(scaner.getSensors())));
    }

    @Test
    public void gattEventsReachOnlyTheProfileOfTheirAddress() throws Exception {
        InternalProfile profile = scaner.getSensor(first.mac);
        InternalProfile other = scaner.getSensor(second.mac);
        List<BLEDevice.State> states = recordStates(profile);
        List<BLEDevice.State> otherStates = recordStates(other);

        profile.connect(false);
        waitFor(() -> profile.getState() == BLEDevice.State.Ready);
        // Connecting one profile must leave the other profile's state untouched.
        assertEquals(BLEDevice.State.Disconnected, other.getState());
        other.connect(false);
        waitFor(() -> other.getState() == BLEDevice.State.Ready);
        profile.disconnect();
        waitFor(() -> profile.getState() == BLEDevice.State.Disconnected);

        // Disconnecting the first profile must leave the second one Ready, and the second's
        // recorded states must never include Disconnecting.
        assertEquals(BLEDevice.State.Ready, other.getState());
        assertEquals(Arrays.asList(BLEDevice.State.Connecting, BLEDevice.State.Connected, BLEDevice.State.Ready,
                BLEDevice.State.Disconnecting, BLEDevice.State.Disconnected), states);
        assertEquals(Arrays.asList(BLEDevice.State.Connecting, BLEDevice.State.Connected, BLEDevice.State.Ready),
                otherStates);
    }
}
