/*
 * Connects to one BLE device and drives it over GATT. Service discovery picks a command
 * characteristic and a data characteristic, notifications are set up and an MTU is requested, and
 * the device counts as Ready once the MTU is reported. Public request methods build little-endian
 * frames and pass them to sendCommand, which queues each frame with an absolute deadline and
 * writes only the head entry. The head leaves the queue after both its write acknowledgement and
 * its reply arrive, or when its deadline fires. Replies split over several notifications are
 * reassembled in _onResponse and then go to the head's CommandResponseCallback parser or to the
 * DataNotificationCallback.
 */
package com.telrezo;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.Vector;

/**
 * Receives the BluetoothService events for the single address given to the constructor, and each
 * on... method below updates this object's connection state, command queue or reassembly buffers.
 * Those methods, the two Timer threads and the callers' threads all touch the same queue and
 * flags, which is why the shared flags are volatile and the queue is guarded by _cmdQueueLock.
 */
public class InternalProfile implements BluetoothService.BluetoothServiceCallback {

    /**
     * Bit flags within the 32-bit feature map that onResponse assembles for CMD_GET_FEATURE_MAP.
     * Test a feature with (featureMap & GFD_FEAT_EEG) != 0. FeatureMapFlags repeats the same
     * values from GFD_FEAT_EMG upward.
     */
    public static final int GFD_FEAT_ACC = 0x40;
    public static final int GFD_FEAT_GYRO = 0x80;
    public static final int GFD_FEAT_EMG = 0x2000;
    public static final int GFD_FEAT_EEG = 0x400000;
    public static final int GFD_FEAT_ECG = 0x800000;
    public static final int GFD_FEAT_IMPEDANCE = 0x1000000;
    public static final int GFD_FEAT_IMU = 0x2000000;
    public static final int GFD_FEAT_ADS = 0x4000000;
    public static final int GFD_FEAT_BRTH = 0x8000000;

    /**
     * Result of the local request call, not of the device's reply, which arrives later through the
     * callback. Within this class only GF_SUCCESS, GF_ERROR, GF_ERROR_BAD_PARAM and
     * GF_ERROR_BAD_STATE are returned. GF_SUCCESS from sendCommand can mean only that the command
     * was queued behind others.
     */
    public enum GF_RET_CODE {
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
    }

    /// <summary>
    /// Device callback functions interface.
    /// </summary>
    public interface Callbacks {
        /// <summary>
        /// on BLE state changed.
        /// </summary>
        /// <param name="profile">BLE profile</param>
        /// <param name="newState">new BLE state</param>
        public void onStateChange(InternalProfile profile, BLEDevice.State newState);

        /// <summary>
        /// on BLE communication error callback
        /// </summary>
        /// <param name="profile"></param>
        /// <param name="msg"></param>
        public void onErrorCallback(InternalProfile profile, String msg);
    }

    /// <summary>
    /// Device Command Response callback functions interface.
    /// </summary>
    public static abstract class CommandResponseCallback {
        /**
         * Catch-all for any reply whose command code has no parser in onResponse, including every
         * CMD_SET_ code and the 0xFF start/stop notification entries, and for timeout reports on
         * those commands. resp is either the device's result code or a locally substituted
         * RSP_CODE_TIMEOUT.
         */
        public void onSetCommandResponse(int resp) {
        }

        /// <summary>
        /// get imu data config callback.
        /// </summary>
        public void onGetImuDataConfig(int resp, int sampleRate, int channelCount, int packageSampleCount,
                double accK, double gyroK) {

        }

        /// <summary>
        /// get eeg data config callback.
        /// </summary>
        public void onGetEegDataConfig(int resp, int sampleRate, long channelCount, int packageSampleCount, int resolutionBits,
                double microVoltConversionK) {
        }

        /// <summary>
        /// get breath data config callback.
        /// </summary>
        public void onGetBrthDataConfig(int resp, int sampleRate, long channelCount, int packageSampleCount, int resolutionBits,
                double microVoltConversionK) {
        }

        /// <summary>
        /// get ecg data config callback.
        /// </summary>
        public void onGetEcgDataConfig(int resp, int sampleRate, int channelCount, int packageSampleCount, int resolutionBits,
                double microVoltConversionK) {

        }

        /// <summary>
        /// get eeg data capability callback.
        /// </summary>
        public void onGetEegDataCap(int resp, int[] supportedSampleRates, int maxChannelCount, int maxPackageSampleCount,
                                    int[] supportedResolutionBits) {

        }

        /// <summary>
        /// get ecg data capability callback.
        /// </summary>
        public void onGetEcgDataCap(int resp, int[] supportedSampleRates, int maxChannelCount, int maxPackageSampleCount,
                                    int[] supportedResolutionBits) {

        }

        /// <summary>
        /// Get filter switch callback.
        /// </summary>
        public void onGetFilter(int resp, int feature_map) {

        }

        /**
         * get feature_map value.
         */
        public void onGetFeatureMap(int resp, int feature_map) {

        }

        /**
         * get battery level.
         *
         * @param resp          response code.
         * @param batteryLevel  percentage battery remaining (0~100)
         */
        public void onGetBatteryLevel(int resp, int batteryLevel) {

        }

        /**
         * get device name.
         *
         * @param resp response code.
         * @param deviceName device name.
         */
        public void onGetDeviceName(int resp, String deviceName) {

        }

        /**
         * get model name.
         *
         * @param resp response code.
         * @param modelName device model name
         */
        public void onGetModelName(int resp, String modelName) {

        }

        /**
         * get serial number.
         *
         * @param resp response code
         * @param serialNumber  serial number
         */
        public void onGetSerialNumber(int resp, String serialNumber) {

        }


        /**
         * get MCU firmware version.
         *
         * @param resp                    response code
         * @param controllerFirmwareVersion MCU firmware version
         */
        public void onGetControllerFirmwareVersion(int resp, String controllerFirmwareVersion) {

        }

        /**
         * get hardware version.
         *
         * @param resp response code.
         * @param hardwareType  optional motion sensor name
         * @param hardwareVersion MCU hardware version
         */
        public void onGetHardwareVersion(int resp, String hardwareType, String hardwareVersion) {

        }

        /**
         * onGetBootloaderVersion.
         */
        public void onGetBootloaderVersion(int resp, String bootloaderVersion) {

        }

        /**
         * onGetProfileVersion.
         */
        public void onGetProfileVersion(int resp, int majorVer, int minorVer) {

        }

        /**
         * get emg raw data config callback.
         */
        public void onGetEmgRawDataConfig(int resp, int sampleRate, int channelMask, int dataLen, int resolution) {

        }

        /**
         * get ble mtu info callback.
         */
        public void onGetBLEMtuInfo(int resp, int isMTUFine, int MTUSize) {

        }

