/*
 * Tests InternalProfile, the layer below SensorProfile. The parsing test calls onResponse directly
 * with hand-built payloads; record implements only the typed methods, and onResponse turns raw
 * replies into calls to them. The other tests start a fresh SensorStandIn with Bench.sensor,
 * connect through SensorProfile with Bench.connect and then fetch the same sensor's
 * InternalProfile from InternalScaner. Before each command they steer how the sensor answers
 * through its fields.
 */
package com.telrezo;

import static com.telrezo.Bench.MAC;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.bluetooth.BluetoothGatt;

import com.telrezo.stubs.SensorStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The command queue, reply parsing and notification framing of InternalProfile.
 */
@RunWith(RobolectricTestRunner.class)
public class InternalProfileTest {

    /**
     * Each typed callback appends one line, so the expected lists also fix the order in which
     * replies arrived.
     */
    static InternalProfile.CommandResponseCallback record(List<String> replies) {
        return new InternalProfile.CommandResponseCallback() {
            @Override
            public void onSetCommandResponse(int resp) {
                replies.add("set " + resp);
            }

            @Override
            public void onGetBatteryLevel(int resp, int batteryLevel) {
                replies.add("battery " + resp + " " + batteryLevel);
            }

            @Override
            public void onGetDeviceName(int resp, String deviceName) {
                replies.add("name " + resp + " " + deviceName);
            }

            @Override
            public void onGetEegDataConfig(int resp, int sampleRate, long channelCount, int packageSampleCount,
                                           int resolutionBits, double microVoltConversionK) {
                replies.add("eeg " + resp + " " + sampleRate + " " + channelCount + " " + packageSampleCount + " "
                        + resolutionBits + " " + microVoltConversionK);
            }
        };
    }

    static InternalProfile connectedProfile() throws InterruptedException {
        Bench.connect(new Bench.Delegate());
        // The profile that Bench.connect returns is dropped; these tests drive the InternalProfile
        // for the same MAC.
        return InternalScaner.getInstance().getSensor(MAC);
    }

    @Test
    public void repliesAreParsedByCommandAndLength() {
        List<String> replies = new CopyOnWriteArrayList<>();
        InternalProfile.CommandResponseCallback callback = record(replies);
        // 20 little-endian bytes: sample rate as a short (500), channel value as a long (0xFF),
        // package sample count (10), resolution bits (24) and conversion factor as a double (0.5),
        // that is 2+8+1+1+8.
        byte[] eeg = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 500).putLong(0xFF).put((byte) 10).put((byte) 24).putDouble(0.5).array();

