/*
 * Holds a device's stream settings, package counters and per-channel buffers of Sample records;
 * clear() zeroes the counters and drops the buffers but keeps the settings.
 */
package com.telrezo;

import java.util.Vector;

public class SensorData {

    public static final int NTF_ACC_DATA = 1;
    public static final int NTF_GYO_DATA = 2;
    public static final int NTF_EMG_ADC_DATA = 8;
    public static final int NTF_EEG = 0x10;
    public static final int NTF_ECG = 0x11;
    public static final int NTF_IMPEDANCE = 0x12;
    public static final int NTF_IMU = 0x13;
    public static final int NTF_ADS = 0x14;
    public static final int NTF_BRTH = 0x15;

    /**
     * One reading per entry, with its sample and channel position, raw and converted values, a
     * millisecond timestamp and a lost flag.
     */
    public static class Sample {
        public float data;
        public float impedance;
        public float saturation;
        public int sampleIndex;
        public int channelIndex;
        public int rawData;
        public int timeStampInMs;
        public boolean isLost;
    }

    public int lastPackageCounter;
    public int lastPackageIndex;
    /**
     * clear() leaves this default of 2 unchanged.
     */
    public int packageIndexLength = 2;

    public String deviceName;
    public String deviceMac;
    public int sampleRate;
    public int packageSampleCount;
    public int minPackageSampleCount;
    public int resolutionBits;
    public double K;
    public int dataType;
    public int channelCount;

    public long channelMask;

    /**
     * Volatile, so another thread reading this field sees the latest assigned reference; clear()
     * sets it to null, so readers must check for null.
     */
    public volatile Vector<Vector<Sample>> channelSamples;

    public void clear() {
        lastPackageCounter = 0;
        lastPackageIndex = 0;
        channelSamples = null;
    }


}
