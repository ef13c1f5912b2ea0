/*
 * Drives a pen that works through the headset jack. A 4400 Hz triangle tone is played while the
 * microphone records at 44100 Hz, and the Sonar thread turns each buffer's RMS into an amplitude
 * and then, through the current Postprocess, into a pressure. Pressure and pen up/down are sent
 * straight to PenCallbacks, and state changes go to the SystemCallback. Jack events from
 * JackMonitor are posted to a Handler and handled in onHeadsetPlugged/onHeadsetUnplugged. A
 * Calibrator returned by calibrate() is fed amplitudes by Sonar; finish() stores ground/min/max in
 * SharedPreferences, and reloadCalibration rebuilds the spline from them.
 */
package com.brarorix.sonarpen;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.brarorix.sonarpen.utils.MonotoneCubicSpline;
import com.brarorix.sonarpen.utils.MovingAverage;
import com.brarorix.sonarpen.utils.MovingRootMeanSquare;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * <p>The facade of various components of SonarPen.</p>
 * <p/>
 */
public class SonarPenDriver {

    /*
     * Event callbacks
     */

    /**
     * <p>A system callback for SonarPen.</p>
     * <p/>
     */
    public interface SystemCallback {

        void onStateChanged(@NonNull SonarPenDriver penDriver, State newState);

        void onError(@NonNull SonarPenDriver penDriver, Error error);
    }

    /**
     * <p>A pen callback for SonarPen.</p>
     * <p/>
     */
    public interface PenCallback {

        void onPenDown(@NonNull SonarPenDriver penDriver);

        void onPenUp(@NonNull SonarPenDriver penDriver);

        void onPressureChanged(@NonNull SonarPenDriver penDriver, float pressure);
    }

    /**
     * Calibrator.append asks this for every amplitude: samples taken while the button is pressed
     * are skipped, touching samples set min/max, and the rest set the ground level.
     */
    public interface CalibrationCallback {

        /**
         * <p>Check if pressure is applied to the sheet.</p>
         * <p/>
         */
        boolean isTouching();

        /**
         * <p>Check if button is pressed.</p>
         * <p/>
         */
        boolean isButtonPressed();
    }

    /*
     * Enums
     */

    /**
     * <p>SonarPen states</p>
     * <p/>
     */
    public enum State {
        UNINITIALIZED, // No instance
        INITIALIZED, // Created but not ready
        READY, // Ready (jack is attached)
        SENSING, // Sensing
        WAITING, // Waiting jack attachment by user
        ERROR // An error occurred
    }

    /**
     * <p>SonarPen errors</p>
     * <p/>
     */
    public enum Error {
        NONE,
        NO_PERMISSION,
        AUDIO_INITIALIZATION,
        AUDIO_OUTPUT,
        AUDIO_INPUT,
        UNPLUGGED,
        INITIALIZATION,
        UNKNOWN
    }

    /*
     * Consts
     */

    private static final String TAG = "SonarPen";

    private static final boolean DIRECT_DISPATCH = true;

    private static final int SAMPLE_RATE_HZ = 44100;
    /**
     * At 44100 Hz, the 4400 Hz tone spans about 10 samples per period.
     */
    private static final int TONE_FREQUENCY_HZ = 4400;
    private static final Tone.Waveform TONE_WAVEFORM = Tone.Waveform.TRIANGLE;

    /**
     * Fixed-point scale for storing doubles as ints, in preferences and in Message.arg1; for
     * example, 0.0123 becomes 12300.
     */
    private static final double PRECISION = 1e6;
    /**
     * The Sonar loop applies this threshold twice: to the raw amplitude and to the post-processed
     * pressure.
     */
    private static final double NO_SIGNAL_AMP = 1e-4;

    private static final String CALIBRATION_PREFS = "calibration.prefs";

    private static final String KEY_CALIBRATED = "sonarpen.calibrated";
    private static final String KEY_GROUND_AMP = "ground.amp";
    private static final String KEY_MIN_AMP = "min.amp";
    private static final String KEY_MAX_AMP = "max.amp";
    private static final String KEY_JACK_MONITOR_MODE = "jack.monitor";
    private static final String KEY_SMOOTHING_FUNCTION = "smoothing";