        callback.onResponse((byte) 0, (byte) 0x08, new byte[]{77});
        // One byte gives battery 77, but two bytes give result 2 with level 0: a payload of the
        // wrong length is rejected, not truncated.
        callback.onResponse((byte) 0, (byte) 0x08, new byte[]{77, 1});
        // A non-zero result passes through unchanged, with level 0 for the null data.
        callback.onResponse((byte) 3, (byte) 0x08, null);
        callback.onResponse((byte) 0, (byte) 0xA0, eeg);
        // One byte short of 20 gives result 2 and all zeros.
        callback.onResponse((byte) 0, (byte) 0xA0, Arrays.copyOf(eeg, 19));
        // An id with no typed method, 0x4F here, reaches onSetCommandResponse with its result.
        callback.onResponse((byte) 1, (byte) 0x4F, null);
        assertEquals(Arrays.asList("battery 0 77", "battery 2 0", "battery 3 0", "eeg 0 500 255 10 24 0.5",
                "eeg 2 0 0 0 0 0.0", "set 1"), replies);
    }

    @Test
    public void notificationsLongerThanTheMtuArriveJoined() throws Exception {
        SensorStandIn sensor = Bench.sensor(0);
        sensor.deviceName = "Telrezo sensor with a name far longer than one notification can carry at this MTU, "
                + "so that the sensor has to send it in parts that the library joins again in order";
        InternalProfile profile = connectedProfile();
        List<String> replies = new CopyOnWriteArrayList<>();
        List<byte[]> packets = new CopyOnWriteArrayList<>();

        profile.getDeviceName(record(replies), 1000);
        // Its own reply is the "set 0" line, expected after the name reply.
        profile.startDataNotification((device, data) -> packets.add(data), record(replies));
        byte[] samples = new byte[300];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (byte) i;
        }
        // Checked without waiting: 300 samples plus 3 header bytes exceed one notification, yet
        // exactly one joined packet of 303 bytes is expected.
        sensor.sendData(SensorData.NTF_EEG, 7, samples);

        assertEquals(Arrays.asList("name 0 " + sensor.deviceName, "set 0"), replies);
        assertEquals(1, packets.size());
        // The third header byte stays 0, the value new byte[] already holds.
        byte[] packet = new byte[303];
        packet[0] = SensorData.NTF_EEG;
        packet[1] = 7;
        System.arraycopy(samples, 0, packet, 3, samples.length);
        assertArrayEquals(packet, packets.get(0));
    }

    @Test
    public void aReplyThatComesAfterTheWritesAcknowledgementReachesItsCommand() throws Exception {
        SensorStandIn sensor = Bench.sensor(0);
        InternalProfile profile = connectedProfile();
        sensor.replyAfterAck = true;
        List<String> replies = new CopyOnWriteArrayList<>();

        profile.getBatteryLevel(record(replies), 1000);
        // batteryLevel is left unset here, so 90 is what this sensor reports by default.
        profile.getDeviceName(record(replies), 1000);
        Bench.waitFor(() -> replies.size() == 2);
        assertEquals(Arrays.asList("battery 0 90", "name 0 Telrezo"), replies);
    }

    @Test
    public void aFailedCccdWriteDisconnectsAndReportsTheErrorWithoutBlocking() throws Exception {
        SensorStandIn sensor = Bench.sensor(0);
        Bench.Delegate delegate = new Bench.Delegate();
        SensorProfile profile = Bench.connect(delegate);
        sensor.descriptorWriteStatus = BluetoothGatt.GATT_FAILURE;

        // On a separate thread, so a blocked call shows as a live thread after the 2 s join.
        Thread app = new Thread(() -> profile.startDataNotification(new Bench.Answer()));
        app.start();
        app.join(2000);
        assertFalse("blocked", app.isAlive());
        assertEquals(Arrays.asList("ErrorMsg: " + BluetoothGatt.GATT_FAILURE), delegate.errors);
        Bench.waitFor(() -> profile.getDeviceState() == BLEDevice.State.Disconnected);
    }

    @Test
    public void anUnansweredCommandTimesOutAndTheQueueMovesOn() throws Exception {
        SensorStandIn sensor = Bench.sensor(0);
        InternalProfile profile = connectedProfile();
        sensor.silentCommands.add(InternalProfile.CommandType.CMD_GET_BATTERY_LEVEL);
        List<String> replies = new CopyOnWriteArrayList<>();

        profile.getBatteryLevel(record(replies), 300);
        // Its 200 ms deadline passes while the silent battery command holds the queue for 300 ms,
        // so it gets 4 without being written; the 2000 ms one is sent and answered 0.
        profile.setFilter(0x01, record(replies), 200);
        profile.setFilter(0x02, record(replies), 2000);
        Bench.waitFor(() -> replies.size() == 3);
        assertEquals(Arrays.asList("battery 4 0", "set 4", "set 0"), replies);
        // A timed-out command would be written right after the later one.
        Thread.sleep(100);
        assertEquals(0x02, sensor.filterSwitch);
    }

    @Test
    public void commandsNeedTheServicesAndACallback() throws Exception {
        Bench.sensor(0);
        InternalProfile unconnected = InternalScaner.getInstance().getSensor(MAC);
        // Without a connection there are no discovered services, so the command is refused.
        assertEquals(InternalProfile.GF_RET_CODE.GF_ERROR_BAD_STATE,
                unconnected.getBatteryLevel(record(new CopyOnWriteArrayList<>()), 1000));

        InternalProfile profile = connectedProfile();
        // A null callback is refused even when connected.
        assertEquals(InternalProfile.GF_RET_CODE.GF_ERROR_BAD_PARAM, profile.getBatteryLevel(null, 1000));
    }

    @Test
    public void disconnectEndsEveryQueuedCommand() throws Exception {
        SensorStandIn sensor = Bench.sensor(0);
        InternalProfile profile = connectedProfile();
        sensor.silentCommands.add(InternalProfile.CommandType.CMD_GET_BATTERY_LEVEL);
        List<String> replies = new CopyOnWriteArrayList<>();

        profile.getBatteryLevel(record(replies), 5000);
        profile.getDeviceName(record(replies), 5000);
        // Checked without waiting: both the battery command already sent and the name command
        // still queued must have ended with result 4 by the time disconnect returns.
        profile.disconnect();
        assertEquals(Arrays.asList("battery 4 0", "name 4 null"), replies);
        Bench.waitFor(() -> profile.getState() == BLEDevice.State.Disconnected);
    }
}
