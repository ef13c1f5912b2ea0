/*
 * Hosts the setup wizard: a StepperLayout shows the step fragments listed in PAGES, and the
 * activity owns its own SonarPenDriver, which the steps reach through getSonarPen, isConnected,
 * setCallback and restart. The driver is started in onResume, stopped in onPause and released in
 * onDestroy, and init replaces it when a step asks for a restart. Driver state changes and errors
 * are passed on to whichever SystemCallback a step set last. Completing the last step releases the
 * driver and sends ACTION_RESTART to DeviceServerService so it builds a fresh one, while returning
 * out of the wizard cancels it.
 */
package com.soltenia.artflow.input.sonarpen.setup;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.soltenia.artflow.input.sonarpen.DeviceServerService;
import com.soltenia.artflow.input.sonarpen.R;
import com.brarorix.sonarpen.SonarPenDriver;
import com.stepstone.stepper.Step;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;
import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter;
import com.stepstone.stepper.viewmodel.StepViewModel;

import java.util.ArrayList;
import java.util.List;

public class DeviceSetupActivity extends AppCompatActivity {
    private static final String TAG = "DeviceSetupActivity";
    private static final String KEY_CURRENT_STEP_POSITION = "stepper.step";
    /**
     * Steps in wizard order; the record-audio permission step is added only on Android 6.0 and
     * later, where that permission is granted at runtime.
     */
    private static final List<Class> PAGES = new ArrayList<>();
    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PAGES.add(StepGrantRecordAudioPermissionAction.class);
        }
        PAGES.add(StepConnect.class);
        PAGES.add(StepCalibrate.class);
        PAGES.add(StepDone.class);
    }

    private SonarPenDriver sonarPen;
    private StepperLayout stepperLayout;
    /**
     * True while the headset hook key is held, as set by the key handlers below.
     */
    private boolean button;

    /**
     * Holds one listener at a time, so setting a new callback replaces the old one.
     */
    private SonarPenDriver.SystemCallback callback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setup);
        setSupportActionBar(findViewById(R.id.toolbar));

        stepperLayout = findViewById(R.id.stepper);
        stepperLayout.setListener(new StepperLayout.StepperListener() {
            @Override
            public void onCompleted(View completeButton) {
                // The activity's driver is released and cleared before the service is told to
                // rebuild its own.
                sonarPen.release(DeviceSetupActivity.this);
                sonarPen = null;

                // notify the service that is should restart itself.
                Intent notify = new Intent(DeviceSetupActivity.this, DeviceServerService.class);
                notify.setAction(DeviceServerService.ACTION_RESTART);
                startService(notify);

                // RESULT_OK reports a finished setup, and onReturn below reports RESULT_CANCELED.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(VerificationError error) {}
            @Override
            public void onStepSelected(int newStepPosition) {}

            @Override
            public void onReturn() {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // The position comes from onSaveInstanceState, or is 0, the first step, on a fresh start.
        int restoredPos = savedInstanceState == null ? 0 :
                savedInstanceState.getInt(KEY_CURRENT_STEP_POSITION);

        stepperLayout.setAdapter(new AbstractFragmentStepAdapter(getSupportFragmentManager(),
                this) {
            @Override
            public int getCount() {
                // The count comes from PAGES, so on Android 6.0 and later the permission step
                // moves every later step one position down; for example, StepConnect is at
                // position 1 instead of 0.
                return PAGES.size();
            }

            @Override
            public Step createStep(int position) {
                try {
                    // Step classes are instantiated by reflection, so each one needs an accessible
                    // no-argument constructor; a failure becomes a RuntimeException that names the
                    // class.
                    return ((Step) PAGES.get(position).newInstance());
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new RuntimeException("Cannot instantiate " + PAGES.get(position));
                }
            }

            @NonNull
            @Override
            public StepViewModel getViewModel(int position) {
                // The stepper's back button is hidden on every step.
                return new StepViewModel.Builder(context)
                        .setBackButtonVisible(false)
                        .setBackButtonStartDrawableResId(-1)
                        .create();
            }
        }, restoredPos);

        init(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The headset hook key is consumed here, and the flag lets steps ask through
        // isHeadsetHookPressed whether it is held.
        if (KeyEvent.KEYCODE_HEADSETHOOK == keyCode) {
            button = true;
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_HEADSETHOOK == keyCode) {
            button = false;
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }

    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_HEADSETHOOK == keyCode) {
            // A long press keeps the flag set until key-up clears it.
            button = true;
            return true;
        } else {
            return super.onKeyLongPress(keyCode, event);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_CURRENT_STEP_POSITION, stepperLayout.getCurrentStepPosition());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The field is null before the driver's first state change, after an INITIALIZATION error
        // and after completion; nothing is started in those cases.
        if (null != sonarPen) {
            sonarPen.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != sonarPen) {
            sonarPen.stop();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != sonarPen) {
            sonarPen.release(this);
        }
    }

    @NonNull
    public StepperLayout getStepperLayout() {
        return stepperLayout;
    }

    @Nullable
    public SonarPenDriver getSonarPen() {
        // Null in the same cases as the field, so callers must check the result.
        return sonarPen;
    }

    public void restart() {
        // Unlike the call in onCreate, a restart starts the new driver at once if it initialized.
        init(true);
    }

    public boolean hasPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED;
    }

    public boolean isConnected() {
        // False while no driver is held; otherwise true only in the SENSING state.
        return null != sonarPen &&
               SonarPenDriver.State.SENSING == sonarPen.getState();
    }

    public boolean isHeadsetHookPressed() {
        return button;
    }

    public void setCallback(SonarPenDriver.SystemCallback callback) {
        this.callback = callback;
    }

    private void init(boolean immediateStart) {
        if (null != sonarPen) {
            // The held driver is released before a new one is built.
            sonarPen.release(this);
            sonarPen = null;
        }
        // The new driver lives only in this local until its callback runs, so getSonarPen keeps
        // returning null until then.
        SonarPenDriver sensor = new SonarPenDriver(this, new SonarPenDriver.SystemCallback() {
            @Override
            public void onStateChanged(@NonNull SonarPenDriver sensor, SonarPenDriver.State state) {
                // The field is set on the driver's first state, INITIALIZED, so the lifecycle calls
                // start it even before a headset is plugged in, and stop and release it.
                DeviceSetupActivity.this.sonarPen = sensor;

                if (null != DeviceSetupActivity.this.callback) {
                    DeviceSetupActivity.this.callback.onStateChanged(sensor, state);
                }
            }

            @Override
            public void onError(@NonNull SonarPenDriver sensor, SonarPenDriver.Error error) {
                if (null != DeviceSetupActivity.this.sonarPen) {
                    // On an INITIALIZATION error the held driver is released and cleared, so the
                    // lifecycle methods and isConnected skip it; other errors keep it.
                    if (SonarPenDriver.Error.INITIALIZATION == error) {
                        DeviceSetupActivity.this.sonarPen.release(DeviceSetupActivity.this);
                        DeviceSetupActivity.this.sonarPen = null;
                    }
                }

                // Every error, INITIALIZATION included, still reaches the step's callback.
                if (null != DeviceSetupActivity.this.callback) {
                    DeviceSetupActivity.this.callback.onError(sensor, error);
                }
            }
        });
        // A driver that stays UNINITIALIZED is never started.
        if (immediateStart && SonarPenDriver.State.UNINITIALIZED != sensor.getState()) {
            sensor.start();
        }
    }
}
