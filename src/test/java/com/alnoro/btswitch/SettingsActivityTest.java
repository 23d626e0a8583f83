/*
 * Tests the settings screen together with the main screen. setUp pairs a connected Speaker and a
 * disconnected Buds, launches MainActivity and drains its jobs. Each helper then opens Settings
 * from the main menu, acts on it, and goes back so the main list reloads and can be checked. The
 * ignore and rename lists live in the default shared preferences, which tests read directly
 * through the ignoreNum and modifiedNum counts.
 */
package com.alnoro.btswitch;

import static android.bluetooth.BluetoothProfile.STATE_CONNECTED;
import static android.bluetooth.BluetoothProfile.STATE_DISCONNECTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppHost.app());
    /**
     * Kept for the whole test, so each Settings visit starts from and returns to the same main
     * activity.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        AppHost.pair("Speaker", "00:11:22:33:44:01", STATE_CONNECTED);
        AppHost.pair("Buds", "00:11:22:33:44:02", STATE_DISCONNECTED);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.runJobs();
    }

    /** Opens Settings from the main screen's menu, as a person does, with isFull as given. */
    private ActivityController<SettingsActivity> open(boolean isFull) throws Exception {
        ActivityController<SettingsActivity> settings = AppHost.openSettings(main);
        // Set before the jobs run; the tests show the long-press rename handler exists only when
        // this is true.
        settings.get().isFull = isFull;
        AppHost.runJobs();
        return settings;
    }

    private static ListView list(ActivityController<SettingsActivity> settings) {
        return settings.get().findViewById(R.id.listSettingsA2DP);
    }

    /** Leaves Settings for the main screen and returns what the main list shows once refreshed. */
    private List<String> back(ActivityController<SettingsActivity> settings) throws Exception {
        // Returning to main triggers a reload, so the rows are read only after runJobs.
        AppHost.back(settings, main);
        AppHost.runJobs();
        return AppHost.rows(main.get().findViewById(R.id.listA2DP));
    }

    /**
     * Taps the rows in the given order within one visit, each tap toggling that device's ignore
     * state.
     */
    private List<String> tapAndGoBack(int... rows) throws Exception {
        ActivityController<SettingsActivity> settings = open(false);
        ListView list = list(settings);
        for (int row : rows) {
            // Passes a freshly built row view for the clicked position.
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        }
        return back(settings);
    }

    /**
     * Depth-first search for the first EditText, which reaches the rename dialog's input without
     * knowing its id.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Long-presses the first row, types the name and presses OK; a null name presses Default. */
    private List<String> rename(String name) throws Exception {
        ActivityController<SettingsActivity> settings = open(true);
        ListView list = list(settings);
        // Calls the listener directly; it is null unless isFull is true, which is why rename opens
        // with true.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (name == null) {
            // Neutral is the Default button, which restores the bonded name.
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        } else {
            findEditText(dialog.getWindow().getDecorView()).setText(name);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Lets queued main-looper work finish before Settings is left.
        AppHost.idle();
        return back(settings);
    }

    @Test
    public void listsEveryPairedDeviceWithTheIgnoredHighlighted() throws Exception {
        // Hides Buds first, so the second visit has one highlighted row.
        tapAndGoBack(1);

        ActivityController<SettingsActivity> settings = open(false);
        ListView list = list(settings);

        assertEquals(Arrays.asList("Speaker [shown]", "Buds [hidden]"), AppHost.rows(list));
        // A hidden row's background is colorAccent; a shown row's is transparent, which
        // AppHost.rows reports as shown.
        assertEquals(ContextCompat.getColor(AppHost.app(), R.color.colorAccent),
                ((ColorDrawable) list.getAdapter().getView(1, null, list).getBackground()).getColor());
        // renaming is offered only to the full version
        assertNull(list.getOnItemLongClickListener());
    }

    @Test
    public void tapTogglesIgnoreAndTheMainListFollows() throws Exception {
        // Hiding Buds leaves Speaker; hiding Speaker too empties the main list; tapping both again
        // unhides both. One entry is stored after the first step.
        assertEquals(Arrays.asList("Speaker [connected]"), tapAndGoBack(1));
        assertEquals(1, prefs.getInt("ignoreNum", 0));
        assertEquals(Collections.emptyList(), tapAndGoBack(0));
        assertEquals(Arrays.asList("Speaker [connected]", "Buds [not connected]"), tapAndGoBack(0, 1));
    }

    @Test
    public void renameShowsTheNewNameKeepsItOnEmptyInputAndDefaultRestoresIt() throws Exception {
        // An empty name keeps the earlier name Desk, and Default (null here) brings Speaker back.
        // One modified entry is stored after the first rename.
        assertEquals("Desk [connected]", rename("Desk").get(0));
        assertEquals(1, prefs.getInt("modifiedNum", 0));
        assertEquals("Desk [connected]", rename("").get(0));
        assertEquals("Speaker [connected]", rename(null).get(0));
    }

    @Test
    public void clearEmptiesBothListsAndUpGoesBack() throws Exception {
        tapAndGoBack(1);
        rename("Desk");
        ActivityController<SettingsActivity> settings = open(false);

        shadowOf(settings.get()).clickMenuItem(R.id.menu_clear);
        // A default of -1 shows the counts were written as 0, not merely removed.
        assertEquals(0, prefs.getInt("ignoreNum", -1));
        assertEquals(0, prefs.getInt("modifiedNum", -1));

        // android.R.id.home is the Up button; it finishes Settings, and the main list then shows
        // both devices under their own names.
        shadowOf(settings.get()).clickMenuItem(android.R.id.home);
        assertTrue(settings.get().isFinishing());
        assertEquals(Arrays.asList("Speaker [connected]", "Buds [not connected]"), back(settings));
        // the closed screen no longer takes updates
        assertFalse(EventBus.getDefault().isRegistered(settings.get()));
    }

    @Test
    public void storeEntriesOpenTheirMarketPages() throws Exception {
        main.get().findViewById(R.id.layoutFullPitch).performClick();
        Intent pitch = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pitch.getAction());
        assertEquals("market://details?id=com.AlnoRo.btswitch.full", pitch.getDataString());

        SettingsActivity settings = open(false).get();
        int[] entries = {R.id.layout_as, R.id.layout_wc, R.id.layout_sa};
        String[] pages = {"com.AlnoRo.AroundSound", "com.AlnoRo.WaveControl", "com.AlnoRo.SoundAsleep"};
        for (int i = 0; i < entries.length; i++) {
            settings.findViewById(entries[i]).performClick();
            assertEquals("market://details?id=" + pages[i], shadowOf(settings).getNextStartedActivity().getDataString());
        }

        // with no app store on the device, a tap on an entry leaves both screens as they are
        shadowOf(AppHost.app()).checkActivities(true);
        for (int entry : entries) {
            settings.findViewById(entry).performClick();
        }
        main.get().findViewById(R.id.layoutFullPitch).performClick();
        // The taps must not throw, and Settings records no started activity.
        assertNull(shadowOf(settings).getNextStartedActivity());
    }
}
