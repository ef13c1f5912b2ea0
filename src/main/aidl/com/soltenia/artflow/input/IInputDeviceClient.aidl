package com.soltenia.artflow.input;

/**
 * Callbacks from an input device to the drawing app that connected to it.
 */
interface IInputDeviceClient {
    void onConnected();

    void onError(int error);

    void onPressureChanged(float pressure, double timestamp);

    void onInputAction(int action, float value);
}
