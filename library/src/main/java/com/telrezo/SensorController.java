/*
 * Presents a repeating scan to callers. Each cycle starts a fresh InternalScaner scan and pushes
 * each reported device to the delegate as it arrives. Devices are kept by address so that
 * getSensor can pair a scanned BLEDevice with the InternalScaner profile in a cached
 * SensorProfile. A repeating Timer restarts the scan 100 ms after each timeout, clearing the
 * previous cycle's list, until stopScan cancels it or a start fails.
 */
package com.telrezo;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SensorController {
    private static SensorController instance = null;

    /**
     * Holds devices of the current cycle only, in arrival order, and is cleared at each restart.
     * bleDeviceHashMap keeps the latest entry for every address ever seen.
     */
    private ArrayList<BLEDevice> scanResult = new ArrayList<>();
    public List<BLEDevice> getScanResults(){return new ArrayList<>(scanResult);}
    public boolean isEnable() {
        return InternalScaner.getInstance().isEnable();
    }

    private boolean _isScaning = false;
    public boolean isScaning() {
        return _isScaning;
    }

    private Timer scanTimer;

    //搜到的蓝牙设备，key是mac地址
    private HashMap<String, BLEDevice> bleDeviceHashMap = new HashMap<>();
    private HashMap<String, SensorProfile> sensorProfileMap = new HashMap<String, SensorProfile>();

    static public SensorController getInstance() {
        if (null == instance) {
            instance = new SensorController();
        }
        return instance;
    }

    public BLEDevice getDevice(String deviceMac) {
        return bleDeviceHashMap.get(deviceMac);
    }

    /**
     * Returns null for an empty address or for an address never seen in a scan, so the device must
     * have been scanned before the first call. InternalScaner.getSensor is called first and always
     * creates its profile, even when this method then returns null.
     */
    public SensorProfile getSensor(String deviceMac) {

        if(deviceMac == null || deviceMac.isEmpty()) {
            return null;
        }

        //区分不同的Mac地址
        if(sensorProfileMap.containsKey(deviceMac)) {
            return sensorProfileMap.get(deviceMac);
        }
        else {
            InternalProfile sensor = InternalScaner.getInstance().getSensor(deviceMac);

            if(sensor == null) {
                return null;
            }
            else {
                BLEDevice device = this.getDevice(deviceMac);

                if(device == null) {
                    return null;
                }
                else {
                    SensorProfile result = new SensorProfile(deviceMac, sensor, device);
                    sensorProfileMap.put(deviceMac, result);
                    return result;
                }
            }
        }
    }

    public List<SensorProfile> getSensors() {
        return new ArrayList<>(sensorProfileMap.values());
    }

    public boolean startScan(int timeoutInMS) {
        // Clamped to the range 6000 to 30000 ms; for example, 2000 becomes 6000 and 45000 becomes
        // 30000.
        if(timeoutInMS < 6000)  timeoutInMS = 6000;
        else if(timeoutInMS > 30000) timeoutInMS = 30000;

        InternalScaner.ScanCallback scanCallback = new InternalScaner.ScanCallback() {
            @Override
            @SuppressLint("MissingPermission")  //getName
            public void onScanResult(BluetoothDevice bluetoothDevice, int rssi) {
                BLEDevice device = new BLEDevice();
                device.mac = bluetoothDevice.getAddress();
                device.name = bluetoothDevice.getName();
                device.rssi = rssi;
                scanResult.add(device);

                // Replaces any earlier entry for the address, so name and RSSI reflect the latest
                // report.
                bleDeviceHashMap.put(device.mac, device);

                SensorControllerDelegate _delegate = delegate;
                if (_delegate != null) {
                    ArrayList<BLEDevice> _result = new ArrayList<BLEDevice>();

                    _result.add(device);
                    try {
                        // A delegate exception is printed and swallowed so it cannot escape into
                        // the scan callback.
                        _delegate.onSensorScanResult(_result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                // Any scan failure ends the whole repeating scan, not just the current cycle.
                stopScan();
            }
        };

        if (scanTimer != null) {
            scanTimer.cancel();
        }

        final int finalTimeoutInMS = timeoutInMS;
        scanTimer = new Timer();
        // The period is the timeout plus 100 ms, for example 6100 ms for 6000, so each restart
        // comes after InternalScaner's own stop timer has ended the previous scan.
        scanTimer.schedule(new TimerTask() {
                               @Override
                               public void run() {

                                   // After stopScan, or after a failed first start, this flag is
                                   // false and the tick does nothing.
                                   if(_isScaning) {

                                       scanResult.clear();
                                       //每个周期重新开始一次搜索
                                       boolean ret = InternalScaner.getInstance().startScan(finalTimeoutInMS, scanCallback);
                                       if(ret == false) {
                                           stopScan();
                                       }
                                   }
                               }
                           },
                timeoutInMS + 100,
                timeoutInMS + 100);

        scanResult.clear();
        boolean ret = InternalScaner.getInstance().startScan(timeoutInMS, scanCallback);

        // Set after the timer is scheduled; the first tick is at least 6100 ms away, so it sees
        // this value.
        _isScaning = ret;

        if(ret == false) {
            stopScan();
        }

        return ret;
    }

    /**
     * Cancels the cycle timer first so no tick can restart the scan, then stops InternalScaner
     * only if this controller still counts a scan as running.
     */
    public void stopScan() {
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }

        if (_isScaning) {
            _isScaning = false;
            InternalScaner.getInstance().stopScan();
        }
    }

    /**
     * Read once into a local for each result, so another thread may replace or clear it.
     */
    public volatile SensorControllerDelegate delegate = null;

    public interface SensorControllerDelegate {
        void onSensorScanResult(List<BLEDevice> results); //results：搜到的设备
    }



}
