/*
 * Bound service that shares one SonarPenDriver among remote IInputDeviceClient callers. The binder
 * stub wraps each caller in a Client, which serves both as its entry in the client list and as the
 * driver's pen callback that forwards pressure and pen up or down over IPC. The service is itself
 * the driver's SystemCallback: it turns state changes and errors into toasts and into onConnected
 * or onError calls to every client. The driver runs only while a client is connected, since
 * connect starts it and the last disconnect stops it. init builds a fresh driver on creation and
 * on ACTION_RESTART and reattaches current clients, while the other two actions decalibrate or
 * reload calibration on the live driver.
 */
package com.soltenia.artflow.input.sonarpen;

import android.app.Service;
import android.content.Intent;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.content.res.AppCompatResources;

import com.soltenia.artflow.input.IInputDeviceClient;
import com.soltenia.artflow.input.IInputDeviceServer;
import com.soltenia.artflow.input.sonarpen.setup.DeviceSetupActivity;
import com.brarorix.sonarpen.SonarPenDriver;
import com.pranavpandey.android.dynamic.toasts.DynamicToast;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implementation of the IInputDevice AIDL that exposes a SonarPenDriver library over IPC.
 */
public class DeviceServerService extends Service implements SonarPenDriver.SystemCallback {
    private static final String TAG = "SonarPenDriver";
    private static final String TAG_REMOTE = TAG + "::IPC";
    /**
     * Actions handled in onStartCommand; the setup activity sends ACTION_RESTART with startService
     * when its wizard completes.
     */
    public static final String ACTION_RESTART = "com.soltenia.artflow.input.sonarpen.action.RESTART";
    public static final String ACTION_DECALIBRATE = "com.soltenia.artflow.input.sonarpen.action.DECALIBRATE";
    public static final String ACTION_RELOAD_CALIBRATION = "com.soltenia.artflow.input.sonarpen.action.RELOAD_CALIBRATION";

    // Error callbacks
    private static final int ERROR_NO_ERROR = 0;
    /**
     * Negative codes are sent through onError for failures of the service itself; driver errors go
     * out as enum ordinals, which are never negative, so these values do not overlap them.
     */
    private static final int ERROR_CALLBACK_FAILED = -1;
    private static final int ERROR_UNKNOWN = -2;

    // Input actions
    private static final int ACTION_PEN_STATUS = 0;


