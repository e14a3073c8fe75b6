/*
 * Keeps one app-wide object that scans for Bluetooth LE devices advertising a single service UUID
 * and routes each device's GATT events to a per-address InternalProfile. The object is created
 * lazily by getInstance. The public startScan stores the caller's listener and clears the list of
 * seen addresses. It then starts either the API 21+ scanner or the older adapter scan, and arms a
 * Timer that later calls stopScan or reports a failure. Scan callbacks pass each address to the
 * listener once per scan, except batch results, which skip that check.
 * BluetoothService.GlobalContext must be set before the first getInstance call, because the
 * constructor reads it.
 */
package com.telrezo;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Process-wide singleton that runs BLE scans and forwards GATT events, keyed by device address, to
 * one InternalProfile per device.
 */
public class SensorScaner {
    /**
     * Set on the first getInstance call and kept for the life of the process.
     */
    private static SensorScaner instance;

    /**
     * Volatile because stopScan, which clears it, can run on a timer thread or a scanner callback
     * thread.
     */
    private volatile boolean _isScanning;

    /**
     * Replaced by the private startScan on every scan and read by both platform scan callbacks to
     * report results and failures.
     */
    private volatile ScanCallback scanCallback;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothService _bluetoothService;
    /**
     * Addresses already passed to the listener in the current scan; it is cleared at each start,
     * so a device seen in an earlier scan is reported again.
     */
    private ArrayList<String> macDeviceScanned = new ArrayList<String>();
    /**
     * Holds the one pending stop or failure task, or null after stopScan or after the failure task
     * has run; each start replaces it.
     */
    private volatile Timer _scanTimer = new Timer();
    private final static boolean allowDuplicates = false;

    /**
     * Reports whatever BluetoothService.isOn says.
     */
    public boolean isEnable(){
        return _bluetoothService.isOn();
    }


