/*
 * Drives the main screen through Robolectric. Each test resets the process with AppHost.start,
 * pairs headsets in chosen A2DP states, launches MainActivity and runs the scheduled jobs. It then
 * reads back the list rows, the empty-list text, toasts, connection states and dispatched media
 * keys. Taps and menu clicks only queue jobs, so a test runs a single job by id when it checks the
 * middle of a switch, and drains every pending job when only the end result matters.
 */
package com.alnoro.btswitch;

import static android.bluetooth.BluetoothProfile.STATE_CONNECTED;
import static android.bluetooth.BluetoothProfile.STATE_DISCONNECTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoro.btswitch.stubs.ShadowA2dpHeadsets;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Queried by id to see which job a click or broadcast left pending, without starting it.
     */
    private final JobScheduler jobs = AppHost.app().getSystemService(JobScheduler.class);
    /**
     * Its shadow fakes whether music is active and records each media key event the switch
     * dispatches.
     */
    private final AudioManager audio = AppHost.app().getSystemService(AudioManager.class);
    /**
     * Set by pairThree so tests can check each headset's connection state after a switch.
     */
    private BluetoothDevice speaker;
    private BluetoothDevice buds;
    private BluetoothDevice car;

    @Before
    public void setUp() {
        // Runs before each test because the job services' static fields and the EventBus default
        // instance would otherwise carry over from the previous test.
        AppHost.start();
    }

    private MainActivity launch() throws Exception {
        // Setup alone does not fill the list; the rows appear only once the jobs it scheduled have
        // run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.runJobs();
        return activity;
    }

    /**
     * Pairing order gives rows 0, 1 and 2 as Speaker, Buds and Car; only Buds' state varies,
     * Speaker always starts connected and Car disconnected.
     */
    private void pairThree(int budsState) {
        speaker = AppHost.pair("Speaker", "00:11:22:33:44:01", STATE_CONNECTED);
        buds = AppHost.pair("Buds", "00:11:22:33:44:02", budsState);
        car = AppHost.pair("Car", "00:11:22:33:44:03", STATE_DISCONNECTED);
    }

    private static String empty(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.emptyElement)).getText().toString();
    }

    private static java.util.List<String> rows(MainActivity activity) {
        return AppHost.rows(activity.findViewById(R.id.listA2DP));
    }

    /**
     * Passes the row index as both position and id, with no row view.
     */
    private static void tap(MainActivity activity, int row) {
        ((ListView) activity.findViewById(R.id.listA2DP)).performItemClick(null, row, row);
    }

    @Test
    public void startsWithNoDevicesText() throws Exception {
        MainActivity activity = launch();

        // Nothing is bonded, so the list stays empty and the empty view shows the no-devices
        // string.
        assertEquals(activity.getString(R.string.emptyMessageNoDevices), empty(activity));
    }

    @Test
    public void listsAudioDevicesWithDotsLeavingIgnoredOutAndShowingNewNames() throws Exception {
        pairThree(STATE_CONNECTED);
        // Speaker is connected and playing, so it gets the filled green dot; Buds is connected but
        // silent.
        ShadowA2dpHeadsets.setPlaying(speaker, true);
        AppHost.pair("Watch", "00:11:22:33:44:04", STATE_DISCONNECTED);
        // a keyboard offers no audio sink
        shadowOf(AppHost.pair("Keyboard", "00:11:22:33:44:05", STATE_DISCONNECTED))
                .setUuids(new ParcelUuid[]{ParcelUuid.fromString("00001124-0000-1000-8000-00805f9b34fb")});
        // The stored address is lowercased, unlike the bonded one, yet BTDevice compares addresses
        // ignoring case, so Watch still counts as ignored.
        BTDevice ignored = new BTDevice();
        ignored.setAddress("00:11:22:33:44:04".toLowerCase());
        BTDevice renamed = new BTDevice();
        renamed.setAddress(car.getAddress());
        renamed.setDisplayName("Family Car");
        // Each list is stored as a count key plus an indexed key holding the device as Gson JSON.
        Gson gson = new Gson();
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit()
                .putInt("ignoreNum", 1).putString("ignore0", gson.toJson(ignored))
                .putInt("modifiedNum", 1).putString("modified0", gson.toJson(renamed)).commit();

        MainActivity activity = launch();

        // Five are paired but three are shown: Watch is ignored, and Keyboard's only UUID is not
        // the audio sink.
        assertEquals(Arrays.asList("Speaker [playing]", "Buds [connected]", "Family Car [not connected]"),
                rows(activity));
    }

    @Test
    public void asksForThePermissionUntilGranted() throws Exception {
        shadowOf(AppHost.app()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        AppHost.pair("Speaker", "00:11:22:33:44:01", STATE_CONNECTED);
        MainActivity activity = launch();
        // BLUETOOTH_CONNECT is denied before launch, so launching requests it.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, asked[0]);

        // After a denial, the refresh menu schedules nothing, so job 11 stays absent.
        activity.onRequestPermissionsResult(998, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("App doesn't work without permission", ShadowToast.getTextOfLatestToast());
        assertEquals("Bluetooth (Nearby Devices) Permission Needed", empty(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        assertNull(jobs.getPendingJob(11));

        // Granted both in the shadow and in the answer, the next job run loads the list.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        activity.onRequestPermissionsResult(998, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        AppHost.runJobs();
        assertEquals(Arrays.asList("Speaker [connected]"), rows(activity));
    }

    @Test
    public void refreshMenuItemReloadsTheList() throws Exception {
        MainActivity activity = launch();
        // Speaker is paired after launch, so it can appear only through the refresh.
        AppHost.pair("Speaker", "00:11:22:33:44:01", STATE_DISCONNECTED);

        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // The refresh menu queues job 11 without running it; runJobs starts it.
        assertNotNull(jobs.getPendingJob(11));
        AppHost.runJobs();

        assertEquals(Arrays.asList("Speaker [not connected]"), rows(activity));
    }

    @Test
    public void tapSwitchesToADeviceAndResumesThePausedMusic() throws Exception {
        pairThree(STATE_DISCONNECTED);
        MainActivity activity = launch();
        // Music is reported active before the tap, so the switch dispatches media keys.
        shadowOf(audio).setIsMusicActive(true);

        tap(activity, 1);
        // Runs only job 110, the one the tap queued, so the reconnect job it triggers can be
        // checked while still pending.
        AppHost.runJob(110);

        // the switch runs in the proxy callback, so the job works on until that callback ends it
        assertTrue(AppHost.workingOn);
        assertTrue(shadowOf(AppHost.service).getIsJobFinished());
        assertEquals(STATE_CONNECTED, AppHost.state(buds));
        assertEquals(STATE_DISCONNECTED, AppHost.state(speaker));
        assertEquals("Switching to Buds", ShadowToast.getTextOfLatestToast());
        assertEquals(2, shadowOf(audio).getDispatchedMediaKeyEvents().size());
        // the connect broadcast for the target brings the switch back in mode 1
        assertNotNull(jobs.getPendingJob(1002));
        // With music now reported inactive, the follow-up run brings the key count from two to
        // four and leaves mode back at 0.
        shadowOf(audio).setIsMusicActive(false);
        AppHost.runJobs();
        assertEquals(4, shadowOf(audio).getDispatchedMediaKeyEvents().size());
        assertEquals(0, SwitchJobService.mode);
        assertEquals(Arrays.asList("Speaker [not connected]", "Buds [connected]", "Car [not connected]"),
                rows(activity));
    }

    @Test
    public void tapOnThePlayingDeviceDropsAll() throws Exception {
        pairThree(STATE_CONNECTED);
        ShadowA2dpHeadsets.setPlaying(speaker, true);
        MainActivity activity = launch();

        // Row 0 is the playing Speaker; tapping it drops Speaker and Buds, and Car was never
        // connected.
        tap(activity, 0);
        AppHost.runJobs();

        assertEquals(STATE_DISCONNECTED, AppHost.state(speaker));
        assertEquals(STATE_DISCONNECTED, AppHost.state(buds));
        assertEquals("Disconnecting Speaker", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapOnAConnectedDeviceDropsTheOthersThenItself() throws Exception {
        pairThree(STATE_CONNECTED);
        MainActivity activity = launch();

        tap(activity, 1);
        AppHost.runJob(110);
        assertEquals(STATE_DISCONNECTED, AppHost.state(speaker));
        assertEquals(STATE_CONNECTED, AppHost.state(buds));
        assertEquals("Switching to Buds", ShadowToast.getTextOfLatestToast());
        // a disconnect after a connected device was tapped runs the switch again in mode 1
        assertNotNull(jobs.getPendingJob(1003));
        // Drains job 1003 and anything it queues before the second tap.
        AppHost.runJobs();

        // Buds is now the only connected device, so tapping it again disconnects it.
        tap(activity, 1);
        AppHost.runJobs();
        assertEquals(STATE_DISCONNECTED, AppHost.state(buds));
        assertEquals("Disconnecting Buds", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapWithBluetoothOffBlanksTheListAndSwitchesOnceBackOn() throws Exception {
        pairThree(STATE_DISCONNECTED);
        MainActivity activity = launch();
        // The radio goes off after launch, while the list still shows three rows.
        shadowOf(AppHost.adapter()).setEnabled(false);

        tap(activity, 1);
        AppHost.runJob(110);
        // With the adapter off, the switch job empties the list and leaves Buds disconnected.
        assertEquals(0, rows(activity).size());
        assertEquals(STATE_DISCONNECTED, AppHost.state(buds));

        shadowOf(AppHost.adapter()).setEnabled(true);
        // Refreshing with the radio back on refills the list, so row 1 is Buds again for the
        // second tap.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        AppHost.runJobs();
        tap(activity, 1);
        AppHost.runJobs();
        assertEquals(STATE_CONNECTED, AppHost.state(buds));
    }

    @Test
    public void radioTurnedOffShowsTheBluetoothOffText() throws Exception {
        pairThree(STATE_CONNECTED);
        MainActivity activity = launch();
        shadowOf(AppHost.adapter()).setEnabled(false);

        AppHost.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // The state-change broadcast only queues work; the list empties once the jobs run.
        AppHost.runJobs();

        assertEquals(0, rows(activity).size());
        assertEquals(activity.getString(R.string.emptyMessageNoBT), empty(activity));
    }
}
