/*
 * Stand-in for the StepViewModel class of the material-stepper library, which no registry here
 * serves; written from this app's callers alone.
 */
package com.stepstone.stepper.viewmodel;

import android.content.Context;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

/**
 * How a StepperLayout shows its buttons on one step.
 */
public class StepViewModel {

    private final boolean backButtonVisible;
    @DrawableRes
    private final int backButtonStartDrawableResId;

    private StepViewModel(Builder builder) {
        backButtonVisible = builder.backButtonVisible;
        backButtonStartDrawableResId = builder.backButtonStartDrawableResId;
    }

    public boolean isBackButtonVisible() {
        return backButtonVisible;
    }

    /**
     * The Back button's icon before its text; zero or less for none.
     */
    @DrawableRes
    public int getBackButtonStartDrawableResId() {
        return backButtonStartDrawableResId;
    }

    public static class Builder {

        private boolean backButtonVisible = true;
        @DrawableRes
        private int backButtonStartDrawableResId;

        public Builder(@NonNull Context context) {
        }

        public Builder setBackButtonVisible(boolean visible) {
            backButtonVisible = visible;
            return this;
        }

        public Builder setBackButtonStartDrawableResId(@DrawableRes int resId) {
            backButtonStartDrawableResId = resId;
            return this;
        }

        public StepViewModel create() {
            return new StepViewModel(this);
        }
    }
}
