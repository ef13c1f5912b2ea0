/*
 * Runs a pen calibration screen driven by SonarPenDriver callbacks: each change to SENSING starts
 * a calibration, and WAITING or an UNPLUGGED error shows the connect instructions. While a
 * calibration is active, touches on the main view set the touching flag and headset-hook key
 * events set the button flag, which the driver reads back through the calibration callback. After
 * three finished strokes the calibration is completed, the server service is sent a restart action
 * and the activity closes half a second later. The done flag is kept across recreation so a
 * completed calibration is not started again.
 */
package com.soltenia.artflow.input.sonarpen;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;

import com.brarorix.sonarpen.SonarPenDriver;
import com.pranavpandey.android.dynamic.toasts.DynamicToast;

public class DeviceCalibrateActivity extends AppCompatActivity
        implements SonarPenDriver.SystemCallback, SonarPenDriver.CalibrationCallback {

    private static final String KEY_DONE = "calibrate.done";

    private SonarPenDriver sonarPen;
    private SonarPenDriver.Calibration calibration;
    private Handler handler;
    /**
     * Counts ACTION_UP events within the current calibration; reset to zero whenever a new
     * calibration starts.
     */
    private int counter;
    /**
     * Set once calibration completes; restored from the saved bundle and checked first in
     * onStateChanged to block a second calibration.
     */
    private boolean done;
    private boolean touching;
    private boolean button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_calibrate);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        findViewById(R.id.main).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches are consumed only while a calibration is active; returning false
                // otherwise lets the event go to the default handling.
                if (calibration != null) {
                    switch (event.getActionMasked()) {
                        // MOVE falls through to DOWN, so every movement event keeps the touching
                        // flag true until UP or CANCEL.
                        case MotionEvent.ACTION_MOVE:
                        case MotionEvent.ACTION_DOWN:
                            touching = true;
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            touching = false;
                            break;
                        case MotionEvent.ACTION_UP:
                            touching = false;
                            if (calibration != null) {
                                // The pre-increment counts this stroke first: the first and second
                                // UP show the continue toast, the third makes counter 3 and
                                // finishes.
                                if (++counter >= 3) {
                                    calibration.finish();
                                    done = true;
                                    // Clearing the calibration makes later touches return false
                                    // and keeps onError from cancelling a calibration that already
                                    // finished.
                                    calibration = null;
                                    DynamicToast.makeSuccess(DeviceCalibrateActivity.this,
                                            HtmlCompat.fromHtml(getString(R.string.step_calibrate_done),
                                                    HtmlCompat.FROM_HTML_MODE_COMPACT)).show();
                                    Intent intent = new Intent(DeviceCalibrateActivity.this, DeviceServerService.class);
                                    intent.setAction(DeviceServerService.ACTION_RESTART);
                                    startService(intent);
                                    // The activity closes 500 ms after the third stroke rather
                                    // than at once, through the handler created in onCreate.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            finish();
                                        }
                                    }, 500L);
                                } else {
                                    DynamicToast.make(DeviceCalibrateActivity.this,
                                            HtmlCompat.fromHtml(getString(R.string.step_calibrate_continue),
                                                    HtmlCompat.FROM_HTML_MODE_COMPACT)).show();
                                }
                            }
                            break;
                    }
                    return true;
                }
                return false;
            }
        });

        // The activity is both the context and the SystemCallback that receives onStateChanged and
        // onError.
        sonarPen = new SonarPenDriver(this, this);

        if (savedInstanceState != null) {
            done = savedInstanceState.getBoolean(KEY_DONE);
        }
        // A Handler built with no arguments uses the looper of the creating thread, here the main
        // thread, so the delayed finish runs there.
        handler = new Handler();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Headset-hook events track the pen button: down and long press set the flag, up clears
        // it, and each is consumed; other keys go to the default handling.
        if (KeyEvent.KEYCODE_HEADSETHOOK == keyCode) {
            button = true;
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_HEADSETHOOK == keyCode) {
            button = false;
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_HEADSETHOOK == keyCode) {
            button = true;
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Driver sensing follows the foreground lifecycle: stopped here, started again in
        // onResume.
        sonarPen.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        sonarPen.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sonarPen.release(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_DONE, done);
    }

    @Override
    public void onStateChanged(@NonNull SonarPenDriver driver, SonarPenDriver.State state) {
        // Once done, later state changes neither start a calibration nor change the text.
        if (done) return;
        if (SonarPenDriver.State.SENSING == state) {
            setText(R.string.step_calibrate_desc);
            // Each change to SENSING starts a new calibration, counting strokes from zero. This
            // activity answers its isTouching and isButtonPressed queries.
            counter = 0;
            calibration = sonarPen.calibrate(this);
        } else if (SonarPenDriver.State.WAITING == state) {
            setText(R.string.step_connect_desc);
        }
    }

    @Override
    public void onError(@NonNull SonarPenDriver driver, SonarPenDriver.Error error) {
        // Any error cancels an active calibration; a later change to SENSING starts a fresh one
        // with the counter reset.
        if (calibration != null) {
            calibration.cancel();
            calibration = null;
        }
        if (SonarPenDriver.Error.UNPLUGGED == error) {
            setText(R.string.step_connect_desc);
        }
    }

    @Override
    public boolean isTouching() {
        return touching;
    }

    @Override
    public boolean isButtonPressed() {
        return button;
    }

    /**
     * Resource strings are parsed as HTML in compact mode, as the toasts are, so markup in them is
     * rendered.
     */
    private void setText(@StringRes int textId) {
        ((TextView) findViewById(R.id.textView)).setText(
                HtmlCompat.fromHtml(getString(textId), HtmlCompat.FROM_HTML_MODE_COMPACT));
    }
}
