/*
 * Walks the pen setup wizard under Robolectric through its permission, connect, calibration and
 * final steps, with a FakePen producing the microphone signal and drawing strokes on a step's
 * view. Helpers open the activity, press buttons by label, answer the RECORD_AUDIO request and
 * fetch the current step's view. They idle the main looper so that posted work, such as showing
 * the first step, has run before anything is asserted. One test follows the full path to
 * completion and the service restart it requests. The other checks that Next stays on a step while
 * its condition is unmet.
 */
package com.soltenia.artflow.input.sonarpen.setup;

import static com.brarorix.sonarpen.FakePen.sleep;
import static com.brarorix.sonarpen.FakePen.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.brarorix.sonarpen.FakePen;
import com.brarorix.sonarpen.SonarPenDriver;
import com.soltenia.artflow.input.IInputDeviceServer;
import com.soltenia.artflow.input.sonarpen.DeviceServerService;
import com.soltenia.artflow.input.sonarpen.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DeviceSetupActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<DeviceSetupActivity> controller;
    private DeviceSetupActivity activity;

    @After
    public void destroy() {
        if (controller != null) {
            // The activity is stepped down through pause and stop before destroy, as it is when it
            // leaves the screen.
            controller.pause().stop().destroy();
        }
    }

    private void open(Intent intent) {
        // Destroying first means reopening leaves a single activity alive.
        destroy();
        // setup() creates, starts, resumes and shows the activity.
        controller = Robolectric.buildActivity(DeviceSetupActivity.class, intent).setup();
        activity = controller.get();
        // The stepper shows its first step from a posted task, so no step exists until the looper
        // idles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void press(String label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the label, ignoring case, so page
        // text can match as well. That is why only the first Button found is clicked.
        activity.getStepperLayout().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button) {
                view.performClick();
                break;
            }
        }
        // This runs whatever the click posted, such as step changes and toasts, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View page() {
        // The stepper replaces its container's fragment on every step, so the first fragment is
        // taken to be the current step, and its view is where strokes are drawn.
        return activity.getSupportFragmentManager().getFragments().get(0).getView();
    }

    private void assertToast(int text) {
        // This helper does not idle the looper; the callers' press or idle has already run the
        // posted toast.
        assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
    }

    private void answerPermission(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The wizard must ask for RECORD_AUDIO alone.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        // The answer is wrapped in a pause and a resume, as the system permission dialog does. The
        // grant is made on the application, so later permission checks see it too.
        controller.pause();
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        controller.resume();
    }

    @Test
    public void wizardAsksPermissionConnectsCalibratesAndCompletes() {
        FakePen pen = new FakePen(false, true);
        ServiceController<DeviceServerService> service =
                Robolectric.buildService(DeviceServerService.class).create();
        Intent setup;
        try {
            // The wizard is opened from the intent the service hands out, which also checks that
            // this intent leads here. The finally block destroys the service whether or not
            // getting the intent fails.
            setup = IInputDeviceServer.Stub.asInterface(service.get().onBind(new Intent()))
                    .getSetupIntent();
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            service.destroy();
        }
        open(setup);
        // Position 0 is the permission step.
        assertEquals(0, activity.getStepperLayout().getCurrentStepPosition());

        press(activity.getString(R.string.step_grant_permission_action_label));
        answerPermission(true);
        // Once permission is granted, the activity senses the plugged-in pen at once.
        assertTrue(activity.isConnected());
        press("Next");
        press("Next");
        // Two presses of Next pass the connect step and reach calibration at position 2.
        assertEquals(2, activity.getStepperLayout().getCurrentStepPosition());

        // The pen stays quiet for 100 ms before the strokes so the readings settle at this low
        // level.
        pen.amplitude = 0.01;
        sleep(100);
        pen.stroke(page());
        pen.stroke(page());
        // The headset hook key is the pen's button: what is read while it is held is left out.
        activity.onKeyDown(KeyEvent.KEYCODE_HEADSETHOOK, null);
        // The loud burst falls only while the key is held. ground.amp staying under 100000 below
        // checks that it was left out.
        pen.amplitude = 0.9;
        sleep(100);
        pen.amplitude = 0.01;
        sleep(30);
        activity.onKeyUp(KeyEvent.KEYCODE_HEADSETHOOK, null);
        pen.stroke(page());
        shadowOf(Looper.getMainLooper()).idle();
        // The third stroke completes calibration: the done toast appears and the driver reports
        // ready.
        assertToast(R.string.step_calibrate_done);
        assertTrue(SonarPenDriver.isReady(app));
        assertTrue(app.getSharedPreferences("calibration.prefs", Context.MODE_PRIVATE)
                .getInt("ground.amp", 0) < 100000);

        press("Next");
        assertEquals(3, activity.getStepperLayout().getCurrentStepPosition());
        press("Complete");
        // Complete asks the service to restart its driver, then finishes with RESULT_OK.
        assertEquals(DeviceServerService.ACTION_RESTART, shadowOf(app).getNextStartedService().getAction());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nextFailsWithoutPermissionPenOrThreeStrokes() {
        FakePen pen = new FakePen(false, true);
        open(new Intent(app, DeviceSetupActivity.class));
        press(activity.getString(R.string.step_grant_permission_action_label));
        answerPermission(false);
        // With the permission denied, Next stays on position 0.
        press("Next");
        assertEquals(0, activity.getStepperLayout().getCurrentStepPosition());

        // Denied for good: the button opens the app's settings.
        press(activity.getString(R.string.step_grant_permission_open_settings_action_label));
        // After a denial the step's button opens the system details page for this package.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // Granted there, then back to the same wizard with the pen plugged in: it senses at once.
        controller.pause().stop();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller.restart().resume();
        waitFor(activity::isConnected);
        press("Next");
        assertEquals(1, activity.getStepperLayout().getCurrentStepPosition());
        // Unplugging makes isConnected false. Next on the connect step then shows the connect
        // error and stays at 1.
        pen.plug(false);
        waitFor(() -> !activity.isConnected());
        press("Next");
        assertToast(R.string.step_connect_error);
        assertEquals(1, activity.getStepperLayout().getCurrentStepPosition());
        pen.plug(true);
        waitFor(activity::isConnected);
        // With the pen plugged back in, Next reaches calibration at position 2.
        press("Next");

        // A failed Next restarts the strokes.
        pen.amplitude = 0.01;
        sleep(100);
        pen.stroke(page());
        pen.stroke(page());
        press("Next");
        // Two strokes are too few, so Next fails with the calibrate error.
        assertToast(R.string.step_calibrate_error);
        pen.stroke(page());
        press("Next");
        // The failure cleared the earlier two strokes, so one more stroke does not make three. The
        // wizard stays at 2 and the driver is not ready.
        assertEquals(2, activity.getStepperLayout().getCurrentStepPosition());
        assertFalse(SonarPenDriver.isReady(app));
    }
}
