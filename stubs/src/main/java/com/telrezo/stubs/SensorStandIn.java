/*
 * Stand-in for the sensor device, for tests and examples under Robolectric. It is not the
 * device's firmware: it plays the device's side of the link, advertising its service, answering
 * commands from its own state and sending data packets when asked.
 */
package com.telrezo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One sensor, found by its MAC. The caller sets its state through the public fields; the set
 * commands change that state. Replies and data longer than the link's MTU allows go out as
 * fragments: [0xFF, countdown id, part].
 */
public class SensorStandIn {
    public static final UUID SERVICE_UUID = UUID.fromString("f000ffd0-0451-4000-b000-000000000000");
    public static final UUID CMD_UUID = UUID.fromString("f000ffe1-0451-4000-b000-000000000000");
    public static final UUID DATA_UUID = UUID.fromString("f000ffe2-0451-4000-b000-000000000000");
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Sample format of one data type, as the config commands carry it. */
    public static class DataConfig {
        public int sampleRate;
        public long channelMask;
        public int packageSampleCount;
        public int resolutionBits;
        public double k;

        public DataConfig(int sampleRate, long channelMask, int packageSampleCount, int resolutionBits, double k) {
            this.sampleRate = sampleRate;
            this.channelMask = channelMask;
            this.packageSampleCount = packageSampleCount;
            this.resolutionBits = resolutionBits;
            this.k = k;
        }
    }

    /** What one data type supports: bit sets of sample rates and resolutions, and maximums. */
    public static class DataCap {
        public int sampleRateBits;
        public int maxChannelCount;
        public int maxPackageSampleCount;
        public int resolutionBits;

        public DataCap(int sampleRateBits, int maxChannelCount, int maxPackageSampleCount, int resolutionBits) {
            this.sampleRateBits = sampleRateBits;
            this.maxChannelCount = maxChannelCount;
            this.maxPackageSampleCount = maxPackageSampleCount;
            this.resolutionBits = resolutionBits;
        }
    }

    public final String mac;
    public final String name;
    public final int rssi;

    public int featureMap;
    public String deviceName;
    public String modelName = "TZ-1";
    public String serialNumber = "SN0001";
    public int hardwareVersion = 3;
    public int hardwareType = 1;
    public int[] firmwareVersion = {1, 0, 2, 7};
    public int batteryLevel = 90;
    public int mtuFlag = 0;
    public int mtuSize = 247;
    public DataConfig eegConfig = new DataConfig(500, 0xFF, 10, 24, 0.5);
    public DataConfig ecgConfig = new DataConfig(250, 0x01, 5, 24, 0.25);
    public DataConfig brthConfig = new DataConfig(50, 0x01, 2, 16, 1.0);
    public DataConfig emgConfig = new DataConfig(1000, 0xFF, 16, 8, 0);
    public DataCap eegCap = new DataCap(0x07, 8, 10, 0x04);
    public DataCap ecgCap = new DataCap(0x03, 1, 5, 0x04);
    public int imuChannelMask = 3;
    public int imuSampleRate = 100;
    public int imuPackageSampleCount = 1;
    public double accK = 0.001;
    public double gyroK = 0.01;
    public int filterSwitch = 0x0F;
    public int dataNotifSwitch;
    public int functionSwitch;
    public boolean packageControl;
    public int logLevel;
    /** Command ids that the sensor takes and never answers nor acknowledges, as when it hangs. */
    public final Set<Integer> silentCommands = new HashSet<>();
    /** When set, the phone hears that a command's write went through before the reply comes. */
    public boolean replyAfterAck;
    /** The status that the phone hears for each of its CCCD writes. */
    public int descriptorWriteStatus = BluetoothGatt.GATT_SUCCESS;

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic cmdCharacteristic;
    private BluetoothGattCharacteristic dataCharacteristic;
    private final Set<UUID> notifying = ConcurrentHashMap.newKeySet();
    private volatile int mtu;

