/*
 * Runs pen calibration as a wizard step. Each time the step is selected, fails verification or the
 * driver reports SENSING while not done, calibrate() resets the stroke counter and flags, calls
 * decalibrate on the driver, opens a new calibration session with this fragment as its callback
 * and registers the fragment with the activity. The touch listener on the step's view records
 * whether a finger is down and counts finger lifts. The third lift finishes the session and sets
 * done, the only way verifyStep passes. A driver error cancels and drops the session, so touches
 * are ignored until calibrate() runs again.
 */
package com.soltenia.artflow.input.sonarpen.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;

import com.soltenia.artflow.input.sonarpen.R;
import com.brarorix.sonarpen.SonarPenDriver;
import com.pranavpandey.android.dynamic.toasts.DynamicToast;
import com.stepstone.stepper.Step;
import com.stepstone.stepper.VerificationError;

/**
 * Step which calibrates the pen. The user draws three strokes on the screen,
 * after which the calibration is finished.
 */
public class StepCalibrate extends Fragment
implements Step, SonarPenDriver.CalibrationCallback, SonarPenDriver.SystemCallback {
    private static final String TAG = "StepCalibrate";



    /* UI Elements */
    ImageView banner;

    /* Progress State */
    int counter;
    /**
     * isTouching() hands this to the driver: true from DOWN through MOVE, false after UP or CANCEL.
     */
    boolean touching;
    /**
     * Set only when the third stroke finishes the session and cleared by calibrate(); once true,
     * further touches are ignored and verification passes.
     */
    boolean done;
    /**
     * Session returned by the driver in calibrate(); it is null before the first successful
     * calibrate() and after a driver error, and while null the touch listener does nothing.
     */
    SonarPenDriver.Calibration calibration;



    //Control

    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                       @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calibrate_step, container, false);

        TextView title = view.findViewById(R.id.title);
        title.setText(R.string.step_calibrate_title);

        TextView content = view.findViewById(R.id.content);
        content.setText(HtmlCompat.fromHtml(getString(R.string.step_calibrate_desc),
                                            HtmlCompat.FROM_HTML_MODE_COMPACT));

        View button = view.findViewById(R.id.action); //should be hidden
        button.setVisibility(View.INVISIBLE);


        banner = view.findViewById(R.id.imageView);

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                DeviceSetupActivity activity = (DeviceSetupActivity) getActivity();
                // An ignored event is not consumed, so strokes made before a session exists or
                // after completion never count.
                if (done || calibration == null || activity == null) return false;

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        touching = true;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        touching = false;
                        break;
                    case MotionEvent.ACTION_UP:
                        touching = false;
                        if (null == calibration) break;
                        // three strokes complete the calibration
                        if (++counter >= 3) {
                            calibration.finish();
                            done = true;
                            DynamicToast.makeSuccess(activity,
                                    HtmlCompat.fromHtml(getString(R.string.step_calibrate_done),
                                            HtmlCompat.FROM_HTML_MODE_COMPACT)).show();
                            // A finished calibration alone does not unblock Next; it is still
                            // flagged as failed if the pen is no longer connected.
                            activity.getStepperLayout().setNextButtonVerificationFailed(!activity.isConnected());
                        } else {
                            DynamicToast.make(activity,
                                    HtmlCompat.fromHtml(getString(R.string.step_calibrate_continue),
                                            HtmlCompat.FROM_HTML_MODE_COMPACT)).show();
                        }
                        break;
                }

                // Consuming the event keeps the MOVE and UP events of the same gesture coming to
                // this listener.
                return true;
            }
        });

        return view;
    }



    //Verifiable

    @Override
    public @Nullable VerificationError verifyStep() {
        // Passes only after three completed strokes in the current session.
        return done ? null : new VerificationError(getString(R.string.step_calibrate_error));
    }



    // Step

    @Override
    public void onSelected() {
        // Every entry to the step starts over from zero strokes, discarding earlier progress.
        calibrate();
    }

    @Override
    public void onError(@NonNull VerificationError e) {

        DeviceSetupActivity activity = (DeviceSetupActivity) getActivity();
        if (activity != null) { //if we're still around
            banner.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.shake_error));
            DynamicToast.makeError(activity, e.getErrorMessage()).show();
        }
        // Also resets the counter, so the user must draw all three strokes again.
        calibrate(); //keep trying calibration

    }



    // Callbacks

    @Override
    public boolean isTouching() {
        return touching;
    }

    @Override
    public boolean isButtonPressed() {
        DeviceSetupActivity activity = (DeviceSetupActivity) getActivity();
        // Reports false when the fragment is detached from its activity.
        return activity != null && activity.isHeadsetHookPressed();
    }

    @Override
    public void onStateChanged(@NonNull SonarPenDriver sonarPenDriver, SonarPenDriver.State state) {
        // The done check keeps a finished calibration from being wiped when the pen reconnects.
        if (SonarPenDriver.State.SENSING == state && !done) calibrate(); //restart calibration once sensing
    }

    @Override
    public void onError(@NonNull SonarPenDriver sonarPenDriver, SonarPenDriver.Error e) {
        if (done || calibration == null) return; //nothing to stop
        // The session is dropped and done stays false, so verifyStep fails until a later
        // calibrate() opens a new session.
        calibration.cancel();
        calibration = null;
        done = false;
    }



    // Internal

    private void calibrate() {
        DeviceSetupActivity activity = (DeviceSetupActivity) getActivity();
        if (activity != null) {
            // The failed flag is cleared even before the driver check; verifyStep still blocks
            // leaving until done.
            activity.getStepperLayout().setNextButtonVerificationFailed(false);
            SonarPenDriver sonarPen = activity.getSonarPen();
            // Without a driver the previous counter, flags and session are left as they were.
            if (null == sonarPen) { return; }

            counter = 0;
            touching = false;
            done = false;
            sonarPen.decalibrate();
            calibration = sonarPen.calibrate(this);
            // The activity gets this fragment as its callback, as StepConnect does on selection.
            activity.setCallback(this);
        }
    }

}