        /**
         * Parses one reply for the queued entry it was delivered to. resp is the device's result
         * byte, cmdByte is the command byte echoed in the reply, and respData is the payload after
         * those two bytes. A non-success resp skips parsing and reports zeros, nulls, an empty
         * string or -1. For the parsers that check length, a success whose payload length does not
         * match the expected layout is reported as RSP_CODE_BAD_PARAM. In this class respData is
         * null only for local timeouts, which carry RSP_CODE_TIMEOUT and so never reach a success
         * branch.
         */
        protected void onResponse(byte resp, byte cmdByte, byte[] respData) {
            // Widens the echoed code to 0..255 so that codes of 0x80 and above match their int
            // constants. For example, (byte)0xA0 is -96, and 0xFF & -96 gives 160, which is
            // CMD_GET_EEG_CONFIG.
            int cmd = 0xFF & cmdByte;
            switch (cmd) {
                case CommandType.CMD_GET_FEATURE_MAP:
                    if (resp != ResponseResult.RSP_CODE_SUCCESS) {
                        onGetFeatureMap(resp, 0);
                    } else {
                        // The payload is the 32-bit feature map, least significant byte first.
                        // Example: bytes 00 20 40 00 give 0x2000 | 0x400000 = 0x402000, that is
                        // GFD_FEAT_EMG plus GFD_FEAT_EEG.
                        if (respData.length == 4) {
                            int featureMap =
                                    (0xFF & respData[0]) |
                                            (0xFF & respData[1]) << 8 |
                                            (0xFF & respData[2]) << 16 |
                                            (0xFF & respData[3]) << 24;
                            onGetFeatureMap(resp, featureMap);
                        } else
                            onGetFeatureMap(ResponseResult.RSP_CODE_BAD_PARAM, 0);
                    }
                    break;
                case CommandType.CMD_GET_DEVICE_NAME:
                    if (resp != ResponseResult.RSP_CODE_SUCCESS) {
                        onGetDeviceName(resp, null);
                    } else {
                        // There is no length check. Every payload byte becomes one char with no
                        // charset decoding, and an empty payload yields an empty string rather
                        // than null. The model name and serial number cases below work the same
                        // way.
                        String deviceName = "";
                        for (byte b : respData) {
                            deviceName += (char)b;
                        }
                        onGetDeviceName(resp, deviceName);
                    }
                    break;
                case CommandType.CMD_GET_MODEL_NUMBER:
                    if (resp != ResponseResult.RSP_CODE_SUCCESS) {
                        onGetModelName(resp, null);
                    } else {
                        String modelName = "";
                        for (byte b : respData) {
                            modelName += (char)b;
                        }
                        onGetModelName(resp, modelName);
                    }
                    break;
                case CommandType.CMD_GET_SERIAL_NUMBER:
                    if (resp != ResponseResult.RSP_CODE_SUCCESS) {
                        onGetSerialNumber(resp, null);
                    } else {
                        String serialNumber = "";
                        for (byte b : respData) {
                            serialNumber += (char)b;
                        }
                        onGetSerialNumber(resp, serialNumber);
                    }
                    break;
                case CommandType.CMD_GET_HW_REVISION:
                    if (resp != ResponseResult.RSP_CODE_SUCCESS) {
                        onGetHardwareVersion(resp, null, null);
                    } else {
                        // One or two bytes are accepted. With two, byte 0 is the version and byte
                        // 1 the type, each printed in decimal, so {3, 7} gives version "3" and
                        // type "7". With one byte, the type stays "--".
                        if (respData.length == 2 || respData.length == 1) {
                            String hardwareVersion;
                            String hardwareType = "--";
                            if (respData.length == 2) {
                                hardwareVersion = "" + (0xFF & respData[0]);
                                hardwareType = "" + (0xFF & respData[1]);
                            } else {
                                hardwareVersion = "" + (0xFF & respData[0]);
                            }
                            onGetHardwareVersion(resp, hardwareType, hardwareVersion);
                        } else
                            onGetHardwareVersion(ResponseResult.RSP_CODE_BAD_PARAM, null, null);
                    }
                    break;
                case CommandType.CMD_GET_FW_REVISION:
                    if (resp != ResponseResult.RSP_CODE_SUCCESS) {
                        onGetControllerFirmwareVersion(resp, "");
                    } else {
                        // A payload longer than four bytes is read as text, one char per byte.
                        // Exactly four bytes become a dotted decimal string: {1, 2, 0, 15} builds
                        // "1.2.0.15." and the substring drops the trailing dot. Fewer than four
                        // bytes are reported as RSP_CODE_BAD_PARAM with an empty string.
                        if (respData.length >= 4) {
                            String firmwareVersion = "";
                            if (respData.length > 4) {
                                for (byte b : respData) {
                                    firmwareVersion += (char) b;
                                }
                                onGetControllerFirmwareVersion(resp, firmwareVersion);
                            } else if (respData.length == 4) {
                                for (byte b : respData) {
                                    firmwareVersion += (0xFF & b) + ".";
                                }
                                firmwareVersion = firmwareVersion.substring(0,
                                        firmwareVersion.length() - 1);
                                onGetControllerFirmwareVersion(resp, firmwareVersion);
                            }
                        } else
                            onGetControllerFirmwareVersion(ResponseResult.RSP_CODE_BAD_PARAM, "");
                    }
                    break;
                case CommandType.CMD_GET_BATTERY_LEVEL:
                    if (resp != ResponseResult.RSP_CODE_SUCCESS) {
                        onGetBatteryLevel(resp, 0);
                    } else {
                        // Exactly one unsigned byte is expected, passed on as sent (0 to 255)
                        // without clamping.
                        if (respData.length == 1) {
                            int batteryLevel = (0xFF & respData[0]);
                            onGetBatteryLevel(resp, batteryLevel);
                        }
                        else
                            onGetBatteryLevel(ResponseResult.RSP_CODE_BAD_PARAM, 0);
                    }
                    break;
                case CommandType.CMD_GET_BOOTLOADER_VERSION:
                    if (resp != ResponseResult.RSP_CODE_SUCCESS) {
                        onGetBootloaderVersion(resp, null);
                    } else {
                        // Two bytes are read as "major.minor" and three as dotted decimal, so {2,
                        // 0, 5} gives "2.0.5" using the same trailing-dot trim as the firmware
                        // case. Any other length gives RSP_CODE_BAD_PARAM.
                        if (respData.length == 2 || respData.length == 3) {
                            String bootloaderVersion;
                            if (respData.length == 2) {
                                bootloaderVersion = (0xFF & respData[0]) + "." +
                                        (0xFF & respData[1]);
                            } else {
                                bootloaderVersion = "";
                                for (byte b : respData) {
                                    bootloaderVersion += (0xFF & b) + ".";
                                }
                                bootloaderVersion = bootloaderVersion.substring(0,
                                        bootloaderVersion.length() - 1);
                            }
                            onGetBootloaderVersion(resp, bootloaderVersion);
                        }
                        else
                            onGetBootloaderVersion(ResponseResult.RSP_CODE_BAD_PARAM, null);
                    }
                    break;
                case CommandType.CMD_GET_PROTOCOL_VERSION:
                    if (resp != ResponseResult.RSP_CODE_SUCCESS) {
                        onGetProfileVersion(resp, 0, 0);
                    } else {
                        // Two unsigned bytes: byte 0 is passed as majorVer and byte 1 as minorVer.
                        if (respData.length == 2) {
                            onGetProfileVersion(resp,0xFF & respData[0],0xFF & respData[1]);
                        }
                        else
                            onGetProfileVersion(ResponseResult.RSP_CODE_BAD_PARAM,0, 0);
                    }
                    break;
                case CommandType.CMD_GET_EMG_RAWDATA_CONFIG:
                    if (ResponseResult.RSP_CODE_SUCCESS != resp) {
                        this.onGetEmgRawDataConfig(resp, 0, 0, 0, 0);
                    } else {
                        // Six bytes: sample rate and channel mask as 16-bit little-endian values,
                        // then data length and resolution as single bytes. Example: E8 03 FF 00 08
                        // 0C gives rate 1000, mask 0x00FF, length 8 and resolution 12.
                        if (respData.length == 6) {
                            int sampRate = (0xFF & respData[0]) |
                                    (0xFF & respData[1]) << 8;
                            int channelMask = (0xFF & respData[2]) |
                                    (0xFF & respData[3]) << 8;
                            int dataLen = 0xFF & respData[4];
                            int resolution = 0xFF & respData[5];
                            this.onGetEmgRawDataConfig(resp, sampRate, channelMask, dataLen, resolution);
                        } else {
                            this.onGetEmgRawDataConfig(ResponseResult.RSP_CODE_BAD_PARAM, 0, 0, 0, 0);
                        }
                    }
                    break;
                case CommandType.CMD_GET_BLE_MTU_INFO:
                    if(ResponseResult.RSP_CODE_SUCCESS != resp) {
                        this.onGetBLEMtuInfo(resp,0,0);
                    } else {
                        // Three bytes: a one-byte flag, then the size as a 16-bit little-endian
                        // value. Example: {1, 0xF7, 0x00} gives isMTUFine 1 and MTUSize 247.
                        if(respData.length == 3) {
                            int mtusize = (0xFF & respData[1]) |
                                    (0xFF &respData[2]) << 8;
                            int isMtuFine = 0xFF & respData[0];
                            this.onGetBLEMtuInfo(resp, isMtuFine,mtusize);
                        } else {
                            this.onGetBLEMtuInfo(ResponseResult.RSP_CODE_BAD_PARAM,0,0);
                        }
                    }
                    break;
                case CommandType.CMD_GET_EEG_CONFIG:
                    if (ResponseResult.RSP_CODE_SUCCESS != resp) {
                        this.onGetEegDataConfig(resp, 0, 0, 0, 0, 0);
                    } else {
                        // Twenty bytes: rate at 0-1, a 64-bit channel mask at 2-9 read with
                        // getLong, packet sample count at 10, resolution bits at 11, and at 12-19
                        // the little-endian IEEE 754 double passed as microVoltConversionK (2 + 8
                        // + 1 + 1 + 8 = 20).
                        if (respData.length == 20) {
                            int sampRate = (0xFF & respData[0]) |
                                    (0xFF & respData[1]) << 8;
                            long channelMask = getLong(respData, 2);
                            int dataLen = 0xFF & respData[10];
                            int resolution = 0xFF & respData[11];
                            double K = getDouble(respData, 12);
                            this.onGetEegDataConfig(resp, sampRate, channelMask, dataLen, resolution, K);
                        } else {
                            this.onGetEegDataConfig(ResponseResult.RSP_CODE_BAD_PARAM, 0, 0, 0, 0, 0);
                        }
                    }
                    break;
                case CommandType.CMD_GET_ECG_CONFIG:
                    if (ResponseResult.RSP_CODE_SUCCESS != resp) {
                        this.onGetEcgDataConfig(resp, 0, 0, 0, 0, 0);
                    } else {
                        // Fourteen bytes, laid out like the EEG reply but with a 16-bit channel
                        // mask: rate 0-1, mask 2-3, sample count 4, resolution 5 and a double at
                        // 6-13 (2 + 2 + 1 + 1 + 8 = 14). The breath reply below uses the same
                        // layout.
                        if (respData.length == 14) {
                            int sampRate = (0xFF & respData[0]) |
                                    (0xFF & respData[1]) << 8;
                            int channelMask = (0xFF & respData[2]) |
                                    (0xFF & respData[3]) << 8;
                            int dataLen = 0xFF & respData[4];
                            int resolution = 0xFF & respData[5];
                            double K = getDouble(respData, 6);
                            this.onGetEcgDataConfig(resp, sampRate, channelMask, dataLen, resolution, K);
                        } else {
                            this.onGetEcgDataConfig(ResponseResult.RSP_CODE_BAD_PARAM, 0, 0, 0, 0, 0);
                        }
                    }
                    break;
                case CommandType.CMD_GET_BRT_CONFIG:
                    if (ResponseResult.RSP_CODE_SUCCESS != resp) {
                        this.onGetBrthDataConfig(resp, 0, 0, 0, 0, 0);
                    } else {
                        if (respData.length == 14) {
                            int sampRate = (0xFF & respData[0]) |
                                    (0xFF & respData[1]) << 8;
                            int channelMask = (0xFF & respData[2]) |
                                    (0xFF & respData[3]) << 8;
                            int dataLen = 0xFF & respData[4];
                            int resolution = 0xFF & respData[5];
                            double K = getDouble(respData, 6);
                            this.onGetBrthDataConfig(resp, sampRate, channelMask, dataLen, resolution, K);
                        } else {
                            this.onGetBrthDataConfig(ResponseResult.RSP_CODE_BAD_PARAM, 0, 0, 0, 0, 0);
                        }
                    }
                    break;
                case CommandType.CMD_GET_EEG_CAP:
                    if (ResponseResult.RSP_CODE_SUCCESS != resp) {
                        this.onGetEegDataCap(resp, null, 0, 0, null);
                    } else {
                        // Four single bytes. Two of them are bitmasks expanded into lists: sample
                        // rates through getSampleRates and resolutions through getResolutionBits.
                        // The channel count and per-packet sample count are plain unsigned bytes.
                        // The ECG capability reply below is decoded the same way.
                        if (respData.length == 4) {
                            int sampRate = 0xFF & respData[0];
                            int[] sampleRates = getSampleRates(sampRate);

                            int channelCount = 0xFF & respData[1];

                            int dataLen = 0xFF & respData[2];

                            int resolution = 0xFF & respData[3];
                            int[] resolutions = getResolutionBits(resolution);

                            this.onGetEegDataCap(resp, sampleRates, channelCount, dataLen, resolutions);
                        } else {
                            this.onGetEegDataCap(ResponseResult.RSP_CODE_BAD_PARAM, null, 0, 0, null);
                        }
                    }
                    break;
                case CommandType.CMD_GET_ECG_CAP:
                    if (ResponseResult.RSP_CODE_SUCCESS != resp) {
                        this.onGetEcgDataCap(resp, null, 0, 0, null);
                    } else {
                        if (respData.length == 4) {
                            int sampRate = 0xFF & respData[0];
                            int[] sampleRates = getSampleRates(sampRate);

                            int channelCount = 0xFF & respData[1];

                            int dataLen = 0xFF & respData[2];

                            int resolution = 0xFF & respData[3];
                            int[] resolutions = getResolutionBits(resolution);

                            this.onGetEcgDataCap(resp, sampleRates, channelCount, dataLen, resolutions);
                        } else {
                            this.onGetEcgDataCap(ResponseResult.RSP_CODE_BAD_PARAM, null, 0, 0, null);
                        }
                    }
                    break;
                case CommandType.CMD_GET_IMU_CONFIG:
                    if (ResponseResult.RSP_CODE_SUCCESS != resp) {
                        this.onGetImuDataConfig(resp, 0, 0, 0, 0d, 0d);
                    } else {
                        // Twenty-three bytes, in an order different from EEG and ECG: a 32-bit
                        // channel mask at 0-3, rate at 4-5, sample count at 6, then two doubles at
                        // 7-14 and 15-22 (4 + 2 + 1 + 8 + 8 = 23). The mask is passed in the
                        // channelCount position.
                        if (respData.length == 23) {
                            int channelMask = getInt(respData, 0);
                            int sampRate = (0xFF & respData[4]) |
                                    (0xFF & respData[5]) << 8;
                            int dataLen = 0xFF & respData[6];
                            double accK = getDouble(respData, 7);
                            double gyroK = getDouble(respData, 15);
                            this.onGetImuDataConfig(resp, sampRate, channelMask, dataLen, accK, gyroK);
                        } else {
                            this.onGetImuDataConfig(ResponseResult.RSP_CODE_BAD_PARAM, 0, 0, 0, 0d, 0d);
                        }
                    }
                    break;
                case CommandType.CMD_GET_FIRMWARE_FILTER_SWITCH:
                    if (ResponseResult.RSP_CODE_SUCCESS != resp) {
                        // Unlike the other parsers, this one uses -1 rather than 0 as the value
                        // when there is none.
                        onGetFilter(resp, -1);
                    } else {
                        if (respData.length == 1) {
                            int filterSwitch = (0xFF & respData[0]);
                            onGetFilter(resp, filterSwitch);
                        } else{
                            this.onGetFilter(ResponseResult.RSP_CODE_BAD_PARAM, -1);
                        }
                    }
                    break;
                default:
                    // Codes without a parser, including CMD_PARTIAL_DATA (0xFF) and all CMD_SET_
                    // codes, report only their result code, and any payload is dropped.
                    onSetCommandResponse(resp);
                    break;
            }
        }

