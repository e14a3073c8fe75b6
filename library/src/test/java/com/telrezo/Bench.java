/*
 * Shared helpers for the library tests. sensor() must run first in each test: it clears the static
 * instance fields of SensorController and InternalScaner by reflection, sets the context and makes
 * a SensorStandIn advertise. connect() then scans, looks the sensor up and waits for Ready. Answer
 * and Delegate record what callbacks deliver on other threads so the test thread can read it.
 */
package com.telrezo;

import static org.junit.Assert.assertTrue;

import com.telrezo.stubs.SensorStandIn;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The tests' set-up: a fresh library and sensor stand-in per test, and waiting for answers that
 * come on other threads.
 */
final class Bench {
    static final String MAC = "C0:00:00:00:00:01";

    /** The result that a SensorProfile.Callback got. */
    static final class Answer implements SensorProfile.Callback {
        /**
         * Released once by gotResult; answer() waits on it, which also makes code and msg written
         * before it visible.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        volatile int code;
        volatile String msg;

        @Override
        public void gotResult(int errorCode, String errorMsg) {
            code = errorCode;
            msg = errorMsg;
            done.countDown();
        }
    }

    /** What a SensorProfile's delegate heard. */
    static final class Delegate implements SensorProfile.SensorProfileDelegate {
        final List<BLEDevice.State> states = new CopyOnWriteArrayList<>();
        final List<String> errors = new CopyOnWriteArrayList<>();
        final List<SensorData> data = new CopyOnWriteArrayList<>();

        @Override
        public void onErrorCallback(SensorProfile profile, String errorMsg) {
            errors.add(errorMsg);
        }

        @Override
        public void onStateChange(SensorProfile profile, BLEDevice.State newState) {
            states.add(newState);
        }

        @Override
        public void onSensorNotifyData(SensorProfile profile, SensorData sensorData) {
            data.add(sensorData);
        }
    }

    /** Runs a call and waits for the result that its callback gets. */
    static Answer answer(Consumer<SensorProfile.Callback> call) throws InterruptedException {
        Answer answer = new Answer();
        call.accept(answer);
        // Fails after 5 s without a result instead of hanging.
        assertTrue("no answer", answer.done.await(5, TimeUnit.SECONDS));
        return answer;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Starts the library afresh, as a new app would, and has a sensor with these features advertise. */
    static SensorStandIn sensor(int featureMap) throws Exception {
        // Both singletons keep state across tests in one JVM; nulling their static instance field
        // drops whatever an earlier test built.
        for (Class<?> singleton : new Class<?>[]{SensorController.class, InternalScaner.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        BluetoothService.GlobalContext = RuntimeEnvironment.getApplication();
        SensorStandIn sensor = new SensorStandIn(MAC, "Telrezo", -50);
        sensor.featureMap = featureMap;
        sensor.advertise();
        return sensor;
    }

    /** Scans, connects the sensor's profile and waits for Ready. */
    static SensorProfile connect(Delegate delegate) throws InterruptedException {
        SensorController controller = SensorController.getInstance();
        // stopScan ends the scan at once rather than after 6000 ms, before getSensor looks the
        // sensor up by MAC.
        controller.startScan(6000);
        controller.stopScan();
        SensorProfile profile = controller.getSensor(MAC);
        // Set before connect so it hears every state from Connecting on.
        profile.delegate = delegate;
        assertTrue(profile.connect());
        waitFor(() -> profile.getDeviceState() == BLEDevice.State.Ready);
        return profile;
    }

    /** Samples of the given width in bits, big-endian for 24 bits and little-endian otherwise. */
    static byte[] samples(int bits, int... values) {
        int width = bits == 0 ? 2 : bits / 8;
        byte[] bytes = new byte[values.length * width];
        for (int i = 0; i < values.length; i++) {
            for (int b = 0; b < width; b++) {
                // samples(24, 0x010203) gives [1, 2, 3], most significant byte first; samples(16,
                // 0x0102) gives [2, 1]; bits 0 counts as two bytes, so samples(0, 5) gives [5, 0].
                int shift = bits == 24 ? 8 * (2 - b) : 8 * b;
                // The cast keeps only the low 8 bits of each shifted value, so bits above the
                // width are lost: 0x1FF at 8 bits becomes -1.
                bytes[i * width + b] = (byte) (values[i] >> shift);
            }
        }
        return bytes;
    }
}