    private SonarPenDriver sonarPen; // audio interface
    private Handler handler; // used for notifications
    /**
     * One stub serves every bind; each call only wraps the caller in a Client and delegates to the
     * outer service methods.
     */
    private IBinder binder = new IInputDeviceServer.Stub() { // global binder
        @Override
        public void setProperty(String key, String value) {
            // not required for this implementation
        }

        @Override
        public Intent getSetupIntent() {
            return new Intent(DeviceServerService.this, DeviceSetupActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }

        @Override
        public boolean isReady() {
            return DeviceServerService.this.isReady();
        }

        @Override
        public void connect(IInputDeviceClient client) throws RemoteException {
            // Client equality follows the caller's binder, so this wrapper matches any wrapper of
            // the same caller already in the list.
            Client newClient = new Client(client);
            try {
                DeviceServerService.this.connect(newClient);
            } catch (RemoteException e) {
                // If the first onConnected call to this caller fails, it is removed again so the
                // driver keeps no callback to it; the exception is not passed back to the caller.
                DeviceServerService.this.disconnect(newClient);
            }
        }

        @Override
        public void disconnect(IInputDeviceClient client) {
            // A fresh wrapper is enough to remove the stored one, because equals and hashCode
            // compare binders.
            DeviceServerService.this.disconnect(new Client(client));
        }
    };
    private CopyOnWriteArrayList<Client> clients = new CopyOnWriteArrayList<>(); // currently connected clients

    @Override
    public void onCreate() {
        super.onCreate();
        // Built in onCreate, which runs on the main thread, so toasts posted from binder threads
        // or driver callbacks run on the main thread.
        handler = new Handler();
        init(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sonarPen.release(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Intents with no action or an unknown action do nothing beyond starting the service.
        if (null != action) {
            switch (action) {
                case ACTION_RESTART:
                    // soft restart
                    Log.d(TAG, "Restart request");
                    // The driver is rebuilt, and it starts right away only when clients are still
                    // connected, keeping the rule that it runs only while someone listens.
                    init(!clients.isEmpty());
                    break;
                case ACTION_DECALIBRATE:
                    if (null != sonarPen) {
                        sonarPen.decalibrate();
                    }
                    break;
                case ACTION_RELOAD_CALIBRATION:
                    if (null != sonarPen) {
                        sonarPen.reloadCalibration();
                    }
                    break;
            }
        }
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Called once all bound callers are gone; the service then stops itself, and returning
        // false means onRebind is not used for later binds.
        stopSelf();
        return false;
    }

    @Override
    public void onStateChanged(SonarPenDriver sensor, SonarPenDriver.State state) {
        // Only the change to SENSING is acted on: every connected client is told it is connected,
        // and any client whose call fails is removed.
        if (SonarPenDriver.State.SENSING == state) {
            for (Client client : clients) {
                try {
                    client.asInterface().onConnected();
                } catch (RemoteException e) {
                    disconnect(client);
                }
            }
            // No toast is shown when no client is connected.
            if (!clients.isEmpty()) {
                showNotification(R.string.msg_sensing);
            }
        }
    }

    @Override
    public void onError(SonarPenDriver sensor, SonarPenDriver.Error error) {
        // UNPLUGGED and any error not listed here get a toast, INITIALIZATION and NO_PERMISSION
        // get none, and every error is still forwarded to the clients below.
        switch (error) {
            case UNPLUGGED:
                showNotification(R.string.msg_error_unplugged);
                break;

            // intentionally dummy
            case INITIALIZATION:
            case NO_PERMISSION:
                break;

            default:
                showNotification(R.string.msg_error_sensing_failed);
                break;
        }
        sendError(error);
    }

    boolean isReady() {
        // Ready means the driver got past initialization and is calibrated; both are read from the
        // current driver, which init may replace.
        return SonarPenDriver.State.UNINITIALIZED != sonarPen.getState() &&
                sonarPen.isCalibrated();
    }

    void connect(Client client) throws RemoteException {
        // addIfAbsent uses Client.equals, so a second connect from the same binder does nothing,
        // not even a second onConnected.
        if (clients.addIfAbsent(client)) {
            sonarPen.addPenCallback(client);

            if (SonarPenDriver.State.UNINITIALIZED != sonarPen.getState()) {
                sonarPen.start();

                // A driver WAITING after start is reported as unplugged; the error goes to every
                // client, and the new client gets onConnected only later, from onStateChanged when
                // the driver reaches SENSING.
                if (SonarPenDriver.State.WAITING == sonarPen.getState()) {
                    showNotification(R.string.msg_error_unplugged);
                    sendError(SonarPenDriver.Error.UNPLUGGED);
                } else {
                    // A RemoteException here goes up to the binder stub, which removes this client
                    // again.
                    client.asInterface().onConnected();

                    // A driver without calibration still counts as connected, and only a toast
                    // warns about it.
                    if (!sonarPen.isCalibrated()) {
                        showNotification(R.string.msg_error_not_calibrated);
                    }
                }
            } else {
                // An UNINITIALIZED driver is never started; the client stays in the list, and
                // every client receives the ordinal of AUDIO_INITIALIZATION.
                showNotification(R.string.msg_error_initialization_failed);
                sendError(SonarPenDriver.Error.AUDIO_INITIALIZATION);
            }
        }
    }

    void disconnect(Client client) {
        // Both the list and the driver find the entry by Client equality, so any wrapper of the
        // same binder removes it.
        clients.remove(client);
        sonarPen.removePenCallback(client);

        // When the last client leaves, the driver is stopped but kept, so a later connect can
        // start it again.
        if (clients.isEmpty() && SonarPenDriver.State.UNINITIALIZED != sonarPen.getState()) {
            sonarPen.stop();
        }
    }

    private void init(boolean immediateStart) {
        if (null != sonarPen) {
            sonarPen.release(this);
        }

        // The service is the new driver's SystemCallback, so the driver's state changes and errors
        // arrive in onStateChanged and onError.
        sonarPen = new SonarPenDriver(this, this);
        // Clients still attached get the new driver's pen events.
        for (Client client : clients) {
            sonarPen.addPenCallback(client);
        }
        // A driver that failed to initialize is not started here; the next connect reports that
        // failure instead.
        if (immediateStart && SonarPenDriver.State.UNINITIALIZED != sonarPen.getState()) {
            sonarPen.start();
        }
    }

    private void showNotification(@StringRes int text) {
        // String resources may hold HTML markup, which becomes styled text before display.
        showNotification(Html.fromHtml(getString(text)));
    }

    private void showNotification(@NonNull final CharSequence text) {
        // Any pending toast, delayed or not, is dropped first, so only the latest message shows.
        cancelNotification();
        handler.post(new Runnable() {
            @Override
            public void run() {
                displayToast(text);
            }
        });
    }

    private void showNotificationDelayed(@StringRes int text, long delay) {
        showNotificationDelayed(Html.fromHtml(getString(text)), delay);
    }

    private void showNotificationDelayed(@NonNull final CharSequence text, long delay) {
        // A delay of zero or less falls back to posting at once.
        if (delay > 0) {
            cancelNotification();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    displayToast(text);
                }
            }, delay);
        } else {
            showNotification(text);
        }
    }

