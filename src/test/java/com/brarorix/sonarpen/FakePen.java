package com.brarorix.sonarpen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.function.BooleanSupplier;

/**
 * The device's part in tests: the microphone permission, a wired headset in the jack, and a pen
 * that returns a triangle tone (10 samples a period) of the set amplitude to the microphone.
 */
public class FakePen implements ShadowAudioRecord.AudioRecordSource {

    /**
     * Peak of the returned tone as a share of full scale; the driver reads about 1.04 times it.
     */
    public volatile double amplitude;

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioDeviceInfo headset =
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
    private int phase;

    public FakePen(boolean permission, boolean headset) {
        if (permission) {
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        if (headset) {
            plug(true);
        }
        ShadowAudioRecord.setSource(this);
    }

    public void plug(boolean plugged) {
        if (plugged) {
            shadowOf(app.getSystemService(AudioManager.class)).addOutputDevice(headset, false);
        } else {
            shadowOf(app.getSystemService(AudioManager.class)).removeOutputDevice(headset, false);
        }
    }

    @Override
    public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
        for (int i = offset; i < offset + size; i++, phase = (phase + 1) % 10) {
            data[i] = (short) Math.round(
                    amplitude * Short.MAX_VALUE * Tone.Waveform.TRIANGLE.valueAt(phase / 10.0));
        }
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return size;
    }

    /**
     * Stores the calibration of the driver's documented example: ground 0.01, min 0.02, max 0.5.
     */
    public void storeExampleCalibration() {
        app.getSharedPreferences("calibration.prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("sonarpen.calibrated", true).putInt("ground.amp", 10000)
                .putInt("min.amp", 20000).putInt("max.amp", 500000).commit();
    }

    /**
     * One stroke on the surface, pressed lightly and then harder, then the pen rests above ground.
     * The pen presses only after the touch begins and lifts before it ends, so a slow dispatch
     * never reads a pressed pen as resting.
     */
    public void stroke(View surface) {
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        amplitude = 0.2;
        sleep(60);
        amplitude = 0.4;
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 20, 20, 0));
        sleep(80);
        amplitude = 0.01;
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, 20, 0));
        sleep(40);
    }

    /**
     * Idles the main looper, where the driver's messages arrive, until the condition holds.
     */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("Timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