        // Little-endian conversions from bytes to primitive types.
        private static int getInt(byte[] b, int start) {
            int accum = 0;
            accum |= (b[start+0] & 0xff) << 0;
            accum |= (b[start+1] & 0xff) << 8;
            accum |= (b[start+2] & 0xff) << 16;
            accum |= (b[start+3] & 0xff) << 24;
            return accum;
        }

        /**
         * Uses the same byte order as getInt, then reinterprets the assembled 32 bits as an IEEE
         * 754 float with Float.intBitsToFloat.
         */
        private static float getFloat(byte[] b, int start) {
            int accum = 0;
            accum |= (b[start+0] & 0xff) << 0;
            accum |= (b[start+1] & 0xff) << 8;
            accum |= (b[start+2] & 0xff) << 16;
            accum |= (b[start+3] & 0xff) << 24;
            return Float.intBitsToFloat(accum);
        }

        private static double getDouble(byte[] b, int start) {
            long accum = 0;
            // Each byte is widened to long before shifting. With an int, Java masks shift
            // distances to five bits, so << 32 would act as << 0 and the upper four bytes would
            // fold onto the lower ones. The 64 assembled bits are then reinterpreted as an IEEE
            // 754 double.
            accum |= (long)(b[start+0] & 0xff) << 0;
            accum |= (long)(b[start+1] & 0xff) << 8;
            accum |= (long)(b[start+2] & 0xff) << 16;
            accum |= (long)(b[start+3] & 0xff) << 24;
            accum |= (long)(b[start+4] & 0xff) << 32;
            accum |= (long)(b[start+5] & 0xff) << 40;
            accum |= (long)(b[start+6] & 0xff) << 48;
            accum |= (long)(b[start+7] & 0xff) << 56;
            return Double.longBitsToDouble(accum);
        }

        private static long getLong(byte[] b, int start) {
            long accum = 0;
            // Same assembly as getDouble without the reinterpretation. Callers must supply at
            // least start + 8 bytes, which the length checks in onResponse ensure.
            accum |= (long)(b[start+0] & 0xff) << 0;
            accum |= (long)(b[start+1] & 0xff) << 8;
            accum |= (long)(b[start+2] & 0xff) << 16;
            accum |= (long)(b[start+3] & 0xff) << 24;
            accum |= (long)(b[start+4] & 0xff) << 32;
            accum |= (long)(b[start+5] & 0xff) << 40;
            accum |= (long)(b[start+6] & 0xff) << 48;
            accum |= (long)(b[start+7] & 0xff) << 56;
            return accum;
        }

        /**
         * Bit i of the capability byte stands for the rate 250 << i, for bits 0 to 6. A mask of
         * 0x05 gives {250, 1000}, and 0x7F gives all seven rates up to 16000. Bit 7 is ignored,
         * and a zero mask gives an empty array.
         */
        private int[] getSampleRates(int sampleRates) {
            Vector<Integer> result = new Vector<>();

            for (int index = 0; index < 7; index++) {
                if ((sampleRates & (1 << index)) > 0) {
                    result.add(250 << index);
                }
            }

            int[] intResult = new int[result.size()];
            for (int index = 0; index < result.size(); index++) {
                intResult[index] = result.get(index);
            }

            return intResult;
        }

        /**
         * Bit i, for bits 0 to 3, stands for 8 * (i + 1) bits, so a mask of 0x06 gives {16, 24}.
         * Higher bits are ignored, and a zero mask gives an empty array.
         */
        private int[] getResolutionBits(int resolution) {
            Vector<Integer> result = new Vector<>();

            for (int index = 0; index < 4; index++) {
                if ((resolution & (1 << index)) > 0) {
                    result.add(8 * (index + 1));
                }
            }

            int[] intResult = new int[result.size()];
            for (int index = 0; index < result.size(); index++) {
                intResult[index] = result.get(index);
            }

            return intResult;
        }
    }

    /**
     * sendCommand accepts only PROF_DATA_CMD; the other values make it return GF_ERROR_BAD_PARAM.
     */
    enum ProfileCharType {
        PROF_SIMPLE_DATA,
        PROF_DATA_CMD,
        PROF_DATA_NTF
    }

    /// <summary>
    /// ErrorMsg Code Type
    /// </summary>
    class ErrorCodeType {
        /**
         * Descriptor write status that onDescriptorWrite reports with its own message instead of
         * the numeric status.
         */
        public static final int GATT_DB_FULL = 131;
    }

    /// <summary>
    /// Communication command types.
    /// </summary>
    class CommandType {
        /**
         * Command codes sent as byte 0 of each request frame. A reply echoes the code in its
         * second byte, which onResponse uses to choose a parser. Values up to 0x7F fit in a byte
         * and are assigned to byte elements without a cast.
         */
        public static final int CMD_GET_PROTOCOL_VERSION = 0x00;
        public static final int CMD_GET_FEATURE_MAP = 0x01;
        public static final int CMD_GET_DEVICE_NAME = 0x02;
        public static final int CMD_GET_MODEL_NUMBER	= 0x03;
        public static final int CMD_GET_SERIAL_NUMBER	= 0x04;
        public static final int CMD_GET_HW_REVISION		= 0x05;
        public static final int CMD_GET_FW_REVISION		= 0x06;
        public static final int CMD_GET_MANUFACTURER_NAME = 0x07;
        public static final int CMD_GET_BOOTLOADER_VERSION = 0x0A;
        public static final int CMD_GET_BATTERY_LEVEL	= 0x08;
        public static final int CMD_GET_TEMPERATURE		= 0x09;
        public static final int CMD_POWEROFF			= 0x1D;
        public static final int CMD_SWITCH_TO_OAD		= 0x1E;
        public static final int CMD_SYSTEM_RESET		= 0x1F;
        public static final int CMD_SWITCH_SERVICE		= 0x20;
        public static final int CMD_SET_LOG_LEVEL		= 0x21;
        public static final int CMD_SET_LOG_MODULE		= 0x22;
        public static final int CMD_PRINT_KERNEL_MSG	= 0x23;
        public static final int CMD_MOTOR_CONTROL		= 0x24;
        public static final int CMD_LED_CONTROL_TEST	= 0x25;
        public static final int CMD_PACKAGE_ID_CONTROL  = 0x26;
        public static final int CMD_SEND_TRAINING_PACKAGE= 0x27;
        public static final int CMD_GET_ACCELERATE_CAP	= 0x30;
        public static final int CMD_SET_ACCELERATE_CONFIG= 0x31;
        public static final int CMD_GET_GYROSCOPE_CAP	= 0x32;
        public static final int CMD_SET_GYROSCOPE_CONFIG= 0x33;
        public static final int CMD_GET_MAGNETOMETER_CAP= 0x34;
        public static final int CMD_SET_MAGNETOMETER_CONFIG=0x35;
        public static final int CMD_GET_EULER_ANGLE_CAP	= 0x36;
        public static final int CMD_SET_EULER_ANGLE_CONFIG=0x37;
        public static final int CMD_GET_QUATERNION_CAP	= 0x38;
        public static final int CMD_SET_QUATERNION_CONFIG=0x39;
        public static final int CMD_GET_ROTATION_MATRIX_CAP= 0x3A;
        public static final int CMD_SET_ROTATION_MATRIX_CONFIG=0x3B;
        public static final int CMD_GET_GESTURE_CAP		= 0x3C;
        public static final int CMD_SET_GESTURE_CONFIG	= 0x3D;
        public static final int CMD_GET_EMG_RAWDATA_CAP	= 0x3E;
        public static final int CMD_SET_EMG_RAWDATA_CONFIG	= 0x3F;
        public static final int CMD_GET_MOUSE_DATA_CAP	= 0x40;
        public static final int CMD_SET_MOUSE_DATA_CONFIG=0x41;
        public static final int CMD_GET_JOYSTICK_DATA_CAP= 0x42;
        public static final int CMD_SET_JOYSTICK_DATA_CONFIG= 0x43;
        public static final int CMD_GET_DEVICE_STATUS_CAP=	0x44;
        public static final int CMD_SET_DEVICE_STATUS_CONFIG=0x45;

        public static final int CMD_GET_EMG_RAWDATA_CONFIG	= 0x46;
        public static final int CMD_GET_GESTURE_THRESHOLD	= 0x47;
        public static final int CMD_SET_GESTURE_THRESHOLD	= 0x48;

        public static final int CMD_SET_DATA_NOTIF_SWITCH= 0x4f;

        // data mode cmd

        public static final int CMD_SET_FUNCTION_SWITCH   = 0x85;

        /**
         * Codes from here on are 0x80 or above, so senders cast them with (byte), and onResponse
         * masks them back with 0xFF before the switch.
         */
        public static final int CMD_GET_EEG_CONFIG		 = 0xA0;
        public static final int CMD_SET_EEG_CONFIG		 = 0xA1;


        public static final int CMD_GET_ECG_CONFIG		 = 0xA2;
        public static final int CMD_SET_ECG_CONFIG		 = 0xA3;

        public static final int CMD_GET_IMPEDANCE_CONFIG  = 0xA4;
        public static final int CMD_SET_IMPEDANCE_CONFIG  = 0xA5;


        public static final int CMD_GET_EEG_CAP           = 0xA6;

        public static final int CMD_GET_ECG_CAP	          = 0xA7;

        public static final int CMD_GET_IMPEDANCE_CAP     = 0xA8;

        public static final int CMD_GET_FIRMWARE_FILTER_SWITCH = 0xA9;
        public static final int CMD_SET_FIRMWARE_FILTER_SWITCH = 0xAA;

        public static final int CMD_GET_IMU_CONFIG			= 0xAC;
        public static final int CMD_SET_IMU_CONFIG			= 0xAD;
        public static final int CMD_GET_BLE_MTU_INFO        = 0xAE;

        public static final int CMD_GET_BRT_CONFIG		 = 0xB3;


        /**
         * Has two roles. As byte 0 of a frame, it marks one fragment of a split message in either
         * direction and is followed by a countdown id. As the two-byte frame {0xFF, 1 or 0} built
         * by start/stopDataNotification, it is handled locally by _doSendCommand and never
         * written.
         */
        public static final int CMD_PARTIAL_DATA		  = 255;//0xFF


    }

    // feature map flags
    public class FeatureMapFlags {
        public static final int GFD_FEAT_EMG = 0x2000;
        public static final int GFD_FEAT_EEG = 0x400000;
        public static final int GFD_FEAT_ECG = 0x800000;
        public static final int GFD_FEAT_IMPEDANCE = 0x1000000;
        public static final int GFD_FEAT_IMU = 0x2000000;
        public static final int GFD_FEAT_ADS = 0x4000000;
        public static final int GFD_FEAT_BRTH = 0x8000000;
    }

