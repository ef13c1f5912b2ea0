/*
 * Stand-in for the StepperLayout view of the material-stepper library, which no registry here
 * serves; written from this app's callers alone.
 */
package com.stepstone.stepper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter;
import com.stepstone.stepper.viewmodel.StepViewModel;

/**
 * Shows one step at a time, the adapter's Fragment above a Back and a Next button. Next verifies
 * the step before moving on; on the last step it reads Complete and completes.
 */
public class StepperLayout extends LinearLayout {

    public interface StepperListener {

        void onCompleted(View completeButton);

        void onError(VerificationError verificationError);

        void onStepSelected(int newStepPosition);

        void onReturn();
    }

    /**
     * The steps' container keeps one id, so that fragments restored after a configuration change
     * find it again.
     */
    private static final int CONTAINER_ID = 0x00ff5e01;

    private final Button backButton;
    private final Button nextButton;

    private AbstractFragmentStepAdapter adapter;
    private StepperListener listener;
    private Step currentStep;
    private int currentStepPosition;

    public StepperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        FrameLayout container = new FrameLayout(context);
        container.setId(CONTAINER_ID);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(context);
        backButton = new Button(context);
        backButton.setText("Back");
        nextButton = new Button(context);
        buttons.addView(backButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(nextButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentStepPosition > 0) {
                    showStep(currentStepPosition - 1);
                } else if (listener != null) {
                    listener.onReturn();
                }
            }
        });
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                proceed();
            }
        });
    }

    public void setListener(@NonNull StepperListener listener) {
        this.listener = listener;
    }

    /**
     * The first step is shown once this view is attached, when its fragment can get its view.
     */
    public void setAdapter(@NonNull AbstractFragmentStepAdapter adapter, final int startPosition) {
        this.adapter = adapter;
        post(new Runnable() {
            @Override
            public void run() {
                showStep(startPosition);
            }
        });
    }

    /**
     * What Next does: moves on if the current step verifies, else hands the error to the step and
     * the listener.
     */
    public void proceed() {
        if (currentStep == null) {
            return;
        }
        VerificationError error = currentStep.verifyStep();
        if (error != null) {
            currentStep.onError(error);
            if (listener != null) {
                listener.onError(error);
            }
        } else if (currentStepPosition + 1 < adapter.getCount()) {
            showStep(currentStepPosition + 1);
        } else if (listener != null) {
            listener.onCompleted(nextButton);
        }
    }

    /**
     * Changes only how Next looks: pressing it still verifies the step.
     */
    public void setNextButtonVerificationFailed(boolean verificationFailed) {
        nextButton.setAlpha(verificationFailed ? 0.5f : 1f);
    }

    public int getCurrentStepPosition() {
        return currentStepPosition;
    }

    private void showStep(int position) {
        currentStepPosition = position;
        currentStep = adapter.createStep(position);
        adapter.getFragmentManager().beginTransaction()
                .replace(CONTAINER_ID, (Fragment) currentStep)
                .commitNow();

        StepViewModel viewModel = adapter.getViewModel(position);
        backButton.setVisibility(viewModel.isBackButtonVisible() ? VISIBLE : GONE);
        backButton.setCompoundDrawablesWithIntrinsicBounds(
                Math.max(viewModel.getBackButtonStartDrawableResId(), 0), 0, 0, 0);
        nextButton.setText(position + 1 < adapter.getCount() ? "Next" : "Complete");
        setNextButtonVerificationFailed(false);

        if (listener != null) {
            listener.onStepSelected(position);
        }
        currentStep.onSelected();
    }
}