    /**
     * Handler message codes; the two headset codes come from the JackMonitor observer.
     */
    private static final int MSG_HEADSET_PLUGGED = 1;
    private static final int MSG_HEADSET_UNPLUGGED = 2;
    private static final int MSG_PEN_DOWN = 3;
    private static final int MSG_PEN_UP = 4;
    private static final int MSG_PRESSURE_CHANGED = 5;

    /*
     * Members
     */

    private final SystemCallback systemCallback;
    /**
     * Copy-on-write lets the Sonar thread iterate while other threads add or remove callbacks;
     * adding a callback twice has no effect.
     */
    private final Set<PenCallback> penCallbacks = new CopyOnWriteArraySet<>();

    private State state = State.UNINITIALIZED;

    /**
     * Non-null only while a calibration is active; guarded by calibratorLock because Sonar reads
     * it on its own thread.
     */
    private Calibrator calibrator = null;
    /**
     * Identity until calibration data is loaded; replaced by reloadCalibration,
     * Calibrator.update/finish and decalibrate.
     */
    private Postprocess postprocess = new Postprocess.Identity();
    private SharedPreferences preferences;

    private JackMonitor monitor;
    private Tone tone;
    private AudioRecord input;
    private int inputBufferSize;
    private Handler handler;
    private Thread sonar;

    private final Object calibratorLock = new Object();

    /*
     * Ctor and general
     */

    public SonarPenDriver(@NonNull Context context, @Nullable SystemCallback systemCallback) {

        // Raised to the next stage before each group of steps, so the catch block reports the
        // stage that failed: permission, then audio setup, then handler and state setup.
        Error error = Error.NO_PERMISSION;

        this.systemCallback = systemCallback;
        // A SystemCallback that also implements PenCallback is registered for pen events
        // automatically.
        if (systemCallback instanceof PenCallback) {
            addPenCallback((PenCallback) systemCallback);
        }

        try {
            if (ActivityCompat.checkSelfPermission(
                    context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                throw new RuntimeException("No permission");
            }

            error = Error.AUDIO_INITIALIZATION;

            preferences = context.getSharedPreferences(CALIBRATION_PREFS, Context.MODE_PRIVATE);

            // The observer runs on JackMonitor's thread or in its receiver; sending a message
            // moves the handling onto the handler's looper thread.
            monitor = new JackMonitor(context, new JackMonitor.Observer() {

                @Override
                public void onStateChange(boolean connected) {
                    handler.sendEmptyMessage(connected ? MSG_HEADSET_PLUGGED : MSG_HEADSET_UNPLUGGED);
                }
            });

            // The stored mode is an ordinal; -1 (absent) or an out-of-range value keeps
            // JackMonitor's default.
            int jackMonitor = preferences.getInt(KEY_JACK_MONITOR_MODE, -1);
            if (jackMonitor >= 0 && jackMonitor < JackMonitor.Mode.values().length) {
                monitor.setMode(JackMonitor.Mode.values()[jackMonitor]);
            }

            // Prepare tone
            tone = new Tone.Builder(context)
                    .setSampleRate(SAMPLE_RATE_HZ)
                    .setWaveform(TONE_WAVEFORM)
                    .setFrequency(TONE_FREQUENCY_HZ)
                    .setOutputControlCallback(monitor)
                    .build();

            // Prepare audio input
            inputBufferSize =
                    AudioRecord.getMinBufferSize(
                            SAMPLE_RATE_HZ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize returns a negative error code on failure; 4096 bytes is used
            // instead.
            if (inputBufferSize < 0) {
                inputBufferSize = 4096;
            }

            input = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    SAMPLE_RATE_HZ,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    inputBufferSize);
            if (AudioRecord.STATE_INITIALIZED != input.getState()) {
                throw new RuntimeException("Cannot initialize AudioRecord instance");
            }

            error = Error.INITIALIZATION;

            // Handler(Callback) binds to the constructing thread's Looper and throws if there is
            // none, which is reported as INITIALIZATION.
            handler = new Handler(new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_HEADSET_PLUGGED:
                            SonarPenDriver.this.onHeadsetPlugged();
                            return true;
                        case MSG_HEADSET_UNPLUGGED:
                            SonarPenDriver.this.onHeadsetUnplugged();
                            return true;
                        case MSG_PEN_DOWN:
                            for (PenCallback penCallback : penCallbacks) {
                                penCallback.onPenDown(SonarPenDriver.this);
                            }
                            return true;
                        case MSG_PEN_UP:
                            for (PenCallback penCallback : penCallbacks) {
                                penCallback.onPenUp(SonarPenDriver.this);
                            }
                            return true;
                        case MSG_PRESSURE_CHANGED:
                            for (PenCallback penCallback : penCallbacks) {
                                // arg1 carries pressure scaled by PRECISION; dividing restores the
                                // fraction.
                                penCallback.onPressureChanged(SonarPenDriver.this,
                                        (float) (msg.arg1 / PRECISION));
                            }
                            return true;
                    }

                    return false;
                }
            });