    // data notification flags
    public class DataNotifFlags {
        /**
         * Bits combined with | and sent by setDataNotifSwitch as a 32-bit little-endian value;
         * DNF_OFF sends four zero bytes.
         */
        public static final int DNF_OFF = 0x0000;
        public static final int DNF_ACCELERATE = 0x0001;
        public static final int DNF_GYROSCOPE = 0x0002;
        public static final int DNF_MAGNETOMETER = 0x0004;
        public static final int DNF_EULERANGLE = 0x0008;
        public static final int DNF_QUATERNION = 0x0010;
        public static final int DNF_ROTATIONMATRIX = 0x0020;
        public static final int DNF_EMG_GESTURE = 0x0040;
        public static final int DNF_EMG_RAW = 0x0080;
        public static final int DNF_HID_MOUSE = 0x0100;
        public static final int DNF_HID_JOYSTICK = 0x0200;
        public static final int DNF_DEVICE_STATUS = 0x0400;
        public static final int DNF_LOG = 0x0800;
        public static final int DNF_EEG = 0x10000;
        public static final int DNF_ECG = 0x20000;
        public static final int DNF_IMPEDANCE = 0x40000;
        public static final int DNF_IMU = 0x80000;
        public static final int DNF_ADS = 0x100000;
        public static final int DNF_BRTH = 0x200000;
        /**
         * As an int literal, 0xFFFFFFFF is -1, so all 32 bits are set and all four switch bytes
         * become 0xFF.
         */
        public static final int DNF_ALL = 0xFFFFFFFF;
    }


    /// <summary>
    /// Communication response result descriptions
    /// </summary>
    public class ResponseResult {
        /**
         * Result codes found in byte 0 of a reply. RSP_CODE_TIMEOUT and RSP_CODE_BAD_PARAM are
         * also produced locally: the first for expired, failed or purged commands, and the second
         * when a successful reply has the wrong length.
         */
        public static final int RSP_CODE_SUCCESS = 0;
        public static final int RSP_CODE_NOT_SUPPORT = 1;
        public static final int RSP_CODE_BAD_PARAM = 2;
        public static final int RSP_CODE_FAILED = 3;
        public static final int RSP_CODE_TIMEOUT = 4;
        public static final int RSP_CODE_PARTIAL_PACKET= 0xFF;
    }

    public class LogLevel {
        /**
         * Passed to setLogLevel, which sends the value as the single byte after the command code.
         */
        public static final int LOG_LEVEL_DEBUG = 0;
        public static final int LOG_LEVEL_INFO = 1;
        public static final int LOG_LEVEL_WARN = 2;
        public static final int LOG_LEVEL_ERROR = 3;
        public static final int LOG_LEVEL_FATAL = 4;
        public static final int LOG_LEVEL_NONE = 5;
    }

    public class NotifDataType {
        public static final int NTF_ACC_DATA = 1;
        public static final int NTF_GYO_DATA = 2;
        public static final int NTF_MAG_DATA = 3;
        public static final int NTF_EULER_DATA = 4;
        public static final int NTF_QUAT_FLOAT_DATA = 5;
        public static final int NTF_ROTA_DATA = 6;
        public static final int NTF_EMG_GEST_DATA = 7;
        public static final int NTF_EMG_ADC_DATA = 8;
        public static final int NTF_HID_MOUSE = 9;
        public static final int NTF_HID_JOYSTICK = 10;
        public static final int NTF_DEV_STATUS = 11;
        public static final int NTF_LOG_DATA = 12;
        //data mode
        public static final int NTF_EEG = 0x10;
        public static final int NTF_ECG = 0x11;
        public static final int NTF_IMPEDANCE = 0x12;
        public static final int NTF_IMU = 0x13;
        public static final int NTF_ADS = 0x14;
        public static final int NTF_BRTH = 0x15;
        //packet
        public static final int NTF_PARTIAL_DATA = 255;
    }

    /**
     * One queued command: the opcode used when reporting timeouts, the bytes to write, an absolute
     * deadline, and the callback that gets the outcome. _answered is set once the device's reply
     * has reached the callback.
     */
    class CommandCallbackTableEntry {
        byte _cmd;
        byte[] _data;
        /**
         * Absolute deadline computed when the entry is queued, so time spent waiting behind other
         * entries counts toward timeoutMillis. refreshTimer arms _timer only for the head entry's
         * deadline.
         */
        Date _timeoutTime;
        CommandResponseCallback _cb;
        /**
         * Starts false. It is set by _onResponse after the reply is delivered, or by
         * _doSendCommand for locally answered 0xFF entries, and _timeoutRunNextCommand(false)
         * removes the head only when it is true.
         */
        boolean _answered;

        CommandCallbackTableEntry(byte cmd, byte[] data, Date timeoutTime, CommandResponseCallback cb) {
            _cmd = cmd;
            _data = data;
            _timeoutTime = timeoutTime;
            _cb = cb;
        }
    }

    /// <summary>
    /// The callback interface for device data notification.
    /// </summary>
    public interface DataNotificationCallback {
        /// <summary>
        /// on data notification callback when data notification switch is turned on.
        /// </summary>
        /// <param name="device">profile</param>
        /// <param name="data">data payload</param>
        void onData(InternalProfile device, byte[] data);
    }

    final int TRAINING_PACKAGE_DATA_LENGTH = 16;

    /**
     * MTU values requested during onInitService: MTU_SIZE for chip type 0 and NEW_MTU_SIZE for
     * chip type 1. Fragmenting uses whatever value onMtuChanged reports.
     */
    private static final int MTU_SIZE = 132;
    private static final int NEW_MTU_SIZE = 247;

    private static final String TAG = InternalProfile.class.getSimpleName();

    private BLEDevice.State state = BLEDevice.State.Disconnected;
    private BluetoothService _bluetoothService;
    /**
     * Monitor object for every read and change of _cmdQueue. _timeoutRunNextCommand and purgeCmds
     * release it before user callbacks run.
     */
    private final String _cmdQueueLock = "cmdMap";
    /**
     * Largest frame sent in one write; longer frames are split in _doSendCommand. It starts at 20,
     * is reset to 20 on disconnect, and is replaced by the value onMtuChanged reports.
     */
    private int _mtu = 20;

    private String _serviceUuid = "f000ffd0-0451-4000-b000-000000000000";
    private String _secondaryServiceUuid = "";
    private String _dataCharacteristicUuid = null;
    private String _cmdCharacteristicUuid = null;
    private int _bleChipType = 0;// 0: ffe1/ffe2 characteristics, 1: 0002/0003 characteristics
    private  static final UUID CCCD_ID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");//通知所需的id

    /**
     * When set, every reassembled packet from the data characteristic is handed here whole and
     * never reaches the command queue. startDataNotification sets it before its command is queued.
     */
    DataNotificationCallback _dataNotificationCallback;

    private String _deviceId;
    /**
     * FIFO of pending commands, guarded by _cmdQueueLock. Index 0 is the only entry that has been
     * or is being written; the others wait until it is removed.
     */
    private List<CommandCallbackTableEntry> _cmdQueue = new ArrayList<CommandCallbackTableEntry>();
    /**
     * Fires onTimeOut at the head entry's deadline. refreshTimer replaces it instead of
     * rescheduling because a cancelled java.util.Timer cannot accept new tasks.
     */
    private Timer _timer = new Timer();
    /**
     * Runs the delayed steps of onInitService and the delayed queue advance after a local 0xFF
     * command. Because it is separate from _timer, refreshTimer's cancel does not drop these
     * tasks.
     */
    private Timer _dataNotifyTimer = new Timer();

    private Callbacks _callbacks;

    /**
     * Write gate. It is false from the moment a frame is handed to writeCharacteristic until
     * onCharacteristicWrite acknowledges it, a write fails, a timeout fires or a disconnect resets
     * it. _doSendCommand polls it before each write, and _timeoutRunNextCommand does nothing while
     * it is false.
     */
    public volatile boolean _writeResponseGot = true;
    /**
     * Makes onInitService run once per connection; it is cleared on disconnect so the next
     * discovery initialises again.
     */
    private volatile boolean _hasInitService = false;
    /**
     * Whether notifications on the data characteristic are on, as last set by this class.
     * _doSendCommand calls setNotification for a 0xFF command only when the requested state
     * differs.
     */
    public volatile boolean isDataTransfering = false;

    // incomplete cmd response packet store
    List<Byte> _incompleteCmdRespPacket = new ArrayList<Byte>();
    /**
     * Countdown id of the last fragment accepted on the command characteristic, where 0 means no
     * partial reply is being assembled. The data characteristic has its own buffer and id below,
     * so fragments of the two streams never mix.
     */
    int _lastIncompleteCmdRespPacketId = 0;
    List<Byte> _incompleteDataRespPacket = new ArrayList<Byte>();
    int _lastIncompleteDataRespPacketId = 0;

    /**
     * Holds no connection yet. state starts as Disconnected, and the characteristic UUIDs stay
     * null until onServicesDiscovered finds them, so commands sent before then return
     * GF_ERROR_BAD_STATE.
     */
    public InternalProfile(BluetoothService service, String macAddress){
        _bluetoothService = service;
        _deviceId = macAddress;
    }

    /// <summary>
    /// Set device callback
    /// </summary>
    /// <param name="callbacks">device callback</param>
    public void setCallBack(Callbacks callbacks)
    {
        _callbacks = callbacks;
    }

    public BLEDevice.State getState() {
        // Reports Invalid whenever the Bluetooth service says it is off, whatever the stored
        // state.
        if (!_bluetoothService.isOn())
            return BLEDevice.State.Invalid;
        return state;
    }

