/*
 * Checks how SensorProfile decodes samples and keeps track of packets, by sending hand-built
 * packets from a SensorStandIn and reading what reaches the recording delegate. streaming sets up
 * a one-channel EEG sensor, connects, inits with a chosen batch size and starts notifications;
 * lastSamples then reads channel 0 of the latest delivery. JUnit builds a new instance for each
 * test, so the sensor field and the delegate start fresh every time. The later tests cover the
 * errors of setParam, the battery level, getSensor and the data-notification calls.
 */
package com.telrezo;

import static com.telrezo.Bench.MAC;
import static com.telrezo.Bench.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telrezo.stubs.SensorStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules that SensorProfile rests on: sample decoding, packet indices, batching and the
 * errors of its calls.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorProfileTest {
    private SensorStandIn sensor;
    private final Bench.Delegate delegate = new Bench.Delegate();

    /** A sensor with one EEG channel, packets of packageSampleCount samples, set up and streaming. */
    private SensorProfile streaming(int packageSampleCount, int minPackageSampleCount) throws Exception {
        sensor = Bench.sensor(InternalProfile.GFD_FEAT_EEG);
        sensor.eegConfig.channelMask = 0x1;
        sensor.eegCap.maxChannelCount = 1;
        sensor.eegConfig.packageSampleCount = packageSampleCount;
        SensorProfile profile = Bench.connect(delegate);
        answer(cb -> profile.initALL(minPackageSampleCount, 1000, cb));
        answer(profile::startDataNotification);
        return profile;
    }

    /** The raw values, or the values where raw is false, that the last delivery holds, with lost samples as "lost". */
    private List<Object> lastSamples(boolean raw) {
        List<Object> values = new ArrayList<>();
        // Only channel 0 of the most recent delivery is read.
        for (SensorData.Sample sample : delegate.data.get(delegate.data.size() - 1).channelSamples.get(0)) {
            // The Object casts keep rawData as an Integer and data as a Float. Without them the
            // ternary would widen the int to float, and the comparisons with Integer lists would
            // fail.
            values.add(sample.isLost ? "lost" : raw ? (Object) sample.rawData : (Object) sample.data);
        }
        return values;
    }

    @Test
    public void samplesAreDecodedAtEachResolution() throws Exception {
        // Two samples per packet and per delivery, so each packet sent gives exactly one delivery.
        SensorProfile profile = streaming(2, 2);
        int[][] sent = {{8, 0x85, 0x00}, {16, 0xFFFF, 0x0102}, {24, 0x800000 + 1000, 0x7FFFFF}, {0, 0x0123, 0xFFF2}};
        List<List<Object>> decoded = new ArrayList<>();
        for (int[] round : sent) {
            sensor.eegConfig.resolutionBits = round[0];
            // initEEG is called again after each resolution change so that the profile reads the
            // sensor's new config.
            answer(cb -> profile.initEEG(2, 1000, cb));
            sensor.sendData(SensorData.NTF_EEG, 1, Bench.samples(round[0], round[1], round[2]));
            decoded.add(lastSamples(true));
        }
        // 8-bit samples are the byte minus 128 (0x85 gives 5, 0x00 gives -128). 16-bit samples are
        // signed (0xFFFF gives -1, 0x0102 gives 258). 24-bit samples are the value minus 0x800000
        // (0x7FFFFF gives -1). Resolution 0 gives 144 and -4.
        assertEquals(Arrays.asList(Arrays.asList(5, -128), Arrays.asList(-1, 258), Arrays.asList(1000, -1),
                Arrays.asList(144, -4)), decoded);
        // Values are half the raw numbers of the last round: 144 gives 72.0 and -4 gives -2.0.
        assertEquals(Arrays.asList(72.0f, -2.0f), lastSamples(false));

        // 32-bit samples are floats, kept as they are when the factor is 0.
        sensor.eegConfig.resolutionBits = 32;
        sensor.eegConfig.k = 0;
        answer(cb -> profile.initEEG(2, 1000, cb));
        sensor.sendData(SensorData.NTF_EEG, 1, Bench.samples(32, Float.floatToIntBits(1.5f), Float.floatToIntBits(-0.25f)));
        assertEquals(Arrays.asList(1.5f, -0.25f), lastSamples(false));
    }

    /** count samples, all 0 but the first. */
    private static int[] first(int value, int count) {
        // Only the first sample of a packet is checked, so the rest are left at 0.
        int[] values = new int[count];
        values[0] = value;
        return values;
    }

    @Test
    public void eachDataTypeIsDecodedFromItsOwnLayout() throws Exception {
        sensor = Bench.sensor(SensorControllerTest.ALL_FEATURES);
        SensorProfile profile = Bench.connect(delegate);
        // A batch of 1 makes each packet delivered as soon as it arrives.
        answer(cb -> profile.initALL(1, 1000, cb));
        answer(profile::startDataNotification);

        sensor.sendData(SensorData.NTF_EEG, 1, Bench.samples(24, first(0x800000 + 2, 10 * 8)));
        sensor.sendData(SensorData.NTF_ECG, 1, Bench.samples(24, first(0x800000 + 8, 5)));
        sensor.sendData(SensorData.NTF_BRTH, 1, Bench.samples(16, 3, 0));
        sensor.sendData(SensorData.NTF_EMG_ADC_DATA, 1, Bench.samples(0, first(0x0123, 8 * 8)));
        // One IMU packet gives two deliveries: type 1 from the first three values and type 2 from
        // the next three.
        sensor.sendData(SensorData.NTF_IMU, 1, Bench.samples(16, 1000, 0, 0, 500, 0, 0));
        sensor.sendData(SensorData.NTF_IMPEDANCE, 1, Bench.samples(32, Float.floatToIntBits(1500f),
                Float.floatToIntBits(2500f), Float.floatToIntBits(50f), Float.floatToIntBits(100f)));
        // Acc and gyro are inited here so that the float ACC_DATA and GYO_DATA packets are
        // delivered as types 1 and 2.
        answer(cb -> profile.initAcc(1, 1000, cb));
        answer(cb -> profile.initGyro(1, 1000, cb));
        sensor.sendData(SensorData.NTF_ACC_DATA, 1, Bench.samples(32, Float.floatToIntBits(9.5f), 0, 0));
        sensor.sendData(SensorData.NTF_GYO_DATA, 1, Bench.samples(32, Float.floatToIntBits(-1.5f), 0, 0));

        List<String> decoded = new ArrayList<>();
        for (SensorData data : delegate.data) {
            SensorData.Sample sample = data.channelSamples.get(0).get(0);
            // Impedance samples carry impedance and saturation instead of raw and value.
            decoded.add(data.dataType + ": " + (data.dataType == SensorData.NTF_IMPEDANCE
                    ? sample.impedance + " " + sample.saturation : sample.rawData + " " + sample.data));
        }
        // EEG raw 2 gives 1.0, ECG raw 8 gives 2.0, BRTH raw 3 gives 3.0, acc raw 1000 gives 1.0
        // and gyro raw 500 gives 5.0. The float packets come through with raw 0 and the float
        // itself as their value.
        assertEquals(Arrays.asList("16: 2 1.0", "17: 8 2.0", "21: 3 3.0", "8: 144 68.66456", "1: 1000 1.0",
                "2: 500 5.0", "18: 1500.0 5.0", "1: 0 9.5", "2: 0 -1.5"), decoded);
    }

    @Test
    public void lostPacketsAreFilledAndReported() throws Exception {
        streaming(2, 1);
        sensor.sendData(SensorData.NTF_EEG, 1, Bench.samples(24, 1, 2));
        // Jumping from index 1 to index 4 loses packets 2 and 3, which is 2 × 2 = 4 samples. The
        // loss is reported once, with type 16 and COUNT 4.
        sensor.sendData(SensorData.NTF_EEG, 4, Bench.samples(24, 7, 8));

        assertEquals(Arrays.asList("MSG|LOST SAMPLE|MAC|" + MAC + "|TYPE|16|COUNT|4"), delegate.errors);
        // The four lost samples are filled in ahead of the two real samples of packet 4 in the
        // same delivery.
        assertEquals(Arrays.asList("lost", "lost", "lost", "lost", 7 - 0x800000, 8 - 0x800000), lastSamples(true));
        List<Integer> indices = new ArrayList<>();
        for (SensorData.Sample sample : delegate.data.get(1).channelSamples.get(0)) {
            indices.add(sample.sampleIndex);
        }
        // Sample indices keep counting across the gap: packet n holds 2(n - 1) and 2(n - 1) + 1,
        // so packet 4 holds 6 and 7.
        assertEquals(Arrays.asList(2, 3, 4, 5, 6, 7), indices);
    }

    @Test
    public void aLateFirstPacketAndDuplicatesAreDropped() throws Exception {
        streaming(1, 1);
        // A first packet whose index is not 1 is dropped without a delivery.
        sensor.sendData(SensorData.NTF_EEG, 5, Bench.samples(24, 5));
        assertEquals(0, delegate.data.size());
        sensor.sendData(SensorData.NTF_EEG, 1, Bench.samples(24, 1));
        // A repeated index is dropped silently and is not counted as a loss.
        sensor.sendData(SensorData.NTF_EEG, 1, Bench.samples(24, 1));
        assertEquals(1, delegate.data.size());
        assertEquals(0, delegate.errors.size());
    }

    @Test
    public void samplesAreDeliveredInBatchesOfTheMinimumCount() throws Exception {
        // Packets of 2 with batches of 3: packet 1 leaves 2 samples waiting, packet 2 brings 4 and
        // delivers 3 while keeping one, and packet 3 brings that one up to 3.
        streaming(2, 3);
        sensor.sendData(SensorData.NTF_EEG, 1, Bench.samples(24, 1, 2));
        assertEquals(0, delegate.data.size());
        sensor.sendData(SensorData.NTF_EEG, 2, Bench.samples(24, 3, 4));
        assertEquals(Arrays.asList(1 - 0x800000, 2 - 0x800000, 3 - 0x800000), lastSamples(true));
        sensor.sendData(SensorData.NTF_EEG, 3, Bench.samples(24, 5, 6));
        assertEquals(Arrays.asList(4 - 0x800000, 5 - 0x800000, 6 - 0x800000), lastSamples(true));
    }

    @Test
    public void setParamRefusesWithoutReadyInitOrAKnownKey() throws Exception {
        Bench.sensor(InternalProfile.GFD_FEAT_EEG);
        SensorController.getInstance().startScan(6000);
        SensorController.getInstance().stopScan();
        SensorProfile unconnected = SensorController.getInstance().getSensor(MAC);
        // The sensor has been scanned but not connected, so the profile exists but refuses the
        // call.
        assertEquals("Error: Please connect first", answer(cb -> unconnected.setParam("NTF_EEG", "OFF", 1000, cb)).msg);

        SensorProfile profile = Bench.connect(delegate);
        Bench.Answer notInit = answer(cb -> profile.setParam("FILTER_HPF", "OFF", 1000, cb));
        // Once connected but not yet inited, a known key and value are refused with -1.
        assertEquals(Arrays.asList(-1, "Error: Please init first"), Arrays.asList(notInit.code, notInit.msg));
        // Values are case-sensitive and unknown keys are refused, both with "Not supported", even
        // before init.
        assertEquals("Error: Not supported", answer(cb -> profile.setParam("NTF_EEG", "on", 1000, cb)).msg);
        assertEquals("Error: Not supported", answer(cb -> profile.setParam("GAIN", "ON", 1000, cb)).msg);
    }

    @Test
    public void batteryLevelOnlyGoesDown() throws Exception {
        sensor = Bench.sensor(0);
        SensorProfile profile = Bench.connect(delegate);
        List<Integer> levels = new ArrayList<>();
        for (int level : new int[]{80, 85, 70}) {
            sensor.batteryLevel = level;
            levels.add(answer(cb -> profile.getBatteryLevel(1000, cb)).code);
        }
        // 85 after 80 is not reported; the level stays at 80 until a lower reading, 70, arrives.
        assertEquals(Arrays.asList(80, 80, 70), levels);
    }

    @Test
    public void getSensorGivesNullForNoOrAnUnscannedMac() throws Exception {
        Bench.sensor(0);
        SensorController controller = SensorController.getInstance();
        // Without a scan, getSensor gives null for any MAC and getSensors is empty.
        assertNull(controller.getSensor(null));
        assertNull(controller.getSensor(""));
        assertNull(controller.getSensor(MAC));
        assertTrue(controller.getSensors().isEmpty());
    }

    @Test
    public void dataNotificationNeedsReadyAndRepeatsAreHarmless() throws Exception {
        Bench.sensor(0);
        SensorController.getInstance().startScan(6000);
        SensorController.getInstance().stopScan();
        SensorProfile unconnected = SensorController.getInstance().getSensor(MAC);
        // Before connect, start answers -1, and stop's message has no "Error: " prefix, unlike
        // setParam's.
        assertEquals(-1, answer(unconnected::startDataNotification).code);
        assertEquals("Please connect first", answer(unconnected::stopDataNotification).msg);

        SensorProfile profile = Bench.connect(delegate);
        // Stop answers 1 even when no notification has started, and a second start also answers 1.
        assertEquals(1, answer(profile::stopDataNotification).code);
        assertEquals(1, answer(profile::startDataNotification).code);
        assertEquals(1, answer(profile::startDataNotification).code);
        assertTrue(profile.hasStartDataNotification());
    }
}
