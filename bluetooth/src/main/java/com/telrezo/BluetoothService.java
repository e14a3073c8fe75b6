/*
 * Wraps Android's Bluetooth LE stack so that callers work with MAC strings instead of
 * BluetoothGatt objects. connect opens or reuses one GATT per address in mGatts. Each request
 * method looks that GATT up, finds the service and characteristic by UUID string, and returns only
 * whether Android accepted the request. Results arrive later through mGattCallback, which adds the
 * address and forwards them to the one BluetoothServiceCallback given at construction. connect and
 * disconnect report CONNECTING and DISCONNECTING themselves, while the GATT callback closes a GATT
 * on DISCONNECTED and starts service discovery on CONNECTED; scanning is separate and keeps at
 * most one scan callback.
 */
package com.telrezo;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Android's Bluetooth LE API addressed by MAC. It keeps one BluetoothGatt per MAC and hands every
 * GATT event on to its BluetoothServiceCallback with the device's address, on the thread that
 * delivers the event.
 */
public class BluetoothService {
    /**
     * The application's context. The app sets it before the first scanner or profile is made.
     */
    public static Context GlobalContext;

    private static final String TAG = BluetoothService.class.getSimpleName();
    /**
     * Standard Bluetooth UUID of the Client Characteristic Configuration Descriptor, which
     * setNotification looks up on each characteristic.
     */
    private static final UUID CCCD_ID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Given with each request, tagged with the caller's log tag.
     */
    public static class Result {
        /**
         * setNotification uses this as the log tag of the error it logs.
         */
        public final String tag;

        public Result(String tag) {
            this.tag = tag;
        }
    }

    /**
     * GATT events of every device, each with the device's address.
     */
    public interface BluetoothServiceCallback {
        void onConnectionStateChange(String address, int newState);

        void onServicesDiscovered(String address, List<BluetoothGattService> services);

        void onCharacteristicRead(String address, BluetoothGattCharacteristic characteristic);

        void onCharacteristicWrite(String address, String characteristicUuid, String serviceUuid, boolean success);

        void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic);

        void onDescriptorRead(String address, String characteristicUuid, String descriptorUuid, String serviceUuid,
                              String secondServiceUuid, byte[] value);

        void onDescriptorWrite(String address, BluetoothGattDescriptor descriptor, int status);

        void onReliableWriteCompleted(String address, int status);

        void onReadRemoteRssi(String address, int rssi);