    private void onInitService() {
        // onServicesDiscovered calls this after each characteristic once both UUIDs are known, so
        // without this guard the notification and MTU steps would repeat.
        if (_hasInitService)
            return;

        _hasInitService = true;
        Log.d(TAG, "init service");
        final BluetoothService.Result result = new BluetoothService.Result(TAG);
        // Chip type 0 runs three steps: enable the command notification now, change the data
        // notification 300 ms later, then request the MTU another 300 ms later. Each step is
        // scheduled from inside the previous task on _dataNotifyTimer, so they run in order and
        // spaced apart.
        if (_bleChipType == 0) {
            if (!_bluetoothService.setNotification(_deviceId, _serviceUuid, _secondaryServiceUuid, _cmdCharacteristicUuid, true, result)) {
                Log.e(TAG, "set cmd Notification failed. Try disconnect");
            }

            _dataNotifyTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Passes false for the data characteristic, the same flag _doSendCommand uses
                    // when data transfer is off, matching isDataTransfering's initial false. A
                    // later startDataNotification turns it on.
                    if (!_bluetoothService.setNotification(_deviceId, _serviceUuid, _secondaryServiceUuid, _dataCharacteristicUuid, false, result)) {
                        Log.e(TAG, "set data Notification failed. Try disconnect");
                    }

                    _dataNotifyTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The MTU request is the last step; the device is not Ready until
                            // onMtuChanged reports the result.
                            if (!_bluetoothService.requestMtu(_deviceId, MTU_SIZE, result)) {
                                Log.e(TAG, "set mtu size fail");
                            }
                        }
                    }, 300);
                }
            }, 300);
        } else if (_bleChipType == 1) {
            // Only the data notification is enabled here, then the MTU is requested after a short wait.
            isDataTransfering = false;
            if (!_bluetoothService.setNotification(_deviceId, _serviceUuid, _secondaryServiceUuid, _dataCharacteristicUuid, true, result)) {
                Log.e(TAG, "set data Notification failed. Try disconnect");
            }

            try {
                // Blocks the thread that delivered onServicesDiscovered for 300 ms between
                // enabling the notification and requesting the MTU. An interrupt just ends the
                // wait early.
                Thread.sleep(300);
            } catch (Exception ex) {
                // Ignore.
            }

            if (!_bluetoothService.requestMtu(_deviceId, NEW_MTU_SIZE, result)) {
                Log.e(TAG, "set mtu size fail");
            }
        }
    }

    public BluetoothDevice getDevice() {
        return _bluetoothService.getDevice(_deviceId);
    }

    public void onConnectionStateChange(String address, int newState) {

        // Resets every per-connection field so a later connection starts from scratch.
        // Characteristics are rediscovered, chip type and init run again, the write gate opens,
        // the reassembly buffers empty and _mtu returns to 20.
        if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            state = BLEDevice.State.Disconnected;
            // Purging first gives every queued command, including one waiting for its reply, an
            // RSP_CODE_TIMEOUT response before the state is cleared.
            purgeCmds();
            _hasInitService = false;
            _bleChipType = 0;
            isDataTransfering = false;
            _cmdCharacteristicUuid = null;
            _dataCharacteristicUuid = null;
            _writeResponseGot = true;
            _lastIncompleteDataRespPacketId = 0;
            _lastIncompleteCmdRespPacketId = 0;
            _incompleteCmdRespPacket.clear();
            _incompleteDataRespPacket.clear();
            _mtu = 20;

            if (_deviceId != null && _bluetoothService != null) {
                _bluetoothService.disconnect(_deviceId);
            }

        } else if (newState == BluetoothGatt.STATE_CONNECTING) {
            state = BLEDevice.State.Connecting;
        } else if (newState == BluetoothGatt.STATE_CONNECTED) {
            state = BLEDevice.State.Connected;
        } else if (newState == BluetoothGatt.STATE_DISCONNECTING) {
            state = BLEDevice.State.Disconnecting;
        }

        // Exceptions thrown by the listener are swallowed so they do not propagate into the
        // service's callback.
        try {
            if (_callbacks != null) {    //on device create, callback is not attached yet.
                _callbacks.onStateChange(this, state);
            }
        } catch (Exception ex) {
            ;//ignore
        }
    }

    public void onServicesDiscovered(String address, List<BluetoothGattService> services) {
        for (BluetoothGattService service : services) {
             // Services are matched by the lower-case string that UUID.toString() returns, and
             // only the service equal to _serviceUuid is searched.
             if (_serviceUuid.equals(service.getUuid().toString())) {
                List<BluetoothGattCharacteristic> bluetoothGattCharacteristics = service.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : bluetoothGattCharacteristics) {
                    // Two characteristic pairs are recognised. The f000ffe1/f000ffe2 pair keeps
                    // chip type 0, while the 00000002/00000003 pair sets chip type 1, which
                    // changes how onInitService sets up notifications and which MTU it requests.
                    if ("f000ffe1-0451-4000-b000-000000000000".equals(characteristic.getUuid().toString())) {
                        _cmdCharacteristicUuid = characteristic.getUuid().toString();
                    } else if ("f000ffe2-0451-4000-b000-000000000000".equals(characteristic.getUuid().toString())) {
                        _dataCharacteristicUuid = characteristic.getUuid().toString();
                    } else if (("00000002-0000-1000-8000-00805f9b34fb").equals(characteristic.getUuid().toString())) {
                        _cmdCharacteristicUuid = characteristic.getUuid().toString();
                        _bleChipType = 1;
                    } else if (("00000003-0000-1000-8000-00805f9b34fb").equals(characteristic.getUuid().toString())) {
                        _dataCharacteristicUuid = characteristic.getUuid().toString();
                        _bleChipType = 1;
                    }

                    // Checked after each characteristic, so initialisation starts as soon as both
                    // UUIDs are known. Later matches call onInitService again, where the
                    // _hasInitService guard returns at once.
                    if (_cmdCharacteristicUuid != null && _dataCharacteristicUuid != null) {
                        onInitService();
                    }
                }
            }
        }
    }


    public void onCharacteristicRead(String address, BluetoothGattCharacteristic characteristic) {
    }

    /**
     * Only write acknowledgements on the command characteristic of the main service reopen the
     * write gate and advance the queue, once the head has its reply too.
     */
    public void onCharacteristicWrite(String address,String characteristicUuid,
                                      String serviceUuid, boolean writeCharacteristicResponse) {
        if (serviceUuid.equals(_serviceUuid) && characteristicUuid.equals(_cmdCharacteristicUuid)){
            _writeResponseGot = true;
            _timeoutRunNextCommand(false);
        }
    }


    public void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic) {
        String uuid = characteristic.getUuid().toString();
        // Notifications are routed by characteristic. Command-characteristic frames feed the
        // command reassembly buffer and the queue, and data-characteristic frames feed the data
        // buffer and the data callback.
        if (uuid.equals(_cmdCharacteristicUuid)) {
            _onResponse(characteristic.getValue(), false);
        } else if (uuid.equals(_dataCharacteristicUuid)) {
            _onResponse(characteristic.getValue(), true);
        } else {
            Log.w(TAG, "onCharacteristicChanged Unknown characteristic: " + uuid);
        }
    }

    public void onDescriptorRead(String address, String characteristicUuid,
                                 String descriptorUuid, String serviceUuid, String secondServiceUuid, byte[] value) {

    }

    public void onDescriptorWrite(String address, BluetoothGattDescriptor descriptor, int status) {
        // descriptor write failed, disconnect it.
        if (status != BluetoothGatt.GATT_SUCCESS ||
                descriptor.getUuid().compareTo(CCCD_ID) != 0)
        {
            // A failed write, or a write to any descriptor other than CCCD_ID, tears the
            // connection down. disconnect also purges the queue. If it succeeds, the listener sees
            // Disconnected, and it then gets an error message carrying the status, with
            // GATT_DB_FULL named.
            boolean disconnected=disconnect();
            if(disconnected) {
                state=BLEDevice.State.Disconnected;
                try {
                    if (_callbacks != null) {    //on device create, callback is not attached yet.
                        _callbacks.onStateChange(this, state);
                    }
                } catch(Exception ex) {
                    ;//ignore
                }
            }
            Log.e(TAG, "descriptor ErrorMsg: " + status);

            if(status == ErrorCodeType.GATT_DB_FULL){
                try {
                    if (_callbacks != null) {    //on device create, callback is not attached yet.
                        _callbacks.onErrorCallback(this,"ErrorMsg: GATT_DB_FULL");
                    }
                } catch(Exception ex) {
                    ;//ignore
                }
            } else{
                try {
                    if (_callbacks != null) {    //on device create, callback is not attached yet.
                        _callbacks.onErrorCallback(this,"ErrorMsg: " + status);
                    }
                } catch(Exception ex) {
                    ;//ignore
                }
            }
        } else {
            // On success, a log entry is written only when the descriptor belongs to neither known
            // characteristic; nothing else happens here.
            if (descriptor.getCharacteristic().getUuid().compareTo(UUID.fromString(_cmdCharacteristicUuid)) != 0
                    && descriptor.getCharacteristic().getUuid().compareTo(UUID.fromString(_dataCharacteristicUuid)) != 0) {
                Log.e(TAG, "descriptor uuid doesn't match: " + descriptor.getCharacteristic().getUuid().toString());
            }
        }
    }

    public void onReliableWriteCompleted(String address, int status) {
    }

    public void onReadRemoteRssi(String address, int rssi) {

    }

    public void onMtuChanged(String address, int mtu) {
        // From now on, fragmentation in _doSendCommand follows the negotiated size.
        _mtu = mtu;
        Log.d(TAG, "MTU changed to " + mtu);
        // The MTU report is the only event in this class that moves the state to Ready. Later MTU
        // changes update _mtu without a second Ready notification.
        if (BLEDevice.State.Ready != state) {
            Log.i(TAG, "state set to be ready");
            state = BLEDevice.State.Ready;
            try {
                if (_callbacks != null) {    //on device create, callback is not attached yet.
                    _callbacks.onStateChange(this, state);
                }
            } catch(Exception ex) {
                ;//ignore
            }
        }
    }

    public GF_RET_CODE connect(boolean autoConnect) {
        // Refuses while Connecting or Ready; Disconnected, Connected, Disconnecting and any other
        // state are passed through to the service.
        if(state == BLEDevice.State.Connecting || state == BLEDevice.State.Ready){
            return GF_RET_CODE.GF_ERROR_BAD_STATE;
        }
        boolean ret = _bluetoothService.connect(_deviceId,autoConnect);
        // Runs whatever the connect result is, so commands left from an earlier session are
        // answered with RSP_CODE_TIMEOUT.
        purgeCmds();
        if(ret){
            return GF_RET_CODE.GF_SUCCESS;
        }
        return GF_RET_CODE.GF_ERROR;
    }

    public boolean disconnect() {
        // With no address there is nothing to disconnect, so true is returned without purging.
        if (_deviceId == null) {
            return true;
        }
        boolean ret = _bluetoothService.disconnect(_deviceId);
        // Pending commands get RSP_CODE_TIMEOUT whether or not the service call succeeded, but the
        // write gate reopens only on success.
        purgeCmds();
        if(ret) {
            _writeResponseGot = true;
            return true;
        }
        return false;
    }

    public GF_RET_CODE setDataNotifSwitch(int dataNotifSwitch_, final CommandResponseCallback cb, int timeoutMillis)
    {
        // Frame layout: the code, then the switch as a 32-bit little-endian value. Example:
        // DNF_EEG | DNF_IMU = 0x90000 is sent as 4F 00 00 09 00.
        byte[] data = new byte[5];
        data[0] = (byte)CommandType.CMD_SET_DATA_NOTIF_SWITCH;
        data[1] = (byte)(0xFF & dataNotifSwitch_);
        data[2] = (byte)(0xFF & (dataNotifSwitch_ >> 8));
        data[3] = (byte)(0xFF & (dataNotifSwitch_ >> 16));
        data[4] = (byte)(0xFF & (dataNotifSwitch_ >> 24));

        return sendCommand(ProfileCharType.PROF_DATA_CMD, data, true, cb, timeoutMillis);
    }

    public GF_RET_CODE setFunctionSwitch(int switch_, final CommandResponseCallback cb, int timeoutMillis) {
        // Only the low byte of switch_ is sent.
        byte[] data = new byte[2];
        data[0] = (byte)CommandType.CMD_SET_FUNCTION_SWITCH;
        data[1] = (byte)(0xFF & switch_);

        return sendCommand(ProfileCharType.PROF_DATA_CMD, data, true, cb, timeoutMillis);
    }

    /// <summary>
    /// start data notification.
    /// Device's data updates will be sent through notifyCb.onData().
    /// </summary>
    /// <returns>always true.</returns>
    public boolean startDataNotification(final DataNotificationCallback notifyCb, final CommandResponseCallback cb) {

        // Stored before the command is queued so that data arriving as soon as notifications are
        // on is delivered. The frame {0xFF, 1} is answered locally by _doSendCommand.
        _dataNotificationCallback = notifyCb;

        byte[] data = new byte[2];
        data[0] = (byte)CommandType.CMD_PARTIAL_DATA;
        data[1] = 1;
        // The wrapper forwards only onSetCommandResponse. Because 0xFF has no parser in
        // onResponse, both the local success and a timeout (RSP_CODE_TIMEOUT) reach cb through
        // that method. The 5000 ms deadline is fixed.
        sendCommand(ProfileCharType.PROF_DATA_CMD, data, true, new CommandResponseCallback() {
            @Override
            public void onSetCommandResponse(int resp) {
                cb.onSetCommandResponse(resp);
            }
        }, 5000);
        return true;
    }


    /**
     * stop data notification.
     *
     * @return always true.
     */
    public boolean stopDataNotification(final CommandResponseCallback cb) {
        // Handled locally like startDataNotification, but with flag 0, which turns the data
        // notification off if it is on; _dataNotificationCallback is left as it was.
        byte[] data = new byte[2];
        data[0] = (byte)CommandType.CMD_PARTIAL_DATA;
        data[1] = 0;

        sendCommand(ProfileCharType.PROF_DATA_CMD, data, true, new CommandResponseCallback() {
            @Override
            public void onSetCommandResponse(int resp) {
                cb.onSetCommandResponse(resp);
            }
        }, 5000);
        return true;
    }


    /// <summary>
    /// set logging level.
    /// </summary>
    /// <param name="logLevel">log level</param>
    /// <param name="cb">optional callback to get command response code</param>
    /// <returns>GF_RET_CODE</returns>
    public GF_RET_CODE setLogLevel(int logLevel, final CommandResponseCallback cb, int timeout) {
        byte[] data = new byte[2];
        // CMD_SET_LOG_LEVEL fits in a byte, so no cast is needed; only the low byte of logLevel is
        // kept.
        data[0] = CommandType.CMD_SET_LOG_LEVEL;
        data[1] = (byte)(logLevel  & 0xFF);
        return sendCommand(ProfileCharType.PROF_DATA_CMD, data, true, cb, timeout);
    }

    //////////////////////////////////////////////////////////////////////////////////
    // Follows are commands.

    /// <summary>
    /// power off device.
    /// </summary>
    /// <returns>power off ret code</returns>
    public GF_RET_CODE powerOff(final CommandResponseCallback cb, int timeout) {
        byte[] data = new byte[1];
        data[0] = CommandType.CMD_POWEROFF;
        return sendCommand(ProfileCharType.PROF_DATA_CMD, data, true, cb, timeout);
    }

    /// <summary>
    /// reset device system
    /// </summary>
    /// <param name="cb">optional callback to get command response code</param>
    /// <returns>GF_RET_CODE</returns>
    public GF_RET_CODE systemReset(final CommandResponseCallback cb, int timeout) {
        byte[] data = new byte[1];
        data[0] = CommandType.CMD_SYSTEM_RESET;
        return sendCommand(ProfileCharType.PROF_DATA_CMD, data, true, cb, timeout);
    }

    /**
     * get ble mtu info.
     *
     * @param cb optional callback to get command response code
     * @return GF_RET_CODE
     */
    public GF_RET_CODE getBLEMtuInfo(final CommandResponseCallback cb, int timeout) {
        byte[] data = new byte[1];
        data[0] = (byte) CommandType.CMD_GET_BLE_MTU_INFO;
        return sendCommand(ProfileCharType.PROF_DATA_CMD, data, true, cb, timeout);
    }

    /**
     * get eeg data capability.
     *
     * @param cb callback to receive command response data.
     * @return GF_RET_CODE
     */
    public GF_RET_CODE getEegDataCap(final CommandResponseCallback cb, int timeout) {
        byte[] data = new byte[1];
        data[0] = (byte) CommandType.CMD_GET_EEG_CAP;
        return sendCommand(ProfileCharType.PROF_DATA_CMD, data, true, cb, timeout);
    }

    /**
     * get eeg data config.
     *
     * @param cb callback to receive command response data.
     * @return GF_RET_CODE
     */
    public GF_RET_CODE getEegDataConfig(final CommandResponseCallback cb, int timeout) {
        byte[] data = new byte[1];
        data[0] = (byte) CommandType.CMD_GET_EEG_CONFIG;
        return sendCommand(ProfileCharType.PROF_DATA_CMD, data, true, cb, timeout);
    }

    /**
     * set EEG data configuration.
     *
     * @param sampleRate           EEG sample rate
     * @param channelCount         channel mask
     * @param eegPacketSampleCount number of samples in each packet
     * @param resolutionBits       resolution bits
     * @param cb                   optional callback to get command response code
     * @param timeout              request timeout in millisecond
     */
    public GF_RET_CODE setEegDataConfig(int sampleRate, long channelCount, final int
            eegPacketSampleCount, int resolutionBits, final CommandResponseCallback cb, int timeout) {
        byte[] data = new byte[13];
        // Thirteen bytes: the code, the rate as 16-bit little-endian, the channel mask as 64-bit
        // little-endian, then packet sample count and resolution bits as one byte each. This is
        // the first twelve bytes of the EEG config reply layout, shifted by one for the code byte.
        data[0] = (byte) CommandType.CMD_SET_EEG_CONFIG;
        data[1] = (byte) (0xFF & sampleRate);
        data[2] = (byte) (0xFF & (sampleRate >> 8));
        data[3] = (byte) (0xFF & channelCount);
        data[4] = (byte) (0xFF & (channelCount >> 8));
        data[5] = (byte) (0xFF & (channelCount >> 16));
        data[6] = (byte) (0xFF & (channelCount >> 24));
        data[7] = (byte) (0xFF & (channelCount >> 32));
        data[8] = (byte) (0xFF & (channelCount >> 40));
        data[9] = (byte) (0xFF & (channelCount >> 48));
        data[10] = (byte) (0xFF & (channelCount >> 56));
        data[11] = (byte) (0xFF & eegPacketSampleCount);
        data[12] = (byte) (0xFF & resolutionBits);
        return sendCommand(ProfileCharType.PROF_DATA_CMD, data, true, cb, timeout);
    }


    /**
     * get ecg data capability.
     *
     * @param cb callback to receive command response data.
     * @return GF_RET_CODE
     */
    public GF_RET_CODE getEcgDataCap(final CommandResponseCallback cb, int timeout) {
        byte[] data = new byte[1];
        data[0] = (byte) CommandType.CMD_GET_ECG_CAP;
        return sendCommand(ProfileCharType.PROF_DATA_CMD, data, true, cb, timeout);
    }

    /**
     * get ecg data config.
     *
     * @param cb callback to receive command response data.
     * @return GF_RET_CODE
     */
    public GF_RET_CODE getEcgDataConfig(final CommandResponseCallback cb, int timeout) {
        byte[] data = new byte[1];
        data[0] = (byte) CommandType.CMD_GET_ECG_CONFIG;
        return sendCommand(ProfileCharType.PROF_DATA_CMD, data, true, cb, timeout);
    }

    /**
     * set ECG data configuration.
     *
     * @param sampleRate           ECG sample rate
     * @param channelCount         channel mask
     * @param eegPacketSampleCount number of samples in each packet
     * @param resolutionBits       resolution bits
     * @param cb                   optional callback to get command response code
     * @param timeout              request timeout in millisecond
     */
    public GF_RET_CODE setEcgDataConfig(int sampleRate, long channelCount, final int
            eegPacketSampleCount, int resolutionBits, final CommandResponseCallback cb, int timeout) {
        byte[] data = new byte[7];
        // Seven bytes. Only bits 0 to 15 of channelCount are sent, matching the 16-bit mask in the
        // ECG config reply.
        data[0] = (byte) CommandType.CMD_SET_ECG_CONFIG;
        data[1] = (byte) (0xFF & sampleRate);
        data[2] = (byte) (0xFF & (sampleRate >> 8));
        data[3] = (byte) (0xFF & channelCount);
        data[4] = (byte) (0xFF & (channelCount >> 8));
        data[5] = (byte) (0xFF & eegPacketSampleCount);
        data[6] = (byte) (0xFF & resolutionBits);
        return sendCommand(ProfileCharType.PROF_DATA_CMD, data, true, cb, timeout);
    }


    /**
     * set MCU package with frame-ID control on or off.
     *
     * @param isSwitchOn package with frame-ID mode on or off.
     * @param cb         optional callback to receive command response
     * @param timeout    request timeout in milliseconds
     * @return GF_RET_CODE
     */
    public GF_RET_CODE setPackageControl(boolean isSwitchOn, CommandResponseCallback cb, int timeout) {

        // The array initializer needs no casts because CMD_PACKAGE_ID_CONTROL is a constant within
        // byte range; true sends 1 and false sends 0.
        byte[] data = {CommandType.CMD_PACKAGE_ID_CONTROL, (byte) (isSwitchOn ? 1 : 0)};
        return sendCommand(ProfileCharType.PROF_DATA_CMD, data, true, cb, timeout);
    }

    /**
     * get emg raw data configuration.
     *
     * @param cb command response callback
     * @param timeout request timeout in millisecond
     * @return GF_RET_CODE
     */
    public GF_RET_CODE getEmgRawDataConfig(final CommandResponseCallback cb, int timeout)
    {
        byte[] data = {CommandType.CMD_GET_EMG_RAWDATA_CONFIG};
        return sendCommand(ProfileCharType.PROF_DATA_CMD, data, true, cb, timeout);
    }

    /**
     * set emg raw data configuration.
     *
     * @param cb command response callback
     * @param timeout request timeout in millisecond
     * @return GF_RET_CODE
     */
    public GF_RET_CODE setEmgRawDataConfig(int sampRate,int channelMask,
                                           int dataLen, int resolution,
                                           final CommandResponseCallback cb,
                                           int timeout)
    {
        byte[] data = new byte [7];
        // Same field order as the EMG raw config reply: rate and mask as 16-bit little-endian
        // values, then data length and resolution.
        data[0] = (byte) CommandType.CMD_SET_EMG_RAWDATA_CONFIG;
        data[1] = (byte)(sampRate & 0xFF);
        data[2] = (byte)((sampRate >> 8) & 0xFF);
        data[3] = (byte)(channelMask & 0xFF);
        data[4] = (byte)((channelMask >> 8) & 0xFF);
        data[5] = (byte)(dataLen  & 0xFF);
        data[6] = (byte)(resolution & 0xFF);
        return sendCommand(ProfileCharType.PROF_DATA_CMD, data, true, cb, timeout);
    }


    /**
     * get imu data configuration.
     *
     * @param cb command response callback
     * @param timeout request timeout in millisecond
     * @return GF_RET_CODE
     */
    public GF_RET_CODE getImuDataConfig(final CommandResponseCallback cb, int timeout) {
        byte[] data = new byte[1];
        data[0] = (byte) CommandType.CMD_GET_IMU_CONFIG;
        return sendCommand(ProfileCharType.PROF_DATA_CMD, data, true, cb, timeout);
    }

    /**
     * set imu data configuration.
     *
     * @param sampleRate       sample rate in Hz
     * @param channelCount     channel mask
     * @param packageSampleCount data length per packet
     * @param cb optional command response callback
     * @param timeout request timeout in millisecond
     * @return GF_RET_CODE
     */
    public GF_RET_CODE setImuDataConfig(int sampleRate, int channelCount, int
            packageSampleCount, final CommandResponseCallback cb, int timeout) {
        byte[] data = new byte[8];
        // Unlike the EEG and ECG setters, the 32-bit channel mask comes before the rate, matching
        // the order of the IMU config reply.
        data[0] = (byte) CommandType.CMD_SET_IMU_CONFIG;
        data[1] = (byte) (0xFF & channelCount);
        data[2] = (byte) (0xFF & (channelCount >> 8));
        data[3] = (byte) (0xFF & (channelCount >> 16));
        data[4] = (byte) (0xFF & (channelCount >> 24));

        data[5] = (byte) (0xFF & sampleRate);
        data[6] = (byte) (0xFF & (sampleRate >> 8));
        data[7] = (byte) (0xFF & packageSampleCount);
        return sendCommand(ProfileCharType.PROF_DATA_CMD, data, true, cb, timeout);
    }

    /**
     * get brth data configuration.
     *
     * @param cb command response callback
     * @param timeout request timeout in millisecond
     * @return GF_RET_CODE
     */
    public GF_RET_CODE getBrthDataConfig(final CommandResponseCallback cb, int timeout) {
        byte[] data = new byte[1];
        data[0] = (byte) CommandType.CMD_GET_BRT_CONFIG;
        return sendCommand(ProfileCharType.PROF_DATA_CMD, data, true, cb, timeout);
    }

    /**
     * get firmware filter switch.
     *
     * @param cb      callback to get command response data
     * @param timeout request timeout value in millisecond
     */
    public GF_RET_CODE getFilter(final CommandResponseCallback cb, int timeout) {
        byte[] data = new byte[1];
        data[0] = (byte) CommandType.CMD_GET_FIRMWARE_FILTER_SWITCH;
        return sendCommand(ProfileCharType.PROF_DATA_CMD, data, true, cb, timeout);
    }


    /**
     * Set firmware filter switch.
     *
     * @param switch_ switch value.
     * @param cb      optional callback to get command response code
     */
    public GF_RET_CODE setFilter(int switch_, final CommandResponseCallback cb, int timeout) {
        byte[] data = new byte[2];
        data[0] = (byte) CommandType.CMD_SET_FIRMWARE_FILTER_SWITCH;
        data[1] = (byte) (0xFF & switch_);
        return sendCommand(ProfileCharType.PROF_DATA_CMD, data, true, cb, timeout);
    }

    /// <summary>
    /// get feature_map value.
    /// </summary>
    /// <param name="cb">callback to receive command response data.</param>
    /// <returns>return GF_RET_CODE</returns>
    public GF_RET_CODE getFeatureMap(final CommandResponseCallback cb, int timeout) {
        byte[] data = new byte[1];
        data[0] = CommandType.CMD_GET_FEATURE_MAP;
        return sendCommand(ProfileCharType.PROF_DATA_CMD, data, true, cb, timeout);
    }

    /// <summary>
    /// get battery level.
    /// </summary>
    /// <param name="cb">callback to receive command response data.</param>
    /// <returns>return GF_RET_CODE</returns>
    public GF_RET_CODE getBatteryLevel(final CommandResponseCallback cb, int timeout) {
        byte[] data = new byte[1];
        data[0] = CommandType.CMD_GET_BATTERY_LEVEL;
        return sendCommand(ProfileCharType.PROF_DATA_CMD, data, true, cb, timeout);
    }

    /// <summary>
    /// get device name.
    /// </summary>
    /// <param name="cb">callback to receive command response data.</param>
    /// <returns>return GF_RET_CODE</returns>
    public GF_RET_CODE getDeviceName(final CommandResponseCallback cb, int timeout) {
        byte[] data = new byte[1];
        data[0] = CommandType.CMD_GET_DEVICE_NAME;
        return sendCommand(ProfileCharType.PROF_DATA_CMD, data, true, cb, timeout);

    }

    /// <summary>
    /// get model name.
    /// </summary>
    /// <param name="cb">callback to receive command response data.</param>
    /// <returns>return GF_RET_CODE</returns>
    public GF_RET_CODE getModelName(final CommandResponseCallback cb, int timeout) {
        byte[] data = new byte[1];
        data[0] = CommandType.CMD_GET_MODEL_NUMBER;
        return sendCommand(ProfileCharType.PROF_DATA_CMD, data, true, cb, timeout);
    }


    /// <summary>
    /// get serial number.
    /// </summary>
    /// <param name="cb">callback to receive command response data.</param>
    /// <returns>return GF_RET_CODE</returns>
    public GF_RET_CODE getSerialNumber(final CommandResponseCallback cb, int timeout) {
        byte[] data = new byte[1];
        data[0] = CommandType.CMD_GET_SERIAL_NUMBER;
        return sendCommand(ProfileCharType.PROF_DATA_CMD, data, true, cb, timeout);
    }

    /// <summary>
    /// get hardware version number.
    /// </summary>
    /// <param name="cb">callback to receive command response data.</param>
    /// <returns>return GF_RET_CODE</returns>
    public GF_RET_CODE getHardwareVersion(final CommandResponseCallback cb, int timeout) {
        byte[] data = new byte[1];
        data[0] = CommandType.CMD_GET_HW_REVISION;
        return sendCommand(ProfileCharType.PROF_DATA_CMD, data, true, cb, timeout);

    }

    /// <summary>
    /// get controller firmware version number.
    /// </summary>
    /// <param name="cb">callback to receive command response data.</param>
    /// <returns>return GF_RET_CODE</returns>
    public GF_RET_CODE getControllerFirmwareVersion(final CommandResponseCallback cb, int
            timeout) {
        byte[] data = new byte[1];
        data[0] = CommandType.CMD_GET_FW_REVISION;
        return sendCommand(ProfileCharType.PROF_DATA_CMD, data, true, cb, timeout);
    }


    /**
     * @param profileCharType
     * @param data
     * @param hasResponse
     * @param cb
     * @param timeoutMillis
     * @return GF_RET_CODE
     */
    private GF_RET_CODE sendCommand(ProfileCharType profileCharType, byte[] data, boolean
            hasResponse, CommandResponseCallback cb, int timeoutMillis) {
        // Only command-characteristic frames that expect a response with a callback are accepted,
        // and the characteristic must already have been discovered.
        if (profileCharType != ProfileCharType.PROF_DATA_CMD) {
            return GF_RET_CODE.GF_ERROR_BAD_PARAM;
        }

        if (_cmdCharacteristicUuid == null) {
            return GF_RET_CODE.GF_ERROR_BAD_STATE;
        }

        // The queue reports every outcome, including timeouts, through the entry's callback, so a
        // request without one is refused with GF_ERROR_BAD_PARAM and nothing is sent.
        if (hasResponse && cb != null) {
            byte cmd = data[0];
            synchronized (_cmdQueueLock) {
                // The deadline is fixed here. With timeoutMillis 1000 and entries ahead taking 800
                // ms, this entry has 200 ms left when it reaches the head.
                Calendar rightNow = Calendar.getInstance();
                rightNow.setTime(new Date());
                rightNow.add(Calendar.MILLISECOND, timeoutMillis);
                Date timeoutTime = rightNow.getTime();

                // If entries are ahead, the frame waits, and GF_SUCCESS only means it was queued;
                // it is written when _timeoutRunNextCommand makes it the head. If the queue is
                // empty, the frame becomes the head, is written at once, and the write result is
                // returned.
                if (_cmdQueue.size() > 0) {
                    _cmdQueue.add(new CommandCallbackTableEntry(cmd, data, timeoutTime, cb));
                    return GF_RET_CODE.GF_SUCCESS;
                } else {
                    _cmdQueue.add(new CommandCallbackTableEntry(cmd, data, timeoutTime, cb));
                    return _doSendCommand( _cmdQueue.get(0));
                }
            }
        } else {
            return GF_RET_CODE.GF_ERROR_BAD_PARAM;
        }
    }

    /**
     * Writes one queued entry. The caller passes the current head, and refreshTimer re-arms the
     * deadline timer for whatever entry is at index 0.
     * An entry whose deadline ran out while it was queued is timed out there and is no longer the
     * head: nothing is written for it.
     */
    private GF_RET_CODE _doSendCommand(CommandCallbackTableEntry commandCallbackTableEntry)
    {
        // Re-arms the deadline timer for whichever entry is at the head. This may time out an
        // expired head before this entry is checked.
        refreshTimer();
        synchronized (_cmdQueueLock) {
            if (_cmdQueue.size() == 0 || _cmdQueue.get(0) != commandCallbackTableEntry) {
                return GF_RET_CODE.GF_ERROR;
            }
        }

        final BluetoothService.Result result = new BluetoothService.Result(TAG);
        byte[] data = commandCallbackTableEntry._data;

        // A {0xFF, flag} frame is the local start/stop notification request. It changes the data
        // notification through the service instead of writing to the device.
        if (data.length == 2 && data[0] == (byte)CommandType.CMD_PARTIAL_DATA)
        {
            // Before discovery there is no data characteristic. GF_SUCCESS is returned, but the
            // entry is not answered, so it waits at the head until its deadline reports
            // RSP_CODE_TIMEOUT.
            if (_dataCharacteristicUuid == null) {
                return GF_RET_CODE.GF_SUCCESS;
            }

            boolean newDataTransfer = data[1] == 1;
            // setNotification runs only when the state changes. A failed call leaves the entry
            // unanswered at the head until its deadline.
            if (isDataTransfering != newDataTransfer) {
                if (!_bluetoothService.setNotification(_deviceId, _serviceUuid, _secondaryServiceUuid, _dataCharacteristicUuid, newDataTransfer, result)) {
                    Log.e(TAG, "setNotification() failed.");
                    return GF_RET_CODE.GF_ERROR_BAD_STATE;
                }
            }

            isDataTransfering = newDataTransfer;
            // The caller's callback runs here, on the thread that sent the command, while the
            // entry is still at the head.
            commandCallbackTableEntry._cb.onSetCommandResponse(ResponseResult.RSP_CODE_SUCCESS);
            // Answered once: a purge while it waits below reaches nobody.
            commandCallbackTableEntry._cb = new CommandResponseCallback() {};
            commandCallbackTableEntry._answered = true;

            _writeResponseGot = true; // set to true because no wait needed.
            // The entry is removed 500 ms later rather than at once, so later commands are written
            // only after that pause. _timeoutRunNextCommand(false) removes it because _answered is
            // set and the gate is open.
            _dataNotifyTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    _timeoutRunNextCommand(false);
                }
            }, 500);
            return GF_RET_CODE.GF_SUCCESS;
        }

        boolean ret = false;

        // Frames longer than _mtu are split into fragments of {0xFF, id, up to _mtu - 2 bytes},
        // with ids counting down to 0. Example: 40 bytes with _mtu 20 give contentLen 18 and
        // ceil(40 / 18) - 1 = 2, so ids 2 and 1 carry bytes 0-17 and 18-35, and the final id 0
        // carries bytes 36-39.
        if (data.length > _mtu) {
            int contentLen = _mtu  - 2; // Leave 2 byte for packet ID.
            int packetCount = (data.length + contentLen - 1) / contentLen;
            packetCount--;
            int startIndex = 0;
            // One buffer serves all full-size fragments. It is refilled only after the gate shows
            // the previous write was acknowledged.
            byte [] buf = new byte[contentLen + 2];
            while (packetCount > 0) {
                buf[0] = (byte)CommandType.CMD_PARTIAL_DATA;
                buf[1] = (byte)(packetCount);
                System.arraycopy(data, startIndex, buf, 2, contentLen);
                startIndex += contentLen;
                packetCount--;

                boolean fragmentWritten = false;
                try {
                    // Polls every 100 ms on the calling thread until the previous write is
                    // acknowledged.
                    while (!_writeResponseGot) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Closed before writing so that no other write starts until
                    // onCharacteristicWrite reopens it.
                    _writeResponseGot = false;
                    fragmentWritten = false;
                    if (_cmdCharacteristicUuid != null) {
                        fragmentWritten = _bluetoothService.writeCharacteristic(_deviceId, _serviceUuid, _secondaryServiceUuid, _cmdCharacteristicUuid, false, buf, result);
                    }

                    // A failed fragment write reopens the gate and times out the head, so the
                    // caller gets RSP_CODE_TIMEOUT and the next queued command is sent. The
                    // remaining fragments are not written.
                    if (!fragmentWritten) {
                        _writeResponseGot = true;
                        _timeoutRunNextCommand(true);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception:" + e.toString());
                }

                if (!fragmentWritten) {
                    return GF_RET_CODE.GF_ERROR;
                }
            }

            // The last fragment carries only the bytes that are left.
            buf = new byte[data.length - startIndex + 2];
            buf[0] = (byte)CommandType.CMD_PARTIAL_DATA;
            // packetCount has reached 0 here, so the final fragment carries id 0, which tells the
            // receiver the message is complete.
            buf[1] = (byte)packetCount;
            System.arraycopy(data, startIndex, buf, 2, data.length - startIndex);
            try {
                while (!_writeResponseGot) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                _writeResponseGot = false;
                ret = false;
                if (_cmdCharacteristicUuid != null) {
                    ret = _bluetoothService.writeCharacteristic(_deviceId, _serviceUuid, _secondaryServiceUuid, _cmdCharacteristicUuid, false, buf, result);
                }

                if (!ret) {
                    _writeResponseGot = true;
                    _timeoutRunNextCommand(true);
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception:" + e.toString());
            }
        }
        else {
            // Frames of up to _mtu bytes are written unchanged in one write, behind the same gate.
            try {
                while (!_writeResponseGot) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                _writeResponseGot = false;
                ret = false;
                if (_cmdCharacteristicUuid != null) {
                    ret = _bluetoothService.writeCharacteristic(_deviceId, _serviceUuid, _secondaryServiceUuid, _cmdCharacteristicUuid, false, data, result);
                }

                // A failed write is handled like an expired deadline: the head is removed with
                // RSP_CODE_TIMEOUT and the next entry is sent.
                if (!ret) {
                    _writeResponseGot = true;
                    _timeoutRunNextCommand(true);
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception:" + e.toString());
            }
        }

        // GF_SUCCESS means only that the last write was accepted for sending; the device's reply
        // comes later through the callback.
        if (ret) {
            return GF_RET_CODE.GF_SUCCESS;
        }

        return GF_RET_CODE.GF_ERROR;
    }

    /// <summary>
    /// do next command when timed out or onResponse callback
    /// </summary>
    /// <param name="isTimeout">is timed out</param>
    private void _timeoutRunNextCommand(boolean isTimeout) {
        // While a write is still unacknowledged nothing is popped, unless the head's deadline has
        // passed: onTimeOut then gives up on that write.
        if (!_writeResponseGot) {
            return;
        }
        CommandCallbackTableEntry currentCmd = null;
        CommandCallbackTableEntry nextCmd = null;
        // Pop and peek happen under the lock, but callbacks and the next send run after it is
        // released, so other threads are not held on _cmdQueueLock while user code and the next
        // write run.
        synchronized (_cmdQueueLock) {
            if (_cmdQueue.size() > 0) {
                currentCmd = _cmdQueue.get(0);
                // Without a timeout the head leaves only once it has its reply as well.
                if (!isTimeout && !currentCmd._answered) {
                    return;
                }
                _cmdQueue.remove(0);
            }


            if (_cmdQueue.size() > 0) {
                nextCmd = _cmdQueue.get(0);
            }
        }

        // Only a timeout produces a callback here. An entry removed after its reply and write
        // acknowledgement gets no extra response.
        if (isTimeout && currentCmd != null) {
            currentCmd._cb.onResponse((byte) ResponseResult.RSP_CODE_TIMEOUT, currentCmd._cmd, null);
        }

        if (nextCmd != null) {
            // The next entry is sent on whichever thread got here: a GATT callback, a Timer
            // thread, or a caller whose write failed.
            _doSendCommand(nextCmd);
        }
    }

    /// <summary>
    /// Reset timer for next command
    /// </summary>
    private void refreshTimer() {
        CommandCallbackTableEntry head = null;
        synchronized (_cmdQueueLock) {
            if (_cmdQueue.size() > 0) {
                head = _cmdQueue.get(0);
            }
        }

        if (head == null) {
            return;
        }

        // Cancelling the previous timer leaves at most one deadline task pending.
        _timer.cancel();
        _timer = new Timer();
        Date timeoutTime = head._timeoutTime;
        if (timeoutTime.after(new Date())) {
            // ms is the time left until the deadline. The guard keeps it at 1 or more in case the
            // clock passes the deadline between the two reads.
            long ms = timeoutTime.getTime() - (new Date()).getTime();
            if (ms <= 0) {
                ms = 1;
            }
            _timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    onTimeOut();
                }
            }, ms);
        } else {
            // If the gate is open, an already expired head is timed out at once and the next entry
            // is sent, which calls refreshTimer again. A run of expired entries is worked through
            // this way, one after another.
            _timeoutRunNextCommand(true);
        }
    }


    /// <summary>
    /// Received data from indicate callback
    /// </summary>
    /// <param name="data">received bytes</param>
    /// <param name="isDataResponse">true if received on the data characteristic</param>
    private void _onResponse(byte[] data, boolean isDataResponse) {
        // Picks the reassembly state of the characteristic the frame came from. The local id is
        // written back to the matching field each time it changes.
        int _lastIncompleteRespPacketId = 0;
        List<Byte> _incompleteRespPacket = null;
        if (isDataResponse) {
            _lastIncompleteRespPacketId = _lastIncompleteDataRespPacketId;
            _incompleteRespPacket = _incompleteDataRespPacket;
        } else {
            _lastIncompleteRespPacketId = _lastIncompleteCmdRespPacketId;
            _incompleteRespPacket = _incompleteCmdRespPacket;
        }

        // Frames shorter than two bytes carry neither a fragment header nor a result/command pair,
        // so they are dropped.
        if (data.length < 2) {
            // Absorb rubbish.
            return;
        }

        boolean fullPacketGot = true;
        byte [] fullPacket = data;
        if (data[0] == (byte)CommandType.CMD_PARTIAL_DATA)
        {
            fullPacketGot = false;
            // Fragments must arrive with ids counting down by one. A break in the sequence logs
            // the ids and clears the bytes gathered so far, and the current fragment then starts a
            // new message. For example, after id 3, a fragment with id 1 is kept as the first of a
            // new message.
            if (_lastIncompleteRespPacketId != 0 && _lastIncompleteRespPacketId != (data[1] + 1))
            {
                Log.e(TAG, "Error: _lastIncompletePacketId:" + _lastIncompleteRespPacketId + ", current packet id: " + data[1]);
                _lastIncompleteRespPacketId = 0;
                if (isDataResponse) {
                    _lastIncompleteDataRespPacketId = _lastIncompleteRespPacketId;
                } else {
                    _lastIncompleteCmdRespPacketId = _lastIncompleteRespPacketId;
                }
                _incompleteRespPacket.clear();
            }

            if (_lastIncompleteRespPacketId != 0 && _lastIncompleteRespPacketId <= data[1]) {
                // Absorb rubbish;
            } else {
                // Accepts the fragment: its id is recorded, so the next fragment must carry id -
                // 1, and its bytes after the two-byte header are appended.
                _lastIncompleteRespPacketId = data[1];
                if (isDataResponse) {
                    _lastIncompleteDataRespPacketId = _lastIncompleteRespPacketId;
                } else {
                    _lastIncompleteCmdRespPacketId = _lastIncompleteRespPacketId;
                }

                for (int i = 2; i < data.length; i++) {
                    _incompleteRespPacket.add(data[i]);
                }

                // Id 0 ends a message: the buffered bytes become fullPacket and the buffer is
                // emptied. Example: fragments with ids 2, 1 and 0 carrying 18, 18 and 4 bytes give
                // a 40-byte packet.
                if (_lastIncompleteRespPacketId == 0) {
                    fullPacketGot = true;
                    fullPacket = new byte[_incompleteRespPacket.size()];
                    for (int i = 0; i < _incompleteRespPacket.size(); i++) {
                        fullPacket[i] = _incompleteRespPacket.get(i);
                    }
                    _incompleteRespPacket.clear();
                }
            }
        }

        // The assembled packet must still hold at least the two header bytes; a shorter one is
        // dropped, and the buffer has already been cleared.
        if (fullPacket.length < 2) {
            return;
        }

        if (!fullPacketGot) {
            return;
        }

        // Data-characteristic packets go whole to the data callback, header bytes included, and
        // never touch the command queue.
        if (isDataResponse && _dataNotificationCallback != null) {
            _dataNotificationCallback.onData(this, fullPacket);
            return;
        }

        // A command reply starts with the result code and then the echoed command code; onResponse
        // receives both, plus the rest as payload.
        byte resp = fullPacket[0];
        byte cmd = fullPacket[1];


        CommandCallbackTableEntry head = null;
        synchronized (_cmdQueueLock) {
            if (_cmdQueue.size() > 0) {
                head = _cmdQueue.get(0);
            }
        }

        // A reply that arrives with nothing queued is dropped, for example one arriving after its
        // entry already timed out and the queue emptied.
        if (head == null) {
            return;
        }

        // The reply goes to the head entry, and onResponse picks its parser from the command byte
        // in the reply. The payload excludes the two header bytes, so it may be empty. The head
        // leaves the queue here if its write is acknowledged, else at the acknowledgement.
        head._cb.onResponse(resp, cmd, Arrays.copyOfRange(fullPacket, 2, fullPacket.length));
        head._answered = true;
        _timeoutRunNextCommand(false);
    }

    /// <summary>
    /// Clear command queue and give failure response to all in queue.
    /// </summary>
    private void purgeCmds() {

        ArrayList<CommandCallbackTableEntry> cmds;

        // The queue is copied and emptied under the lock, and the callbacks run after the lock is
        // released.
        synchronized (_cmdQueueLock) {
            cmds = new ArrayList<CommandCallbackTableEntry>(_cmdQueue);
            _cmdQueue.clear();
        }

        for (CommandCallbackTableEntry cmd : cmds) {
            // Every entry, including the head, gets RSP_CODE_TIMEOUT with a null payload, which
            // sends it down its command's failure branch in onResponse.
            cmd._cb.onResponse((byte) ResponseResult.RSP_CODE_TIMEOUT, cmd._cmd, null);
        }
    }


    /// <summary>
    /// When timer is expired, do next command and send timed out response back to current command
    /// </summary>
    private void onTimeOut() {
        // Runs on the _timer thread at the head's deadline. Opening the gate first lets
        // _timeoutRunNextCommand remove the head even though its write was never acknowledged.
        _writeResponseGot = true;
        _timeoutRunNextCommand(true);
    }

}
