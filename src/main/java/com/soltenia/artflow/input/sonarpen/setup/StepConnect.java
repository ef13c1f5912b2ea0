/*
 * Waits for the pen to connect before the wizard may continue. On selection it flags the Next
 * button as failed while the activity reports no connection and registers itself with the activity
 * as callback. Each driver state change recomputes that flag, and a driver error clears it.
 * verifyStep blocks leaving while disconnected, and onError shakes the banner and shows the error
 * message.
 */
package com.soltenia.artflow.input.sonarpen.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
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
 * Step which waits for the pen to be connected.
 */
public class StepConnect extends Fragment implements Step, SonarPenDriver.SystemCallback {
    private static final String TAG = "StepConnect";



    /* UI Elements */
    ImageView banner;



    // Control

    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                       @Nullable Bundle savedInstanceState) {
        // Uses the generic fragment_step layout, as StepDone does.
        View view = inflater.inflate(R.layout.fragment_step, container, false);

        TextView title = view.findViewById(R.id.title);
        title.setText(R.string.step_connect_title);

        TextView content = view.findViewById(R.id.content);
        content.setText(HtmlCompat.fromHtml(getString(R.string.step_connect_desc),
                HtmlCompat.FROM_HTML_MODE_COMPACT));

        View button = view.findViewById(R.id.action); //hide button
        button.setVisibility(View.INVISIBLE);
        banner = view.findViewById(R.id.imageView);

        return view;
    }



    // Verifiable

    @Override
    public @Nullable VerificationError verifyStep() {
        DeviceSetupActivity activity = (DeviceSetupActivity) getActivity();
        // A detached fragment fails verification as well.
        if (activity == null || !activity.isConnected())
            return new VerificationError(getString(R.string.step_connect_error));
        return null; //pen is connected
    }



    // Step

    @Override
    public void onSelected() {
        DeviceSetupActivity activity = (DeviceSetupActivity) getActivity();
        if (activity != null) {
            // The flag set here is recomputed on each driver state change below.
            activity.getStepperLayout().setNextButtonVerificationFailed(!activity.isConnected());
            activity.setCallback(this);
        }
    }

    @Override
    public void onError(@NonNull VerificationError e) {

        DeviceSetupActivity activity = (DeviceSetupActivity) getActivity();
        if (activity != null) { //if we're still around
            // The banner was stored in onCreateView, so the view exists whenever the activity is
            // present here.
            banner.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.shake_error));
            DynamicToast.makeError(activity, e.getErrorMessage()).show();
        }

    }



    // SystemCallback

    @Override
    public void onStateChanged(@NonNull SonarPenDriver sonarPenDriver, SonarPenDriver.State state) {

        DeviceSetupActivity activity = (DeviceSetupActivity) getActivity();
        if (activity != null) {
            // The flag follows activity.isConnected(), not the reported state, so any state change
            // refreshes it.
            activity.getStepperLayout().setNextButtonVerificationFailed(!activity.isConnected());
        }

    }

    @Override
    public void onError(@NonNull SonarPenDriver  sonarPenDriver, SonarPenDriver.Error e) {
        DeviceSetupActivity activity = (DeviceSetupActivity) getActivity();
        if (activity != null) {
            // Cleared regardless of connection; verifyStep still decides whether the step can be
            // left.
            activity.getStepperLayout().setNextButtonVerificationFailed(false); //enable next
        }
    }


}
