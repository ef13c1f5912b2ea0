/*
 * Stand-in for the VerificationError class of the material-stepper library, which no registry
 * here serves; written from this app's callers alone.
 */
package com.stepstone.stepper;

/**
 * Why a step can't be left yet.
 */
public class VerificationError {

    private final String errorMessage;

    public VerificationError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