    public SensorStandIn(String mac, String name, int rssi) {
        this.mac = mac;
        this.name = name;
        this.rssi = rssi;
        this.deviceName = name;
        BluetoothDevice device = adapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    private static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    /** The MTU that the phone asked for on the current link, 23 until it asks. */
    public int mtu() {
        return mtu;
    }

    /** Turns the phone's Bluetooth on or off. */
    public static void bluetoothOn(boolean on) {
        shadowOf(adapter()).setEnabled(on);
        // No LE scans while Bluetooth is off.
        shadowOf(adapter()).setBleScanAlwaysAvailable(false);
    }

    /**
     * Turns Bluetooth on and advertises the sensor's service FFD0 and name. The next scan whose
     * filter matches finds it.
     */
    public void advertise() {
        bluetoothOn(true);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) 0xD0, (byte) 0xFF}, 0, 7);
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        ScanResult result = new ScanResult(adapter().getRemoteDevice(mac), ScanRecord.parseFromBytes(record.toByteArray()),
                rssi, SystemClock.elapsedRealtimeNanos());
        shadowOf(adapter().getBluetoothLeScanner()).addScanResult(result);
    }

    /**
     * Sends one data packet [type, index, samples] on the data characteristic, with a one-byte
     * index for acc, gyro and 8-bit EMG and a two-byte little-endian one otherwise. Returns false
     * while the phone has the data notifications off.
     */
    public boolean sendData(int type, int index, byte[] samples) {
        boolean shortIndex = type == 0x01 || type == 0x02 || (type == 0x08 && (functionSwitch & 0x02) == 0);
        ByteBuffer packet = ByteBuffer.allocate(3 + samples.length).order(ByteOrder.LITTLE_ENDIAN);
        packet.put((byte) type);
        if (shortIndex) {
            packet.put((byte) index);
        } else {
            packet.putShort((short) index);
        }
        packet.put(samples);
        return send(dataCharacteristic, Arrays.copyOf(packet.array(), packet.position()));
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        cmdCharacteristic = characteristic(CMD_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE);
        dataCharacteristic = characteristic(DATA_UUID, 0);
        service.addCharacteristic(cmdCharacteristic);
        service.addCharacteristic(dataCharacteristic);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(cmdCharacteristic);
        shadowGatt.allowCharacteristicNotification(dataCharacteristic);
        notifying.clear();
        mtu = 23;
        app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Link());

        // The link comes up a moment after connectGatt has returned, on another thread.
        later(() -> shadowGatt.notifyConnection(mac));
    }

    /** Runs a report of the link's 100 ms later, on another thread, as a link does. */
    private static void later(Runnable report) {
        Thread link = new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            report.run();
        });
        link.setDaemon(true);
        link.start();
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                properties | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    private boolean send(BluetoothGattCharacteristic characteristic, byte[] packet) {
        if (!notifying.contains(characteristic.getUuid())) {
            return false;
        }
        int room = mtu - 3;
        if (packet.length <= room) {
            deliver(characteristic, packet);
            return true;
        }
        int part = room - 2;
        int id = (packet.length + part - 1) / part - 1;
        for (int start = 0; start < packet.length; start += part, id--) {
            byte[] fragment = new byte[2 + Math.min(part, packet.length - start)];
            fragment[0] = (byte) 0xFF;
            fragment[1] = (byte) id;
            System.arraycopy(packet, start, fragment, 2, fragment.length - 2);
            deliver(characteristic, fragment);
        }
        return true;
    }

    private void deliver(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        app.onCharacteristicChanged(gatt, characteristic, value);
    }

    /**
     * The reply to one command: result code, command id, then the payload in the layout that the
     * library reads. Set commands store their values and answer 0; unknown ones answer 1.
     */
    private byte[] answer(byte[] command) {
        int id = command[0] & 0xFF;
        ByteBuffer in = ByteBuffer.wrap(command, 1, command.length - 1).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer out = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) 0).put((byte) id);
        switch (id) {
            case 0x01:
                out.putInt(featureMap);
                break;
            case 0x02:
                out.put(deviceName.getBytes(StandardCharsets.US_ASCII));
                break;
            case 0x03:
                out.put(modelName.getBytes(StandardCharsets.US_ASCII));
                break;
            case 0x04:
                out.put(serialNumber.getBytes(StandardCharsets.US_ASCII));
                break;
            case 0x05:
                out.put((byte) hardwareVersion).put((byte) hardwareType);
                break;
            case 0x06:
                for (int part : firmwareVersion) {
                    out.put((byte) part);
                }
                break;
            case 0x08:
                out.put((byte) batteryLevel);
                break;
            case 0x46:
                out.putShort((short) emgConfig.sampleRate).putShort((short) emgConfig.channelMask)
                        .put((byte) emgConfig.packageSampleCount).put((byte) emgConfig.resolutionBits);
                break;
            case 0xA0:
                out.putShort((short) eegConfig.sampleRate).putLong(eegConfig.channelMask)
                        .put((byte) eegConfig.packageSampleCount).put((byte) eegConfig.resolutionBits).putDouble(eegConfig.k);
                break;
            case 0xA2:
                putShortConfig(out, ecgConfig);
                break;
            case 0xB3:
                putShortConfig(out, brthConfig);
                break;
            case 0xA6:
                putCap(out, eegCap);
                break;
            case 0xA7:
                putCap(out, ecgCap);
                break;
            case 0xAC:
                out.putInt(imuChannelMask).putShort((short) imuSampleRate).put((byte) imuPackageSampleCount)
                        .putDouble(accK).putDouble(gyroK);
                break;
            case 0xAE:
                out.put((byte) mtuFlag).putShort((short) mtuSize);
                break;
            case 0xA9:
                out.put((byte) filterSwitch);
                break;
            case 0xA1:
                eegConfig.sampleRate = in.getShort() & 0xFFFF;
                eegConfig.channelMask = in.getLong();
                eegConfig.packageSampleCount = in.get() & 0xFF;
                eegConfig.resolutionBits = in.get() & 0xFF;
                break;
            case 0xA3:
                setShortConfig(in, ecgConfig);
                break;
            case 0x3F:
                setShortConfig(in, emgConfig);
                break;
            case 0xAD:
                imuChannelMask = in.getInt();
                imuSampleRate = in.getShort() & 0xFFFF;
                imuPackageSampleCount = in.get() & 0xFF;
                break;
            case 0xAA:
                filterSwitch = in.get() & 0xFF;
                break;
            case 0x4F:
                dataNotifSwitch = in.getInt();
                break;
            case 0x85:
                functionSwitch = in.get() & 0xFF;
                break;
            case 0x26:
                packageControl = in.get() != 0;
                break;
            case 0x21:
                logLevel = in.get() & 0xFF;
                break;
            case 0x1D:
            case 0x1F:
                break;
            default:
                out.put(0, (byte) 1);
                break;
        }
        return Arrays.copyOf(out.array(), out.position());
    }

    private static void putShortConfig(ByteBuffer out, DataConfig config) {
        out.putShort((short) config.sampleRate).putShort((short) config.channelMask)
                .put((byte) config.packageSampleCount).put((byte) config.resolutionBits).putDouble(config.k);
    }

    private static void setShortConfig(ByteBuffer in, DataConfig config) {
        config.sampleRate = in.getShort() & 0xFFFF;
        config.channelMask = in.getShort() & 0xFFFF;
        config.packageSampleCount = in.get() & 0xFF;
        config.resolutionBits = in.get() & 0xFF;
    }

    private static void putCap(ByteBuffer out, DataCap cap) {
        out.put((byte) cap.sampleRateBits).put((byte) cap.maxChannelCount).put((byte) cap.maxPackageSampleCount)
                .put((byte) cap.resolutionBits);
    }

    /**
     * The sensor's end of the link: it answers a command before the phone hears that the write
     * went through (after it, with replyAfterAck), keeps track of which notifications the phone
     * turned on, and of the MTU.
     */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            BluetoothGattCallback phone = app;
            if (newState != BluetoothProfile.STATE_DISCONNECTED) {
                phone.onConnectionStateChange(g, status, newState);
                return;
            }
            // The phone's disconnect() is reported a moment later, and not at all once the phone
            // has closed that GATT.
            later(() -> {
                if (!shadowOf(g).isClosed()) {
                    phone.onConnectionStateChange(g, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (characteristic == cmdCharacteristic) {
                byte[] command = characteristic.getValue();
                if (silentCommands.contains(command[0] & 0xFF)) {
                    return;
                }
                if (replyAfterAck) {
                    app.onCharacteristicWrite(g, characteristic, status);
                    send(cmdCharacteristic, answer(command));
                    return;
                }
                send(cmdCharacteristic, answer(command));
            }
            app.onCharacteristicWrite(g, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (descriptorWriteStatus != BluetoothGatt.GATT_SUCCESS) {
                app.onDescriptorWrite(g, descriptor, descriptorWriteStatus);
                return;
            }
            UUID characteristic = descriptor.getCharacteristic().getUuid();
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(characteristic);
            } else {
                notifying.remove(characteristic);
            }
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            mtu = newMtu;
            app.onMtuChanged(g, newMtu, status);
        }
    }
}