    /**
     * Any failure while getting the system service or building BluetoothService is rethrown
     * unchecked, so getInstance throws and leaves instance null, and the next call tries again.
     */
    private SensorScaner() {
        try {
            mBluetoothManager = (BluetoothManager) BluetoothService.GlobalContext.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = mBluetoothManager.getAdapter();

            // Every callback looks up the profile by address and passes its arguments through
            // unchanged; an address never seen before gets a new profile at that moment.
            _bluetoothService = new BluetoothService(new BluetoothService.BluetoothServiceCallback() {
                @Override
                public void onConnectionStateChange(String address, int newState) {
                    InternalProfile sensorProfile = getSensor(address);
                    sensorProfile.onConnectionStateChange(address, newState);
                }

                @Override
                public void onServicesDiscovered(String address, List<BluetoothGattService> services) {
                    InternalProfile sensorProfile = getSensor(address);
                    sensorProfile.onServicesDiscovered(address, services);
                }

                @Override
                public void onCharacteristicRead(String address, BluetoothGattCharacteristic characteristic) {
                    InternalProfile sensorProfile = getSensor(address);
                    sensorProfile.onCharacteristicRead(address, characteristic);
                }

                @Override
                public void onCharacteristicWrite(String address, String characteristicUuid, String serviceUuid, boolean status) {
                    InternalProfile sensorProfile = getSensor(address);
                    sensorProfile.onCharacteristicWrite(address, characteristicUuid, serviceUuid, status);
                }

                @Override
                public void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic) {
                    InternalProfile sensorProfile = getSensor(address);
                    sensorProfile.onCharacteristicChanged(address, characteristic);
                }

                @Override
                public void onDescriptorRead(String address, String characteristicUuid, String descriptorUuid, String serviceUuid, String secondServiceUuid, byte[] value) {
                    InternalProfile sensorProfile = getSensor(address);
                    sensorProfile.onDescriptorRead(address, characteristicUuid, descriptorUuid, serviceUuid, secondServiceUuid, value);
                }


                @Override
                public void onDescriptorWrite(String address, BluetoothGattDescriptor descriptor, int status) {
                    InternalProfile sensorProfile = getSensor(address);
                    sensorProfile.onDescriptorWrite(address, descriptor, status);
                }

                @Override
                public void onReliableWriteCompleted(String address, int status) {
                    InternalProfile sensorProfile = getSensor(address);
                    sensorProfile.onReliableWriteCompleted(address, status);
                }

                @Override
                public void onReadRemoteRssi(String address, int rssi) {
                    InternalProfile sensorProfile = getSensor(address);
                    sensorProfile.onReadRemoteRssi(address, rssi);
                }

                @Override
                public void onMtuChanged(String address, int mtu) {
                    InternalProfile sensorProfile = getSensor(address);
                    sensorProfile.onMtuChanged(address, mtu);
                }
            });

        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public boolean isScanning() {
        return _isScanning;
    }


    /**
     * Keyed by MAC string; the shown code never removes an entry.
     */
    private final HashMap<String, InternalProfile> mSensors = new HashMap<String, InternalProfile>();

    /**
     * Builds the device object from the adapter; the address is not checked here.
     */
    public BluetoothDevice getDevice(String mac)
    {
        return mBluetoothAdapter.getRemoteDevice(mac);
    }

    /**
     * Creates and caches a profile the first time an address is seen, so each address keeps one
     * InternalProfile for the life of the singleton. Every BluetoothService event goes through
     * here, so events from a new address also create its profile.
     */
    public InternalProfile getSensor(String mac) {
        if (mSensors.containsKey(mac)) {
            return mSensors.get(mac);
        } else {
            final InternalProfile sensorProfile = new InternalProfile(_bluetoothService, mac);
            mSensors.put(mac, sensorProfile);
            return sensorProfile;
        }
    }


    /**
     * Copies the current profiles into a new array whose order follows the HashMap and is not
     * fixed.
     */
    public InternalProfile[] getSensors() {
        InternalProfile[] result = new InternalProfile[mSensors.size()];
        return mSensors.values().toArray(result);
    }

    /**
     * Built once and reused, because stopLeScan finds the scan to stop by the same callback object
     * that was passed to startLeScan.
     */
    private BluetoothAdapter.LeScanCallback scanCallback18;



    private BluetoothAdapter.LeScanCallback getScanCallback18() {
        if (scanCallback18 == null) {
            scanCallback18 = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi, byte[] bytes) {
                    // A result with no device or address skips the duplicate check but is still
                    // forwarded.
                    if (bluetoothDevice != null && bluetoothDevice.getAddress()!=null) {
                        if (macDeviceScanned.contains(bluetoothDevice.getAddress())) {
                            return;
                        }
                        macDeviceScanned.add(bluetoothDevice.getAddress());
                    }
                    scanCallback.onScanResult(bluetoothDevice, rssi);
                }
            };
        }
        return scanCallback18;
    }

    /**
     * Cached for the same reason as the legacy callback: BluetoothLeScanner.stopScan needs the
     * instance that started the scan.
     */
    private android.bluetooth.le.ScanCallback scanCallback21;


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private android.bluetooth.le.ScanCallback getScanCallback21() {
        if (scanCallback21 == null) {
            scanCallback21 = new android.bluetooth.le.ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    // The first result for an address is recorded and forwarded; later results for
                    // it during the same scan are dropped.
                    if (result != null && result.getDevice()!=null&&result.getDevice().getAddress()!=null) {
                        if (macDeviceScanned.contains(result.getDevice().getAddress())) {
                            return;
                        }
                        macDeviceScanned.add(result.getDevice().getAddress());
                    }
                    if(scanCallback!=null) {
                        scanCallback.onScanResult(result.getDevice(), result.getRssi());
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    for (ScanResult result : results) {
                        scanCallback.onScanResult(result.getDevice(), result.getRssi());
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // The scan is stopped first, which cancels the timer and clears the scanning
                    // flag, and only then is the error code passed to the listener.
                    super.onScanFailed(errorCode);
                    stopScan();
                    Log.i("Device discovered: ","+++++++++++++++++++++++++++++++"+errorCode);
                    scanCallback.onScanFailed(errorCode);
                }
            };
        }
        return scanCallback21;
    }

    /**
     * Scans only for the single service UUID given below, in low-power scan mode with one filter. A
     * negative timeout is raised to 0 because Timer.schedule rejects negative delays, and 0 stops
     * the scan almost immediately. On success, stopScan runs on the timer's thread after the
     * timeout. The timer of an earlier scan is cancelled first, so it cannot stop this one.
     */
    public boolean startScan(final int timeoutInMS, final ScanCallback scanCallback) {
        int timeout=timeoutInMS;
        if(timeout<0){
            timeout=0;
        }
        Timer scanTimer = _scanTimer;
        if (scanTimer != null) {
            scanTimer.cancel();
        }
        // The count of 1 matches the one-entry UUID list; startScan21 reads that many entries from
        // the list.
        _isScanning = startScan(new ArrayList<String>(Arrays.asList("0000ffd0-0000-1000-8000-00805f9b34fb")), ScanSettings.SCAN_MODE_LOW_POWER, 1, scanCallback);
        if (_isScanning) {
            // A new Timer is needed because a cancelled Timer cannot take more tasks.
            _scanTimer = new Timer();
            _scanTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    stopScan();
                }
            }, timeout);
        }else {
            // When the start fails, the listener hears of it about 100 ms later on the timer's
            // thread, after startScan has already returned false.
            final Timer failTimer = new Timer();
            _scanTimer = failTimer;
            _scanTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Its one task done, the timer ends its thread.
                    failTimer.cancel();
                    // Clearing the field stops a later stopScan from cancelling a timer that has
                    // already finished.
                    _scanTimer = null;
                    if(scanCallback!=null) {
                        scanCallback.onScanFailed(-1000);
                    }
                }
            },100);
        }
        return _isScanning;
    }

    /**
     * Can be called more than once: Timer.cancel may be repeated, and it works even from the
     * timer's own task, which is how the timeout path calls it.
     */
    public void stopScan() {
        Timer scanTimer = _scanTimer;
        if (scanTimer != null) {
            scanTimer.cancel();
        }
        _scanTimer = null;
        _isScanning = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            stopScan21();
        } else {
            stopScan18();
        }
    }

    /**
     * The listener is stored and the seen list is cleared before the platform scan starts, so the
     * first results of this scan use the new listener and are not filtered by the last scan's
     * addresses.
     */
    private boolean startScan(List<String> uuids, final int androidScanMode, final int count, final ScanCallback scanCallback) {
        this.scanCallback = scanCallback;
        macDeviceScanned.clear();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return startScan21(uuids, androidScanMode, count);
        } else {
            return startScan18(uuids);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean startScan21(List<String> uuids, final int androidScanMode, final int count) throws IllegalStateException {
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            return false;
        }

        final List<ScanFilter> filters = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Build filter
            String filterString = uuids.get(i);
            // ParcelUuid.fromString throws IllegalArgumentException on a malformed UUID string,
            // and that error reaches the caller.
            ScanFilter filter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(filterString)).build();
            filters.add(filter);
        }

        final ScanSettings settings = new ScanSettings.Builder().setScanMode(androidScanMode).build();

        scanner.startScan(filters, settings, getScanCallback21());

        return true;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private boolean startScan18(List<String> uuids) throws IllegalStateException {
        UUID[] scanUuids = new UUID[uuids.size()];
        for (int i = 0; i < uuids.size(); i++) {
            scanUuids[i] = UUID.fromString(uuids.get(i));
        }
        return mBluetoothAdapter.startLeScan(scanUuids, getScanCallback18());
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopScan21() {
        // A null scanner, as when Bluetooth is off, means nothing is stopped; the flag and timer
        // were already cleared by stopScan.
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(getScanCallback21());
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void stopScan18() {
        mBluetoothAdapter.stopLeScan(getScanCallback18());
    }

    /**
     * Creates the object on first use; the constructor's unchecked exception surfaces here.
     */
    public static SensorScaner getInstance() {
        if (instance == null) {
            instance = new SensorScaner();
        }
        return instance;
    }
}
