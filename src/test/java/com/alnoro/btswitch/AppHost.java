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
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.ParcelUuid;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.alnoro.btswitch.stubs.ShadowA2dpHeadsets;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothA2dp;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The host's part, for the tests and the start run: the Bluetooth adapter with its paired
 * headsets, the granted permission, and the system's JobScheduler starting each scheduled job.
 */
public final class AppHost {

    static final String AUDIO_SINK = "0000110b-0000-1000-8000-00805f9b34fb";

    static BluetoothA2dp proxy;
    /** The last job's service, and whether its onStartJob said that it works on. */
    static JobService service;
    static boolean workingOn;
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
        ShadowA2dpHeadsets.reset();

        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter()).setEnabled(true);
        proxy = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(adapter()).setProfileProxy(BluetoothProfile.A2DP, proxy);
        bonded = new LinkedHashSet<>();
        shadowOf(adapter()).setBondedDevices(bonded);
    }

    /** Pairs a headset that offers the audio sink, in the given A2DP connection state. */
    static BluetoothDevice pair(String name, String address, int state) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setUuids(new ParcelUuid[]{ParcelUuid.fromString(AUDIO_SINK)});
        bonded.add(device);
        ((ShadowBluetoothA2dp) Shadow.extract(proxy)).addDevice(device, state);
        return device;
    }

    /** Opens Settings from the main screen's menu, as a person does. */
    static ActivityController<SettingsActivity> openSettings(ActivityController<MainActivity> main) {
        shadowOf(main.get()).clickMenuItem(R.id.menu_settings);
        main.pause().stop();
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
    }

    /** Leaves Settings for the main screen. */
    static void back(ActivityController<SettingsActivity> settings, ActivityController<MainActivity> main) {
        settings.pause().stop().destroy();
        main.restart().resume();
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
            runJob(scheduler.getAllPendingJobs().get(0).getId());
        }
    }

    /** Starts the pending job with that id. */
    static void runJob(int id) throws Exception {
        JobScheduler scheduler = app().getSystemService(JobScheduler.class);
        idle();
        JobInfo job = scheduler.getPendingJob(id);
        scheduler.cancel(id);
        // each profile request is served afresh, as the system's Bluetooth service does
        shadowOf(adapter()).setProfileProxy(BluetoothProfile.A2DP, proxy);
        Class<? extends JobService> type =
                Class.forName(job.getService().getClassName()).asSubclass(JobService.class);
        service = Robolectric.buildService(type).create().get();
        workingOn = service.onStartJob(null);
        idle();
    }

    /** The widget host's part: the provider's list service gives the factory that fills the list. */
    static RemoteViewsService.RemoteViewsFactory bindWidgetList(MyWidgetProvider provider, ListView rows)
            throws Exception {
        Intent serviceIntent = provider.getListServiceIntent(app());
        Class<? extends RemoteViewsService> type = Class.forName(serviceIntent.getComponent().getClassName())
                .asSubclass(RemoteViewsService.class);
        RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.buildService(type, serviceIntent).create().get().onGetViewFactory(serviceIntent);
        factory.onCreate();
        factory.onDataSetChanged();
        rows.setAdapter(new BaseAdapter() {
            public int getCount() {
                return factory.getCount();
            }

            public Object getItem(int position) {
                return null;
            }

            public long getItemId(int position) {
                return factory.getItemId(position);
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews row = factory.getViewAt(position);
                // marked as a collection item, as the host's RemoteViewsAdapter marks each row
                ReflectionHelpers.callInstanceMethod(row, "addFlags", ClassParameter.from(int.class, 2));
                return row.apply(app(), parent);
            }
        });
        return factory;
    }

    /** Lays the widget out as the home screen does and taps the title of one of its rows. */
    static void tapWidgetRow(View widget, int row) {
        int size = View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY);
        widget.measure(size, size);
        widget.layout(0, 0, 800, 800);
        ListView rows = widget.findViewById(R.id.widget_listView);
        rows.getChildAt(row).findViewById(R.id.apptitle).performClick();
    }

    /**
     * What a list shows, a line a row: the name and, beside it, the status dot or (in Settings)
     * whether the row is highlighted as hidden.
     */
    static List<String> rows(ListView list) {
        List<String> shown = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            String status = row.findViewById(R.id.appicon2) != null ? dot(row.findViewById(R.id.appicon))
                    : ((ColorDrawable) row.getBackground()).getColor() == Color.TRANSPARENT ? "shown" : "hidden";
            shown.add(((TextView) row.findViewById(R.id.apptitle)).getText() + " [" + status + "]");
        }
        return shown;
    }

    static String dot(ImageView icon) {
        int res = shadowOf(icon.getDrawable()).getCreatedFromResId();
        if (res == R.drawable.statusdot_green) {
            return "playing";
        }
        return res == R.drawable.statusdot_green_no_fill ? "connected" : "not connected";
    }
}
