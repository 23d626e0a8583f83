/*
 * Builds the list of bonded audio-sink Bluetooth devices for the home-screen widgets and publishes
 * it both as an ACTION_UPDATE broadcast and as an EventBus MessageEvent. Each job run reloads the
 * ignore and rename lists from default SharedPreferences, checks the adapter and the Bluetooth
 * permission for the running API level, then asks for an A2DP profile proxy. The work continues in
 * onServiceConnected, which builds the list through updateProxyList and then closes the proxy.
 * Bonded devices are filtered against the ignore list, renamed from the modified list, and paired
 * by index with a playing status. The static a2dpNames, a2dpPlayingStatus and hasRefreshed are
 * read by MyWidgetProvider to choose its empty-view text and to decide whether to request a
 * refresh.
 */
package com.alnoro.btswitch;

import android.Manifest;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class MainJobService extends JobService implements BluetoothProfile.ServiceListener {

    public static final String ACTION_UPDATE = "com.alnoro.btswitcher.ACTION_UPDATE";
    public static final String ACTION_REFRESH = "com.alnoro.btswitcher.ACTION_REFRESH";
    public static final String ACTION_REFRESH_IGNORE = "com.alnoro.btswitcher.ACTION_REFRESH_IGNORE";
    public static final String ACTION_SETTINGS = "com.alnoro.btswitcher.ACTION_SETTINGS";
    public static final String ACTION_CLICK = "com.alnoro.btswitcher.ACTION_CLICK";
    public static final String EXTRA_ITEM = "com.alnoro.btswitcher.EXTRA_ITEM";

    final String TAG = "BTSWITCHER JobService";

    /**
     * Names shown in the widget list, rebuilt on each refresh; static so MyWidgetProvider.onUpdate
     * can read the latest count directly.
     */
    public static ArrayList<String> a2dpNames = new ArrayList<>();
    /**
     * Parallel to a2dpNames, one entry per name: "Playing", "NotPlaying", or empty when the device
     * is not connected or no proxy is held.
     */
    public static ArrayList<String> a2dpPlayingStatus = new ArrayList<>();

    /**
     * Set after an updateProxyList run even when no audio device was found, so the widget can tell
     * "not loaded yet" apart from "no devices".
     */
    public static boolean hasRefreshed = false;

    /**
     * Every bonded device advertising the audio sink UUID, before ignore filtering; it is also
     * sent unfiltered as the AllList extra.
     */
    ArrayList<BluetoothDevice> a2dpdevices = new ArrayList<>();
    /**
     * BTDevice copies of a2dpdevices with ignored entries removed and display names applied; this
     * drives the published names.
     */
    ArrayList<BTDevice> allList;
    /**
     * Ignore-filtered BluetoothDevice objects in the same order as allList, so index i in both is
     * meant to name the same device for the playing-status lookup.
     */
    ArrayList<BluetoothDevice> shownA2dpdevices = new ArrayList<>();

    /**
     * Both lists are loaded at the start of each job and must be in place before updateProxyList,
     * which iterates them.
     */
    ArrayList<BTDevice> ignoreList, modifiedList;
    int ignoreNum;

    /**
     * A2DP proxy delivered to onServiceConnected; used only to query connection and playing state.
     */
    BluetoothA2dp proxy;

    /**
     * Returns false so the system treats the job as finished at once; the list building happens
     * later in the onServiceConnected callback. With no adapter or a missing permission nothing is
     * sent, and with Bluetooth off a blank update clears the widget.
     */
    @Override
    public boolean onStartJob(JobParameters params) {

        // load preference information
        loadPreferences();

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean checkForPermissions = checkForPermissions();

        if (mBluetoothAdapter != null && checkForPermissions) {
            if (mBluetoothAdapter.isEnabled()) {
                if (proxy == null) {
                    mBluetoothAdapter.getProfileProxy(getApplicationContext(), this, BluetoothProfile.A2DP);
                }
            } else {
                sendBlankUpdate();
            }
        }

        return false;

    }

    /**
     * Below Android 12 (API 31, S) the legacy BLUETOOTH_ADMIN permission is checked. From S on,
     * the runtime BLUETOOTH_CONNECT permission is required instead, and a missing grant makes the
     * job do nothing.
     */
    private boolean checkForPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED
            ) {
                return false;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // if device is Android S or higher, check permissions
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
            ) {
                return false;
            }

        }
        return true;
    }

    private void launchMainActivity() {
        Intent mainAct = new Intent(this.getApplicationContext(), MainActivity.class);
        mainAct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mainAct);
    }

    /**
     * Returning false asks the system not to reschedule the job if it is stopped early.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    /**
     * Replaces both lists with fresh copies from preferences on every job run.
     */
    public void loadPreferences() {

        loadIgnoreList();
        loadModifiedList();

    }


    /**
     * Reads a count under "ignoreNum", then JSON BTDevice entries under "ignore0" up to "ignore"
     * plus count minus one; for example, ignoreNum 2 reads ignore0 and ignore1. A count of 0, or
     * no stored count, leaves the list empty, and a missing key is read as an empty string.
     */
    public void loadIgnoreList() {
        ignoreList = new ArrayList<>();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        BTDevice dev;
        String setting;
        Gson gson = new Gson();

        ignoreNum = sharedPref.getInt("ignoreNum", 0);

        for (int i = 0; i < ignoreNum; i++) {

            setting = sharedPref.getString("ignore" + Integer.toString(i), "");
            dev = gson.fromJson(setting, BTDevice.class);
            ignoreList.add(dev);
        }

    }

    /**
     * Uses the same layout as the ignore list, with "modifiedNum" and keys "modified0",
     * "modified1" and so on; each entry supplies a display name for a device.
     */
    public void loadModifiedList() {

        modifiedList = new ArrayList<>();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        BTDevice dev;
        String setting;
        Gson gson = new Gson();

        int modifiedNum = sharedPref.getInt("modifiedNum", 0);

        for (int i = 0; i < modifiedNum; i++) {

            setting = sharedPref.getString("modified" + Integer.toString(i), "");
            dev = gson.fromJson(setting, BTDevice.class);
            modifiedList.add(dev);
        }

    }


    /**
     * Keeps bonded devices whose UUIDs include the audio sink service, filters and renames them,
     * and publishes one of two updates: the named list when any device remains, or empty lists
     * when every audio device is ignored. With no bonded audio device nothing is published, but
     * hasRefreshed is still set.
     */
    public void updateProxyList() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
        ParcelUuid[] uuids;
        boolean btEnabled = mBluetoothAdapter.isEnabled();

        BluetoothDevice[] devices = bondedDevices.toArray(new BluetoothDevice[0]);

        a2dpdevices = new ArrayList<>();
        if (devices.length > 0) {
            for (int i = 0; i < devices.length; i++) {
                uuids = devices[i].getUuids();
                // Devices with no cached service UUIDs are skipped.
                if (uuids != null) {
                    for (int d = 0; d < uuids.length; d++) {
                        // keep devices offering the audio sink service
                        if (uuids[d].getUuid().toString().equalsIgnoreCase("0000110b-0000-1000-8000-00805f9b34fb")) {
                            a2dpdevices.add(devices[i]);
                        }
                    }
                }
            }
        }


        allList = convertDeviceArrayList(a2dpdevices);

        allList = removeIgnoreDevices(allList, ignoreList);

        // rename devices
        allList = applyModifiedList(allList, modifiedList);

        // Filtered by address so that its order follows allList; the status loop below indexes
        // both lists with the same i.
        shownA2dpdevices = removeIgnoreBluetoothDevicesArrayList(a2dpdevices, ignoreList);


        if (allList.size() > 0) {

            final Intent outIntent = new Intent(ACTION_UPDATE);

            a2dpNames = new ArrayList<>();
            a2dpPlayingStatus = new ArrayList<>();

            for (int i = 0; i < allList.size(); i++) {
                a2dpNames.add(allList.get(i).getName());

                // The null check guards the index-paired lookup; status is left empty for devices
                // that are absent or not connected.
                if (shownA2dpdevices.get(i)!=null) {
                    // Only connected devices are asked whether audio is playing.
                    if (proxy != null && proxy.getConnectionState(shownA2dpdevices.get(i)) == BluetoothProfile.STATE_CONNECTED) {

                        if (proxy.isA2dpPlaying(shownA2dpdevices.get(i))) {
                            a2dpPlayingStatus.add("Playing");
                        } else {
                            a2dpPlayingStatus.add("NotPlaying");
                        }
                    } else {
                        a2dpPlayingStatus.add("");
                    }
                }
                else{
                    a2dpPlayingStatus.add("");
                }
            }


            // AllList carries every bonded audio device, ignored ones included, while A2DP and
            // A2DPStatus hold only the shown ones, index for index.
            outIntent.putExtra("full", false);
            outIntent.putStringArrayListExtra("A2DP", a2dpNames);
            outIntent.putStringArrayListExtra("A2DPStatus", a2dpPlayingStatus);
            outIntent.putParcelableArrayListExtra("AllList", convertDeviceArrayList(a2dpdevices));
            outIntent.putExtra("BTENABLED", btEnabled);

            // Restricts delivery to this app's own receivers.
            outIntent.setPackage(getPackageName());

            // update UI
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    MainJobService.this.getApplicationContext().sendBroadcast(outIntent);
                }

            });

            // post it on the EventBus
            EventBus.getDefault().post(new MessageEvent(outIntent));


        } else if (a2dpdevices != null && a2dpdevices.size() > 0) {
            // every device is ignored, so the published lists are emptied
            a2dpNames = new ArrayList<>();
            a2dpPlayingStatus = new ArrayList<>();
            final Intent outIntent = new Intent(ACTION_UPDATE);

            outIntent.putExtra("full", false);
            outIntent.putStringArrayListExtra("A2DP", a2dpNames);
            outIntent.putStringArrayListExtra("A2DPStatus", a2dpPlayingStatus);
            outIntent.putParcelableArrayListExtra("AllList", convertDeviceArrayList(a2dpdevices));
            outIntent.putExtra("BTENABLED", btEnabled);

            outIntent.setPackage(getPackageName());

            // update UI
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    MainJobService.this.getApplicationContext().sendBroadcast(outIntent);
                }
            });

            // post it on the EventBus
            EventBus.getDefault().post(new MessageEvent(outIntent));

        }
        // Set even when no audio device was found, so the widget shows its no-devices text instead
        // of scheduling another refresh.
        hasRefreshed = true;
    }

    /**
     * Copies only the name and address into new BTDevice objects; order and size match the input,
     * and an empty input gives an empty list.
     */
    public ArrayList<BTDevice> convertDeviceArrayList(ArrayList<BluetoothDevice> dev) {
        ArrayList<BTDevice> newDev = new ArrayList<>();
        BTDevice newD;

        for (int i = 0; i < dev.size(); i++) {
            newD = new BTDevice();

            newD.setName(dev.get(i).getName());
            newD.setAddress(dev.get(i).getAddress());

            newDev.add(newD);

        }

        return newDev;
    }

    /**
     * Keeps the devices for which ignoreDev.contains is false, which relies on BTDevice.equals;
     * order is preserved.
     */
    public ArrayList<BTDevice> removeIgnoreDevices(ArrayList<BTDevice> mainDev, ArrayList<BTDevice> ignoreDev) {
        ArrayList<BTDevice> newList = new ArrayList<>();

        for (BTDevice device : mainDev) {
            if (!ignoreDev.contains(device)) {
                newList.add(device);
            }
        }

        return newList;
    }

    /**
     * Changes the name on the passed-in BTDevice objects themselves, so mainList sees the new
     * names too. Example: a device matched by an entry with display name "Car" is returned named
     * "Car", while a matching entry with an empty display name keeps the device's own name.
     */
    public ArrayList<BTDevice> applyModifiedList(ArrayList<BTDevice> mainList, ArrayList<BTDevice> modifiedList) {
        ArrayList<BTDevice> updatedNameList = new ArrayList<>();
        int mIndex;

        for (BTDevice device : mainList) {
            if (modifiedList.contains(device)) {
                mIndex = modifiedList.indexOf(device);

                if (!modifiedList.get(mIndex).getDisplayName().equalsIgnoreCase("")) {
                    device.setName(modifiedList.get(mIndex).getDisplayName());
                }

                updatedNameList.add(device);

            } else {
                updatedNameList.add(device);
            }
        }

        return updatedNameList;
    }

    /**
     * Drops a device when its address matches any ignore-list address, ignoring case; the inner
     * loop checks every entry even after a match.
     */
    public ArrayList<BluetoothDevice> removeIgnoreBluetoothDevicesArrayList(ArrayList<BluetoothDevice> mainDev, ArrayList<BTDevice> ignoreDev) {
        ArrayList<BluetoothDevice> newList = new ArrayList<>();
        boolean isAnIgnoredDevice;

        for (BluetoothDevice device : mainDev) {

            isAnIgnoredDevice = false;

            for (BTDevice btDevice : ignoreDev) {

                if (device.getAddress().equalsIgnoreCase(btDevice.getAddress())) {

                    isAnIgnoredDevice = true;
                }
            }

            if (!isAnIgnoredDevice) {
                newList.add(device);
            }
        }

        return newList;
    }

    /**
     * The proxy is needed only for the status queries in updateProxyList, so it is released right
     * after the list is published.
     */
    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {

        this.proxy = (BluetoothA2dp) proxy;
        updateProxyList();

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (this.proxy != null) {
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, this.proxy);
        }
    }

    /**
     * Sends APPWIDGET_UPDATE with no widget ids and no target component.
     */
    public void sendUpdateToWidgets(Context context) {
        final Intent outIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        context.sendBroadcast(outIntent);
    }

    /**
     * Used when Bluetooth is off: clears the shared name and status lists and sends ACTION_UPDATE
     * without list extras, so the widget redraws with its no-Bluetooth text.
     */
    public void sendBlankUpdate() {
        a2dpNames = new ArrayList<>();
        a2dpPlayingStatus = new ArrayList<>();

        final Intent outIntent = new Intent(ACTION_UPDATE);
        outIntent.putExtra("full", false);
        outIntent.setPackage(getPackageName());

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MainJobService.this.getApplicationContext().sendBroadcast(outIntent);
            }
        });

        // post it on the EventBus
        EventBus.getDefault().post(new MessageEvent(outIntent));
    }

    /**
     * Nothing to release here; the proxy is closed right after use in onServiceConnected.
     */
    @Override
    public void onServiceDisconnected(int profile) {

    }
}
