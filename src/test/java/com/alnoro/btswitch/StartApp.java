/*
 * Prints a walkthrough to standard output. It shows the main list, taps the second device and
 * prints its toast, visits Settings twice to hide then show the third device, then binds three
 * widget sizes and taps one widget row. Each step ends with runJobs because screens and widgets
 * change only once their scheduled jobs start. printWidget and printList turn any list into
 * labelled text lines through AppHost.rows.
 */
package com.alnoro.btswitch;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoro.btswitch.stubs.ShadowA2dpHeadsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app as a person would, with Robolectric as the host. It pairs three
 * stand-in headsets, launches the main screen, taps a device, and prints what the screen shows.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        AppHost.start();
        BluetoothDevice speaker = AppHost.pair("Living Room Speaker", "00:11:22:33:44:01", BluetoothProfile.STATE_CONNECTED);
        AppHost.pair("Running Buds", "00:11:22:33:44:02", BluetoothProfile.STATE_DISCONNECTED);
        AppHost.pair("Car Kit", "00:11:22:33:44:03", BluetoothProfile.STATE_DISCONNECTED);
        // Speaker is connected and playing, so it shows the filled green dot.
        ShadowA2dpHeadsets.setPlaying(speaker, true);

        ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainScreen.get();
        ListView list = main.findViewById(R.id.listA2DP);
        // The list is empty until the jobs queued by launch have run.
        AppHost.runJobs();
        printList("Main screen", list, main.findViewById(R.id.emptyElement));

        System.out.println("Tap: Running Buds");
        // Row 1 is Running Buds, the second paired device.
        list.performItemClick(null, 1, 1);
        AppHost.runJobs();
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        printList("Main screen", list, main.findViewById(R.id.emptyElement));

        // The same tap on Car Kit is made twice: the first visit hides it, the second shows it
        // again.
        for (String step : new String[]{"hide", "show"}) {
            System.out.println("Menu: Settings");
            ActivityController<SettingsActivity> settingsScreen = AppHost.openSettings(mainScreen);
            AppHost.runJobs();
            ListView settingsList = settingsScreen.get().findViewById(R.id.listSettingsA2DP);
            printList("Settings", settingsList, settingsScreen.get().findViewById(R.id.emptyElement));
            System.out.println("Tap: Car Kit (" + step + " it), then Back");
            // Settings lists every paired device, so row 2 is Car Kit even while it is hidden on
            // the main screen.
            settingsList.performItemClick(settingsList.getAdapter().getView(2, null, settingsList), 2, 2);
            AppHost.back(settingsScreen, mainScreen);
            AppHost.runJobs();
            printList("Main screen", list, main.findViewById(R.id.emptyElement));
        }

        AppWidgetManager widgets = AppWidgetManager.getInstance(AppHost.app());
        // One widget per provider, each with its own layout.
        int[] ids = {
                shadowOf(widgets).createWidget(MyWidgetProvider.class, R.layout.widget_layout_round),
                shadowOf(widgets).createWidget(MyWidgetProvider4x4.class, R.layout.widget_layout_round_4x4),
                shadowOf(widgets).createWidget(MyWidgetProviderR.class, R.layout.widget_layout_rect)};
        AppHost.runJobs();
        for (int id : ids) {
            printWidget(widgets, id);
        }
        System.out.println("Widget tap: Living Room Speaker");
        // Taps row 0, Living Room Speaker, on the first widget only, so only that widget is
        // printed again.
        AppHost.tapWidgetRow(shadowOf(widgets).getViewFor(ids[0]), 0);
        AppHost.runJobs();
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        printWidget(widgets, ids[0]);
    }

    /** Binds the widget's list as its host would and prints its rows or its empty text. */
    static void printWidget(AppWidgetManager widgets, int id) throws Exception {
        // The cast requires each of the three providers to be a MyWidgetProvider.
        MyWidgetProvider provider = (MyWidgetProvider) shadowOf(widgets).getAppWidgetProviderFor(id);
        View widget = shadowOf(widgets).getViewFor(id);
        ListView rows = widget.findViewById(R.id.widget_listView);
        // Without binding, the widget's ListView has no adapter and would print as empty.
        AppHost.bindWidgetList(provider, rows);
        printList("Widget " + provider.getClass().getSimpleName(), rows, widget.findViewById(R.id.widget_empty_view));
    }

    static void printList(String title, ListView list, TextView empty) {
        System.out.println("== " + title);
        // With no adapter or no rows, the empty text is printed and AppHost.rows adds no lines.
        if (list.getAdapter() == null || list.getAdapter().getCount() == 0) {
            System.out.println("  (empty) " + empty.getText());
        }
        for (String row : AppHost.rows(list)) {
            System.out.println("  " + row);
        }
    }
}
