/*
 * Drives the calibration screen against a FakePen: strokes on its drawing view are counted only
 * while the pen senses, and the third stroke stores the calibration, starts the service with a
 * restart action and closes the screen soon after. A second test checks the drawing view's touch
 * marker on a legacy canvas.
 */
package com.soltenia.artflow.input.sonarpen;

import static com.brarorix.sonarpen.FakePen.sleep;
import static com.brarorix.sonarpen.FakePen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.brarorix.sonarpen.FakePen;
import com.brarorix.sonarpen.SonarPenDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DeviceCalibrateActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void threeStrokesWhileSensingCalibrateRestartTheServiceAndCloseTheScreen() {
        FakePen pen = new FakePen(true, true);
        // 0.01 is the resting level each stroke returns the pen to.
        pen.amplitude = 0.01;
        ActivityController<DeviceCalibrateActivity> controller =
                Robolectric.buildActivity(DeviceCalibrateActivity.class).setup();
        DeviceCalibrateActivity activity = controller.get();
        TextView text = activity.findViewById(R.id.textView);
        try {
            // The calibrate description shows that sensing has started.
            assertEquals(app.getString(R.string.step_calibrate_desc), text.getText().toString());
            // A stroke before the pen is unplugged does not count once it senses again.
            sleep(100);
            pen.stroke(activity.findViewById(R.id.main));
            pen.plug(false);
            // Unplugging switches the text to the connect step.
            waitFor(() -> app.getString(R.string.step_connect_desc).equals(text.getText().toString()));
            pen.plug(true);
            waitFor(() -> app.getString(R.string.step_calibrate_desc).equals(text.getText().toString()));

            // Lets the pen rest at ground level before the strokes.
            sleep(100);
            pen.stroke(activity.findViewById(R.id.main));
            pen.stroke(activity.findViewById(R.id.main));
            shadowOf(Looper.getMainLooper()).idle();
            // After two strokes only the continue toast appears and nothing is stored, which shows
            // the stroke before the unplug was not counted; otherwise this would be the third.
            assertEquals(app.getString(R.string.step_calibrate_continue), ShadowToast.getTextOfLatestToast());
            assertFalse(SonarPenDriver.isReady(app));
            pen.stroke(activity.findViewById(R.id.main));
            shadowOf(Looper.getMainLooper()).idle();
            // The third stroke shows the done toast, makes the driver ready and starts the service
            // with ACTION_RESTART.
            assertEquals(app.getString(R.string.step_calibrate_done), ShadowToast.getTextOfLatestToast());
            assertTrue(SonarPenDriver.isReady(app));
            assertEquals(DeviceServerService.ACTION_RESTART,
                    shadowOf(app).getNextStartedService().getAction());

            // The screen does not close at once, but does within 500 ms of looper time.
            assertFalse(activity.isFinishing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertTrue(activity.isFinishing());
        } finally {
            // Pausing and releasing the activity's sonarPen driver stops its audio even when an
            // assertion fails.
            controller.pause();
            ((SonarPenDriver) ReflectionHelpers.getField(activity, "sonarPen")).release(activity);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void calibrateViewDrawsACircleOfTwiceTheRadiusAtThePointUntilCleared() {
        // The layout's main view is the CalibrateView.
        CalibrateView view = LayoutInflater.from(app)
                .inflate(R.layout.activity_device_calibrate, null).findViewById(R.id.main);
        // A radius argument of 5 is drawn as a circle of radius 10 centred on (30, 40).
        view.setPoint(30, 40, 5);
        Canvas canvas = new Canvas();
        view.draw(canvas);
        ShadowCanvas.CirclePaintHistoryEvent circle =
                ((ShadowLegacyCanvas) Shadow.extract(canvas)).getDrawnCircle(0);
        assertEquals(30f, circle.centerX, 0f);
        assertEquals(40f, circle.centerY, 0f);
        assertEquals(10f, circle.radius, 0f);

        view.clearPoint();
        Canvas cleared = new Canvas();
        view.draw(cleared);
        // Once cleared, drawing produces no circle.
        assertFalse(((ShadowLegacyCanvas) Shadow.extract(cleared)).hasDrawnCircle());
    }
}