            setState(State.INITIALIZED);
            // If a headset is already present, the driver is READY at once.
            if (monitor.isConnected()) {
                setState(State.READY);
            }

            reloadCalibration();

        } catch (Throwable e) {
            // Releases whatever audio objects were created; the state stays where it had reached,
            // UNINITIALIZED if setState never ran.
            if (tone != null) {
                tone.release();
            }
            if (input != null) {
                input.release();
            }
            if (this.systemCallback != null) {
                this.systemCallback.onError(this, error);
            }
        }
    }

    /**
     * <p>Add a pen callback to receive events.</p>
     * <p/>
     */
    public void addPenCallback(@NonNull PenCallback callback) {
        penCallbacks.add(callback);
    }

    public void removePenCallback(@NonNull PenCallback callback) {
        penCallbacks.remove(callback);
    }

    /**
     * <p>Get the current state of this driver.</p>
     * <p/>
     */
    @NonNull
    public State getState() {
        return state;
    }

    /**
     * <p>Start sensing.</p>
     * <p/>
     */
    public void start() {
        // ERROR and WAITING fall through to READY and start sensing only when a headset is
        // connected; INITIALIZED only moves to WAITING; SENSING is left as it is.
        switch (state) {
            case UNINITIALIZED:
                throw new IllegalStateException("Driver is not initialized");
            case ERROR:
            case WAITING:
                if (!monitor.isConnected()) {
                    // Should wait until user plugs the headphone
                    break;
                }
            case READY:
                sonar = new Sonar();
                sonar.start();
                setState(State.SENSING);
                break;
            case INITIALIZED:
                // Assigned directly, so no onStateChanged is sent for this transition.
                state = State.WAITING;
                break;
            default:
                break;
        }

        // Always runs (idempotent), so a later plug event reaches onHeadsetPlugged, which starts
        // sensing from WAITING.
        monitor.start();
    }

    /**
     * <p>Stop sensing.</p>
     * <p/>
     */
    public void stop() {
        if (State.UNINITIALIZED == state) {
            throw new IllegalStateException("Driver is not initialized");
        }

        // Monitoring stays on after stopping, so the state keeps following the jack.
        monitor.start();
        stopImpl();

        // Ends READY or INITIALIZED depending on whether a headset is attached right now.
        setState(monitor.isConnected() ? State.READY : State.INITIALIZED);
    }

    /**
     * <p>Release audio resources and stop monitoring.</p>
     * <p/>
     */
    public void release(@NonNull Context context) {
        if (State.UNINITIALIZED == state) {
            return;
        }

        if (tone != null) {
            tone.release();
        }
        if (input != null) {
            input.release();
        }

        // Unregisters the receiver and joins the polling thread.
        monitor.stop();

        setState(State.UNINITIALIZED);
    }

    public interface Calibration {

        void update();

        void finish();

        void cancel();
    }

    /**
     * Gathers ground, minimum-touch and maximum-touch amplitudes from the Sonar thread; every
     * entry point takes calibratorLock.
     */
    private static class Calibrator implements Calibration {

        private final SonarPenDriver outer;
        private final CalibrationCallback callback;

        /**
         * Starts at MAX_VALUE, so the first touching sample sets it.
         */
        private double min = Double.MAX_VALUE;
        private double max = Double.MIN_VALUE;
        private double ground;
        /**
         * max is taken over a 16-sample average that is reset on each release, so each touch is
         * smoothed on its own; ground uses a 32-sample average.
         */
        private MovingAverage ampAvg = new MovingAverage(16);
        private MovingAverage groundAmpAvg = new MovingAverage(32);

        private boolean done;

        Calibrator(SonarPenDriver outer, CalibrationCallback callback) {
            this.outer = outer;
            this.callback = callback;
        }

        /**
         * <p>Append an amplitude value.</p>
         * <p/>
         */
        void append(double amp) {
            if (callback.isButtonPressed()) {
                return;
            }

            if (callback.isTouching()) {
                min = Math.min(min, amp);
                // min follows raw samples while max follows the smoothed value.
                max = Math.max(max, ampAvg.append(amp));
            } else {
                ground = groundAmpAvg.append(amp);
                ampAvg.reset();
            }
        }

        /**
         * <p>Update the current calibration values.</p>
         * <p/>
         */
        @Override
        public void update() {
            // Gives a preview spline without saving anything; the calibrator stays active.
            synchronized (outer.calibratorLock) {
                outer.postprocess = new Postprocess.CalibratedSpline(ground, min, max);
            }
        }

        /**
         * <p>Complete the calibration.</p>
         * <p/>
         */
        @Override
        public void finish() {
            synchronized (outer.calibratorLock) {
                if (done) {
                    throw new IllegalStateException("Calibration is already done");
                }

                // Forces min above ground; for example, ground 0.02 and min 0.015 give min 0.022.
                if (min <= ground) {
                    min = 1.1 * ground;
                }

                // Caps max so it stays below the spline's knot at 1.0.
                if (max >= 1.0) {
                    max = 0.95;
                }

                // When min >= max, nothing is saved and outer.calibrator stays set, so
                // isCalibrated remains false, yet done still becomes true.
                if (min < max) {
                    // Stored as ints scaled by 1e6; for example, 0.0234567 is saved as 23456.
                    outer.preferences.edit()
                            .putBoolean(KEY_CALIBRATED, true)
                            .putInt(KEY_GROUND_AMP, (int) (ground * PRECISION))
                            .putInt(KEY_MIN_AMP, (int) (min * PRECISION))
                            .putInt(KEY_MAX_AMP, (int) (max * PRECISION))
                            .apply();

                    outer.postprocess = new Postprocess.CalibratedSpline(ground, min, max);

                    outer.calibrator = null;
                }
                done = true;
            }
        }

        @Override
        public void cancel() {
            synchronized (outer.calibratorLock) {
                if (done) {
                    throw new IllegalStateException("Calibration is already done");
                }

                outer.calibrator = null;
                done = true;
            }
        }
    }

    @NonNull
    public Calibration calibrate(@NonNull CalibrationCallback callback) {
        if (State.UNINITIALIZED == state) {
            throw new IllegalStateException("Driver is not initialized");
        }

        synchronized (calibratorLock) {
            calibrator = new Calibrator(this, callback);
            return calibrator;
        }
    }

    /**
     * Ends any active calibration, falls back to raw amplitude, and clears the stored flag; the
     * amplitude keys remain but are ignored.
     */
    public void decalibrate() {
        synchronized (calibratorLock) {
            if (calibrator != null) {
                calibrator.cancel();
            }

            postprocess = new Postprocess.Identity();

            preferences.edit().putBoolean(KEY_CALIBRATED, false).apply();
        }
    }

    /**
     * Maps a raw amplitude (roughly 0..1) to a pressure.
     */
    private static abstract class Postprocess {

        abstract double apply(double amp);

        private static final double MIN_OUTPUT = 0.05;
        private static final double RANGE_MARGINS = 0.10;

        static class CalibratedPoly extends Postprocess {

            private static final double POLY_ORDER = 3.0;

            private double low;
            private double range;
            private double ground;

            /**
             * For example, min 0.02 and max 0.5 give low 0.018 and range 0.55 - 0.018 = 0.532.
             */
            CalibratedPoly(double ground, double min, double max) {
                this.low = (1.0 - RANGE_MARGINS) * min;
                this.range = (1.0 + RANGE_MARGINS) * max - this.low;
                this.ground = ground;
            }

            @Override
            double apply(double amp) {
                // The amplitude must exceed ground by 10%; the result is the cube of the
                // normalized amplitude, never below 0.05.
                if (amp > (1.0 + RANGE_MARGINS) * ground) {
                    return Math.max(Math.pow((amp - low) / range, POLY_ORDER), MIN_OUTPUT);
                } else {
                    return 0;
                }
            }
        }

        static class CalibratedSpline extends Postprocess {

            private MonotoneCubicSpline spline;
            private double ground;

            CalibratedSpline(double ground, double min, double max) {
                this.ground = ground;

                // The knot x values ascend only for 0 < ground < min < max < 1. Amplitudes up to
                // ground map to -0.1 (pen up), min maps to 0.05, the midpoint to 0.4, max to 1.0
                // and full scale to 1.25.
                this.spline = new MonotoneCubicSpline(
                        new double[]{0.0, ground, min, (min + max) / 2.0, max, 1.0},
                        new double[]{-0.1, -0.1, 0.05, 0.4, 1.0, 1.25});
            }

            @Override
            double apply(double amp) {
                return spline.interpolate(amp);
            }
        }

        static class Identity extends Postprocess {

            @Override
            double apply(double amp) {
                // Without calibration, the raw amplitude is used as the pressure.
                return amp;
            }
        }
    }

    /**
     * <p>Check if calibration is completed.</p>
     * <p/>
     */
    public boolean isCalibrated() {
        synchronized (calibratorLock) {
            // True only when no calibration is in progress and a finished one is stored.
            return null == calibrator && preferences.getBoolean(KEY_CALIBRATED, false);
        }
    }


    /**
     * <p>Reload calibration data.</p>
     */
    public void reloadCalibration() {
        if (preferences.getBoolean(KEY_CALIBRATED, false)) {
            // Missing keys default to ground 0, min 0 and max PRECISION, which is 1.0 after
            // scaling.
            double ground = preferences.getInt(KEY_GROUND_AMP, 0);
            double min = preferences.getInt(KEY_MIN_AMP, 0);
            double max = preferences.getInt(KEY_MAX_AMP, (int) PRECISION);

            postprocess = new Postprocess.CalibratedSpline(
                    ground / PRECISION, min / PRECISION, max / PRECISION);
        } else {
            postprocess = new Postprocess.Identity();
        }
    }

    /**
     * Static check usable before constructing a driver: permission granted and calibration stored.
     */
    public static boolean isReady(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED &&
                context.getSharedPreferences(CALIBRATION_PREFS, Context.MODE_PRIVATE)
                        .getBoolean(KEY_CALIBRATED, false);
    }

    /*
     * Event handlers
     */

    /**
     * <p>Called when audio device is plugged.</p>
     * <p/>
     */
    private void onHeadsetPlugged() {
        // A plug during WAITING or ERROR restarts sensing, SENSING is untouched, and any other
        // state becomes READY.
        if (State.WAITING == state || State.ERROR == state) {
            start();
        } else if (State.SENSING != state) {
            setState(State.READY);
        }
    }

    /**
     * <p>Called when audio device is unplugged.</p>
     * <p/>
     */
    private void onHeadsetUnplugged() {
        // An unplug while sensing stops the audio and parks in WAITING, so the next plug resumes;
        // every other state, WAITING included, drops to INITIALIZED.
        if (State.SENSING == state || State.ERROR == state) {
            stopImpl();

            setState(State.WAITING);
            if (systemCallback != null) {
                systemCallback.onError(this, Error.UNPLUGGED);
            }
        } else {
            setState(State.INITIALIZED);
        }
    }

    /*
     * Other privates
     */

    private void handleError(Throwable throwable) {
        // Runs on the handler thread, posted from Sonar's catch block.
        stopImpl();

        // Only SENSING turns into ERROR, a state that start() or a plug event can restart from.
        if (State.SENSING == state) {
            setState(State.ERROR);
        }

        if (systemCallback != null) {
            systemCallback.onError(this, Error.AUDIO_OUTPUT);
        }
    }

    private void stopImpl() {
        // Failures are swallowed. Stopping the recording ends Sonar's loop because its condition
        // checks the recording state.
        try {
            tone.stop();
            // Callers invoke this before changing the state, so the input is stopped only while
            // still SENSING.
            if (State.SENSING == state) {
                input.stop();
            }
            if (sonar != null) {
                sonar.interrupt();
            }
        } catch (Throwable e) {
            // Ignore
        }
    }

    private void setState(State state) {
        // The callback runs on whichever thread changed the state.
        this.state = state;

        if (systemCallback != null) {
            systemCallback.onStateChanged(this, this.state);
        }
    }

    /**
     * Called from the Sonar thread, so PenCallbacks receive pressure on that background thread.
     */
    private void sendPressureChanged(final float pressure) {
        for (PenCallback penCallback : penCallbacks) {
            penCallback.onPressureChanged(this, pressure);
        }
    }

    private void sendPenStateChange(boolean wasDetected) {
        if (wasDetected) {
            for (PenCallback penCallback : penCallbacks) {
                penCallback.onPenDown(this);
            }
        } else {
            for (PenCallback penCallback : penCallbacks) {
                // Pen-up first reports a pressure of 0 and then onPenUp.
                penCallback.onPressureChanged(this, 0);
                penCallback.onPenUp(this);
            }
        }
    }

    /**
     * <p>Background thread for signal processing</p>
     * <p/>
     */
    private class Sonar extends Thread {

        /**
         * Detection result of the previous buffer; a change triggers sendPenStateChange.
         */
        private boolean wasDetected;

        private MovingRootMeanSquare rms = new MovingRootMeanSquare(0);

        @Override
        public void run() {
            setPriority(MIN_PRIORITY);
            try {
                // The tone starts before recording so the microphone picks up the signal from the
                // first read.
                tone.start();
                input.startRecording();

                // At most 1/60 s of samples per read
                final short[] buff = new short[Math.min(SAMPLE_RATE_HZ / 60, inputBufferSize / 2)];

                // Set processor state and start signal processing
                while (AudioRecord.RECORDSTATE_RECORDING == input.getRecordingState()) {
                    // Read waveform
                    int len = input.read(buff, 0, buff.length);

                    // A negative length is an AudioRecord error code; it is routed to handleError.
                    if (len < 0) {
                        throw new RuntimeException("AudioRecord read error: " + len);
                    }

                    double amp;
                    // The RMS is converted to peak-to-peak for the waveform and divided by the
                    // 16-bit span 65536; for example, a peak-to-peak of 6553.6 gives an amplitude
                    // of 0.1.
                    if (len > 0) {
                        // Compute rms
                        double value = rms.append(buff, 0, len);

                        // Convert to amp
                        amp = Math.max(TONE_WAVEFORM.rmsToPeak2Peak(value) / 65536.0, 0);
                    } else {
                        amp = 0;
                    }

                    boolean old = wasDetected;

                    if (amp > NO_SIGNAL_AMP) {
                        // Transform amp value
                        double pressure = postprocess.apply(amp);

                        // Spline output below ground is -0.1, which fails this test and counts as
                        // the pen lifted.
                        if (pressure > NO_SIGNAL_AMP) {
                            wasDetected = true;

                            sendPressureChanged((float) pressure);

                        } else {
                            wasDetected = false;
                        }

                        // The calibrator gets every amplitude above the threshold, whatever
                        // pressure it maps to.
                        synchronized (calibratorLock) {
                            if (calibrator != null) {
                                calibrator.append(amp);
                            }
                        }
                    } else {
                        wasDetected = false;
                    }

                    if (old != wasDetected) {
                        sendPenStateChange(wasDetected);
                    }
                }
            } catch (final Throwable e) {
                // Reports the failure on the handler thread; a loop ended by stopImpl exits
                // without reaching this.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleError(e);
                    }
                });
            }
        }
    }

}
