package com.alnoro.btswitch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.ParcelUuid;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothA2dp;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The host's part, for the tests and the start run: the Bluetooth adapter with its paired
 * headsets, the granted permission, and the system's JobScheduler starting each scheduled job.
 */
public final class AppHost {

    static final String AUDIO_SINK = "0000110b-0000-1000-8000-00805f9b34fb";

    static BluetoothA2dp proxy;
    private static Set<BluetoothDevice> bonded;

    private AppHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /** A fresh process: Bluetooth on, nothing paired, the permission granted. */
    static void start() {
        MainJobService.a2dpNames = new ArrayList<>();
        MainJobService.a2dpPlayingStatus = new ArrayList<>();
        MainJobService.hasRefreshed = false;
        SwitchJobService.connectToDevice = null;
        SwitchJobService.mode = 0;
        SwitchJobService.isMusicPlaying = false;
        SwitchJobService.isBusy = false;
        SwitchJobService.alreadyConnected = false;
        SwitchJobService.targetIndex = 0;
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);

        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter()).setEnabled(true);
        proxy = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(adapter()).setProfileProxy(BluetoothProfile.A2DP, proxy);
        bonded = new LinkedHashSet<>();
        shadowOf(adapter()).setBondedDevices(bonded);
    }

    /** Pairs a headset that offers the audio sink, in the given A2DP connection state. */
    static BluetoothDevice pair(String name, String address, int state) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setUuids(new ParcelUuid[]{ParcelUuid.fromString(AUDIO_SINK)});
        bonded.add(device);
        ((ShadowBluetoothA2dp) Shadow.extract(proxy)).addDevice(device, state);
        return device;
    }

    static int state(BluetoothDevice device) {
        return proxy.getConnectionState(device);
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Starts each pending job's JobService as the system would, until none is left. */
    static void runJobs() throws Exception {
        JobScheduler scheduler = app().getSystemService(JobScheduler.class);
        idle();
        for (int run = 0; run < 50 && !scheduler.getAllPendingJobs().isEmpty(); run++) {
            JobInfo job = scheduler.getAllPendingJobs().get(0);
            scheduler.cancel(job.getId());
            Class<? extends JobService> type =
                    Class.forName(job.getService().getClassName()).asSubclass(JobService.class);
            Robolectric.buildService(type).create().get().onStartJob(null);
            idle();
        }
    }
}
