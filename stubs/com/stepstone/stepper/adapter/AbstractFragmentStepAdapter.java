/*
 * Stand-in for the AbstractFragmentStepAdapter class of the material-stepper library, which no
 * registry here serves; written from this app's callers alone.
 */
package com.stepstone.stepper.adapter;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.stepstone.stepper.Step;
import com.stepstone.stepper.viewmodel.StepViewModel;

/**
 * Hands a StepperLayout its steps, each a Fragment shown through the given FragmentManager.
 */
public abstract class AbstractFragmentStepAdapter {

    private final FragmentManager fragmentManager;
    protected final Context context;

    public AbstractFragmentStepAdapter(@NonNull FragmentManager fragmentManager,
                                       @NonNull Context context) {
        this.fragmentManager = fragmentManager;
        this.context = context;
    }

    public abstract int getCount();

    /**
     * A new step for the position; it must be a Fragment.
     */
    public abstract Step createStep(int position);

    @NonNull
    public abstract StepViewModel getViewModel(int position);

    @NonNull
    public FragmentManager getFragmentManager() {
        return fragmentManager;
    }
}
