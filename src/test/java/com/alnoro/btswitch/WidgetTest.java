/*
 * Robolectric tests for the app's home-screen widgets. Each test creates widgets through the
 * shadow AppWidgetManager, lets AppHost run the scheduled jobs, then binds the widget list's
 * factory and reads back the row text. setUp starts AppHost before each test and pairs a connected
 * Speaker and a disconnected Buds. The expected rows follow the order in which devices were
 * paired.
 */
package com.alnoro.btswitch;

import static android.bluetooth.BluetoothProfile.STATE_CONNECTED;
import static android.bluetooth.BluetoothProfile.STATE_DISCONNECTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.alnoro.btswitch.stubs.ShadowA2dpHeadsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final JobScheduler jobs = AppHost.app().getSystemService(JobScheduler.class);
    private ShadowAppWidgetManager widgets;
    private BluetoothDevice speaker;
    private BluetoothDevice buds;

    @Before
    public void setUp() {
        AppHost.start();
        widgets = shadowOf(AppWidgetManager.getInstance(AppHost.app()));
        speaker = AppHost.pair("Speaker", "00:11:22:33:44:01", STATE_CONNECTED);
        buds = AppHost.pair("Buds", "00:11:22:33:44:02", STATE_DISCONNECTED);
    }

    private ListView list(int id) {
        return widgets.getViewFor(id).findViewById(R.id.widget_listView);
    }

    /**
     * Binds the factory for the widget's list, then reads the rows. The list is looked up again
     * from the current widget view, so the rows reflect the view after binding.
     */
    private List<String> bind(int id) throws Exception {
        AppHost.bindWidgetList((MyWidgetProvider) widgets.getAppWidgetProviderFor(id), list(id));
        return AppHost.rows(list(id));
    }

    @Test
    public void eachSizeRefreshesOnceThenListsTheDevicesWithTheirDots() throws Exception {
        // Set before any job runs, so the first refresh already shows Speaker as playing. The
        // shadow reports playing only for connected devices, and Speaker is connected.
        ShadowA2dpHeadsets.setPlaying(speaker, true);
        // Paired after setUp's two devices, so Car is expected as the third row.
        AppHost.pair("Car", "00:11:22:33:44:03", STATE_CONNECTED);
        int[] ids = {
                widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout_round),
                widgets.createWidget(MyWidgetProvider4x4.class, R.layout.widget_layout_round_4x4),
                widgets.createWidget(MyWidgetProviderR.class, R.layout.widget_layout_rect)};
        // Matched to ids by index: rowLayouts[i] is the row layout expected for widget ids[i].
        int[] rowLayouts = {R.layout.widgetrow_round, R.layout.widgetrow_round_4x4, R.layout.widgetrow_rect};
        // Creating the widgets is enough to leave job 1001 pending, before any job has run.
        assertNotNull(jobs.getPendingJob(1001));
        // The lists are bound only after the refresh jobs finish; binding earlier would find no
        // rows.
        AppHost.runJobs();

        for (int i = 0; i < ids.length; i++) {
            RemoteViewsService.RemoteViewsFactory factory =
                    AppHost.bindWidgetList((MyWidgetProvider) widgets.getAppWidgetProviderFor(ids[i]), list(ids[i]));
            assertEquals(rowLayouts[i], factory.getViewAt(0).getLayoutId());
            assertEquals(Arrays.asList("Speaker [playing]", "Buds [not connected]", "Car [connected]"),
                    AppHost.rows(list(ids[i])));
        }

        // removing one widget leaves the others' lists as they were
        AppHost.bindWidgetList((MyWidgetProvider) widgets.getAppWidgetProviderFor(ids[0]), list(ids[0])).onDestroy();
        // Widget ids[1] still lists all three devices after another widget's factory is destroyed.
        assertEquals(3, AppHost.rows(list(ids[1])).size());
    }

    @Test
    public void refreshButtonFollowsTheRadioAndSettingsButtonOpensSettings() throws Exception {
        int id = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout_round);
        AppHost.runJobs();
        // The radio is switched off only after the first refresh, so the refresh click has to pick
        // up the change itself.
        shadowOf(AppHost.adapter()).setEnabled(false);

        widgets.getViewFor(id).findViewById(R.id.widget_refresh).performClick();
        // Lets the click's work finish before checking that the job was scheduled.
        AppHost.idle();
        assertNotNull(jobs.getPendingJob(1001));
        AppHost.runJobs();
        // the blank update's ACTION_UPDATE broadcast rebuilt the widget for the radio being off
        TextView empty = widgets.getViewFor(id).findViewById(R.id.widget_empty_view);
        assertEquals(AppHost.app().getString(R.string.emptyMessageNoBT), empty.getText().toString());
        // With the radio off, the list is empty.
        assertEquals(Collections.emptyList(), bind(id));

        widgets.getViewFor(id).findViewById(R.id.widget_settings).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowTapSwitchesToThatDeviceAndTheConnectBroadcastFollows() throws Exception {
        int id = widgets.createWidget(MyWidgetProviderR.class, R.layout.widget_layout_rect);
        AppHost.runJobs();
        bind(id);
        View widget = widgets.getViewFor(id);

        // Row 1 is Buds, which starts out disconnected.
        AppHost.tapWidgetRow(widget, 1);
        AppHost.idle();
        assertNotNull(jobs.getPendingJob(1000));
        // Runs only job 1000. Through the shadow's connect and disconnect, Buds connects and
        // Speaker drops, and each change sends the A2DP connection-state broadcast.
        AppHost.runJob(1000);
        assertEquals(STATE_CONNECTED, AppHost.state(buds));
        assertEquals(STATE_DISCONNECTED, AppHost.state(speaker));
        // A further job is pending after the switch; running all jobs then rebuilds the rows shown
        // below.
        assertNotNull(jobs.getPendingJob(1002));

        AppHost.runJobs();
        assertEquals(Arrays.asList("Speaker [not connected]", "Buds [connected]"), bind(id));
    }
}
