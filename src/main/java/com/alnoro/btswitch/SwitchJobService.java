package com.alnoro.btswitch;

import android.app.job.JobParameters;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Job that connects, disconnects or switches A2DP audio for the device at targetIndex. In mode 0
 * the switch itself runs later, in the A2DP proxy callback onServiceConnected, not in onStartJob,
 * so the job works on until that callback finishes it.
 */
public class SwitchJobService extends MainJobService implements BluetoothProfile.ServiceListener{

    //static modes: do not reset between job calls
    public static BluetoothDevice connectToDevice;
    /**
     * Mode 0 switches devices. Mode 1 resumes music this class paused, then goes back to 0. Mode 2
     * only sends an update, then goes back to 0 too; it is forced whenever the adapter is missing or off.
     */
    public static int mode = 0;
    public static boolean isMusicPlaying = false;
    /**
     * Set for each run and cleared at the end of modes 1 and 2, in onServiceConnected,
     * onServiceDisconnected and onStopJob.
     */
    public static boolean isBusy = false;
    public static boolean alreadyConnected = false;
    Method mConnectMethod;
    Method mDisconnectMethod;
    JobParameters jobParams;
    public static int targetIndex = 0;

    @Override
    public boolean onStartJob(JobParameters params) {
        final BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
        //check adapters status
        if (bta == null || !bta.isEnabled()) {
            mode = 2;
        }

        if (isBusy) {
            // Posted to the main looper so the toast is shown from a thread with a looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "Busy... try again", Toast.LENGTH_LONG).show();
                }
            });
            // the run in progress goes on alone; this one ends here
            return false;
        }
        isBusy = true;

        switch (mode) {
            // mConnectMethod, mDisconnectMethod and whatever loadPreferences sets must be ready
            // before the proxy request, because onServiceConnected relies on them.
            case 0:
                //prepare the job
                mConnectMethod = getConnectMethod();
                mDisconnectMethod = getDisconnectMethod();
                loadPreferences();

                //if there is a bluetooth adapter
                if (bta != null && proxy == null) {
                    jobParams = params;
                    bta.getProfileProxy(getApplicationContext(), this, BluetoothProfile.A2DP);
                    return true;
                }
                break;
            case 1:
                //****back to base mode
                if (isMusicPlaying) {
                    // Resume only if nothing is playing now; play/pause is a toggle, so pressing
                    // it over active music would pause it again.
                    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    if (!am.isMusicActive()) {
                        play_pauseAM(am);
                        isMusicPlaying = false;
                    }
                }
                mode = 0;
                isBusy = false;
                break;
            case 2:
                //****nothing has changed so do nothing
                this.sendBlankUpdate();
                mode = 0;
                isBusy = false;
                break;
            default:
        }
        return false; //true if you have done asynchronous work on a separate thread
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        isBusy = false;
        //true to reschedule the job
        return false;
    }

    /**
     * Get the device from the a2dpdevices list at the given index from
     * the allList array of all devices
     *
     * @param i index into the allList array
     * @return Bluetooth Device object from the a2dpdevice list at the index corresponding to allList array
     */
    private BluetoothDevice getDeviceByIndex(int i) {
        int index = -1;
        if (i < 0 || a2dpdevices == null || proxy == null || a2dpdevices.size() == 0) {
            return null;
        } else {
            for (int x = 0; x < a2dpdevices.size(); x++) {
                // Addresses are compared ignoring case, and the first match wins. An i past the
                // end of allList throws.
                if (allList.get(i).getAddress().equalsIgnoreCase(a2dpdevices.get(x).getAddress())) {
                    index = x;
                    break;
                }
            }
        }
        return (index == -1) ? null : a2dpdevices.get(index);
    }

    private void mainAction() {
        final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        BluetoothDevice requestedDevice = getDeviceByIndex(targetIndex);

        // After pausing active music, wait 1000 ms before checking the connection; with no music,
        // 50 ms is enough.
        int pauseDuration = 1000;

        if (requestedDevice != null) {

            if (am.isMusicActive()) {
                //pause music
                isMusicPlaying = true;
                play_pauseAM(am);
            } else {
                //wait less time
                isMusicPlaying = false;
                pauseDuration = 50;
            }

            final String name = a2dpNames.get(targetIndex);

            final Handler mHandler = new Handler(Looper.getMainLooper());

            try {
                // Blocks the calling thread for pauseDuration; an interrupt only ends the wait
                // early.
                Thread.sleep(pauseDuration);
            } catch (InterruptedException ex) {
                //Log exception
                Log.e(TAG, "Caught InterruptedException");
            }

            // For a connected target: if it is playing, drop every device; if it is the only
            // device connected, drop it; otherwise drop the others and keep it.
            if (proxy.getConnectionState(requestedDevice) == BluetoothProfile.STATE_CONNECTED) {
                //device is connected so disconnect
                alreadyConnected = true;

                if (proxy.isA2dpPlaying(requestedDevice)) {
                    // No resume afterwards, because the device that was playing is being
                    // disconnected.
                    isMusicPlaying = false;
                    disconnectCurrentPlayingDevice(null);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), getString(R.string.disconnectingMessage) + name, Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    //check if only 1 device
                    if (proxy.getConnectedDevices().size() == 1) {
                        disconnectCurrentPlayingDevice(null);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), getString(R.string.disconnectingMessage) + name, Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        //Device is not playing so disconnect all
                        //but not this device
                        disconnectCurrentPlayingDevice(requestedDevice);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), getString(R.string.switchingMessage) + name, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            } else {
                //device is not connected so connect
                alreadyConnected = false;
                // Connect is requested before the other devices are dropped. connectToDevice is
                // static, so it keeps this target across runs.
                connectToA2DP(proxy, requestedDevice);
                connectToDevice = requestedDevice;
                disconnectCurrentPlayingDevice(requestedDevice);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), getString(R.string.switchingMessage) + name, Toast.LENGTH_LONG).show();
                    }
                });
            }
            //set speaker off
            am.setSpeakerphoneOn(false);
        }
    }

    /**
     * Sends one play/pause press, a down and then an up event with the same timestamp, through
     * AudioManager. It toggles playback, so two calls restore the earlier state.
     */
    private void play_pauseAM(AudioManager am) {
        long eventtime = SystemClock.uptimeMillis();

        KeyEvent downEvent =new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
        KeyEvent upEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
        am.dispatchMediaKeyEvent(downEvent);
        am.dispatchMediaKeyEvent(upEvent);
    }


    /**
     * Disconnects every connected A2DP device except nowDevice, matched by address ignoring case.
     * Null disconnects all; an empty list does nothing.
     */
    private void disconnectCurrentPlayingDevice(BluetoothDevice nowDevice) {
        List<BluetoothDevice> currentList = proxy.getConnectedDevices();
        //disconnect all connected devices
        if (currentList.size() > 0) {
            for (BluetoothDevice device : currentList) {
                if (nowDevice == null || !device.getAddress().equalsIgnoreCase(nowDevice.getAddress())) {
                    disconnectFromA2DP(proxy, device);
                }
            }
        }
    }

    /**
     * Calls BluetoothA2dp.connect through reflection. mConnectMethod must be set by
     * getConnectMethod first, and a failed invoke is only logged.
     */
    private void connectToA2DP(BluetoothA2dp proxy, BluetoothDevice device) {
        try {
            mConnectMethod.setAccessible(true);
            mConnectMethod.invoke(proxy, device);
        } catch (InvocationTargetException ex) {
            // Trouble invoking the connect(BluetoothDevice).
            Log.e(TAG, "Unable to invoke connect(BluetoothDevice) method on proxy. " + ex.toString());
        } catch (IllegalAccessException ex) {
            Log.e(TAG, "Illegal Access! " + ex.toString());
        }
        Log.d(TAG, "Connecting to: " + device.getName());
    }

    /**
     * Calls BluetoothA2dp.disconnect through reflection. mDisconnectMethod must be set by
     * getDisconnectMethod first, and a failed invoke is only logged.
     */
    private void disconnectFromA2DP(BluetoothA2dp proxy, BluetoothDevice device) {
        try {
            mDisconnectMethod.setAccessible(true);
            mDisconnectMethod.invoke(proxy, device);
        } catch (InvocationTargetException ex) {
            // Trouble invoking the disconnect(BluetoothDevice).
            Log.e(TAG, "Unable to invoke disconnect(BluetoothDevice) method on proxy. " + ex.toString());
        } catch (IllegalAccessException ex) {
            Log.e(TAG, "Illegal Access! " + ex.toString());
        }
        Log.d(TAG, "Disconnecting from: " + device.getName());
    }

    /**
     * Returns null when BluetoothA2dp declares no connect(BluetoothDevice).
     */
    private Method getConnectMethod() {
        Method connectMethod = null;
        Class<BluetoothA2dp> clazz = BluetoothA2dp.class;
        try {
            connectMethod = clazz.getDeclaredMethod("connect", new Class[]{ BluetoothDevice.class });
        } catch (NoSuchMethodException ex) {
            Log.e(TAG, "Unable to find connect(BluetoothDevice) method in BluetoothA2dp proxy.");
        }
        return connectMethod;
    }

    /**
     * Returns null when BluetoothA2dp declares no disconnect(BluetoothDevice).
     */
    private Method getDisconnectMethod() {
        Method disconnectMethod = null;
        Class<BluetoothA2dp> clazz = BluetoothA2dp.class;
        try {
            disconnectMethod = clazz.getDeclaredMethod("disconnect", new Class[]{ BluetoothDevice.class });
        } catch (NoSuchMethodException ex) {
            Log.e(TAG, "Unable to find connect(BluetoothDevice) method in BluetoothA2dp proxy.");
        }
        return disconnectMethod;
    }

    /**
     * Broadcast an update intent and post it via EventBus
     */
    private void sendUpdate() {
        final Intent updateIntent = new Intent(ACTION_UPDATE);
        updateIntent.putExtra("full", false);
        updateIntent.putStringArrayListExtra("A2DP", a2dpNames);
        updateIntent.putStringArrayListExtra("A2DPStatus", a2dpPlayingStatus);
        updateIntent.putParcelableArrayListExtra("AllList", convertDeviceArrayList(a2dpdevices));
        // setPackage limits the system broadcast to this app's receivers.
        updateIntent.setPackage(this.getPackageName());
        //Broadcasted through the system - Not a Local Broadcast
        //send broadcast
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                getApplicationContext().sendBroadcast(updateIntent);
            }
        });
        // The same intent also goes to in-process EventBus subscribers. The broadcast is queued on
        // the main looper, so this post may arrive first.
        EventBus.getDefault().post(new MessageEvent(updateIntent));
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile btProfile) {
        // Reached only after the getProfileProxy request from mode 0; this is where that run does
        // its work.
        proxy = (BluetoothA2dp) btProfile;
        // updateProxyList runs before mainAction and again after it, so the update that follows
        // reflects the switch.
        updateProxyList();
        //call main action method
        mainAction();
        //update the profile list
        updateProxyList();
        sendUpdate();

        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
        if (proxy != null) {
            // The proxy is released once this run's work and update are done.
            bta.closeProfileProxy(BluetoothProfile.A2DP, proxy);
        }

        //All done so update any Widgets removing the animation
        sendUpdateToWidgets(getApplicationContext());

        //set not busy to allow next run
        isBusy = false;
        jobFinished(jobParams, false);
    }

    @Override
    public void onServiceDisconnected(int profile) {
        // Clearing busy here means a lost profile service does not block the next run.
        isBusy = false;
    }

}