        void onMtuChanged(String address, int mtu);
    }

    /**
     * Final, so every connection shares this one listener for its events.
     */
    private final BluetoothServiceCallback _callback;
    /**
     * Taken once from the system service in the constructor; isOn, state, getDevice and scanning
     * all go through it.
     */
    private final BluetoothAdapter mBluetoothAdapter;
    /**
     * Written from the app's threads and from the GATT callback thread, hence the synchronized
     * wrapper. An entry lives from a successful connect until that GATT's DISCONNECTED event.
     */
    private final Map<String, BluetoothGatt> mGatts = Collections.synchronizedMap(new HashMap<String, BluetoothGatt>());
    /**
     * Callback of the running scan, or null; stopScan needs this same object to stop that scan.
     */
    private android.bluetooth.le.ScanCallback mScanCallback;

    /**
     * One callback object serves every GATT; the address taken from the gatt argument is what
     * tells devices apart.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A disconnected GATT is dropped and closed before the event goes on, so a
            // disconnect(mac) made from the event finds none.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The two-argument remove deletes the entry only while it still maps to this very
                // GATT, so a newer GATT stored for the same MAC is left in place.
                mGatts.remove(address(gatt), gatt);
                // After close, the next connect for this MAC finds no entry and opens a new GATT.
                gatt.close();
            }
            _callback.onConnectionStateChange(address(gatt), newState);
            // Discovery starts on each CONNECTED event, after the listener has heard of it; until
            // onServicesDiscovered arrives, getCharacteristic finds no service.
            if (newState == BluetoothProfile.STATE_CONNECTED && !gatt.discoverServices()) {
                Log.e(TAG, "discoverServices failed");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            _callback.onServicesDiscovered(address(gatt), gatt.getServices());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            _callback.onCharacteristicRead(address(gatt), characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Any status other than GATT_SUCCESS is reported as false, and the UUIDs are given as
            // strings, the form the request methods take.
            _callback.onCharacteristicWrite(address(gatt), characteristic.getUuid().toString(),
                    characteristic.getService().getUuid().toString(), status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            _callback.onCharacteristicChanged(address(gatt), characteristic);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The characteristic and its service are reached through the descriptor's parents to
            // build the UUID strings.
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            _callback.onDescriptorRead(address(gatt), characteristic.getUuid().toString(), descriptor.getUuid().toString(),
                    characteristic.getService().getUuid().toString(), "", descriptor.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            _callback.onDescriptorWrite(address(gatt), descriptor, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            _callback.onReliableWriteCompleted(address(gatt), status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            _callback.onReadRemoteRssi(address(gatt), rssi);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            _callback.onMtuChanged(address(gatt), mtu);
        }
    };

    /**
     * GlobalContext must already be set: it is read here, and a null value throws
     * NullPointerException.
     */
    public BluetoothService(BluetoothServiceCallback callback) {
        _callback = callback;
        Context context = GlobalContext.getApplicationContext();
        mBluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private static String address(BluetoothGatt gatt) {
        return gatt.getDevice().getAddress();
    }

    public boolean isOn() {
        return mBluetoothAdapter.isEnabled();
    }

    public BluetoothState state() {
        // STATE_OFF and every other adapter value fall to the default and are reported as Off.
        switch (mBluetoothAdapter.getState()) {
            case BluetoothAdapter.STATE_TURNING_ON:
                return BluetoothState.TurningOn;
            case BluetoothAdapter.STATE_ON:
                return BluetoothState.On;
            case BluetoothAdapter.STATE_TURNING_OFF:
                return BluetoothState.TurningOff;
            default:
                return BluetoothState.Off;
        }
    }

    /**
     * getRemoteDevice throws IllegalArgumentException on a malformed address, which is why connect
     * checks the format first.
     */
    public BluetoothDevice getDevice(String mac) {
        return mBluetoothAdapter.getRemoteDevice(mac);
    }

    /**
     * A MAC that already has a BluetoothGatt reconnects through it; any other opens a new one.
     * Once Android has taken the request, STATE_CONNECTING is reported: Android itself reports
     * only CONNECTED and DISCONNECTED.
     */
    public boolean connect(String mac, boolean autoConnect) {
        // checkBluetoothAddress accepts only the upper-case, colon-separated form such as
        // "C0:00:00:00:00:02"; a lower-case address ends here with false.
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
            return false;
        }
        // A GATT still in the map has not seen DISCONNECTED, so it is reconnected rather than a
        // second client being opened; autoConnect is not applied on this path.
        BluetoothGatt gatt = mGatts.get(mac);
        if (gatt != null) {
            if (!gatt.connect()) {
                return false;
            }
        } else {
            // TRANSPORT_LE makes Android use LE even on a device that also supports classic
            // Bluetooth.
            gatt = getDevice(mac).connectGatt(GlobalContext.getApplicationContext(), autoConnect, mGattCallback,
                    BluetoothDevice.TRANSPORT_LE);
            if (gatt == null) {
                return false;
            }
            // Stored only when Android returned a GATT, so a failed connectGatt leaves no entry.
            mGatts.put(mac, gatt);
        }
        // Runs on the caller's thread, unlike the events that come through mGattCallback.
        _callback.onConnectionStateChange(mac, BluetoothProfile.STATE_CONNECTING);
        return true;
    }

    /**
     * Reports STATE_DISCONNECTING, then asks Android to disconnect. The BluetoothGatt is closed
     * only when its STATE_DISCONNECTED event comes: on Android close() unregisters the callback,
     * which would lose that event. Returns false when the MAC has no BluetoothGatt.
     */
    public boolean disconnect(String mac) {
        BluetoothGatt gatt = mGatts.get(mac);
        if (gatt == null) {
            return false;
        }
        // disconnect() itself returns nothing, so true only means a GATT was found and asked to
        // disconnect.
        _callback.onConnectionStateChange(mac, BluetoothProfile.STATE_DISCONNECTING);
        gatt.disconnect();
        return true;
    }

    /**
     * Returns null when the MAC has no GATT, when services are undiscovered or lack this service,
     * or when the characteristic is absent; UUID.fromString throws on a malformed string.
     */
    private BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, String service, String characteristic) {
        if (gatt == null) {
            return null;
        }
        BluetoothGattService gattService = gatt.getService(UUID.fromString(service));
        if (gattService == null) {
            return null;
        }
        return gattService.getCharacteristic(UUID.fromString(characteristic));
    }

    /**
     * Turns notifications of the characteristic on or off locally, then writes its CCCD so the
     * device starts or stops sending them.
     */
    public boolean setNotification(String mac, String service, String secondaryService, String characteristic,
                                   boolean enable, Result result) {
        BluetoothGatt gatt = mGatts.get(mac);
        BluetoothGattCharacteristic gattCharacteristic = getCharacteristic(gatt, service, characteristic);
        // Short-circuit order keeps gatt non-null on the right: a characteristic can only have
        // been found through it.
        if (gattCharacteristic == null || !gatt.setCharacteristicNotification(gattCharacteristic, enable)) {
            Log.e(result.tag, "no notification on " + characteristic);
            return false;
        }
        // With no CCCD, the local registration above stays in place but false is returned and
        // nothing is written.
        BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(CCCD_ID);
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // true only means the write was queued; its status comes through onDescriptorWrite.
        // Android accepts one outstanding GATT operation per connection, so this is false while
        // another is pending.
        return gatt.writeDescriptor(descriptor);
    }

    public boolean requestMtu(String mac, int mtu, Result result) {
        BluetoothGatt gatt = mGatts.get(mac);
        // The MTU actually agreed, which can be lower than asked, arrives through onMtuChanged.
        return gatt != null && gatt.requestMtu(mtu);
    }

    public boolean writeCharacteristic(String mac, String service, String secondaryService, String characteristic,
                                       boolean noResponse, byte[] data, Result result) {
        BluetoothGatt gatt = mGatts.get(mac);
        BluetoothGattCharacteristic gattCharacteristic = getCharacteristic(gatt, service, characteristic);
        if (gattCharacteristic == null) {
            return false;
        }
        // The write type is stored on the characteristic object, so it stays until the next
        // writeCharacteristic sets it.
        gattCharacteristic.setWriteType(noResponse ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        gattCharacteristic.setValue(data);
        // With WRITE_TYPE_DEFAULT, the device's acknowledgement comes back as
        // onCharacteristicWrite with success true or false.
        return gatt.writeCharacteristic(gattCharacteristic);
    }

    /**
     * Scans for devices that advertise one of the first count service UUIDs. A scan still running
     * is stopped first. Returns false while Bluetooth is off.
     */
    public boolean startScan(List<String> serviceUuids, int androidScanMode, int count, final ScanCallback scanCallback) {
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            return false;
        }
        // Filters come from the first count entries of the list; count 0 gives an empty filter
        // list, which Android treats as no filtering, so every advertiser is reported.
        List<ScanFilter> filters = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(serviceUuids.get(i))).build());
        }
        // Passed through unchanged, so it must be one of ScanSettings' SCAN_MODE_ constants.
        ScanSettings settings = new ScanSettings.Builder().setScanMode(androidScanMode).build();

        // Stopping first keeps one scan callback registered at a time, so stopScan always reaches
        // the current scan.
        stopScan();
        mScanCallback = new android.bluetooth.le.ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                scanCallback.onScanResult(result.getDevice(), result.getRssi());
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Batched results are split into one onScanResult call each, so the app sees a
                // single kind of result.
                for (ScanResult result : results) {
                    scanCallback.onScanResult(result.getDevice(), result.getRssi());
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                scanCallback.onScanFailed(errorCode);
            }
        };
        // A start failure comes later through onScanFailed; this return only says that the scanner
        // existed.
        scanner.startScan(filters, settings, mScanCallback);
        return true;
    }

    public void stopScan() {
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        // The scanner is null while the adapter is off, yet the stored callback is still dropped,
        // so a later call starts clean.
        if (scanner != null && mScanCallback != null) {
            scanner.stopScan(mScanCallback);
        }
        mScanCallback = null;
    }
}
