package com.soltenia.artflow.input;

import android.content.Intent;
import com.soltenia.artflow.input.IInputDeviceClient;

/**
 * An input device that a drawing app binds to.
 */
interface IInputDeviceServer {
    void setProperty(String key, String value);

    Intent getSetupIntent();

    boolean isReady();

    void connect(IInputDeviceClient client);

    void disconnect(IInputDeviceClient client);
}
