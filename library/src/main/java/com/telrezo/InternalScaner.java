/*
 * Runs Bluetooth LE scans for devices advertising one fixed service UUID, and routes each GATT
 * event from a single BluetoothService to a per-address InternalProfile. A lazily created
 * singleton builds the manager, adapter and service once, using the application context held by
 * BluetoothService. startScan chooses the API 21 scanner or the older adapter scan by SDK level.
 * It clears the list of addresses already reported, so each device is passed on once per scan, and
 * arms a Timer whose task calls stopScan after the timeout. The scan state, the timer and the
 * caller's callback are shared fields, so each new scan replaces the callback of the previous one.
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

public class InternalScaner {
    /**
     * Addresses already reported during the current scan. The list is cleared when a scan starts
     * and is checked by both single-result platform callbacks, so a device seen many times is
     * passed on only the first time.
     */
    private ArrayList<String> macDeviceScanned = new ArrayList<>();

    private static InternalScaner instance;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothService _bluetoothService;
    /**
     * Holds the timer of the current scan's stop task or of a pending failure task. Timer threads
     * may set it to null, so readers copy it to a local before calling cancel.
     */
    private volatile Timer _scanTimer = new Timer();
    /**
     * Set from the result of the last start attempt and cleared by stopScan, including when the
     * stop timer fires.
     */
    private volatile boolean _isScanning;

    public interface ScanCallback {
        //BluetoothDevice:获取device设备，rssi:获取device设备信号
        void onScanResult(BluetoothDevice device, int rssi);
        //errorCode:错误码
        void onScanFailed(int errorCode);
    }
    /**
     * Replaced on every start. The platform callbacks read it at each event rather than capturing
     * it, so results arriving after a new start go to the newest caller.
     */
    private volatile ScanCallback scanCallback;
    private final static boolean allowDuplicates = false;

    //key是mac地址，value是对应的InternalProfile
    private final HashMap<String, InternalProfile> mSensors = new HashMap();


    /**
     * Builds the manager and adapter from the application context, then creates one
     * BluetoothService whose callback finds or creates the InternalProfile for the event's address
     * and forwards the event unchanged. Any exception is rethrown unchecked, so getInstance fails
     * rather than returning a half-built scanner.
     */
    private InternalScaner()
    {
        try {
            //获取全局的应用Context
            Context context = BluetoothService.GlobalContext.getApplicationContext();
            mBluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = mBluetoothManager.getAdapter();

                //CallBack的回调实现
                _bluetoothService = new BluetoothService(new BluetoothService.BluetoothServiceCallback()
                {

                    @Override
                    public void onConnectionStateChange(final String macAddress, int newState) {
                        // getSensor creates a profile the first time an address is seen, so an
                        // event for a device nobody requested still gets a profile.
                        InternalProfile sensorProfile = getSensor(macAddress);
                        sensorProfile.onConnectionStateChange(macAddress, newState);
                    }

                    @Override
                    public void onServicesDiscovered(final String macAddress, List<BluetoothGattService> serviceList) {
                        InternalProfile sensorProfile = getSensor(macAddress);
                        sensorProfile.onServicesDiscovered(macAddress, serviceList);
                    }

                    @Override
                    public void onCharacteristicRead(final String macAddress, BluetoothGattCharacteristic c) {
                        InternalProfile sensorProfile = getSensor(macAddress);
                        sensorProfile.onCharacteristicRead(macAddress, c);
                    }

                    @Override
                    public void onCharacteristicWrite(final String macAddress, String characteristicUuid, String serviceUuid, boolean status) {
                        InternalProfile sensorProfile = getSensor(macAddress);
                        sensorProfile.onCharacteristicWrite(macAddress, characteristicUuid, serviceUuid, status);
                    }

                    @Override
                    public void onCharacteristicChanged(final String macAddress, BluetoothGattCharacteristic c) {
                        InternalProfile sensorProfile = getSensor(macAddress);
                        sensorProfile.onCharacteristicChanged(macAddress, c);
                    }

                    @Override
                    public void onDescriptorRead(final String macAddress, String characteristicUuid, String descriptorUuid, String serviceUuid, String secondServiceUuid, byte[] value) {
                        InternalProfile sensorProfile = getSensor(macAddress);
                        sensorProfile.onDescriptorRead(macAddress, characteristicUuid, descriptorUuid, serviceUuid, secondServiceUuid, value);
                    }

                    @Override
                    public void onDescriptorWrite(final String macAddress, BluetoothGattDescriptor descriptor, int status) {
                        InternalProfile sensorProfile = getSensor(macAddress);
                        sensorProfile.onDescriptorWrite(macAddress, descriptor, status);
                    }

                    @Override
                    public void onReliableWriteCompleted(final String macAddress, int status) {
                        InternalProfile sensorProfile = getSensor(macAddress);
                        sensorProfile.onReliableWriteCompleted(macAddress, status);
                    }

                    @Override
                    public void onReadRemoteRssi(final String macAddress, int rssi) {
                        InternalProfile sensorProfile = getSensor(macAddress);
                        sensorProfile.onReadRemoteRssi(macAddress, rssi);
                    }

                    @Override
                    public void onMtuChanged(final String macAddress, int mtu) {
                        InternalProfile sensorProfile = getSensor(macAddress);
                        sensorProfile.onMtuChanged(macAddress, mtu);
                    }
                });
        }  catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /* 单例初始化 */
    public static InternalScaner getInstance() {
        // Created on the first call. BluetoothService.GlobalContext must already be set by then,
        // or the constructor throws.
        if (instance == null) {
            instance = new InternalScaner();
        }
        return instance;
    }

    /* 判断手机的蓝牙是否打开 */
    public boolean isEnable() {
        return _bluetoothService.isOn();
    }

    /*判断是否正在搜索 */
    public boolean isScanning() {
        return _isScanning;
    }

    /* 根据mac地址得到蓝牙设备 */
    public BluetoothDevice getDevice(String macAddress) {
        // The adapter returns a device object for any valid address, whether or not it was
        // scanned. A malformed address makes getRemoteDevice throw IllegalArgumentException.
        return mBluetoothAdapter.getRemoteDevice(macAddress);
    }

    /**
     * Returns the single profile for an address, creating it bound to the shared BluetoothService
     * on first request, so repeated calls with the same address return the same object.
     */
    public InternalProfile getSensor(String deviceMac){
        if(mSensors.containsKey(deviceMac)){
            return mSensors.get(deviceMac);
        }
        else {
            InternalProfile sensor = new InternalProfile(_bluetoothService, deviceMac);
            mSensors.put(deviceMac, sensor);
            return sensor;
        }
    }

    /**
     * Copies the profiles into an array sized to the map. The order follows HashMap iteration, not
     * creation order.
     */
    public InternalProfile[] getSensors(){
        InternalProfile[] objects = new InternalProfile[mSensors.size()];
        return mSensors.values().toArray(objects);
    }


    /**
     * A negative timeout is clamped to 0, so -5 becomes 0 and the stop timer fires at once. The
     * scan is filtered to one service UUID in low-latency mode. On failure this returns false, and
     * onScanFailed(-1000) is delivered about 100 ms later on a timer thread, after this method has
     * returned. The timer of an earlier scan is cancelled first, so it cannot stop this one.
     */
    public boolean startScan(int timeoutInMS, final ScanCallback scanCallback){
        if(timeoutInMS < 0)
            timeoutInMS = 0;
        // Copied to a local because the stop task can set the field to null on its timer thread
        // between the check and the cancel.
        Timer scanTimer = _scanTimer;
        if (scanTimer != null) {
            scanTimer.cancel();
        }

        // Only one UUID; the count of 1 passed below makes startScan21 build exactly one filter
        // from it.
        List<String> serviceUuidList = new ArrayList<>(Arrays.asList("0000ffd0-0000-1000-8000-00805f9b34fb"));
        // The private overload records the callback and clears the list of seen addresses before
        // starting the platform scan.
        _isScanning = startScan(serviceUuidList, ScanSettings.SCAN_MODE_LOW_LATENCY, 1, scanCallback);


        if(_isScanning){

            // A fresh Timer is required because a cancelled Timer throws IllegalStateException on
            // schedule.
            _scanTimer = new Timer();
            _scanTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        // Runs on the timer's own thread. stopScan cancels this
                                        // same timer, which ends that thread once the task
                                        // returns.
                                        stopScan();
                                    }
                                },
                    timeoutInMS);

        }
        else {

            //延迟100毫秒后回调搜索失败
            final Timer failTimer = new Timer();
            // Stored so that a stopScan or a new start within the 100 ms cancels it, and the
            // failure callback is then never sent.
            _scanTimer = failTimer;
            _scanTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        // Its one task done, the timer ends its thread.
                                        failTimer.cancel();
                                        // Cleared so a later stopScan finds no timer left to
                                        // cancel.
                                        _scanTimer = null;
                                        if (scanCallback != null)
                                            scanCallback.onScanFailed(-1000);
                                    }
                                },
                    100);
        }

        return _isScanning;
    }

    /**
     * Cancels any pending stop or failure task and clears the state, then stops the platform scan.
     * The platform stop is issued even when no scan is running.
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
     * Serves both SDK paths. The newer path uses the scan mode and the count; the older one
     * ignores them and filters on the whole list.
     */
    private boolean startScan(List<String> serviceUuidList, int androidScanMode, int serviceUuidsCount, ScanCallback scanCallback) {
        this.scanCallback=scanCallback;
        macDeviceScanned.clear();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return startScan21(serviceUuidList, androidScanMode, serviceUuidsCount);
        } else {
            return startScan18(serviceUuidList);
        }
    }

    // android sdk >= 21, Android 5.0
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private android.bluetooth.le.ScanCallback scanCallback21;
    /**
     * Created once and reused, so stopScan21 passes the very object that was given to startScan,
     * which is how the platform matches a stop to its scan.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private android.bluetooth.le.ScanCallback getScanCallback21(){
        if(scanCallback21==null){
            scanCallback21=new android.bluetooth.le.ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    // A result without a device or address skips the duplicate check and is still
                    // reported.
                    if(result!=null&& result.getDevice()!=null&& result.getDevice().getAddress()!=null){
                        if(macDeviceScanned.contains(result.getDevice().getAddress())){
                            return;
                        }
                        macDeviceScanned.add(result.getDevice().getAddress());
                    }
                    if(scanCallback!=null) scanCallback.onScanResult(result.getDevice(),result.getRssi());
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    // Batch results are not checked against the seen list; each one goes to the
                    // callback in turn.
                    for(ScanResult scanResult:results){
                        scanCallback.onScanResult(scanResult.getDevice(),scanResult.getRssi());
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    // Stops first, so isScanning already reads false when the caller hears of the
                    // failure.
                    stopScan();
                    Log.i("Device discovered: ", "+++++++++++++++++++++++++++++++"+ errorCode);
                    scanCallback.onScanFailed(errorCode);
                }
            };
        }
        return scanCallback21;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean startScan21(List<String> serviceUuidList, int androidScanMode, int serviceUuidsCount) throws IllegalStateException {
        // getBluetoothLeScanner returns null while Bluetooth is off, and that case is reported as
        // a failed start.
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            return false;
        }

        // Takes the first serviceUuidsCount entries, so the count must not exceed the list size.
        // ParcelUuid.fromString throws on a malformed UUID string.
        List<ScanFilter> filters = new ArrayList(serviceUuidsCount);
        for(int i = 0; i < serviceUuidsCount; ++i) {
            String uuid = serviceUuidList.get(i);
            ScanFilter f = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(uuid)).build();
            filters.add(f);
        }

        ScanSettings settings = new ScanSettings.Builder().setScanMode(androidScanMode).build();
        // Returns true once the request is handed to the platform. A later platform failure
        // arrives through onScanFailed of the callback instead.
        scanner.startScan(filters, settings, getScanCallback21());
        return true;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopScan21() {
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(getScanCallback21());
        }
    }

    // android sdk < 21, Android 4.3
    private BluetoothAdapter.LeScanCallback scanCallback18;
    /**
     * Created once and reused, so stopLeScan receives the same instance that startLeScan was
     * given.
     */
    private BluetoothAdapter.LeScanCallback getScanCallback18(){
        if(scanCallback18==null){
            scanCallback18=new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
                    if(bluetoothDevice!=null&&bluetoothDevice.getAddress()!=null){
                        if(macDeviceScanned.contains(bluetoothDevice.getAddress())){
                            return;
                        }
                        macDeviceScanned.add(bluetoothDevice.getAddress());
                    }
                    // Follows the same once-per-scan rule as the newer callback.
                    scanCallback.onScanResult(bluetoothDevice,rssi);
                }};
        }
        return scanCallback18;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private boolean startScan18(List<String> serviceUuidList) throws IllegalStateException {
        UUID[] uuids = new UUID[serviceUuidList.size()];
        for (int z = 0; z < serviceUuidList.size(); ++z) {
            uuids[z] = UUID.fromString(serviceUuidList.get(z));
        }

        // On this path the boolean from startLeScan directly tells whether the scan began.
        return mBluetoothAdapter.startLeScan(uuids, getScanCallback18());
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void stopScan18() {
        mBluetoothAdapter.stopLeScan(getScanCallback18());
    }

}
