package com.telrezo;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanSettings;
import android.util.Log;

import com.telrezo.BluetoothService.Result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class SensorProfile {
    /**
     * MTU requested from the device right after notifications on the command characteristic are
     * enabled; the granted value arrives later through onMtuChanged.
     */
    private static final int MTU_SIZE = 125;

    /**
     * Status returned by connect and the command methods; the shown code returns only GF_SUCCESS,
     * GF_ERROR, GF_ERROR_BAD_PARAM and GF_ERROR_BAD_STATE.
     */
    public enum GF_RET_CODE
    {
        GF_SUCCESS,
        GF_ERROR,
        GF_ERROR_BAD_PARAM,
        GF_ERROR_BAD_STATE,
        GF_ERROR_NOT_SUPPORT,
        GF_ERROR_SCAN_BUSY,
        GF_ERROR_NO_RESOURCE,
        GF_ERROR_TIMEOUT,
        GF_ERROR_DEVICE_BUSY,
        GF_ERROR_NOT_READY
    };
    /**
     * Profile-level connection state reported through Callbacks.onStateChange; Ready is set only
     * by a successful notification descriptor write, after the link itself is Connected.
     */
    public enum BluetoothDeviceStateEx {
        Disconnected,
        Connecting,
        Connected,
        Ready,
        Disconnecting,
        Invalid;
    };
    /**
     * Written from the BluetoothService callbacks and read by getState and connect, so callers see
     * it change asynchronously after connect or disconnect return.
     */
    private BluetoothDeviceStateEx state = BluetoothDeviceStateEx.Disconnected;
    /**
     * Codes that arrive as the first byte of a command response; RSP_CODE_TIMEOUT is also produced
     * locally when a queued command's deadline passes or its write fails.
     */
    public class ResponseResult {
        public static final int RSP_CODE_SUCCESS = 0x00;
        public static final int RSP_CODE_NOT_SUPPORT = 0x01;
        public static final int RSP_CODE_BAD_PARAM = 0x02;
        public static final int RSP_CODE_FAILED = 0x03;
        public static final int RSP_CODE_TIMEOUT = 0x04;

        public static final int RSP_CODE_PARTIAL_PACKET = 0xFF;
    }

    /**
     * Bit flags meant to be OR-ed together and passed to setDataNotifSwitch, which sends all 32
     * bits little-endian; DNF_ALL sets every bit.
     */
    public class DataNotifFlags {
         public static final int DNF_OFF = 0;
         public static final int DNF_ACCELERATE = 0x1;
         public static final int DNF_GYROSCOPE = 0x2;
         public static final int DNF_MAGNETOMETER = 0x4;
         public static final int DNF_EULERANGLE = 0x8;
         public static final int DNF_QUATERNION = 0x10;
         public static final int DNF_ROTATIONMATRIX = 0x20;
         public static final int DNF_EMG_GESTURE = 0x40;
         public static final int DNF_EMG_RAW = 0x80;
         public static final int DNF_HID_MOUSE = 0x100;
         public static final int DNF_HID_JOYSTICK = 0x200;
         public static final int DNF_DEVICE_STATUS = 0x400;

         public static final int DNF_LOG = 0x800;

         public static final int DNF_EEG = 0x10000;
         public static final int DNF_ECG = 0x20000;
         public static final int DNF_IMPEDANCE = 0x40000;

         public static final int DNF_ALL = 0xFFFFFFFF;
    };
    /**
     * Values for setLogLevel, which sends only the low byte of the level.
     */
    public class LogLevel {
        public static final int LOG_LEVEL_DEBUG = 0x0;
        public static final int LOG_LEVEL_INFO = 0x1;
        public static final int LOG_LEVEL_WARN = 0x2;
        public static final int LOG_LEVEL_ERROR = 0x3;
        public static final int LOG_LEVEL_FATAL = 0x4;
		public static final int LOG_LEVEL_NONE = 0x5;
    };
    /**
     * NTF_PARTIAL_DATA has the same value as CommandType.CMD_PARTIAL_DATA, the fragment marker
     * that _onResponse checks on both characteristics.
     */
    public class NotifDataType {
        public static final int NTF_ACC_DATA = 0x01;
        public static final int NTF_GYO_DATA = 0x02;
        public static final int NTF_MAG_DATA = 0x03;
        public static final int NTF_EULER_DATA = 0x04;
        public static final int NTF_QUAT_FLOAT_DATA = 0x05;
        public static final int NTF_ROTA_DATA = 0x06;
        public static final int NTF_EMG_GEST_DATA = 0x07;
        public static final int NTF_EMG_ADC_DATA = 0x08;
        public static final int NTF_HID_MOUSE = 0x09;
        public static final int NTF_HID_JOYSTICK = 0x0A;
        public static final int NTF_DEV_STATUS = 0x0B;
        public static final int NTF_LOG_DATA = 0x0C;

        public static final int NTF_EEG = 0x10;
        public static final int NTF_ECG = 0x11;
        public static final int NTF_IMPEDANCE = 0x12;

        public static final int NTF_PARTIAL_DATA = 0xFF;
    };
    /**
     * Codes written as byte 0 of every command; a response echoes the code in its second byte.
     * CMD_PARTIAL_DATA instead marks a fragment, in either direction, with the fragment id in byte
     * 1.
     */
    class CommandType {
        public static final int CMD_GET_PROTOCOL_VERSION = 0x00;
        public static final int CMD_GET_FEATURE_MAP = 0x01;
        public static final int CMD_GET_DEVICE_NAME = 0x02;
        public static final int CMD_GET_MODEL_NUMBER = 0x03;
        public static final int CMD_GET_SERIAL_NUMBER = 0x04;
        public static final int CMD_GET_HW_REVISION = 0x05;
        public static final int CMD_GET_FW_REVISION = 0x06;
        public static final int CMD_GET_MANUFACTURER_NAME = 0x07;
        public static final int CMD_GET_BOOTLOADER_VERSION = 0x0A;
        public static final int CMD_GET_BATTERY_LEVEL = 0x08;
        public static final int CMD_GET_TEMPERATURE = 0x09;

        public static final int CMD_POWEROFF = 0x1D;                    //关机
        public static final int CMD_SWITCH_TO_OAD = 0x1E;
        public static final int CMD_SYSTEM_RESET = 0x1F;
		public static final int CMD_SWITCH_SERVICE = 0x20;
		public static final int CMD_SET_LOG_LEVEL = 0x21;
		public static final int CMD_SET_LOG_MODULE = 0x22;
		public static final int CMD_PRINT_KERNEL_MSG = 0x23;
        public static final int CMD_MOTOR_CONTROL = 0x24;            //震动
        public static final int CMD_LED_CONTROL_TEST = 0x25;
        public static final int CMD_PACKAGE_ID_CONTROL = 0x26;
        public static final int CMD_SEND_TRAINING_PACKAGE = 0x27;

        public static final int CMD_GET_ACCELERATE_CAP = 0x30;
        public static final int CMD_SET_ACCELERATE_CONFIG = 0x31;
        public static final int CMD_GET_GYROSCOPE_CAP = 0x32;
        public static final int CMD_SET_GYROSCOPE_CONFIG = 0x33;
        public static final int CMD_GET_MAGNETOMETER_CAP = 0x34;
        public static final int CMD_SET_MAGNETOMETER_CONFIG = 0x35;
        public static final int CMD_GET_EULER_ANGLE_CAP = 0x36;
        public static final int CMD_SET_EULER_ANGLE_CONFIG = 0x37;
        public static final int CMD_GET_QUATERNION_CAP = 0x38;
        public static final int CMD_SET_QUATERNION_CONFIG = 0x39;
        public static final int CMD_GET_ROTATION_MATRIX_CAP = 0x3A;
        public static final int CMD_SET_ROTATION_MATRIX_CONFIG = 0x3B;

        public static final int CMD_GET_GESTURE_CAP = 0x3C;
        public static final int CMD_SET_GESTURE_CONFIG = 0x3D;
        public static final int CMD_GET_EMG_RAWDATA_CAP = 0x3E;
        public static final int CMD_SET_EMG_RAWDATA_CONFIG = 0x3F;

        public static final int CMD_GET_MOUSE_DATA_CAP = 0x40;
        public static final int CMD_SET_MOUSE_DATA_CONFIG = 0x41;
        public static final int CMD_GET_JOYSTICK_DATA_CAP = 0x42;
        public static final int CMD_SET_JOYSTICK_DATA_CONFIG = 0x43;
        public static final int CMD_GET_DEVICE_STATUS_CAP = 0x44;
        public static final int CMD_SET_DEVICE_STATUS_CONFIG = 0x45;

        public static final int CMD_GET_EMG_RAWDATA_CONFIG = 0x46;
        public static final int CMD_GET_GESTURE_THRESHOLD = 0x47;
        public static final int CMD_SET_GESTURE_THRESHOLD = 0x48;

        public static final int CMD_SET_DATA_NOTIF_SWITCH = 0x4F;


        public static final int CMD_GET_EEG_CONFIG = 0xA0;
        public static final int CMD_SET_EEG_CONFIG = 0xA1;
        public static final int CMD_GET_ECG_CONFIG = 0xA2;
        public static final int CMD_SET_ECG_CONFIG = 0xA3;
        public static final int CMD_GET_IMPEDANCE_CONFIG = 0xA4;
        public static final int CMD_SET_IMPEDANCE_CONFIG = 0xA5;

        public static final int CMD_GET_EEG_CAP = 0xA6;
        public static final int CMD_GET_ECG_CAP = 0xA7;
        public static final int CMD_GET_IMPEDANCE_CAP = 0xA8;

        public static final int CMD_PARTIAL_DATA = 0xFF;
    };
    /**
     * sendCommand accepts only PROF_DATA_CMD and rejects the other two values with
     * GF_ERROR_BAD_PARAM.
     */
    enum ProfileCharType {
        PROF_SIMPLE_DATA,
        PROF_DATA_CMD,
        PROF_DATA_NTF
    };
    /**
     * Descriptor-write status compared in onDescriptorWrite to choose the error text passed to
     * onErrorCallback.
     */
    class ErrorCodeType {
        public static final int GATT_DB_FULL = 0x83;
    };
    /**
     * One queued command. _timeoutTime is an absolute deadline, and _cb receives either the device
     * response or a local timeout. _answered is set once the device response has reached _cb.
     */
    class CommandCallbackTableEntry {
        public CommandCallbackTableEntry(byte cmd, byte[] data, Date timeoutTime, CommandResponseCallback cb) {
            _cmd = cmd;
            _data = data;
            _timeoutTime = timeoutTime;
            _cb = cb;
        }
        byte _cmd;
        byte[] _data;
        Date _timeoutTime;
        CommandResponseCallback _cb;
        boolean _answered;
    };
    private static final String TAG = SensorProfile.class.getSimpleName();
    final int TRAINING_PACKAGE_DATA_LENGTH = 16;

    private BluetoothService _bluetoothService;
    /**
     * Monitor guarding _cmdQueue's membership; queue entries are read and modified by callers, the
     * Bluetooth callback thread and timer threads.
     */
    private final String _cmdQueueLock = "cmdMap";
    /**
     * Starts at 20 and is replaced by onMtuChanged; _doSendCommand fragments any command longer
     * than this value.
     */
    private int _mtu = 20;

    /**
     * Compared with UUID.toString(), which yields lowercase hex, so these strings must stay
     * lowercase for any match to succeed.
     */
    private String _serviceUuid = "f000ffd0-0451-4000-b000-000000000000";
    private String _secondaryServiceUuid = "";
    private String _dataCharacteristicUuid = "f000ffe2-0451-4000-b000-000000000000";
    private String _cmdCharacteristicUuid = "f000ffe1-0451-4000-b000-000000000000";
    private static final UUID CCCD_ID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Set by startDataNotification and used by _onResponse for reassembled data-characteristic
     * packets.
     */
    DataNotificationCallback _dataNotificationCallback;

    /**
     * Set only by a successful connect and kept afterwards; every BluetoothService call addresses
     * this device.
     */
    private String _deviceId;

    /**
     * The head is the command currently being written or awaiting its answer; later entries wait
     * until _timeoutRunNextCommand removes the head.
     */
    private List<CommandCallbackTableEntry> _cmdQueue;
    /**
     * Holds the deadline task for the current head; refreshTimer cancels it and builds a new Timer
     * each time, because a cancelled java.util.Timer cannot schedule again.
     */
    private Timer _timer;
    private Timer _scanTimer;
    private Callbacks _callbacks;
    /**
     * True while no command-characteristic write is outstanding. Each write sets it false first;
     * it returns to true on onCharacteristicWrite, a failed write, a command timeout, disconnect,
     * or a dropped link, and writers poll it every 100 ms.
     */
    public volatile boolean _writeResponseGot = true;

    /**
     * Wires the BluetoothService callback to this profile; a failure to construct the service is
     * logged and rethrown as a RuntimeException, so no half-built profile is returned.
     */
    public SensorProfile(Callbacks callbacks) {
        _cmdQueue = new ArrayList<>();
        _timer = new Timer();
        _scanTimer = new Timer();
        _callbacks = callbacks;

        BluetoothService.BluetoothServiceCallback cb = new BluetoothService.BluetoothServiceCallback() {
            @Override
            public void onConnectionStateChange(String address, int newState) {
                // On disconnect all per-connection state is reset: the write gate is reopened,
                // queued commands are dropped without callbacks, and partial fragments are
                // discarded so a new connection starts reassembly from scratch.
                if (newState == BluetoothGatt.STATE_DISCONNECTED){
                    state = BluetoothDeviceStateEx.Disconnected;
                    _writeResponseGot = true;
                    synchronized (_cmdQueueLock) {
                        _cmdQueue.clear();
                    }
                    _lastIncompleteDataRespPacketId = 0;
                    _lastIncompleteCmdRespPacketId = 0;
                    _incompleteCmdRespPacket.clear();
                    _incompleteDataRespPacket.clear();
                    // _deviceId is null until connect has succeeded, so this call is made only
                    // after a connection attempt.
                    if (_deviceId != null && _bluetoothService != null) {
                        _bluetoothService.disconnect(_deviceId);
                    }
                } else if (newState == BluetoothGatt.STATE_CONNECTING){
                    state = BluetoothDeviceStateEx.Connecting;
                } else if (newState == BluetoothGatt.STATE_CONNECTED){
                    state = BluetoothDeviceStateEx.Connected;
                } else if (newState == BluetoothGatt.STATE_DISCONNECTING){
                    state = BluetoothDeviceStateEx.Disconnecting;
                }
                // Exceptions from the listener are caught and discarded so they cannot escape into
                // the Bluetooth callback thread; the same pattern recurs below.
                try {
                    if (_callbacks != null) {
                        _callbacks.onStateChange(state);
                    }
                }catch (Exception ex){}
            }

            @Override
            public void onServicesDiscovered(String address, List<BluetoothGattService> myServices) {
                // Only the configured service is examined; other discovered services are skipped.
                for (BluetoothGattService gattService : myServices) {
                    if (!_serviceUuid.equals(gattService.getUuid().toString())) {
                        continue;
                    }
                    List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                        if (_cmdCharacteristicUuid.equals(characteristic.getUuid().toString())) {
                            _cmdCharacteristicUuid = characteristic.getUuid().toString();
                        } else if (_dataCharacteristicUuid.equals(characteristic.getUuid().toString())) {
                            _dataCharacteristicUuid = characteristic.getUuid().toString();
                        }

                        if (_cmdCharacteristicUuid == null || _dataCharacteristicUuid == null) {
                            continue;
                        }

                        // Enables notifications on the command characteristic; the resulting
                        // descriptor write comes back through onDescriptorWrite, which marks the
                        // profile Ready and requests the MTU.
                        Result result = new Result(TAG);
                        if (!_bluetoothService.setNotification(_deviceId, _serviceUuid, _secondaryServiceUuid, _cmdCharacteristicUuid, true, result)) {
                            Log.e(TAG, "set cmd Notification failed. Try disconnect");
                        }
                    }
                }
            }

            @Override
            public void onCharacteristicRead(String address, BluetoothGattCharacteristic characteristic) {

            }

            @Override
            public void onCharacteristicWrite(String address, String characteristicUuid, String serviceUuid, boolean success) {
                // Only completions of command-characteristic writes in this service reopen the
                // write gate and may advance the queue; other writes are ignored here.
                if (serviceUuid.equals(_serviceUuid) && characteristicUuid.equals(_cmdCharacteristicUuid)) {
                    _writeResponseGot = true;
                    _timeoutRunNextCommand(false);
                }
            }

            @Override
            public void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic) {
                String uuid = characteristic.getUuid().toString();
                // Both characteristics feed _onResponse; the flag selects the fragment buffer and
                // whether the result goes to the data callback or the command queue.
                if (uuid.equals(_cmdCharacteristicUuid)) { // command response
                    _onResponse(characteristic.getValue(), false);
                } else if (uuid.equals(_dataCharacteristicUuid)) {       // data notification
                    _onResponse(characteristic.getValue(), true);
                } else {
                    Log.w(TAG, "onCharacteristicChanged Unknown characteristic: " + uuid);
                }
            }

            @Override
            public void onDescriptorRead(String address, String characteristicUuid, String descriptorUuid, String serviceUuid, String secondServiceUuid, byte[] value) {

            }

            @Override
            public void onDescriptorWrite(String address, BluetoothGattDescriptor descriptor, int statusCode) {
                // Any successful write of the notification-configuration descriptor (CCCD) counts
                // as Ready, whether it enabled command or data notifications.
                if (statusCode == BluetoothGatt.GATT_SUCCESS && descriptor.getUuid().compareTo(CCCD_ID) == 0) {
                    state = BluetoothDeviceStateEx.Ready;
                    try {
                        if (_callbacks != null) {
                            _callbacks.onStateChange(state);
                        }
                    }catch (Exception ex){}
                    // The MTU request goes out only after command notifications are on; until
                    // onMtuChanged runs, commands are fragmented against the default of 20 bytes.
                    if (descriptor.getCharacteristic().getUuid().compareTo(UUID.fromString(_cmdCharacteristicUuid)) == 0){   // 设置完cmd characteristic
                        Result result = new Result(TAG);
                        if (!_bluetoothService.requestMtu(_deviceId, MTU_SIZE, result)) {
                        }
                    } else if (descriptor.getCharacteristic().getUuid().compareTo(UUID.fromString(_dataCharacteristicUuid)) == 0){       // 设置完data characteristic
                    } else {
                        Log.e(TAG, "descriptor uuid doesn't match: " + descriptor.getCharacteristic().getUuid().toString());
                    }
                }else {
                    // A failed descriptor write tears down the connection; Disconnected is
                    // reported here only if BluetoothService accepted the disconnect request.
                    boolean disconnected=disconnect();
                    if (disconnected) {
                        state = BluetoothDeviceStateEx.Disconnected;
                        try {
                            if (_callbacks != null) {
                                _callbacks.onStateChange(state);
                            }
                        }catch (Exception ex){}
                    }
                    Log.e(TAG,"descriptor ErrorMsg: "+statusCode);
                    // onErrorCallback runs on the thread that delivers this event, as the other
                    // callbacks do.
                    if(statusCode == ErrorCodeType.GATT_DB_FULL){
                        try {
                            if (_callbacks != null) {
                                _callbacks.onErrorCallback("ErrorMsg: GATT_DB_FULL");
                            }
                        }catch (Exception ex){}
                    }else{
                        try {
                            if (_callbacks != null) {
                                _callbacks.onErrorCallback("ErrorMsg: "+statusCode);
                            }
                        }catch (Exception ex){}
                    }

                    }
                }

            @Override
            public void onReliableWriteCompleted(String address, int statusCode) {

            }

            @Override
            public void onReadRemoteRssi(String address, int rssi) {

            }

            @Override
            public void onMtuChanged(String address, int mtu) {
                // Commands sent after this point use the new size; a fragmented command already in
                // progress keeps the content length it started with.
                _mtu = mtu;
                Log.d(TAG, "MTU changed to " + mtu);
            }
        };

        try {
            _bluetoothService = new BluetoothService(cb);
        } catch (Exception ex){
            Log.e(TAG,"Init error: "+ ex);
            throw new RuntimeException(ex);
        }
    }

    public BluetoothDeviceStateEx getState(){
        return state;
    }

    /**
     * Scans for devices advertising the listed service UUID and stops after scanTimeInMs, with a
     * negative time clamped to 0. If the scan cannot start, this returns false and, 100 ms later
     * on a timer thread, stops the scan and calls onScanFailed(-1000).
     */
    public boolean startScan(int scanTimeInMs, final ScanCallback scanCallback){
        if (scanTimeInMs < 0) scanTimeInMs = 0;
        String GFTOY_SERVICE_UUID = "0000ffd0-0000-1000-8000-00805f9b34fb";
        // The timer of an earlier scan is cancelled, so it cannot stop this one.
        Timer oldTimer = _scanTimer;
        if (oldTimer != null) {
            oldTimer.cancel();
        }
        boolean result = _bluetoothService.startScan(new ArrayList<>(Arrays.asList(GFTOY_SERVICE_UUID)), ScanSettings.SCAN_MODE_LOW_POWER, 1, scanCallback);

        if (result) {
            // set up timer to force timeout stop scanning
            final Timer scanTimer = new Timer();
            _scanTimer = scanTimer;
            _scanTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Its one task done, the timer ends its thread.
                    scanTimer.cancel();
                    _scanTimer = null;
                    stopScan();
                }
            }, scanTimeInMs);
        } else {
            // report the failure to the caller asynchronously
            final Timer failTimer = new Timer();
            _scanTimer = failTimer;
            _scanTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    failTimer.cancel();
                    _scanTimer = null;
                    stopScan();
                    if (scanCallback != null) {
                        scanCallback.onScanFailed(-1000);
                    }
                }
            }, 100);
        }

        return result;
    }

    /**
     * Cancels any pending stop or failure task before stopping, so the timer does not call
     * stopScan again later.
     */
    public void stopScan(){
        Timer scanTimer = _scanTimer;
        if (scanTimer != null) {
            scanTimer.cancel();
        }
        _scanTimer = null;
        _bluetoothService.stopScan();
    }

    /**
     * Returns the adapter-level state from BluetoothService, which is separate from the per-device
     * state returned by getState.
     */
    public BluetoothState state(){
        return _bluetoothService.state();
    }

    /**
     * A null deviceId returns GF_ERROR_BAD_STATE, not GF_ERROR_BAD_PARAM. Calls are refused while
     * Connecting or Ready but allowed in Connected, Disconnecting and Disconnected. GF_SUCCESS
     * means only that the request was accepted; progress arrives through onStateChange.
     */
    public GF_RET_CODE connect(String deviceId, boolean enableAutoReconnect) {
        if (deviceId == null) return GF_RET_CODE.GF_ERROR_BAD_STATE;
        if (state == BluetoothDeviceStateEx.Connecting || state == BluetoothDeviceStateEx.Ready) return GF_RET_CODE.GF_ERROR_BAD_STATE;

        boolean ret = _bluetoothService.connect(deviceId,enableAutoReconnect);
        if (ret) {
            // The device id is recorded and stale commands are dropped without callbacks only
            // after BluetoothService accepts the request.
            _deviceId = deviceId;
            _cmdQueue.clear();
            return GF_RET_CODE.GF_SUCCESS;
        } else {
            return GF_RET_CODE.GF_ERROR;
        }
    }

    /**
     * With no device ever connected this is a no-op that returns true. On success, queued commands
     * are dropped without callbacks and the write gate reopens; state becomes Disconnected later,
     * in onConnectionStateChange.
     */
    public boolean disconnect(){
        if(_deviceId == null) {
            return true;
        }

        boolean ret = _bluetoothService.disconnect(_deviceId);
        if (ret){
            synchronized (_cmdQueueLock) {
                _cmdQueue.clear();
            }
            _writeResponseGot = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends the flag as four little-endian bytes after the command code; for example DNF_EEG |
     * DNF_IMPEDANCE = 0x50000 is sent as 4F 00 00 05 00.
     */
    public GF_RET_CODE setDataNotifSwitch(int flag, CommandResponseCallback cb, int timeout) {
        byte[] data = new byte[5];
        data[0] = (byte)CommandType.CMD_SET_DATA_NOTIF_SWITCH;
        data[1] = (byte)((0xFF) & flag);
        data[2] = (byte)((0xFF) & (flag>>8));
        data[3] = (byte)((0xFF) & (flag>>16));
        data[4] = (byte)((0xFF) & (flag>>24));
        return sendCommand(ProfileCharType.PROF_DATA_CMD, data, true, cb, timeout);
    }

    /**
     * The callback is stored before notifications are enabled so that early packets reach it. The
     * caller's thread then sleeps 200 ms, and an interrupt during that sleep becomes a
     * RuntimeException.
     */
    public boolean startDataNotification(DataNotificationCallback cb) {
        this._dataNotificationCallback = cb;
        Result result = new Result(TAG);
        if (!_bluetoothService.setNotification(_deviceId, _serviceUuid, _secondaryServiceUuid, _dataCharacteristicUuid, true, result)) {
            Log.e(TAG, "setNotification() failed.");
            return false;
        }
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }


        return true;
    }

    /**
     * Leaves _dataNotificationCallback in place, and also blocks the calling thread for 200 ms.
     */
    public boolean stopDataNotification() {
        Result result = new Result(TAG);
        if (!_bluetoothService.setNotification(_deviceId, _serviceUuid, _secondaryServiceUuid, _dataCharacteristicUuid, false, result)) {
            Log.e(TAG, "setNotification() failed.");
            return false;
        }
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }


        return true;
    }

    /**
     * Levels above 0xFF lose their upper bits; the LogLevel constants all fit in one byte.
     */
    public GF_RET_CODE setLogLevel(int level, CommandResponseCallback cb, int timeout) {
        byte[] data = new byte[2];
        data[0] = (byte)CommandType.CMD_SET_LOG_LEVEL;
        data[1] = (byte)(level&0xff);
        return sendCommand(ProfileCharType.PROF_DATA_CMD, data, true, cb, timeout);
    }

    /**
     * Like systemReset below, a one-byte command whose response, if any, reaches cb through the
     * normal queue.
     */
    public GF_RET_CODE powerOff(CommandResponseCallback cb, int timeout) {
        byte[] data =  new byte[1];
        data[0] = (byte)CommandType.CMD_POWEROFF;
        return sendCommand(ProfileCharType.PROF_DATA_CMD, data, true, cb, timeout);
    }

    public GF_RET_CODE systemReset(CommandResponseCallback cb, int timeout) {
        byte[] data =  new byte[1];
        data[0] = (byte)CommandType.CMD_SYSTEM_RESET;
        return sendCommand(ProfileCharType.PROF_DATA_CMD, data, true, cb, timeout);
    }

    public GF_RET_CODE getEegDataCap(CommandResponseCallback cb, int timeout) {
        byte[] data =  new byte[1];
        data[0] = (byte) CommandType.CMD_GET_EEG_CAP;
        return sendCommand(ProfileCharType.PROF_DATA_CMD, data, true, cb, timeout);
    }

    public GF_RET_CODE getEegDataConfig(CommandResponseCallback cb, int timeout) {
        byte[] data =  new byte[1];
        data[0] = (byte) CommandType.CMD_GET_EEG_CONFIG;
        return sendCommand(ProfileCharType.PROF_DATA_CMD, data, true, cb, timeout);
    }

    /**
     * 13-byte payload: code, 16-bit sample rate, 64-bit channel mask (all little-endian), then one
     * byte each for sample count and resolution. For example, sampleRate 500 (0x01F4) becomes F4
     * 01. At the default MTU of 20 it fits in one write.
     */
    public GF_RET_CODE setEegDataConfig(int sampleRate, long channelMask, int sampleCount, int resolutionBits, CommandResponseCallback cb, int timeout) {
        byte[] data = new byte[13];
        data[0] = (byte)CommandType.CMD_SET_EEG_CONFIG;
        data[1] = (byte)(0xFF&(sampleRate));
        data[2] = (byte) (0xFF & (sampleRate >> 8));
        data[3] = (byte)((0xFF &(channelMask)));
        data[4] = (byte)((0xFF &(channelMask>>8)));
        data[5] = (byte)((0xFF &(channelMask>>16)));
        data[6] = (byte)((0xFF &(channelMask>>24)));
        data[7] = (byte)((0xFF &(channelMask>>32)));
        data[8] = (byte)((0xFF &(channelMask>>40)));
        data[9] = (byte)((0xFF &(channelMask>>48)));
        data[10] = (byte)((0xFF &(channelMask>>56)));
        data[11]=  (byte)(0xFF & (sampleCount));
        data[12] = (byte)(0xFF & (resolutionBits));
        return sendCommand(ProfileCharType.PROF_DATA_CMD, data, true, cb, timeout);
    }

    public GF_RET_CODE getEcgDataCap(CommandResponseCallback cb, int timeout) {
        byte[] data =  new byte[1];
        data[0] = (byte) CommandType.CMD_GET_ECG_CAP;
        return sendCommand(ProfileCharType.PROF_DATA_CMD, data, true, cb, timeout);
    }

    public GF_RET_CODE getEcgDataConfig(CommandResponseCallback cb, int timeout) {
        byte[] data =  new byte[1];
        data[0] = (byte) CommandType.CMD_GET_ECG_CONFIG;
        return sendCommand(ProfileCharType.PROF_DATA_CMD, data, true, cb, timeout);
    }

    /**
     * Unlike the EEG form, only the low 16 bits of channelMask are sent, giving a 7-byte payload.
     */
    public GF_RET_CODE setEcgDataConfig(int sampleRate, long channelMask, int sampleCount, int resolutionBits, CommandResponseCallback cb, int timeout) {
        byte[] data = new byte[7];
        data[0] = (byte)CommandType.CMD_SET_ECG_CONFIG;
        data[1] = (byte)(0xFF&(sampleRate));
        data[2] = (byte) (0xFF & (sampleRate >> 8));
        data[3] = (byte)((0xFF &(channelMask)));
        data[4] = (byte)((0xFF &(channelMask>>8)));
        data[5]=  (byte)(0xFF & (sampleCount));
        data[6]= (byte)(0xFF & (resolutionBits));
        return sendCommand(ProfileCharType.PROF_DATA_CMD, data, true, cb, timeout);
    }

    public GF_RET_CODE getFeatureMap(CommandResponseCallback cb, int timeout) {
        byte[] data =  new byte[1];
        data[0] = (byte) CommandType.CMD_GET_FEATURE_MAP;
        return sendCommand(ProfileCharType.PROF_DATA_CMD, data, true, cb, timeout);
    }

    public GF_RET_CODE getBatteryLevel(CommandResponseCallback cb, int timeout) {
        byte[] data =  new byte[1];
        data[0] = (byte) CommandType.CMD_GET_BATTERY_LEVEL;
        return sendCommand(ProfileCharType.PROF_DATA_CMD, data, true, cb, timeout);
    }

    public GF_RET_CODE getControllerFirmwareVersion(CommandResponseCallback cb, int timeout) {
        byte[] data =  new byte[1];
        data[0] = (byte) CommandType.CMD_GET_FW_REVISION;
        return sendCommand(ProfileCharType.PROF_DATA_CMD, data, true, cb, timeout);
    }

    /**
     * Only PROF_DATA_CMD with a response and a non-null callback is accepted; anything else
     * returns GF_ERROR_BAD_PARAM. The deadline is absolute: a timeout of 1000 expires one second
     * after this call even if the command waits in the queue. A command queued behind others
     * returns GF_SUCCESS at once, and a later failure reaches it only as RSP_CODE_TIMEOUT.
     */
    private GF_RET_CODE sendCommand(ProfileCharType charType, byte[] data, boolean withResponse, CommandResponseCallback cb, int timeout){
        if(charType != ProfileCharType.PROF_DATA_CMD) return GF_RET_CODE.GF_ERROR_BAD_PARAM;
        if(_cmdCharacteristicUuid == null) return GF_RET_CODE.GF_ERROR_BAD_STATE;
        if(withResponse && cb != null){
            // Kept as the entry's command code and passed back as the cmd argument of a timeout
            // callback.
            final byte cmd = data[0];
            synchronized (_cmdQueueLock) {
                // init timeout time
                Calendar rightNow = Calendar.getInstance();
                rightNow.setTime(new Date());
                // A zero or negative timeout yields a deadline that is not after now, so
                // refreshTimer times the command out immediately instead of writing it.
                rightNow.add(Calendar.MILLISECOND, timeout);
                Date timeoutTime = rightNow.getTime();

                // queue up send task
                if(_cmdQueue.size() >0){
                    //queue up
                    _cmdQueue.add(new CommandCallbackTableEntry(cmd, data, timeoutTime, cb));
                    return GF_RET_CODE.GF_SUCCESS;
                }else{
                    _cmdQueue.add(new CommandCallbackTableEntry(cmd, data, timeoutTime, cb));
                    // Only when the queue was empty is the new entry the head and written now, on
                    // the caller's thread; otherwise it is sent later by _timeoutRunNextCommand.
                    return _doSendCommand(_cmdQueue.get(0));
                }
            }
        } else {
            return GF_RET_CODE.GF_ERROR_BAD_PARAM;
        }
    }

    /**
     * Arms the timeout for the queue head first, so a write that blocks or fails still falls under
     * that command's deadline.
     * An entry whose deadline ran out while it was queued is timed out there and is no longer the
     * head: nothing is written for it.
     */
    private GF_RET_CODE _doSendCommand(CommandCallbackTableEntry entry) {
        refreshTimer();
        synchronized (_cmdQueueLock) {
            if (_cmdQueue.size() == 0 || _cmdQueue.get(0) != entry) {
                return GF_RET_CODE.GF_ERROR;
            }
        }

        Result result = new Result(TAG);

        byte[] data = entry._data;
        // Payloads no longer than _mtu go out in one write. Longer ones are split into fragments
        // of [0xFF, id, up to _mtu - 2 bytes], with ids counting down to 0. For example, with _mtu
        // 20 a 45-byte command has content length 18 and 3 fragments: id 2 with bytes 0-17, id 1
        // with 18-35, and id 0 with the last 9 bytes in an 11-byte packet.
        if (data.length > _mtu) {
            final int contentLen = (_mtu - 2);
            int packetCount = (data.length + contentLen - 1) / contentLen;
            int packetId = packetCount-1;
            int data_idx = 0;
            byte[] packetData = new byte[2+ contentLen];
            while(packetId >0){
                packetData[0] = (byte)CommandType.CMD_PARTIAL_DATA;
                packetData[1] = (byte) packetId;
                System.arraycopy(data, data_idx, packetData, 2, contentLen);
                data_idx += contentLen;
                packetId--;
                boolean ret = false;
                try {
                    // Each fragment waits until the previous write has completed, polling every
                    // 100 ms on the sending thread; an interrupt is printed and the wait
                    // continues.
                    while (!_writeResponseGot) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    _writeResponseGot = false;
                    // The ids count down to 0 so the receiver knows how many fragments remain; a
                    // fragment with id 0 ends the message.
                    ret = _bluetoothService.writeCharacteristic(_deviceId, _serviceUuid, _secondaryServiceUuid, _cmdCharacteristicUuid,false, packetData, result);
                    // A rejected write reopens the gate and fails the head with RSP_CODE_TIMEOUT,
                    // which also starts the next queued command before this returns GF_ERROR.
                    // Fragments already written are not retracted.
                    if(!ret){
                        _writeResponseGot = true;
                        _timeoutRunNextCommand(true);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Exception:"+ ex.toString());
                }
                if (!ret) {
                    return GF_RET_CODE.GF_ERROR;
                }
            }
            // The last fragment carries only the bytes that are left.
            packetData = new byte[data.length - data_idx + 2];
            packetData[0] = (byte)CommandType.CMD_PARTIAL_DATA;
            packetData[1] = (byte) packetId;
            System.arraycopy(data, data_idx, packetData, 2, data.length - data_idx);
            boolean ret = false;
            try {
                while (!_writeResponseGot) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                _writeResponseGot = false;
                ret = _bluetoothService.writeCharacteristic(_deviceId, _serviceUuid, _secondaryServiceUuid, _cmdCharacteristicUuid,false, packetData, result);
                if(!ret) {
                    _writeResponseGot = true;
                    _timeoutRunNextCommand(true);
                }
            } catch (Exception ex) {
                Log.e(TAG, "Exception:"+ ex.toString());
            }
            if (!ret) {
                return GF_RET_CODE.GF_ERROR;
            }
        }
        else {
            boolean ret = false;
            try {
                while (!_writeResponseGot) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                _writeResponseGot = false;
                ret = _bluetoothService.writeCharacteristic(_deviceId, _serviceUuid, _secondaryServiceUuid, _cmdCharacteristicUuid,false, data, result);
                if(!ret) {
                    _writeResponseGot = true;
                    _timeoutRunNextCommand(true);
                }
            } catch (Exception ex) {
                Log.e(TAG, "Exception:"+ ex.toString());
            }
            if (!ret) {
                return GF_RET_CODE.GF_ERROR;
            }
        }

        // Success means only that every write was accepted; the response and the write completions
        // are handled asynchronously.
        return GF_RET_CODE.GF_SUCCESS;
    }

    /**
     * Called with isTimeout false at a command's response and at its write completion, and with
     * true from the timer or a failed write. It returns early while a write is still outstanding,
     * unless onTimeOut has given up on that write, and without a timeout while the head has no
     * response yet. Otherwise it pops the head of _cmdQueue and starts the next entry. The head is removed without a callback
     * unless isTimeout is true, in which case it gets RSP_CODE_TIMEOUT and a null payload.
     * Callbacks and sends run after the lock is released, so user code never runs under
     * _cmdQueueLock.
     */
    private void _timeoutRunNextCommand(boolean isTimeout) {
        if (!_writeResponseGot) return;

        CommandCallbackTableEntry currentCmd = null;
        CommandCallbackTableEntry nextCmd = null;
        synchronized (_cmdQueueLock) {
            if(_cmdQueue.size() > 0) {
                currentCmd = _cmdQueue.get(0);
                // Without a timeout the head leaves only once it has its response as well.
                if (!isTimeout && !currentCmd._answered) return;
                _cmdQueue.remove(0);
            }
            if (_cmdQueue.size() > 0) {
                nextCmd = _cmdQueue.get(0);
            }
        }
        if (isTimeout && currentCmd != null) {
            currentCmd._cb.onResponse((byte) ResponseResult.RSP_CODE_TIMEOUT, currentCmd._cmd, null);
        }

        // sending next command
        if(nextCmd != null){
            // Sending the next command can recurse: if its deadline has already passed,
            // refreshTimer times it out and pops it, and the entry after it is tried, until a live
            // entry is found or the queue is empty.
            _doSendCommand(nextCmd);
        }
    }

    /**
     * Arms one deadline, for the current head only; any earlier head's timer is cancelled with the
     * old Timer. With no head, the previous timer stays as it is.
     */
    private void refreshTimer(){
        CommandCallbackTableEntry head = null;
        synchronized (_cmdQueueLock) {
            if(_cmdQueue.size() > 0) {
                head = _cmdQueue.get(0);
            }
        }
        if(head == null) return;

        _timer.cancel();
        _timer= new Timer();
        Date timeoutTime = head._timeoutTime;
        Log.i("Timeout Info","-------------------------------------------------------------");
        Log.i("Timeout Info","系统时间: "+new Date().toString());
        Log.i("Timeout Info","超时时间: "+timeoutTime.toString());
        Log.i("Timeout Info","cmd: "+head._cmd+", timeout: "+timeoutTime.before(new Date())
        );
        Log.i("Timeout Info","-------------------------------------------------------------");
        // For example, a deadline 250 ms ahead schedules onTimeOut in 250 ms on the new timer
        // thread, while a deadline already passed times the head out on the current thread.
        if(timeoutTime.after(new Date())){
            long time=(timeoutTime.getTime()-(new Date()).getTime());
            if(time<=0){
                time=1;//时间差小于1ms则置为1ms
            }
            _timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    onTimeOut();
                }
            }, time);
        }else{
            // directly timeout
            _timeoutRunNextCommand(true);
        }
    }

    /**
     * Reassembly state per characteristic: the buffer collects fragment payloads in order, and the
     * last id is the id of the most recent fragment taken, with 0 meaning no message is in
     * progress.
     */
    List<Byte> _incompleteCmdRespPacket = new ArrayList<Byte>();
    int _lastIncompleteCmdRespPacketId = 0;
    List<Byte> _incompleteDataRespPacket = new ArrayList<Byte>();
    int _lastIncompleteDataRespPacketId = 0;
    /**
     * Fragments arrive with descending ids, for example 2, 1, 0. After 2 the id is stored and its
     * bytes are buffered; 1 is accepted because 2 == 1 + 1; 0 completes the message, which is then
     * delivered as one packet. Unfragmented packets pass straight through.
     */
    private void _onResponse(byte[] data, final boolean isDataResponse) {
        int _lastIncompletePacketId = 0;
        List<Byte> incompletePacket = null;
        if (isDataResponse) {
            _lastIncompletePacketId = _lastIncompleteDataRespPacketId;
            incompletePacket = _incompleteDataRespPacket;
        } else {
            _lastIncompletePacketId = _lastIncompleteCmdRespPacketId;
            incompletePacket = _incompleteCmdRespPacket;
        }

        // Packets shorter than two bytes are dropped before any state changes, since both a
        // fragment header and a response header need two bytes.
        if(data.length < 2) return;
        byte[] packetData;
        if(data[0] == (byte)CommandType.CMD_PARTIAL_DATA) {
            // A fragment whose id is not one below the last one discards the buffered bytes. For
            // example, after 2 comes 0: the state resets, and the 0 fragment is handled as if it
            // started a message, so only its own bytes are delivered.
            if(_lastIncompletePacketId != 0 && _lastIncompletePacketId != (data[1]+1)) {
                Log.e(TAG, "Error: _lastIncompletePacketId:"+_lastIncompletePacketId+", current packet id: "+data[1]);
                _lastIncompletePacketId=0;
                if (isDataResponse)
                    _lastIncompleteDataRespPacketId = _lastIncompletePacketId;
                else
                    _lastIncompleteCmdRespPacketId = _lastIncompletePacketId;
                incompletePacket.clear();
            }
            if(_lastIncompletePacketId != 0 && _lastIncompletePacketId <= (data[1])) {
                packetData = new byte[0];
            }
            else{
                _lastIncompletePacketId = data[1];
                if (isDataResponse)
                    _lastIncompleteDataRespPacketId = _lastIncompletePacketId;
                else
                    _lastIncompleteCmdRespPacketId = _lastIncompletePacketId;
                for(int i=2; i<data.length; i++) {
                    incompletePacket.add(data[i]);
                }
                // Only id 0 completes a message; any other id leaves packetData empty, which the
                // length check below filters out.
                if (_lastIncompletePacketId == 0) {
                    packetData = new byte[incompletePacket.size()];
                    for (int i = 0; i < incompletePacket.size(); i++) {
                        packetData[i] = incompletePacket.get(i);
                    }
                    incompletePacket.clear();
                }
                else {
                    packetData = new byte[0];
                }
            }
        }
        else {
            packetData = data;
        }

        // Incomplete fragments end here as well as reassembled packets too short to hold a
        // response code and command byte.
        if (packetData.length < 2) return;
        if (isDataResponse && _dataNotificationCallback != null) {
            _dataNotificationCallback.onData(packetData);
        } else {
            // A command response is laid out as response code, command byte, then payload. It goes
            // to the callback at the head of the queue. The entry leaves the queue here if its write
            // has already completed, else when it completes, and on timeout if no response comes.
            byte responseCode = packetData[0];
            byte cmd = packetData[1];
            CommandCallbackTableEntry head = null;
            synchronized (_cmdQueueLock) {
                if (_cmdQueue.size() > 0) {
                    head = _cmdQueue.get(0);
                }
            }
            // a response can arrive after its command was already dropped
            if (head != null) {
                // The response is not checked against head._cmd; it is credited to whatever entry
                // heads the queue. The payload copy excludes the two header bytes and is empty
                // when only the header arrived.
                head._cb.onResponse(responseCode, cmd, Arrays.copyOfRange(packetData, 2, packetData.length));
                head._answered = true;
                _timeoutRunNextCommand(false);
            }
        }
    }

    /**
     * Runs on the timer thread. It forces the write gate open so that a write which never reported
     * completion cannot keep the head, which then gets RSP_CODE_TIMEOUT, from leaving the queue.
     */
    private void onTimeOut() {
        _writeResponseGot = true;
        _timeoutRunNextCommand(true);
    }

    /**
     * Both methods are called on whichever thread delivers the BluetoothService event, and any
     * exception they throw is caught and discarded by the profile.
     */
    public interface Callbacks {
        void onStateChange(BluetoothDeviceStateEx state);
        void onErrorCallback(String error);
    }
}
