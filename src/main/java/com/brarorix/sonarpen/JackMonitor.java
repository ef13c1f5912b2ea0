/*
 * Tracks whether a wired headset is plugged in and tells an Observer each time that changes. It
 * can poll every 50 ms on a low-priority background thread, listen for headset-plug broadcasts, or
 * do both, depending on Mode. Both paths write the shared plugged flag under pluggedLock and
 * notify only when the value flips. isConnected mixes the cached flag with live queries. isMuted
 * answers Tone's output-control question from the audio device list alone.
 */
package com.brarorix.sonarpen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

/**
 * Class to monitor plugging and unplugging of headphone jack
 */
class JackMonitor implements Tone.OutputControlCallback {

  private static final String TAG = "JackMonitor";

  /**
   * The polling period is 1000 / 20 = 50 ms per check.
   */
  private static final long MONITOR_FREQUENCY_HZ = 20;

  interface Observer {

    void onStateChange(boolean connected);
  }

  private final Context ctx;
  private final AudioManager mngr;
  private final Observer observer;

  /**
   * Written only under pluggedLock, but read without it by isConnected, hence volatile; stop()
   * resets it to false.
   */
  private volatile boolean plugged = false;
  private final Object pluggedLock = new Object();
  /**
   * Without a stored mode, only the polling thread runs.
   */
  private Mode mode = Mode.MONITOR;

  private MonitorThread monitorThread;
  private BroadcastReceiver monitorReceiver;

  JackMonitor(Context ctx, Observer observer) {
    this.ctx = ctx;
    this.mngr = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    this.observer = observer;
  }

  /**
   * If nothing is running, the new mode is only stored and takes effect at the next start().
   */
  synchronized void setMode(Mode mode) {
    this.mode = mode;
    // stop() clears plugged, so after the restart the first check reports a connected headset
    // again as a change.
    if (monitorThread != null || monitorReceiver != null) {
      // Monitor mode is set, restart the monitor
      stop();
      start();
    }
  }

  /**
   * Each path is created at most once, so repeated calls do not add threads or receivers; MIXED
   * starts both.
   */
  synchronized void start() {
    if (Mode.MONITOR == mode || Mode.MIXED == mode) {
      if (monitorThread == null) {
        monitorThread = new MonitorThread();
        monitorThread.start();
      }
    }

    if (Mode.RECEIVER == mode || Mode.MIXED == mode) {
      if (monitorReceiver == null) {
        monitorReceiver = new MonitorReceiver();
        // ACTION_HEADSET_PLUG is a sticky broadcast, so the receiver also gets the last plug
        // intent right after registering.
        ctx.registerReceiver(monitorReceiver, HEADSET_PLUG_FILTER);
      }
    }
  }

  synchronized void stop() {
    if (monitorThread != null) {
      // halt() joins the thread, so stop() blocks until the polling loop has exited.
      monitorThread.halt();
      monitorThread = null;
    }

    if (monitorReceiver != null) {
      ctx.unregisterReceiver(monitorReceiver);
      monitorReceiver = null;
    }

    plugged = false;
  }

  boolean isConnected() {
    // Short-circuits: the cached flag first, then the device list, then the sticky broadcast.
    return plugged || hasHeadsetConnected() || queryHeadsetConnectedBroadcast();
  }

  @Override
  public boolean isMuted() {
    return !hasHeadsetConnected();
  }

  private boolean hasHeadsetConnected() {
    // API 23 and later enumerate the devices; older releases fall back to isWiredHeadsetOn.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      for (AudioDeviceInfo info : mngr.getDevices(AudioManager.GET_DEVICES_ALL)) {
        if (AudioDeviceInfo.TYPE_WIRED_HEADSET == info.getType() ||
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES == info.getType()) {
          return true;
        }
      }

      return false;

    } else {
      return mngr.isWiredHeadsetOn();
    }
  }

  private boolean queryHeadsetConnectedBroadcast() {
    // With a null receiver, registerReceiver registers nothing and just returns the current sticky
    // intent, or null if none has been sent yet.
    Intent stateIntent = ctx.registerReceiver(null, HEADSET_PLUG_FILTER);
    if (stateIntent != null) {
      return queryHeadsetConnectedStateIntent(stateIntent);
    }

    return false;
  }

  private boolean queryHeadsetConnectedStateIntent(Intent stateIntent) {
    // Both extras must be nonzero, so headphones reported with microphone=0 count as disconnected
    // on this path.
    final boolean hasJack = stateIntent.getIntExtra(EXTRA_STATE, 0) != 0;
    final boolean hasMicrophone = stateIntent.getIntExtra(EXTRA_MICROPHONE, 0) != 0;
    return hasJack && hasMicrophone;
  }

  private static final IntentFilter HEADSET_PLUG_FILTER =
      new IntentFilter(Intent.ACTION_HEADSET_PLUG);

  private static final String EXTRA_STATE = "state";
  private static final String EXTRA_MICROPHONE = "microphone";

  /**
   * Background thread monitoring whether headphones are connected
   */
  private class MonitorThread extends Thread {

    private boolean monitoring = true;

    @Override
    public void run() {
      setPriority(MIN_PRIORITY);
      try {
        while (monitoring) {
          // The read, compare and notify steps run as one unit, so the thread and the receiver
          // cannot interleave; the observer is called while the lock is held.
          synchronized (pluggedLock) {
            boolean oldPlugged = plugged;
            plugged = hasHeadsetConnected() || queryHeadsetConnectedBroadcast();
            if (oldPlugged != plugged && observer != null) {
              observer.onStateChange(plugged);
            }
          }

          sleep(1000 / MONITOR_FREQUENCY_HZ);
        }
      } catch (InterruptedException e) {
      }
    }

    public void halt() {
      try {
        monitoring = false;
        // The interrupt wakes sleep() through InterruptedException; the cleared flag ends the loop
        // if the interrupt lands between sleeps.
        interrupt();
        join();
      } catch (Throwable e) {
        // Ignore
      }
    }
  }

  /**
   * Broadcast receiver for all broadcasts of headset plugging and unplugging
   */
  private class MonitorReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent stateIntent) {
      synchronized (pluggedLock) {
        boolean oldPlugged = plugged;
        // The receiver trusts only the intent's extras and does not check the device list.
        plugged = queryHeadsetConnectedStateIntent(stateIntent);
        if (oldPlugged != plugged && observer != null) {
          observer.onStateChange(plugged);
        }
      }
    }
  }

  enum Mode {
    MONITOR, RECEIVER, MIXED
  }
}
