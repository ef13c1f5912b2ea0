/*
 * Drives the pen input service through its binder interface under Robolectric, with a FakePen
 * supplying the signal the driver reads. Each test binds a freshly created service, connects Host
 * clients and checks what reaches them: connected calls, error codes, action calls and pressure
 * samples, plus the toasts the service shows. The test thread changes the pen's amplitude while
 * the driver calls back on its own thread. Assertions that depend on new readings therefore go
 * through waitFor or sleep.
 */
package com.soltenia.artflow.input.sonarpen;

import static com.brarorix.sonarpen.FakePen.sleep;
import static com.brarorix.sonarpen.FakePen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.RemoteException;

import com.brarorix.sonarpen.FakePen;
import com.soltenia.artflow.input.IInputDeviceClient;
import com.soltenia.artflow.input.IInputDeviceServer;
import com.soltenia.artflow.input.sonarpen.setup.DeviceSetupActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DeviceServerServiceTest {

    /**
     * A drawing app's client: records every call but pressures, which it counts.
     */
    static class Host extends IInputDeviceClient.Stub {
        /**
         * Callbacks arrive on the driver's thread while the test thread reads them. This is why
         * the list is copy-on-write, the counter is atomic and the fields below are volatile.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * Pressure samples keep coming, so only their count is kept and the exact-list assertions
         * on calls stay stable.
         */
        final AtomicInteger pressures = new AtomicInteger();
        /**
         * A value of -1 means no sample has arrived yet, which keeps it apart from a real zero
         * reading.
         */
        volatile float pressure = -1;
        volatile double timestamp;

        @Override
        public void onConnected() {
            calls.add("connected");
        }

        @Override
        public void onError(int error) {
            calls.add("error " + error);
        }

        @Override
        public void onPressureChanged(float pressure, double timestamp) {
            this.pressure = pressure;
            this.timestamp = timestamp;
            pressures.incrementAndGet();
        }

        @Override
        public void onInputAction(int action, float value) throws RemoteException {
            calls.add("action " + action + " " + value);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<DeviceServerService> controller;

    @After
    public void destroy() {
        // Null before the first bind. Because bind also calls this, a test that binds several
        // times keeps only its latest service alive.
        if (controller != null) {
            controller.destroy();
        }
    }

    private IInputDeviceServer bind() {
        destroy();
        // Only create() is run, and the binder is taken straight from onBind, so no
        // ServiceConnection is involved.
        controller = Robolectric.buildService(DeviceServerService.class).create();
        return IInputDeviceServer.Stub.asInterface(controller.get().onBind(new Intent()));
    }

    private void command(String action) {
        // No flags and start id 1; the action string selects what the service does.
        controller.withIntent(new Intent(action)).startCommand(0, 1);
    }

    private void assertToast(int text) {
        // Toasts come from tasks posted to the main looper, and idling runs them so the latest
        // toast is the one this step caused.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hostGetsPenEventsUntilItDisconnects() throws Exception {
        FakePen pen = new FakePen(true, true);
        pen.amplitude = 0.5;
        IInputDeviceServer server = bind();
        // No calibration is stored yet, so the server is not ready. The host is still connected
        // below, and the not-calibrated toast is shown.
        assertFalse(server.isReady());
        assertEquals(DeviceSetupActivity.class.getName(),
                server.getSetupIntent().getComponent().getClassName());

        Host host = new Host();
        server.connect(host);
        assertEquals("connected", host.calls.get(0));
        assertToast(R.string.msg_error_not_calibrated);
        // An amplitude of 0.5 yields an action-0 call with value 1.0 and, uncalibrated, a pressure
        // of about 0.52.
        waitFor(() -> host.calls.contains("action 0 1.0"));
        assertEquals(0.52, host.pressure, 0.02);
        // The timestamp is in seconds on the System.nanoTime clock and lies within one second of
        // now.
        assertEquals(System.nanoTime() / 1e9, host.timestamp, 1.0);

        pen.amplitude = 0;
        waitFor(() -> host.calls.contains("action 0 0.0"));
        assertEquals(0f, host.pressure, 0f);

        // After disconnect nothing more may reach the host: the counts taken here must not change
        // through 200 ms of renewed signal.
        server.disconnect(host);
        int calls = host.calls.size();
        int pressures = host.pressures.get();
        pen.amplitude = 0.5;
        sleep(200);
        assertEquals(calls, host.calls.size());
        assertEquals(pressures, host.pressures.get());
    }

    @Test
    public void connectReportsDriverErrorsAndAFailingHostIsDropped() throws Exception {
        // Without the microphone permission the driver can't initialize.
        Host host = new Host();
        // No FakePen is built here, so, as the comment above says, the driver cannot initialize;
        // error 2 is then the only call.
        bind().connect(host);
        assertEquals(List.of("error 2"), host.calls);
        assertToast(R.string.msg_error_initialization_failed);

        // Without a headset the driver waits for the jack.
        FakePen pen = new FakePen(true, false);
        Host waiting = new Host();
        bind().connect(waiting);
        // The waiting host gets only error 5, with no connected call before it.
        assertEquals(List.of("error 5"), waiting.calls);
        assertToast(R.string.msg_error_unplugged);

        pen.plug(true);
        pen.amplitude = 0.5;
        Host failing = new Host() {
            @Override
            public void onInputAction(int action, float value) throws RemoteException {
                super.onInputAction(action, value);
                // Every action call to this host throws, as a vanished remote client would.
                throw new RemoteException("gone");
            }
        };
        bind().connect(failing);
        // Error -1 is the last thing the failing host hears; the counts taken after it prove it
        // was dropped.
        waitFor(() -> failing.calls.contains("error -1"));
        int calls = failing.calls.size();
        int pressures = failing.pressures.get();
        sleep(200);
        // This is an exact list: two connected calls, the one action that threw, error -1, and
        // nothing after that.
        assertEquals(List.of("connected", "connected", "action 0 1.0", "error -1"), failing.calls);
        assertEquals(calls, failing.calls.size());
        assertEquals(pressures, failing.pressures.get());
    }

    @Test
    public void commandsReloadDecalibrateAndRestartTheDriver() throws Exception {
        FakePen pen = new FakePen(true, true);
        pen.amplitude = 0.25;
        IInputDeviceServer server = bind();
        Host host = new Host();
        server.connect(host);
        waitFor(() -> host.pressure > 0);
        // Uncalibrated, an amplitude of 0.25 reads as about 0.26.
        assertEquals(0.26, host.pressure, 0.02);

        pen.storeExampleCalibration();
        // isReady already sees the stored calibration, but the pressure changes only after the
        // reload command. It reads about 0.4 once reloaded and 0.26 again after decalibrating;
        // each sleep(50) lets new samples arrive.
        assertTrue(server.isReady());
        command(DeviceServerService.ACTION_RELOAD_CALIBRATION);
        sleep(50);
        assertEquals(0.4, host.pressure, 0.02);

        command(DeviceServerService.ACTION_DECALIBRATE);
        assertFalse(server.isReady());
        sleep(50);
        assertEquals(0.26, host.pressure, 0.02);

        // A restarted driver serves the hosts still connected.
        host.calls.clear();
        command(DeviceServerService.ACTION_RESTART);
        // The connected call arrives before the command returns. The five or more new samples then
        // show the host still receives after the restart.
        assertTrue(host.calls.contains("connected"));
        int pressures = host.pressures.get();
        waitFor(() -> host.pressures.get() > pressures + 5);
    }
}