    private void cancelNotification() {
        // A null token removes every queued callback and message on this handler, which in this
        // class posts only toasts.
        handler.removeCallbacksAndMessages(null);
    }

    @MainThread
    private void displayToast(@NonNull CharSequence text) {
        DynamicToast.make(this, text,
                AppCompatResources.getDrawable(this, R.drawable.ic_sonar_pen),
                Toast.LENGTH_LONG).show();
    }

    private void sendError(SonarPenDriver.Error error) {
        // Clients get the enum ordinal, so their error codes depend on the order of the
        // SonarPenDriver.Error constants.
        sendError(error.ordinal());
    }

    private void sendError(int error) {
        try {
            // The copy-on-write list iterates over a snapshot, so disconnecting a client inside
            // the loop does not disturb the iteration.
            for (Client client : clients) {
                try {
                    client.asInterface().onError(error);
                } catch (DeadObjectException e) {
                    // A dead caller is removed, and the loop goes on to the remaining clients.
                    disconnect(client);
                }
            }
        } catch (RemoteException e) {
            // just in case disconnect all clients.
            for (Client client : clients) {
                // Any other RemoteException ends the loop early and drops every client, not just
                // the failing one; each callback is detached from the driver before the list is
                // cleared.
                sonarPen.removePenCallback(client);
            }
            clients.clear();
            // The guard matches disconnect: an UNINITIALIZED driver was never started, so it is
            // not stopped.
            if (SonarPenDriver.State.UNINITIALIZED != sonarPen.getState()) {
                sonarPen.stop();
            }
        }
    }

    /**
     * Links the driver's pen callbacks to one remote client; because equality goes by binder, an
     * instance identifies its caller both in the client list and in the driver.
     */
    private class Client implements SonarPenDriver.PenCallback {
        private final IInputDeviceClient client;
        private final IBinder binder;

        Client(IInputDeviceClient client) {
            this.client = client;
            this.binder = client.asBinder();
        }

        IInputDeviceClient asInterface() {
            return client;
        }

        @Override
        public void onPressureChanged(SonarPenDriver sensor, float pressure) {
            try {
                // The timestamp is the monotonic clock in seconds, so 2,500,000,000 ns becomes
                // 2.5; it measures elapsed time, not wall-clock time.
                client.onPressureChanged(pressure, System.nanoTime() / 1000000000.0);
            } catch (RemoteException e) {
                // On failure the client is told once with ERROR_CALLBACK_FAILED, and any throwable
                // from that call is ignored because the client is removed right after either way.
                try {
                    client.onError(ERROR_CALLBACK_FAILED);
                } catch (Throwable t) {
                }
                DeviceServerService.this.disconnect(this);
            }
        }

        @Override
        public void onPenDown(SonarPenDriver sensor) {
            try {
                // The value 1 marks pen down, and onPenUp sends 0 under the same action id.
                client.onInputAction(ACTION_PEN_STATUS, 1f);
            } catch (RemoteException e) {
                try {
                    client.onError(ERROR_CALLBACK_FAILED);
                } catch (Throwable t) {
                }
                DeviceServerService.this.disconnect(this);
            }
        }

        @Override
        public void onPenUp(SonarPenDriver sensor) {
            try {
                client.onInputAction(ACTION_PEN_STATUS, 0f);
            } catch (RemoteException e) {
                try {
                    client.onError(ERROR_CALLBACK_FAILED);
                } catch (Throwable t) {
                }
                DeviceServerService.this.disconnect(this);
            }
        }

        @Override
        public boolean equals(Object other) {
            // Two wrappers are equal when they hold equal binders; hashCode uses the same binder,
            // so hash lookups agree with equals.
            return other instanceof Client && binder.equals(((Client)other).binder);
        }

        @Override
        public int hashCode() {
            return binder.hashCode();
        }
    }
}
