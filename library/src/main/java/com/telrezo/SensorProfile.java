/*
 * Turns raw notification packets from a BLE sensor device into per-channel sample batches for an
 * application delegate, and drives the device's setup commands through an InternalProfile. Setup
 * runs as a chain of asynchronous requests: initALL reads device info, requests package control,
 * reads the feature map and filters, configures each supported sensor into a SensorData slot, and
 * finally writes the filter and notification switches. Once startDataNotification hands
 * dataCallback to the profile, each packet is routed by its type byte through checkReadSamples,
 * which tracks package indices and fills gaps. readSamples then decodes the values, and
 * sendSensorData cuts whole batches for the delegate. featureMap, notifyDataFlag, the sensorDatas
 * slots and the filter and notify maps are shared state that reset() restores when the link drops.
 */
package com.telrezo;

import android.util.Log;

import java.util.HashMap;
import java.util.Vector;

public class SensorProfile {
    /**
     * Each use reads this into a local before the null check, so the check and the call see the
     * same delegate even if another thread replaces it in between.
     */
    public volatile SensorProfileDelegate delegate;
    private BLEDevice device;

    public BLEDevice getDevice() {
        return device;
    }

    /**
     * Set by initALL when the package-control command answers; while true, onData ignores the top
     * bit of each packet's type byte.
     */
    boolean hasPackageControl = false;
    /**
     * Filter switches stored as "ON"/"OFF" strings keyed by filter name; getFilterSwitch and
     * setFilterSwitch map them to and from bits 0 to 3 of the device filter word. All four keys
     * are present from construction on, because only the constructor, reset and setParam write
     * here and setParam accepts only these keys.
     */
    private HashMap<String, String> filterMap = new HashMap<>();
    /**
     * Per-sensor notification choices; getFinalNotifyFlag clears the matching notifyDataFlag bit
     * for each "OFF" entry. Like filterMap it holds all six keys from construction on, so its get
     * calls never return null.
     */
    private HashMap<String, String> notifyMap = new HashMap<>();

    /**
     * Device facts gathered by fetchDeviceInfo and the init methods; each field keeps its default
     * until the matching response succeeds.
     */
    public static class DeviceInfo {
        public String deviceName;
        public String modelName;
        public String hardwareVersion;
        public String firmwareVersion;
        public int MTUSize;

        public int EMGChannelCount;
        public int EEGChannelCount;
        public int ECGChannelCount;
        public int AccChannelCount;
        public int GyroChannelCount;
        public int BRTHChannelCount;

        public boolean isMTUFine;
    }
    /**
     * Same transfer flag that startDataNotification, stopDataNotification and onData check.
     */
    public boolean hasStartDataNotification(){
        return profile.isDataTransfering;
    }

    private boolean hasEMG(){ return (featureMap & InternalProfile.GFD_FEAT_EMG) != 0; }
    /**
     * True only once the feature map is nonzero and at least one notification bit is set; setParam
     * requires this before changing filters.
     */
    public boolean hasInit(){ return featureMap != 0 && notifyDataFlag != 0; }

    /**
     * Bitmask of DataNotifFlags for the sensors set up so far; initALL ORs bits in before each
     * sensor's init answers, and getFinalNotifyFlag masks it with notifyMap before it is sent.
     */
    int notifyDataFlag;
    //length: 7
    //0: eeg 1: ecg 2: acc 3: gyro 4: brth 5: emg 6: impedance
    SensorData[] sensorDatas;

    /**
     * Latest impedance value per channel, replaced as a whole by each impedance packet;
     * readSamples copies the entry for each channel into every sample it decodes.
     */
    Vector<Float> impedanceData;
    /**
     * Saturation counterpart of impedanceData at the same channel positions, stored already
     * divided by 10.
     */
    Vector<Float> saturationData;

    private boolean hasEEG(){ return (featureMap & InternalProfile.GFD_FEAT_EEG) != 0; }
    private boolean hasECG(){ return (featureMap & InternalProfile.GFD_FEAT_ECG) != 0; }
    private boolean hasImpedance(){ return (featureMap & InternalProfile.GFD_FEAT_IMPEDANCE) != 0; }
    private boolean hasAcc(){ return (featureMap & InternalProfile.GFD_FEAT_ACC) != 0; }
    private boolean hasGyro(){ return (featureMap & InternalProfile.GFD_FEAT_GYRO) != 0; }
    private boolean hasIMU() { return (featureMap & InternalProfile.GFD_FEAT_IMU) != 0; }
    private boolean hasBrth() { return (featureMap & InternalProfile.GFD_FEAT_BRTH) != 0; }

    public DeviceInfo getDeviceInfo(){ return _deviceInfo; }
    /**
     * Returned by reference from getDeviceInfo, so callers see later updates to the same object.
     */
    DeviceInfo _deviceInfo = new DeviceInfo();

    /**
     * Feature bits from getFeatureMap; every hasX check tests one bit, and 0 means not yet read or
     * reset.
     */
    int featureMap;
    /**
     * Lowest battery level reported so far; zero or below means no reading yet, and reset sets it
     * to -1.
     */
    int lastBatteryLevel;
    private InternalProfile profile;

    String deviceMac;
    /**
     * Indices into sensorDatas, matching the slot list above.
     */
    static final int DATA_TYPE_EEG = 0;
    static final int DATA_TYPE_ECG = 1;
    static final int DATA_TYPE_ACC = 2;
    static final int DATA_TYPE_GYRO = 3;
    static final int DATA_TYPE_BRTH = 4;
    static final int DATA_TYPE_EMG = 5;
    static final int DATA_TYPE_IMPEDANCE = 6;
    static final int DATA_TYPE_COUNT = 7;
    static final String NAME = "Synchronisdk";
    /**
     * Log tag for every Log.d call here.
     */
    static final String TAG = "Synchronisdk";


    /**
     * Result callback for the public async methods; most report success as a positive code and
     * failure as -1, while setParam reports success as 0.
     */
    static public interface Callback {
        public void gotResult(int errorCode, String errorMsg);
    }

    /**
     * Receives errors, link state changes and decoded sample batches; every call to it here is
     * wrapped in a try/catch, so an exception thrown by the delegate is printed and does not stop
     * packet handling.
     */
    public interface SensorProfileDelegate {
        /**
         *
         * @param profile, the profile pointer to get deviceMac etc..
         * @param errorMsg, the error msg to be delivered
         */
        void onErrorCallback(SensorProfile profile, String errorMsg);
        void onStateChange(SensorProfile profile, BLEDevice.State newState);
        void onSensorNotifyData(SensorProfile profile, SensorData sensorData);
    }

