package com.soltenia.artflow.input.sonarpen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.brarorix.sonarpen.FakePen;
import com.soltenia.artflow.input.IInputDeviceClient;
import com.soltenia.artflow.input.IInputDeviceServer;
import com.soltenia.artflow.input.sonarpen.setup.DeviceSetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: does a drawing app's part, which loads this plug-in, under Robolectric. It binds the
 * service, asks whether the pen is ready, opens the setup that the service hands it, connects a
 * client that prints every call, lets a pen signal arrive and disconnects. The device's part (the
 * permission, a wired headset, the pen's tone on the microphone) comes from Robolectric's shadows.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    private static void print(String line) {
        System.out.println("host: " + line);
    }

    @Test
    public void drawWithThePen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FakePen pen = new FakePen(true, true);

        // The system creates the service when the host binds it.
        ServiceController<DeviceServerService> service =
                Robolectric.buildService(DeviceServerService.class).create();
        ComponentName name = new ComponentName(app, DeviceServerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                name, service.get().onBind(new Intent()));

        final IInputDeviceServer[] server = new IInputDeviceServer[1];
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder binder) {
                server[0] = IInputDeviceServer.Stub.asInterface(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                server[0] = null;
            }
        };
        app.bindService(new Intent().setComponent(name), connection, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        print("bound " + name.getShortClassName() + ", isReady() = " + server[0].isReady());

        Intent setup = server[0].getSetupIntent();
        ActivityController<DeviceSetupActivity> activity =
                Robolectric.buildActivity(DeviceSetupActivity.class, setup).setup();
        shadowOf(Looper.getMainLooper()).idle();
        print("opened " + setup.getComponent().getShortClassName() + " at step "
                + activity.get().getStepperLayout().getCurrentStepPosition()
                + " (the permission step is skipped when granted)");
        activity.pause().stop().destroy();

        IInputDeviceClient client = new IInputDeviceClient.Stub() {
            @Override
            public void onConnected() {
                print("onConnected()");
            }

            @Override
            public void onError(int error) {
                print("onError(" + error + ")");
            }

            @Override
            public void onPressureChanged(float pressure, double timestamp) {
                print(String.format("onPressureChanged(%.3f, %.3f)", pressure, timestamp));
            }

            @Override
            public void onInputAction(int action, float value) {
                print("onInputAction(" + action + ", " + value + ")");
            }
        };
        server[0].connect(client);

        pen.amplitude = 0.2;
        Thread.sleep(40);
        pen.amplitude = 0.5;
        Thread.sleep(40);
        pen.amplitude = 0;
        Thread.sleep(60);

        server[0].disconnect(client);
        print("disconnected");
        app.unbindService(connection);
        service.destroy();
    }
}
