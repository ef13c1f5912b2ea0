/*
 * Stand-in for the Step interface of the material-stepper library, which no registry here
 * serves; written from this app's callers alone.
 */
package com.stepstone.stepper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A page of a StepperLayout, a Fragment that checks whether the user may move on.
 */
public interface Step {

    /**
     * Null when the step may be left forward, else why not.
     */
    @Nullable
    VerificationError verifyStep();

    /**
     * Called when the step is shown.
     */
    void onSelected();

    /**
     * Called when Next was pressed and verifyStep returned this error.
     */
    void onError(@NonNull VerificationError error);
}