    /**
     * Created in the constructor but handed to the profile only by startDataNotification.
     */
    private InternalProfile.DataNotificationCallback dataCallback;
    /**
     * Starts with every filter and notification switch "ON" and both counters at 0, then registers
     * the profile callbacks that forward errors and state changes to the delegate.
     */
    public SensorProfile(String _deviceMac, InternalProfile _profile, BLEDevice _device) {
        deviceMac = _deviceMac;
        device = _device;

        profile = _profile;

        filterMap.put("FILTER_50HZ", "ON");
        filterMap.put("FILTER_60HZ", "ON");
        filterMap.put("FILTER_HPF", "ON");
        filterMap.put("FILTER_LPF", "ON");

        notifyMap.put("NTF_EMG", "ON");
        notifyMap.put("NTF_EEG", "ON");
        notifyMap.put("NTF_ECG", "ON");
        notifyMap.put("NTF_IMU", "ON");
        notifyMap.put("NTF_BRTH", "ON");
        notifyMap.put("NTF_IMPEDANCE", "ON");

        sensorDatas = new SensorData[DATA_TYPE_COUNT];
        impedanceData = new Vector<>();
        saturationData = new Vector<>();

        notifyDataFlag = 0;
        featureMap = 0;

        // Error and state events from the profile are forwarded with this SensorProfile as the
        // source, not the InternalProfile.
        profile.setCallBack(new InternalProfile.Callbacks() {
            @Override
            public void onErrorCallback(InternalProfile profile, String errorMsg) {
                SensorProfileDelegate _delegate = delegate;
                if(_delegate != null) {
                    try {
                        _delegate.onErrorCallback(SensorProfile.this, errorMsg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onStateChange(InternalProfile profile, BLEDevice.State newState) {
                // A dropped or invalid link clears features, flags, maps and buffers before the
                // delegate hears of the new state, so its handler already sees the cleared
                // profile.
                if(newState == BLEDevice.State.Disconnected || newState == BLEDevice.State.Invalid) {
                    reset();
                }

                SensorProfileDelegate _delegate = delegate;
                if(_delegate != null) {
                    try {
                        _delegate.onStateChange(SensorProfile.this, newState);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Runs for every incoming packet; byte 0 is the type and picks which SensorData slot
        // decodes it.
        dataCallback = new InternalProfile.DataNotificationCallback() {
            @Override
            public void onData(InternalProfile sensorProfile, byte[] data) {
                // Packets that arrive after transfer has been switched off are dropped.
                if(!profile.isDataTransfering){
                    return;
                }

				int type = data[0] & 0xff;
                // Example: with package control on, a type byte of 0x85 matches type 0x05.
                if(hasPackageControl) type &= 0x7f;

                // Impedance packets hold a 2-byte index after the type byte, then channelCount
                // little-endian floats of impedance followed by as many floats of saturation.
                if (type == SensorData.NTF_IMPEDANCE) {
                    int Offset = 1;
                    int packageIndex = (data[Offset + 1] & 0xff) << 8 | (data[Offset] & 0xff);
                    Offset += 2;
                    Vector<Float> _impedanceData = new Vector<>();
                    Vector<Float> _saturationData = new Vector<>();
                    // Example: a 67-byte packet leaves 64 payload bytes, which is 16 floats, so 8
                    // channels of impedance and 8 of saturation.
                    int channelCount = (data.length - 3) / 4 / 2;
                    for(int index = 0; index < channelCount; index++) {
                        float impedance = getFloat(data, Offset);
                        Offset += 4;
                        _impedanceData.add(impedance);
                    }
                    for(int index = 0; index < channelCount; index++) {
                        float impedance = getFloat(data, Offset);
                        Offset += 4;
                        // Saturation values arrive scaled by ten and are stored divided back, so a
                        // raw 955.0 becomes 95.5.
                        _saturationData.add(impedance / 10f);
                    }
                    impedanceData = _impedanceData;
                    saturationData = _saturationData;

                    // Needs initImpedance to have filled this slot; the channel count and mask
                    // come from each packet rather than from init.
                    SensorData sensorData = sensorDatas[DATA_TYPE_IMPEDANCE];
                    sensorData.channelCount = channelCount;
                    sensorData.channelMask = 255;
                    // A chAddOffset of -1 makes checkReadSamples skip decoding the current
                    // package, so this call only updates the index and counter bookkeeping; the
                    // samples are built below.
                    checkReadSamples(data, sensorData, 0, -1);

                    // With the sample rate of 1 set by initImpedance, interval is 1000 ms, and
                    // frameIndex is the package counter times packageSampleCount, which is also 1.
                    int interval = 1000 / sensorData.sampleRate;
                    int frameIndex = sensorData.lastPackageCounter * sensorData.packageSampleCount;

                    // The channel buffer is replaced, not appended to, so it holds exactly one
                    // sample per channel, all taken from this packet.
                    sensorData.channelSamples = new Vector<>();
                    for (int channelIndex = 0; channelIndex < channelCount; channelIndex++) {

                        Vector<SensorData.Sample> samples = new Vector<SensorData.Sample>();
                        SensorData.Sample dataItem = new SensorData.Sample();
                        dataItem.impedance = _impedanceData.get(channelIndex);
                        dataItem.saturation = _saturationData.get(channelIndex);
                        dataItem.sampleIndex = frameIndex;
                        dataItem.timeStampInMs = frameIndex * interval;
                        dataItem.channelIndex = channelIndex;
                        samples.add(dataItem);
                        sensorData.channelSamples.add(samples);               
                    }
                    // The minPackageSampleCount set in initImpedance decides whether this
                    // one-sample buffer is delivered now.
                    sendSensorData(sensorData);
                }else if (type == SensorData.NTF_EMG_ADC_DATA) {
                    SensorData sensorData = sensorDatas[DATA_TYPE_EMG];
                    // EMG samples start right after the type byte and the 1- or 2-byte index
                    // chosen by initEMG, with frames packed back to back.
                    if (checkReadSamples(data, sensorData, 1 + sensorData.packageIndexLength , 0)) {
                        sendSensorData(sensorData);
                    }
                } else if (type == SensorData.NTF_EEG) {
                    SensorData sensorData = sensorDatas[DATA_TYPE_EEG];
                    // EEG samples start at byte 3 with frames packed back to back; ECG and breath
                    // packets below use the same layout.
                    if (checkReadSamples(data, sensorData, 3, 0)) {
                        sendSensorData(sensorData);
                    }
                } else if (type == SensorData.NTF_ECG) {
                    SensorData sensorData = sensorDatas[DATA_TYPE_ECG];
                    if (checkReadSamples(data, sensorData, 3, 0)) {
                        sendSensorData(sensorData);
                    }
                } else if (type == SensorData.NTF_BRTH) {
                    SensorData sensorData = sensorDatas[DATA_TYPE_BRTH];
                    if (checkReadSamples(data, sensorData, 3, 0)) {
                        sendSensorData(sensorData);
                    }
                } else if (type == SensorData.NTF_IMU) {
                    // One IMU packet carries both sensors, each frame's acceleration channels
                    // followed by its gyro channels, and each slot tracks the shared index on its
                    // own. Acc starts at byte 3 and gyro at byte 9, and each skips 6 bytes of the
                    // other sensor per frame; with three 16-bit channels acc reads bytes 3 to 8
                    // then 15 to 20, gyro 9 to 14 then 21 to 26.
                    SensorData sensorData = sensorDatas[DATA_TYPE_ACC];
                    if (checkReadSamples(data, sensorData, 3, 6)) {
                        sendSensorData(sensorData);
                    }

                    sensorData = sensorDatas[DATA_TYPE_GYRO];
                    if (checkReadSamples(data, sensorData, 9, 6)) {
                        sendSensorData(sensorData);
                    }
                } else if (type == SensorData.NTF_ACC_DATA) {
                    SensorData sensorData = sensorDatas[DATA_TYPE_ACC];
                    // Separate acc and gyro packets from initAcc and initGyro use a 1-byte index,
                    // so data starts at byte 2 with one float per channel.
                    if (checkReadSamples(data, sensorData, 1 + sensorData.packageIndexLength , 0)) {
                        sendSensorData(sensorData);
                    }
                } else if (type == SensorData.NTF_GYO_DATA) {
                    SensorData sensorData = sensorDatas[DATA_TYPE_GYRO];
                    if (checkReadSamples(data, sensorData, 1 + sensorData.packageIndexLength , 0)) {
                        sendSensorData(sensorData);
                    }
                }
            }
        };
    }

    /**
     * Returns the profile to its pre-init state after a disconnect; the SensorData slots are kept
     * and only cleared.
     */
    private void reset(){
        hasPackageControl = false;
        featureMap = 0;
        notifyDataFlag = 0;
        lastBatteryLevel = -1;

        filterMap.put("FILTER_50HZ", "ON");
        filterMap.put("FILTER_60HZ", "ON");
        filterMap.put("FILTER_HPF", "ON");
        filterMap.put("FILTER_LPF", "ON");

        notifyMap.put("NTF_EMG", "ON");
        notifyMap.put("NTF_EEG", "ON");
        notifyMap.put("NTF_ECG", "ON");
        notifyMap.put("NTF_IMU", "ON");
        notifyMap.put("NTF_BRTH", "ON");
        notifyMap.put("NTF_IMPEDANCE", "ON");

        clear();
    }

    /**
     * Empties buffers without dropping configuration: each configured slot runs its own clear, and
     * the impedance and saturation vectors are emptied, so new samples carry 0 for both until the
     * next impedance packet.
     */
    private void clear(){
        for (int index = 0; index < DATA_TYPE_COUNT; index++) {
            if(sensorDatas[index]!= null){
                sensorDatas[index].clear();
            }
        }

        impedanceData.clear();
        saturationData.clear();
    }

    /**
     * Reads four bytes little-endian as an IEEE 754 float; for example bytes 00 00 80 3F give
     * 1.0f.
     */
    private static float getFloat(byte[] b, int index) {
        int myInt = 0;
        myInt = myInt | ((b[index + 0] & 0xff) << 0);
        myInt = myInt | ((b[index + 1] & 0xff) << 8);
        myInt = myInt | ((b[index + 2] & 0xff) << 16);
        myInt = myInt | ((b[index + 3] & 0xff) << 24);
        return Float.intBitsToFloat(myInt);
    }

    /**
     * Unpacks a 16-bit value whose top 12 bits are a signed mantissa and whose low 4 bits are a
     * left-shift count. Example: 0x0123 gives 0x12 shifted by 3, which is 144; -14 (0xFFF2) gives
     * -1 shifted by 2, which is -4.
     */
    private static int transTrainData(int data) {
        int xout = data >> 4;    // Sign bit preserved
        int exp = data & 0xf;

        xout <<= exp;

        return xout;
    }

    /**
     * Compares a packet's index with the slot's last one and returns true when the package was
     * accepted and the counters moved on. Offset is where sample bytes start, chAddOffset is the
     * number of bytes to skip after each frame, and a negative chAddOffset skips decoding. Any
     * exception, such as one from a short packet, is logged and turns into false.
     */
    private boolean checkReadSamples(byte[] data, SensorData sensorData, int Offset, int chAddOffset) {
        int indexOffset = 1;

        SensorProfileDelegate _delegate = this.delegate;
        try {

            int maxPackageIndex = 0;
            int packageIndex = 0;
            // A 2-byte index is little-endian in bytes 1 and 2, otherwise it is byte 1 alone; the
            // maximum decides where the index wraps.
            if (sensorData.packageIndexLength == 2) {
                packageIndex = (data[indexOffset + 1] & 0xff) << 8 | (data[indexOffset] & 0xff);
                maxPackageIndex = 0xffff;
            } else {
                packageIndex = data[indexOffset] & 0xff;
                maxPackageIndex = 0xff;
            }
            indexOffset += sensorData.packageIndexLength;

            int newPackageIndex = packageIndex;
            int lastPackageIndex = sensorData.lastPackageIndex;

            // While both counters are still zero, packets are refused until index 0 or 1 arrives,
            // so a stream joined midway does not start by filling a large gap with lost samples.
            if (sensorData.lastPackageCounter == 0 && sensorData.lastPackageIndex == 0 && packageIndex > 1) {
                //try data pakcket again
                return false;
            }

            // A smaller index means the counter wrapped, and adding max+1 keeps the difference
            // right. Example with a 1-byte index: last 254 and new 1 give 257, so need is 3 and
            // two packages count as lost.
            if (packageIndex < lastPackageIndex) {
                packageIndex += maxPackageIndex + 1;
            } else if (packageIndex == lastPackageIndex) {
                //duplicate package, just ignore
                return false;
            }

            // Example: packageSampleCount 8, last index 5, counter 10 and new index 8 give need 3;
            // 16 lost samples are filled at frames 80 to 95, the counter becomes 12, and the real
            // package lands at frames 96 to 103 with counter 13.
            int needDataPackageCount =  packageIndex - lastPackageIndex;
            if (needDataPackageCount > 1) {
                //fill the lost package data

                int totalLostSampleCount = sensorData.packageSampleCount * (needDataPackageCount - 1);

                // The loss reaches the delegate as a pipe-separated message with MAC, type and
                // lost sample count.
                String lostLog = "MSG|LOST SAMPLE|MAC|" + sensorData.deviceMac + "|TYPE|" + sensorData.dataType + "|COUNT|" + totalLostSampleCount;
                if(_delegate!=null) {
                    try {
                        _delegate.onErrorCallback(SensorProfile.this, lostLog);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Gaps of 100 or more lost samples are reported but not filled, while the counter
                // still advances by the full gap, so later frame indices stay tied to the package
                // count.
                if (totalLostSampleCount < 100) {
                    readSamples(data, sensorData, 0, chAddOffset, totalLostSampleCount);
                }

                // Points lastPackageIndex at the package just before the current one, taking the
                // wrap at 0 into account; it is overwritten again below.
                if(newPackageIndex == 0){
                    sensorData.lastPackageIndex = maxPackageIndex;
                }
                else {
                    sensorData.lastPackageIndex = newPackageIndex - 1; //for timeoffset
                }

                // Advances the counter past the missed packages so the current package's frame
                // indices come after the gap.
                sensorData.lastPackageCounter += needDataPackageCount - 1;
            }

            // The impedance path passes -1 here to skip decoding.
            if(chAddOffset>=0) {
                readSamples(data, sensorData, Offset, chAddOffset, 0);
            }

            // The raw index from the packet, not the wrapped sum, is kept for the next comparison.
            sensorData.lastPackageIndex = newPackageIndex;
            sensorData.lastPackageCounter++;

            return true;

        } catch (Exception e) {
            Log.d(TAG, "error in process data" + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Appends decoded samples for each frame to the slot's per-channel buffer. With
     * totalLostSampleCount above zero it adds that many zero samples marked lost instead of
     * reading bytes. Frame indices continue from lastPackageCounter times packageSampleCount, and
     * timestamps are frame index times whole milliseconds per sample.
     */
    private void readSamples(byte[] data, SensorData sensorData, int Offset, int chAddOffset, int totalLostSampleCount) {
        int times = sensorData.packageSampleCount;
        // Integer division: 500 Hz gives 2 ms and 250 Hz gives 4 ms; a rate of 0 throws, which
        // checkReadSamples turns into false.
        int interval = 1000 / sensorData.sampleRate;

        if(totalLostSampleCount>0) {
            times = totalLostSampleCount;
        }

        // Scale from raw count to output unit; a K of 0 or less leaves data untouched, which is
        // how the float resolution keeps its decoded value.
        double K = sensorData.K; //one bit value for uV
        int frameIndex = sensorData.lastPackageCounter * sensorData.packageSampleCount;

        // The field references are read once, so an impedance packet replacing the vectors during
        // this call does not mix values from two packets.
        Vector<Float> _impedanceData = impedanceData;
        Vector<Float> _saturationData = saturationData;

        Vector<Vector<SensorData.Sample>> channelSamples = null;

        // A null buffer gets one empty vector per channel; otherwise the outer vector is cloned,
        // which copies only the outer list, so samples still go into the same per-channel vectors.
        if (sensorData.channelSamples == null) {
            channelSamples = new Vector<Vector<SensorData.Sample>>();
            for (int chIndex = 0; chIndex < sensorData.channelCount; chIndex++) {
                channelSamples.add(new Vector<SensorData.Sample>());
            }
        } else {
            channelSamples = (Vector<Vector<SensorData.Sample>>) sensorData.channelSamples.clone();
        }

        for (int i = 0; i < times; i++) {
            int cOffset = 0;
            for (int chIndex = 0; chIndex < sensorData.channelCount; chIndex++) {
                // Only channels whose bit is set in channelMask get a sample and consume bytes;
                // cOffset counts those, so with mask 0b101 channel 2 is read right after channel 0
                // and takes impedance entry 1.
                if ((sensorData.channelMask & (1 << chIndex)) != 0) {
                    Vector<SensorData.Sample> samples = channelSamples.elementAt(chIndex);

                    int impedanceIndex = cOffset;
                    float impedance = 0;
                    float saturation = 0;

                    // ECG channels take the impedance entry right after the EEG ones; with 8 EEG
                    // channels every ECG sample uses entry 8.
                    if(sensorData.dataType == SensorData.NTF_ECG){
                        impedanceIndex = sensorDatas[DATA_TYPE_EEG].channelCount;
                    }

                    // An index outside the vector leaves impedance and saturation at 0.
                    if((impedanceIndex >= 0 && impedanceIndex < _impedanceData.size())) {
                        impedance = _impedanceData.get(impedanceIndex);
                        saturation = _saturationData.get(impedanceIndex);
                    }

                    cOffset++;
                    SensorData.Sample dataItem = new SensorData.Sample();
                    dataItem.channelIndex = chIndex;
                    dataItem.sampleIndex = frameIndex;
                    dataItem.timeStampInMs = frameIndex * interval;

                    // Lost samples carry zeros and isLost, but still get the current impedance and
                    // saturation.
                    if(totalLostSampleCount>0) {
                        dataItem.rawData = 0;
                        dataItem.data = 0;
                        dataItem.isLost = true;

                        dataItem.impedance = impedance;
                        dataItem.saturation = saturation;

                    } else {
                        int rawData = 0;
                        // 8-bit values are unsigned with 128 as zero, so 0x80 is 0 and 0x00 is
                        // -128.
                        if (sensorData.resolutionBits == 8) {
                            rawData = (data[Offset] & 0xff) - 128;
                            Offset += 1;
                        } else if (sensorData.resolutionBits == 16) {
                            // 16-bit values are little-endian and signed; bytes FF FF give -1.
                            rawData = (data[Offset + 1] & 0xff) << 8 | (data[Offset] & 0xff);
                            Offset += 2;
                            rawData = (short)rawData;
                        } else if (sensorData.resolutionBits == 24) {
                            // 24-bit values are big-endian with 0x800000 as zero, so 80 00 00
                            // gives 0 and 00 00 00 gives -8388608.
                            rawData = (data[Offset + 0] & 0xff) << 16 | (data[Offset + 1] & 0xff) << 8 | (data[Offset + 2] & 0xff);
                            rawData = rawData - 0x800000;
                            Offset += 3;
                        } else if (sensorData.resolutionBits == 32) {
                            // 32-bit values are floats stored straight into data, leaving rawData
                            // at 0.
                            dataItem.data = getFloat(data, Offset);
                            Offset += 4;
                        } else if (sensorData.resolutionBits == 0) {
                            // Resolution 0 is the mantissa-and-shift form decoded by
                            // transTrainData, used by EMG after its function switch succeeds.
                            int value = (data[Offset + 1] & 0xff) << 8 | (data[Offset] & 0xff);
                            Offset += 2;
                            rawData = (short)value;
                            rawData = transTrainData(rawData);
                        }

                        // Example: rawData 1000 with K 0.5 gives 500.0.
                        float data2d = (float)(rawData * K);
                        dataItem.rawData = rawData;

                        if (K > 0.0) {
                            dataItem.data = data2d;
                        }
                        dataItem.isLost = false;

                        dataItem.impedance = impedance;
                        dataItem.saturation = saturation;
                    }
                    samples.add(dataItem);
                }
            }

            frameIndex++;

            // After each frame, chAddOffset bytes belonging to another sensor are skipped.
            Offset += chAddOffset;
        }

        // Stored back even when cloned, so the slot holds an outer vector with the new samples.
        sensorData.channelSamples = channelSamples;
    }

    /**
     * Delivers as many whole batches of minPackageSampleCount samples as the buffer holds and
     * keeps the remainder for the next packet; the sample count is read from channel 0 only.
     */
    private void sendSensorData(SensorData sensorData) {
        Vector<Vector<SensorData.Sample>> channelSamples = sensorData.channelSamples;
        int realSampleCount = 0;
        if (channelSamples.size() > 0) {
            realSampleCount = channelSamples.get(0).size();
        }

        // Below the minimum nothing is sent and the buffer keeps growing.
        if (realSampleCount < sensorData.minPackageSampleCount) {
            return;
        }
        if (channelSamples == null) {
            return;
        }


        int sampleFrameCount = realSampleCount / sensorData.minPackageSampleCount;
        int leftSampleCount = realSampleCount - sensorData.minPackageSampleCount * sampleFrameCount;

        // Example: 20 samples with a minimum of 8 give 2 whole frames and 4 left. Samples 16..19
        // are moved into new per-channel vectors and kept for the next call, so only the 16
        // samples of whole frames are delivered now.
        if (leftSampleCount > 0) {
            Vector<Vector<SensorData.Sample>> leftChannelSamples = new Vector<Vector<SensorData.Sample>>();
            for (int chIndex = 0; chIndex < sensorData.channelCount; chIndex++) {
                Vector<SensorData.Sample> samples = channelSamples.get(chIndex);
                Vector<SensorData.Sample> leftSamples = new Vector(samples.subList(sensorData.minPackageSampleCount * sampleFrameCount, realSampleCount));
                leftChannelSamples.add(leftSamples);
                // Trimming in place shortens the vectors that go out in the result, while the kept
                // tail lives only in the new vectors.
                samples.setSize(sensorData.minPackageSampleCount * sampleFrameCount);
            }
            sensorData.channelSamples = leftChannelSamples;
        } else {
            // On an exact multiple the buffer is released, and readSamples starts fresh vectors
            // next time.
            sensorData.channelSamples = null;
        }

        // The delegate gets a new SensorData carrying only the delivered samples and the
        // descriptive fields; counters, K and resolution stay in the slot.
        SensorData sensorDataResult = new SensorData();
        sensorDataResult.channelSamples = channelSamples;
        sensorDataResult.dataType = sensorData.dataType;
        sensorDataResult.deviceName = sensorData.deviceName;
        sensorDataResult.deviceMac = sensorData.deviceMac;
        sensorDataResult.sampleRate = sensorData.sampleRate;
        sensorDataResult.channelCount = sensorData.channelCount;
        sensorDataResult.minPackageSampleCount = sensorData.minPackageSampleCount;

        SensorProfileDelegate _delegate = this.delegate;
        if(_delegate != null) {
            try {
                _delegate.onSensorNotifyData(this, sensorDataResult);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true at once when already Connected or Ready; otherwise it returns whether
     * profile.connect reported GF_SUCCESS, and later state changes reach the delegate through
     * onStateChange.
     */
    public boolean connect(){
        if(profile.getState() != BLEDevice.State.Ready && profile.getState() != BLEDevice.State.Connected) {
            InternalProfile.GF_RET_CODE code = profile.connect(false);
            return (code == InternalProfile.GF_RET_CODE.GF_SUCCESS);
        }
        return true;
    }

    /**
     * No request is sent when the state is already Disconnected or Disconnecting.
     */
    public void disconnect(){
        if(profile.getState() != BLEDevice.State.Disconnected && profile.getState() != BLEDevice.State.Disconnecting) {
            profile.disconnect();
        }
    }

    /**
     * Needs Ready state, and a start while already streaming reports 1 without a request. Buffers
     * are cleared before the request, and the device's answer maps to 1 on code 0 and to -1
     * otherwise.
     */
    public void startDataNotification(Callback cb){
        if(profile.getState() != BLEDevice.State.Ready) {
            cb.gotResult(-1, "Please connect first");
            return;
        }

        if(profile.isDataTransfering){
            cb.gotResult(1, ""); //already started
            return;
        }

        clear();

        profile.startDataNotification(dataCallback, new InternalProfile.CommandResponseCallback() {
            @Override
            public void onSetCommandResponse(int errorCode) {
                if (errorCode == 0) {
                    cb.gotResult(1, "");
                } else {
                    cb.gotResult(-1, "startDataNotification fail: " + errorCode);
                }
            }
        });
    }

    /**
     * Mirrors startDataNotification: needs Ready, reports 1 if already stopped, and otherwise
     * reports the device's answer; buffered samples are kept.
     */
    public void stopDataNotification(Callback cb){
        if(profile.getState() != BLEDevice.State.Ready) {
            cb.gotResult(-1, "Please connect first");
            return ;
        }

        if(!profile.isDataTransfering){
            cb.gotResult(1, ""); //already stopped
            return;
        }

        profile.stopDataNotification(new InternalProfile.CommandResponseCallback() {
            @Override
            public void onSetCommandResponse(int errorCode) {
                if (errorCode == 0) {
                    cb.gotResult(1, "");
                } else {
                    cb.gotResult(-1, "stopDataNotification fail: " + errorCode);
                }
            }
        });
    }

    /**
     * Runs the full setup as nested callbacks: device info, then package control and the feature
     * map, then each supported sensor, then the final filter and notification write. Error codes
     * from the earlier steps are not checked; if the feature map read fails, featureMap keeps its
     * old value, 0 after construction or reset, and no sensor is set up.
     */
    public void initALL(final int inPackageSampleCount, final int timeoutInMS, Callback cb) {
        fetchDeviceInfo(false, timeoutInMS, new Callback() {
            @Override
            public void gotResult(int errorCode, String errorMsg) {

                // hasPackageControl is set on any response, whatever its error code.
                profile.setPackageControl(true, new InternalProfile.CommandResponseCallback(){
                    @Override
                    public void onSetCommandResponse(int errorCode) {
                        hasPackageControl = true;
                    }
                }, timeoutInMS);

                initDataTransfer(true, timeoutInMS, new Callback(){
                    @Override
                    public void gotResult(int errorCode, String errorMsg) {
                        // Each bit is ORed in before its init is sent and the init callbacks are
                        // empty, so the final flag includes a sensor even if its configuration
                        // later fails.
                        if(hasEMG()) {
                            notifyDataFlag |= InternalProfile.DataNotifFlags.DNF_EMG_RAW;
                            initEMG(inPackageSampleCount, timeoutInMS, new Callback() {
                                @Override
                                public void gotResult(int errorCode, String errorMsg) {
                                }
                            });
                        }

                        if(hasEEG()) {
                            notifyDataFlag |= InternalProfile.DataNotifFlags.DNF_EEG;
                            initEEG(inPackageSampleCount, timeoutInMS, new Callback() {
                                @Override
                                public void gotResult(int errorCode, String errorMsg) {
                                }
                            });
                        }

                        if(hasECG()) {
                            notifyDataFlag |= InternalProfile.DataNotifFlags.DNF_ECG;
                            initECG(inPackageSampleCount, timeoutInMS, new Callback() {
                                @Override
                                public void gotResult(int errorCode, String errorMsg) {
                                }
                            });
                        }

                        // A device with the combined IMU feature gets one IMU setup; separate acc
                        // and gyro setups are used only without it.
                        if(hasIMU()) {
                            notifyDataFlag |= InternalProfile.DataNotifFlags.DNF_IMU;
                            initIMU(inPackageSampleCount, timeoutInMS, new Callback() {
                                @Override
                                public void gotResult(int errorCode, String errorMsg) {
                                }
                            });
                        } else {
                            if(hasAcc()) {
                                notifyDataFlag |= InternalProfile.DataNotifFlags.DNF_ACCELERATE;
                                initAcc(inPackageSampleCount, timeoutInMS, new Callback() {
                                    @Override
                                    public void gotResult(int errorCode, String errorMsg) {
                                    }
                                });
                            }

                            if(hasGyro()) {
                                notifyDataFlag |= InternalProfile.DataNotifFlags.DNF_GYROSCOPE;
                                initGyro(inPackageSampleCount, timeoutInMS, new Callback() {
                                    @Override
                                    public void gotResult(int errorCode, String errorMsg) {
                                    }
                                });
                            }
                        }

                        if (hasBrth()) {
                            notifyDataFlag |= InternalProfile.DataNotifFlags.DNF_BRTH;
                            initBRTH(inPackageSampleCount, timeoutInMS, new Callback() {
                                @Override
                                public void gotResult(int errorCode, String errorMsg) {
                                }
                            });
                        }

                        // Sent right after the sensor requests are issued, without waiting for
                        // their answers, so whether those come first depends on how the profile
                        // orders commands. On success errorCode is the flag itself, so a flag of 0
                        // is reported as failure.
                        initDataTransfer(false, timeoutInMS, new Callback(){
                            @Override
                            public void gotResult(int errorCode, String errorMsg) {
                                if(errorCode > 0){
                                    cb.gotResult(1, "");
                                } else {
                                    cb.gotResult(-1, "INITALL fail");
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Sets up the impedance slot locally without any device command; channel count and mask are
     * filled in by each impedance packet, and the 1 Hz rate gives 1000 ms steps between packets.
     */
    public void initImpedance(int inPackageSampleCount, int timeoutInMS, Callback cb) {

        if (!hasImpedance()) {
            cb.gotResult(-1, "impedance not support");
            return;
        }

        SensorData data = new SensorData();
        data.deviceMac = deviceMac;
        data.dataType = SensorData.NTF_IMPEDANCE;
        data.sampleRate = 1;
        data.resolutionBits = 0;
        data.channelCount = 0;
        data.channelMask = 0;
        data.minPackageSampleCount = inPackageSampleCount;
        data.packageSampleCount = 1;
        data.K = 1.0;
        data.clear();

        sensorDatas[DATA_TYPE_IMPEDANCE] = data;
        notifyDataFlag |= InternalProfile.DataNotifFlags.DNF_IMPEDANCE;
        cb.gotResult(1, "");
    }

    /**
     * Uses only the channel mask from the reported EMG config; rate, channel count and samples per
     * package are fixed at 500, 8 and 8. It then writes the config and a function switch, and
     * resolution and index length follow from whether the switch succeeds. Once the config read
     * succeeded, the callback gets the channel count even if the later writes failed.
     */
    public void initEMG(final int inPackageSampleCount, final int timeoutInMS, final Callback cb) {
        if (!hasEMG()) {
            cb.gotResult(-1, "emg not support");
            return;
        }

        profile.getEmgRawDataConfig(new InternalProfile.CommandResponseCallback() {
            @Override
            public void onGetEmgRawDataConfig(int errorCode, int sampleRate, int channelMask, int packageSampleCount, int resolutionBits){
                if (errorCode == 0) {
                    Log.d(TAG, "Device State: get  EMG Config succeeded");

                    SensorData data = new SensorData();
                    data.deviceMac = deviceMac;
                    data.dataType = SensorData.NTF_EMG_ADC_DATA;
                    data.sampleRate = 500;
                    data.channelCount = 8;
                    data.channelMask = channelMask;
                    data.minPackageSampleCount = inPackageSampleCount;
                    data.packageSampleCount = 8;
                    data.K = 0.476837215046550631149609085308;
                    data.clear();

                    sensorDatas[DATA_TYPE_EMG] = data;
                    notifyDataFlag |= InternalProfile.DataNotifFlags.DNF_EMG_RAW;

                    _deviceInfo.EMGChannelCount = sensorDatas[DATA_TYPE_EMG].channelCount;

                    profile.setEmgRawDataConfig(500, 255, 128, 8, new InternalProfile.CommandResponseCallback() {
                        @Override
                        public void onSetCommandResponse(int errorCode) {
                            // The mask and rate are forced only when the write succeeded;
                            // otherwise the mask from the read stays.
                            if (errorCode == 0) {
                                sensorDatas[DATA_TYPE_EMG].channelMask = 255;
                                sensorDatas[DATA_TYPE_EMG].sampleRate = 500;
                            }

                            profile.setFunctionSwitch(0x02, new InternalProfile.CommandResponseCallback() {
                                @Override
                                public void onSetCommandResponse(int errorCode) {
                                    // With the switch accepted, packets use a 2-byte index and 8
                                    // two-byte samples of the transTrainData form; otherwise a
                                    // 1-byte index and 16 8-bit samples per package.
                                    if (errorCode == 0) {
                                        sensorDatas[DATA_TYPE_EMG].packageIndexLength = 2;
                                        sensorDatas[DATA_TYPE_EMG].packageSampleCount = 8;
                                        sensorDatas[DATA_TYPE_EMG].resolutionBits = 0; //16bit
                                    } else {
                                        sensorDatas[DATA_TYPE_EMG].packageIndexLength = 1;
                                        sensorDatas[DATA_TYPE_EMG].packageSampleCount = 16;
                                        sensorDatas[DATA_TYPE_EMG].resolutionBits = 8; //8bit
                                    }
                                    cb.gotResult(sensorDatas[DATA_TYPE_EMG].channelCount, "");

                                }
                            }, timeoutInMS);
                        }
                    }, timeoutInMS);
                } else {
                    Log.d(TAG, "Device State: get  EMG Config failed, resp code: " + errorCode);
                    cb.gotResult(-1, "get  EMG Config failed, resp code: " + errorCode);
                }
            }
        }, timeoutInMS);
    }

    /**
     * Builds the EEG slot from the device's reported rate, resolution, mask, package size and
     * scale, then takes the channel count from the capability query. The notification bit and
     * EEGChannelCount are set only when both answers succeed, and the callback gets the channel
     * count or -1.
     */
    public void initEEG(final int inPackageSampleCount, final int timeoutInMS, final Callback cb) {
        if (!hasEEG()) {
            cb.gotResult(-1, "eeg not support");
            return;
        }

        profile.getEegDataConfig(new InternalProfile.CommandResponseCallback() {
            @Override
            public void onGetEegDataConfig(int errorCode, int sampleRate, long channelMask, int packageSampleCount, int resolutionBits, double microVoltConversionK){
                if (errorCode == 0) {
                    Log.d(TAG, "Device State: get  EEG Config succeeded");
                    SensorData data = new SensorData();
                    data.deviceMac = deviceMac;
                    data.dataType = SensorData.NTF_EEG;
                    data.sampleRate = sampleRate;
                    data.resolutionBits = resolutionBits;
                    data.channelMask = channelMask;
                    data.minPackageSampleCount = inPackageSampleCount;
                    data.packageSampleCount = packageSampleCount;
                    data.K = microVoltConversionK;
                    data.clear();

                    sensorDatas[DATA_TYPE_EEG] = data;

                    profile.getEegDataCap(new InternalProfile.CommandResponseCallback() {
                        @Override
                        public void onGetEegDataCap(int errorCode, int[] supportedSampleRates, int _maxChannelCount, int maxPackageSampleCount, int[] supportedResolutionBits){
                            if (errorCode == 0) {
                                Log.d(TAG, "Device State: get  EEG Cap succeeded");
                                sensorDatas[DATA_TYPE_EEG].channelCount = _maxChannelCount;
                                notifyDataFlag |= InternalProfile.DataNotifFlags.DNF_EEG;
                                _deviceInfo.EEGChannelCount = sensorDatas[DATA_TYPE_EEG].channelCount;
                                cb.gotResult(sensorDatas[DATA_TYPE_EEG].channelCount, "");
                            } else {
                                Log.d(TAG, "Device State: get  EEG Cap failed, resp code: " + errorCode);
                                cb.gotResult(-1,  "get  EEG Cap failed, resp code: " + errorCode);
                            }
                        }
                    }, timeoutInMS);
                } else {
                    Log.d(TAG, "Device State: get  EEG Config failed, resp code: " + errorCode);
                    cb.gotResult(-1,  "get  EEG Config failed, resp code: " + errorCode);
                }
            }
        }, timeoutInMS);
    }

    /**
     * Same two-step read as initEEG, for the ECG slot; the bit and ECGChannelCount are set only
     * after the capability answer succeeds.
     */
    public void initECG(final int inPackageSampleCount, final int timeoutInMS, final Callback cb) {
        if (!hasECG()) {
            cb.gotResult(-1, "ecg not support");
            return;
        }
        profile.getEcgDataConfig(new InternalProfile.CommandResponseCallback() {
            @Override
            public void onGetEcgDataConfig(int errorCode, int sampleRate, int channelMask, int packageSampleCount, int resolutionBits, double microVoltConversionK){
                if (errorCode == 0) {
                    Log.d(TAG, "Device State: get  ECG Config succeeded");

                    SensorData data = new SensorData();
                    data.dataType = SensorData.NTF_ECG;
                    data.deviceMac = deviceMac;
                    data.sampleRate = sampleRate;
                    data.resolutionBits = resolutionBits;
                    data.channelMask = channelMask;
                    data.minPackageSampleCount = inPackageSampleCount;
                    data.packageSampleCount = packageSampleCount;
                    data.K = microVoltConversionK;
                    data.clear();

                    sensorDatas[DATA_TYPE_ECG] = data;
                    profile.getEcgDataCap(new InternalProfile.CommandResponseCallback() {
                        @Override
                        public void onGetEcgDataCap(int errorCode, int[] supportedSampleRates, int _maxChannelCount, int maxPackageSampleCount, int[] supportedResolutionBits){
                            if (errorCode == 0) {
                                Log.d(TAG, "Device State: get  ECG Cap succeeded");
                                sensorDatas[DATA_TYPE_ECG].channelCount = _maxChannelCount;
                                _deviceInfo.ECGChannelCount = sensorDatas[DATA_TYPE_ECG].channelCount;
                                notifyDataFlag |= InternalProfile.DataNotifFlags.DNF_ECG;
                                cb.gotResult(sensorDatas[DATA_TYPE_ECG].channelCount, "");
                            } else {
                                Log.d(TAG, "Device State: get  ECG Cap failed, resp code: " + errorCode);
                                cb.gotResult(-1,  "get  ECG Cap failed, resp code: " + errorCode);
                            }
                        }
                    }, timeoutInMS);
                } else {
                    Log.d(TAG, "Device State: get ECG Config failed, resp code: " + errorCode);
                    cb.gotResult(-1,  "get  ECG Cap Config, resp code: " + errorCode);
                }
            }
        }, timeoutInMS);
    }

    /**
     * Local setup with fixed values: 50 Hz, three 32-bit float channels and one sample per package
     * with a 1-byte index. A K of 0 keeps the decoded float as data.
     */
    public void initAcc(int inPackageSampleCount, final int timeoutInMS, Callback cb) {

        if (!hasAcc()) {
            cb.gotResult(-1, "Acc not support");
            return;
        }

        SensorData data = new SensorData();
        data.deviceMac = deviceMac;
        data.dataType = SensorData.NTF_ACC_DATA;
        data.sampleRate = 50;
        data.resolutionBits = 32;
        data.channelMask = 255;
        data.channelCount = 3;
        data.minPackageSampleCount = inPackageSampleCount;
        data.packageSampleCount = 1;
        data.packageIndexLength = 1;
        data.K = 0.0;
        data.clear();

        sensorDatas[DATA_TYPE_ACC] = data;
        notifyDataFlag |= InternalProfile.DataNotifFlags.DNF_ACCELERATE;
        _deviceInfo.AccChannelCount = data.channelCount;
        cb.gotResult(data.channelCount, "");
    }

    /**
     * Same fixed setup as initAcc, for the gyro slot.
     */
    public void initGyro(int inPackageSampleCount, final int timeoutInMS, Callback cb) {

        if (!hasGyro()) {
            cb.gotResult(-1,"Gyro not support");
            return;
        }

        SensorData data = new SensorData();
        data.deviceMac = deviceMac;
        data.dataType = SensorData.NTF_GYO_DATA;
        data.sampleRate = 50;
        data.resolutionBits = 32;
        data.channelMask = 255;
        data.channelCount = 3;
        data.minPackageSampleCount = inPackageSampleCount;
        data.packageSampleCount = 1;
        data.packageIndexLength = 1;
        data.K = 0.0;
        data.clear();

        sensorDatas[DATA_TYPE_GYRO] = data;
        notifyDataFlag |= InternalProfile.DataNotifFlags.DNF_GYROSCOPE;
        _deviceInfo.GyroChannelCount = data.channelCount;
        cb.gotResult(data.channelCount, "");
    }

    /**
     * One config read fills both the acc and gyro slots with 16-bit samples at the same rate,
     * channel count and package size, each with its own scale; both are fed from NTF_IMU packets.
     */
    public void initIMU(final int inPackageSampleCount, final int timeoutInMS, final Callback cb) {
        if (!hasIMU()) {
            cb.gotResult(-1, "IMU not support");
            return;
        }
        profile.getImuDataConfig(new InternalProfile.CommandResponseCallback() {
            @Override
            public void onGetImuDataConfig(int errorCode, int sampleRate, int channelCount, int packageSampleCount, double accK, double gyroK){
                if (errorCode == 0) {
                    Log.d(TAG, "Device State: get  IMU Config succeeded");
                    SensorData data = new SensorData();
                    data.deviceMac = deviceMac;
                    data.dataType = SensorData.NTF_ACC_DATA;
                    data.sampleRate = sampleRate;
                    data.resolutionBits = 16;
                    data.channelMask = 255;
                    data.channelCount = channelCount;
                    data.minPackageSampleCount = inPackageSampleCount;
                    data.packageSampleCount = packageSampleCount;
                    data.K = accK;
                    data.clear();

                    sensorDatas[DATA_TYPE_ACC] = data;

                    data = new SensorData();
                    data.deviceMac = deviceMac;
                    data.dataType = SensorData.NTF_GYO_DATA;
                    data.sampleRate = sampleRate;
                    data.resolutionBits = 16;
                    data.channelMask = 255;
                    data.channelCount = channelCount;
                    data.minPackageSampleCount = inPackageSampleCount;
                    data.packageSampleCount = packageSampleCount;
                    data.K = gyroK;
                    data.clear();

                    sensorDatas[DATA_TYPE_GYRO] = data;

                    notifyDataFlag |= InternalProfile.DataNotifFlags.DNF_IMU;
                    _deviceInfo.AccChannelCount = _deviceInfo.GyroChannelCount = channelCount;

                    cb.gotResult(channelCount, "");
                } else {
                    Log.d(TAG, "Device State: get  IMU Config failed, resp code: " + errorCode);
                    cb.gotResult(-1,  "get  IMU Config, resp code: " + errorCode);
                }
            }
        }, timeoutInMS);
    }


    /**
     * Breath slot built from the reported config, with the channel count fixed at 1; success
     * reports 1 rather than the count.
     */
    public void initBRTH(int inPackageSampleCount, final int timeoutInMS, final Callback cb) {
        if (!hasBrth()) {
            cb.gotResult(-1, "Brth not support");
            return;
        }

        profile.getBrthDataConfig(new InternalProfile.CommandResponseCallback() {
            @Override
            public void onGetBrthDataConfig(int errorCode, int sampleRate, long channelMask, int packageSampleCount, int resolutionBits, double microVoltConversionK){

                if (errorCode == 0) {
                    Log.d(TAG, "Device State: get  Brth Config succeeded");
                    SensorData data = new SensorData();
                    data.deviceMac = deviceMac;
                    data.dataType = SensorData.NTF_BRTH;
                    data.sampleRate = sampleRate;
                    data.resolutionBits = resolutionBits;
                    data.channelMask = channelMask;
                    data.channelCount = 1;
                    data.minPackageSampleCount = inPackageSampleCount;
                    data.packageSampleCount = packageSampleCount;
                    data.K = microVoltConversionK;
                    data.clear();

                    sensorDatas[DATA_TYPE_BRTH] = data;

                    notifyDataFlag |= InternalProfile.DataNotifFlags.DNF_BRTH;
                    _deviceInfo.BRTHChannelCount = sensorDatas[DATA_TYPE_BRTH].channelCount;
                    cb.gotResult(1, "");
                } else {
                    Log.d(TAG, "Device State: get  Brth Config failed, resp code: " + errorCode);
                    cb.gotResult(-1,  "get  Brth Config, resp code: " + errorCode);
                }
            }
        }, timeoutInMS);
    }

    /**
     * Example: with the EEG and ECG bits set and NTF_ECG "OFF", only the EEG bit is returned;
     * notifyDataFlag itself is not changed.
     */
    private int getFinalNotifyFlag(){
        int flag = notifyDataFlag;
        if(notifyMap.get("NTF_EMG").equals("OFF")){
            flag = flag & ~InternalProfile.DataNotifFlags.DNF_EMG_RAW;
        }
        if(notifyMap.get("NTF_EEG").equals("OFF")){
            flag = flag & ~InternalProfile.DataNotifFlags.DNF_EEG;
        }
        if(notifyMap.get("NTF_ECG").equals("OFF")){
            flag = flag & ~InternalProfile.DataNotifFlags.DNF_ECG;
        }
        if(notifyMap.get("NTF_IMU").equals("OFF")){
            flag = flag & ~InternalProfile.DataNotifFlags.DNF_IMU;
        }
        if(notifyMap.get("NTF_BRTH").equals("OFF")){
            flag = flag & ~InternalProfile.DataNotifFlags.DNF_BRTH;
        }
        if(notifyMap.get("NTF_IMPEDANCE").equals("OFF")){
            flag = flag & ~InternalProfile.DataNotifFlags.DNF_IMPEDANCE;
        }
        return flag;
    }

    /**
     * With isGetFeature it reads the feature map, sets up impedance if supported, then reads the
     * filter word into filterMap and reports featureMap. Without it, it writes filterMap to the
     * device, ignoring the answer, then writes the masked notification flag and reports that flag
     * or -1.
     */
    public void initDataTransfer(boolean isGetFeature, final int timeoutInMS, final Callback cb){
        if(isGetFeature){
            profile.getFeatureMap(new InternalProfile.CommandResponseCallback() {
                public void onGetFeatureMap(int errorCode, int _featureMap) {
                    if (errorCode == 0) {
                        Log.d(TAG, "Device State: getFeatureMap succeeded");

                        featureMap = _featureMap;
                        // initImpedance runs synchronously with a minimum batch of 1, so each
                        // impedance packet is delivered on its own.
                        if(hasImpedance()) {
                            initImpedance(1, timeoutInMS, new Callback() {
                                @Override
                                public void gotResult(int errorCode, String errorMsg) {
                                }
                            });
                        }

                        profile.getFilter(new InternalProfile.CommandResponseCallback() {
                            public void onGetFilter(int errorCode, int sw) {
                                if (errorCode == 0) {
                                    // Reading the filters here means the later setFilter write in
                                    // initALL sends back the device's own settings.
                                    setFilterSwitch(sw);
                                    cb.gotResult(featureMap, "");
                                } else {
                                    Log.d(TAG, "Device State: getFilter failed, resp code: " + errorCode);
                                    cb.gotResult(-1, "getFilter failed, resp code: " + errorCode);
                                }
                            }
                        }, timeoutInMS);
                    } else {
                        Log.d(TAG, "Device State: getFeatureMap failed, resp code: " + errorCode);
                        cb.gotResult(-1, "getFeatureMap failed, resp code: " + errorCode);
                    }
                }
            }, timeoutInMS);
        }else{
            int sw = getFilterSwitch();
            profile.setFilter(sw, new InternalProfile.CommandResponseCallback() {
                public void onSetCommandResponse(int errorCode) {
                }
            }, timeoutInMS);

            final int flag = getFinalNotifyFlag();

            profile.setDataNotifSwitch(flag, new InternalProfile.CommandResponseCallback() {
                @Override
                public void onSetCommandResponse(int errorCode) {
                    if (errorCode == 0) {
                        Log.d(TAG, "Device State: Set Data Switch succeeded");
                        cb.gotResult(flag, "");
                    }
                    else {
                        Log.d(TAG, "Device State: Set Data Switch failed, resp code: " + errorCode);
                        cb.gotResult(-1,  "Set Data Switch failed, resp code: " + errorCode);
                    }
                }
            }, timeoutInMS);
        }
    }

    /**
     * Reports the lowest level seen since construction or reset, so a rising reading does not
     * raise the result. Example: readings 80, 85 and 78 give 80, 80 and 78.
     */
    public void getBatteryLevel(final int timeoutInMS, final Callback cb){

        profile.getBatteryLevel(new InternalProfile.CommandResponseCallback() {
            @Override
            public void onGetBatteryLevel(int errorCode, int batteryLevel) {
                if(errorCode == 0) {
                    // A stored level of 0 or below counts as no reading, so the first answer after
                    // reset is taken as is.
                    if (lastBatteryLevel <= 0)
                        lastBatteryLevel = batteryLevel;
                    else if (batteryLevel < lastBatteryLevel)
                        lastBatteryLevel = batteryLevel;

                    cb.gotResult(lastBatteryLevel, "");
                } else {
                    cb.gotResult(-1, "get BatteryLevel fail:" + errorCode);
                }
            }
        }, timeoutInMS);
    }

    /**
     * With onlyMTU, only the MTU is read and its answer drives the callback. Otherwise name,
     * model, hardware and firmware requests follow, each filling its field on success, and only
     * the firmware answer calls back, so errors from the other four reads are not reported.
     */
    public void fetchDeviceInfo(final boolean onlyMTU, final int timeoutInMS, final Callback cb){
        profile.getBLEMtuInfo(new InternalProfile.CommandResponseCallback() {
            public void onGetBLEMtuInfo(int errorCode, int isMTUFine, int MTUSize) {
                if(errorCode == 0){
                    _deviceInfo.MTUSize = MTUSize;
                    // A reported value of 0 is stored as true.
                    _deviceInfo.isMTUFine = isMTUFine == 0;
                    if(onlyMTU){
                        cb.gotResult(MTUSize, "");
                    }
                } else if(onlyMTU) {
                    cb.gotResult(-1, "only mtu got error: " + errorCode);
                }
            }
        }, timeoutInMS);

        if(onlyMTU){
            return;
        }

        profile.getDeviceName(new InternalProfile.CommandResponseCallback() {
            public void onGetDeviceName(int errorCode,  String deviceName) {
                if(errorCode == 0) {
                    _deviceInfo.deviceName = deviceName;
                }
            }
        }, timeoutInMS);

        profile.getModelName(new InternalProfile.CommandResponseCallback() {
            public void onGetModelName(int errorCode,  String modelName) {
                if(errorCode == 0) {
                    _deviceInfo.modelName = modelName;
                }
            }
        }, timeoutInMS);

        profile.getHardwareVersion(new InternalProfile.CommandResponseCallback() {
            public void onGetHardwareVersion(int errorCode, String hardwareType, String hardwareVersion) {
                if(errorCode == 0) {
                    _deviceInfo.hardwareVersion = hardwareVersion;
                }
            }
        }, timeoutInMS);

        profile.getControllerFirmwareVersion(new InternalProfile.CommandResponseCallback() {
            public void onGetControllerFirmwareVersion(int errorCode, String firmwareVersion) {
                if(errorCode == 0) {
                    _deviceInfo.firmwareVersion = firmwareVersion;
                    cb.gotResult(1, "");
                } else {
                    cb.gotResult(-1, "get getDeviceInfo fail:" + errorCode);
                }
            }
        }, timeoutInMS);
    }

    /**
     * Name of the profile's state enum constant, such as "Ready".
     */
    public String getDeviceStateString(){
        return profile.getState().name();
    }

    public BLEDevice.State getDeviceState(){
        return profile.getState();
    }

    /**
     * Bits 1, 2, 4 and 8 map to 50 Hz, 60 Hz, high-pass and low-pass; for example 5 turns 50 Hz
     * and high-pass on and the other two off.
     */
    private void setFilterSwitch(int sw){
        filterMap.put("FILTER_50HZ", (sw&1)>0?"ON":"OFF");
        filterMap.put("FILTER_60HZ", (sw&2)>0?"ON":"OFF");
        filterMap.put("FILTER_HPF", (sw&4)>0?"ON":"OFF");
        filterMap.put("FILTER_LPF", (sw&8)>0?"ON":"OFF");
    }

    /**
     * Inverse of setFilterSwitch: a filterMap with 50 Hz and high-pass "ON" and the others "OFF"
     * gives 5.
     */
    private int getFilterSwitch(){
        int sw = 0;
        if(filterMap.get("FILTER_50HZ").equals("ON")){
            sw |= 1;
        }
        if(filterMap.get("FILTER_60HZ").equals("ON")){
            sw |= (1 << 1);
        }
        if(filterMap.get("FILTER_HPF").equals("ON")){
            sw |= (1 << 2);
        }
        if(filterMap.get("FILTER_LPF").equals("ON")){
            sw |= (1 << 3);
        }
        return sw;
    }

    /**
     * Accepts the four filter keys and six notification keys with exact "ON" or "OFF" values;
     * anything else, lowercase included, reports -1 with "Error: Not supported". Success reports 0
     * and "OK".
     */
    public void setParam(String param_key, String param_value, final int timeoutInMS, final Callback cb) {
        String result = "Error: Not supported";

        if (profile.getState() != BLEDevice.State.Ready) {
            result = "Error: Please connect first";
            cb.gotResult(-1, result);
            return ;
        }

        if((param_key.equals("FILTER_50HZ")||param_key.equals("FILTER_60HZ")||param_key.equals("FILTER_HPF")||param_key.equals("FILTER_LPF"))&&
                (param_value.equals("ON")||param_value.equals("OFF"))) {
            // Filter changes need hasInit, while notification switches do not.
            if(!hasInit()){
                result = "Error: Please init first";
                cb.gotResult(-1, result);
                return;
            }
            // filterMap keeps the new value even if the device then rejects the write.
            filterMap.put(param_key, param_value);

            int sw = getFilterSwitch();

            profile.setFilter(sw, new InternalProfile.CommandResponseCallback() {
                public void onSetCommandResponse(int errorCode) {
                    if(errorCode == 0){
                        cb.gotResult(0, "OK");
                    } else {
                        cb.gotResult(-1, "ERROR: setFilter fail:" + errorCode);
                    }
                }
            }, timeoutInMS);
        }else if((param_key.equals("NTF_EMG")||param_key.equals("NTF_EEG")||param_key.equals("NTF_ECG")||
                param_key.equals("NTF_IMU")||param_key.equals("NTF_BRTH")||param_key.equals("NTF_IMPEDANCE"))&&
                (param_value.equals("ON")||param_value.equals("OFF"))) {
            // notifyMap keeps the new value even when the device rejects the write, and a failure
            // reports the device's error code rather than -1.
            notifyMap.put(param_key, param_value);
            final int flag = getFinalNotifyFlag();
            profile.setDataNotifSwitch(flag, new InternalProfile.CommandResponseCallback() {
                @Override
                public void onSetCommandResponse(int errorCode) {
                    if (errorCode == 0) {
                        Log.d(TAG, "Device State: Set Data Switch succeeded");
                        cb.gotResult(0, "OK");
                    } else {
                        Log.d(TAG, "Device State: Set Data Switch failed, resp code: " + errorCode);
                        cb.gotResult(errorCode, "Error: set notify: " + errorCode);
                    }
                }
            }, timeoutInMS);
        }else {
            cb.gotResult(-1, result);
        }
    }
}
