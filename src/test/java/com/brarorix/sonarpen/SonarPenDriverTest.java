/*
 * Runs the pen driver under Robolectric against a FakePen that feeds a triangle tone to the
 * shadowed microphone. Each test starts sensing, then changes the fake amplitude, headset or touch
 * flags from the test thread. It waits, idling the main looper, for the driver's callbacks to
 * record pen events, pressures and errors in the shared fields below. The driver is released after
 * every test, whether it passed or not.
 */
package com.brarorix.sonarpen;

import static com.brarorix.sonarpen.FakePen.sleep;
import static com.brarorix.sonarpen.FakePen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SonarPenDriverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Callbacks and the test thread both touch these lists, hence copy-on-write; events keeps
     * arrival order so the exact down/up sequence can be checked.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<SonarPenDriver.Error> errors = new CopyOnWriteArrayList<>();
    /**
     * -1 means no pressure has been reported yet.
     */
    private volatile float pressure = -1;
    /**
     * touching and button are read by the driver through strokes during calibration while the test
     * thread flips them.
     */
    private volatile boolean touching;
    private volatile boolean button;
    private SonarPenDriver driver;

    private final SonarPenDriver.PenCallback penCallback = new SonarPenDriver.PenCallback() {
        @Override
        public void onPenDown(@NonNull SonarPenDriver penDriver) {
            events.add("down");
        }

        @Override
        public void onPenUp(@NonNull SonarPenDriver penDriver) {
            events.add("up");
        }

        @Override
        public void onPressureChanged(@NonNull SonarPenDriver penDriver, float newPressure) {
            pressure = newPressure;
        }
    };

    /**
     * State changes are not recorded; tests poll getState instead.
     */
    private final SonarPenDriver.SystemCallback systemCallback = new SonarPenDriver.SystemCallback() {
        @Override
        public void onStateChanged(@NonNull SonarPenDriver penDriver, SonarPenDriver.State newState) {
        }

        @Override
        public void onError(@NonNull SonarPenDriver penDriver, SonarPenDriver.Error error) {
            errors.add(error);
        }
    };

    private final SonarPenDriver.CalibrationCallback strokes = new SonarPenDriver.CalibrationCallback() {
        @Override
        public boolean isTouching() {
            return touching;
        }

        @Override
        public boolean isButtonPressed() {
            return button;
        }
    };

    @After
    public void release() {
        if (driver != null) {
            driver.release(app);
        }
    }

    /**
     * The FakePen must exist before the driver, because it grants the permission, lists the
     * headset and installs the microphone source that READY depends on. The amplitude is set
     * before start so the first reads already carry it.
     */
    private FakePen startSensing(double amplitude) {
        FakePen pen = new FakePen(true, true);
        pen.amplitude = amplitude;
        driver = new SonarPenDriver(app, systemCallback);
        driver.addPenCallback(penCallback);
        assertEquals(SonarPenDriver.State.READY, driver.getState());
        driver.start();
        assertEquals(SonarPenDriver.State.SENSING, driver.getState());
        return pen;
    }

    @Test
    public void sensesPenDownPressuresThatFollowTheAmplitudeAndPenUp() {
        FakePen pen = startSensing(0.5);

        waitFor(() -> events.contains("down"));
        // Uncalibrated, the driver reads about 1.04 times the fake amplitude: 0.5 gives 0.52.
        assertEquals(0.52, pressure, 0.02);
        pen.amplitude = 0.25;
        // Waiting below 0.4 only shows the change began; the extra 50 ms lets the pressure settle
        // near 0.25 × 1.04 = 0.26.
        waitFor(() -> pressure < 0.4);
        sleep(50);
        assertEquals(0.26, pressure, 0.02);

        pen.amplitude = 0;
        waitFor(() -> events.contains("up"));
        // Pen up is reported together with a pressure of exactly 0.
        assertEquals(0f, pressure, 0f);
        assertEquals(List.of("down", "up"), events);

        driver.stop();
        assertEquals(SonarPenDriver.State.READY, driver.getState());
    }

    @Test
    public void followsTheJackAndPlaysSilenceWhileNoHeadsetIsListed() {
        AtomicInteger lastPeak = new AtomicInteger(-1);
        // Decodes each written buffer as little-endian 16-bit samples and keeps its peak, so a
        // peak above 30000 means the full-scale tone is playing.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, audioData, format) -> {
            int peak = 0;
            for (int i = 0; i + 1 < audioData.length; i += 2) {
                peak = Math.max(peak, Math.abs((short) ((audioData[i] & 0xff) | audioData[i + 1] << 8)));
            }
            lastPeak.set(peak);
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            FakePen pen = startSensing(0.5);
            waitFor(() -> lastPeak.get() > 30000);

            pen.plug(false);
            waitFor(() -> errors.contains(SonarPenDriver.Error.UNPLUGGED));
            assertEquals(SonarPenDriver.State.WAITING, driver.getState());

            pen.plug(true);
            waitFor(() -> SonarPenDriver.State.SENSING == driver.getState());
            pen.plug(false);
            waitFor(() -> SonarPenDriver.State.WAITING == driver.getState());

            // A headset known only from the plug broadcast resumes sensing, with a silent tone.
            app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
                    .putExtra("state", 1).putExtra("microphone", 1));
            waitFor(() -> SonarPenDriver.State.SENSING == driver.getState());
            // Reset to -1 so that only writes made after sensing resumed are seen; the assertion
            // then checks the newest write still has peak 0.
            lastPeak.set(-1);
            waitFor(() -> lastPeak.get() >= 0);
            sleep(100);
            assertEquals(0, lastPeak.get());
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void calibrationCollectsGroundMinAndMaxFromStrokesAndInstallsTheSpline() {
        // 0.01 is the ground level sampled while the pen is not touching.
        FakePen pen = startSensing(0.01);
        SonarPenDriver.Calibration calibration = driver.calibrate(strokes);
        assertFalse(driver.isCalibrated());
        sleep(150);

        // 0.1 is raised before touching begins, so the first touched samples already read about
        // 0.104, the expected min.
        pen.amplitude = 0.1;
        sleep(30);
        touching = true;
        sleep(100);
        pen.amplitude = 0.5;
        sleep(150);
        // Samples while the button is pressed are left out.
        button = true;
        pen.amplitude = 0.9;
        sleep(100);
        pen.amplitude = 0.5;
        sleep(30);
        button = false;
        touching = false;
        calibration.finish();

        assertTrue(driver.isCalibrated());
        assertTrue(SonarPenDriver.isReady(app));
        SharedPreferences prefs = app.getSharedPreferences("calibration.prefs", Context.MODE_PRIVATE);
        // Amplitudes are stored as integer millionths, hence the division by 1e6; the 0.9 held
        // with the button pressed must not raise max above about 0.52.
        assertEquals(0.015, prefs.getInt("ground.amp", 0) / 1e6, 0.015);
        assertEquals(0.104, prefs.getInt("min.amp", 0) / 1e6, 0.01);
        assertEquals(0.52, prefs.getInt("max.amp", 0) / 1e6, 0.03);
        // At the calibrated max amplitude the pressure is 1.0, not the raw 0.52.
        waitFor(() -> pressure > 0.9);
        // A calibration can end only once; finishing again throws.
        assertThrows(IllegalStateException.class, calibration::finish);

        // While a second calibration runs the driver reports not calibrated, and cancelling
        // restores the previous calibration.
        SonarPenDriver.Calibration second = driver.calibrate(strokes);
        assertFalse(driver.isCalibrated());
        second.cancel();
        assertTrue(driver.isCalibrated());
        assertThrows(IllegalStateException.class, second::cancel);

        driver.decalibrate();
        assertFalse(driver.isCalibrated());
        assertFalse(SonarPenDriver.isReady(app));
        // Without a calibration the pressure falls back to the raw reading of about 0.52.
        waitFor(() -> pressure < 0.6);

        // The documented example: ground 0.01, min 0.02 and max 0.5 take amplitude 0.26 to 0.4.
        pen.storeExampleCalibration();
        // 0.25 makes the driver read about 0.26, the point of the stored example.
        pen.amplitude = 0.25;
        driver.reloadCalibration();
        sleep(50);
        assertEquals(0.4, pressure, 0.02);
    }
}
