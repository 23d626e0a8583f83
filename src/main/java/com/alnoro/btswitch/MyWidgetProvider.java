/*
 * Drives the list widget. onUpdate builds the remote views with a list adapter, click, refresh and
 * settings actions and an empty-view message, then applies them to every instance of the concrete
 * provider class. onReceive routes broadcasts: ACTION_UPDATE redraws the widgets, while refresh
 * taps and A2DP connection changes schedule MainJobService through JobScheduler. List clicks pass
 * the chosen index to SwitchJobService through its static fields before scheduling it. Subclasses
 * swap only the layout and the list service.
 */
package com.alnoro.btswitch;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

public class MyWidgetProvider extends AppWidgetProvider {

    final String TAG = "BTSWITCHER P";
    /**
     * Base request code: click, refresh and settings use 100, 101 and 102, so their PendingIntents
     * stay distinct instead of replacing each other.
     */
    final int startCode = 100;
    /**
     * Job id for the switch job; scheduling the same id again replaces a pending job.
     */
    final int startJobId = 1000;

    /**
     * Overridden by subclasses to choose the layout; the use of this.getClass() elsewhere makes
     * the same code serve each subclass's own widgets.
     */
    public RemoteViews getRemoteViews(Context context) {
        return new RemoteViews(context.getPackageName(), R.layout.widget_layout_round);
    }

    public Intent getListServiceIntent(Context context) {
        return new Intent(context.getApplicationContext(), WidgetListService.class);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Updates every instance of this provider class, not only the ids passed in.
        int[] allWidgets = appWidgetManager.getAppWidgetIds(new ComponentName(context, this.getClass()));
        Intent listIntent = getListServiceIntent(context);

        listIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgets);
        // Extras do not count in Intent equality, so encoding the intent into its data URI keeps
        // each adapter intent distinct.
        listIntent.setData(Uri.parse(listIntent.toUri(Intent.URI_INTENT_SCHEME)));

        RemoteViews rViews = getRemoteViews(context);

        // Template for list rows: each row's fill-in intent is merged into it, which FLAG_MUTABLE
        // permits, to supply EXTRA_ITEM.
        Intent clickIntent = new Intent(context, this.getClass());
        clickIntent.setAction(MainJobService.ACTION_CLICK);
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds);

        PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, startCode,
                clickIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        rViews.setPendingIntentTemplate(R.id.widget_listView, clickPendingIntent);

        // REFRESH BUTTON

        Intent refreshIntent = new Intent(context, this.getClass());
        refreshIntent.setAction(MainJobService.ACTION_REFRESH);
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds);

        PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, startCode + 1,
                refreshIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        rViews.setOnClickPendingIntent(R.id.widget_refresh, refreshPendingIntent);


        // SETTINGS BUTTON
        Intent settingsIntent = new Intent(context, SettingsActivity.class);

        PendingIntent settingsPendingIntent = PendingIntent.getActivity(context, startCode + 2,
                settingsIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        rViews.setOnClickPendingIntent(R.id.widget_settings, settingsPendingIntent);

        // EMPTY VIEW.
        rViews.setEmptyView(R.id.widget_listView, R.id.widget_empty_view);


        //check for bluetooth
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter.isEnabled()) {

                // If a2dpNames is empty before the first refresh, a job is scheduled and the
                // layout's default text stays; after a refresh, the no-devices text is shown. A
                // null adapter leaves the text unchanged.
                if (MainJobService.a2dpNames.size() == 0) {

                    if(!MainJobService.hasRefreshed) {
                        sendRefreshRequest(context);
                    }
                    else {

                        rViews.setTextViewText(R.id.widget_empty_view, context.getString(R.string.emptyMessageNoDevices));
                    }
                } else {
                    rViews.setTextViewText(R.id.widget_empty_view, context.getString(R.string.emptyMessage));
                }
            } else {
                rViews.setTextViewText(R.id.widget_empty_view, context.getString(R.string.emptyMessageNoBT));
            }
        }


        rViews.setRemoteAdapter(R.id.widget_listView, listIntent);

        for (int widgetId : allWidgets) {
            appWidgetManager.updateAppWidget(widgetId, rViews);
        }

    }

    /**
     * Schedules MainJobService under id 1001 with no delay; a pending refresh with the same id is
     * replaced, so repeated taps do not queue several jobs.
     */
    private void sendRefreshRequest(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(new JobInfo.Builder(1001, new ComponentName(context, MainJobService.class)).setMinimumLatency(0).build());

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // update widget list
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equalsIgnoreCase(intent.getAction())) {

            // Asks the list services of every instance of this class to reload their data.
            AppWidgetManager mgr = AppWidgetManager.getInstance(context.getApplicationContext());
            ComponentName thisWidget = new ComponentName(context.getApplicationContext(), getClass());
            int[] appWidgetIds = mgr.getAppWidgetIds(thisWidget);
            mgr.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_listView);

        }

        // main update/refresh thing
        if (MainJobService.ACTION_UPDATE.equalsIgnoreCase(intent.getAction())) {
            // Rebuilds the whole widget, including the empty-view text chosen from
            // MainJobService's shared lists.
            AppWidgetManager mgr = AppWidgetManager.getInstance(context.getApplicationContext());
            ComponentName thisWidget = new ComponentName(context.getApplicationContext(), getClass());
            int[] appWidgetIds = mgr.getAppWidgetIds(thisWidget);
            onUpdate(context, mgr, appWidgetIds);

        }

        // on list click
        if (MainJobService.ACTION_CLICK.equalsIgnoreCase(intent.getAction())) {
            // -99 stands for a missing index. The value travels through a static field, so it must
            // be written before the job is scheduled.
            SwitchJobService.targetIndex = intent.getIntExtra(MainJobService.EXTRA_ITEM, -99);

            JobScheduler jobScheduler = (JobScheduler) context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(new JobInfo.Builder(startJobId, new ComponentName(context, SwitchJobService.class)).setMinimumLatency(0).build());

        }

        // on refresh click
        if (MainJobService.ACTION_REFRESH.equalsIgnoreCase(intent.getAction())) {

            sendRefreshRequest(context);

        }

        // bluetooth connection state changed
        if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equalsIgnoreCase(intent.getAction())
        ) {

            BluetoothDevice connectedBTDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            final int streamState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, Integer.MIN_VALUE);

            // ignore the connecting and disconnecting states
            if (streamState != BluetoothProfile.STATE_CONNECTING && streamState != BluetoothProfile.STATE_DISCONNECTING) {

                // A match on the switch job's target device reruns SwitchJobService in mode 1
                // under id 1002.
                if (SwitchJobService.connectToDevice != null
                        && connectedBTDevice.getAddress().equalsIgnoreCase(SwitchJobService.connectToDevice.getAddress())
                        && streamState == BluetoothProfile.STATE_CONNECTED) {


                    // refresh widget only after it has successfully connected
                    SwitchJobService.mode = 1;

                    JobScheduler jobScheduler = (JobScheduler) context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    jobScheduler.schedule(new JobInfo.Builder(1002, new ComponentName(context, SwitchJobService.class)).setMinimumLatency(0).build());

                }

                // A disconnect after a connection was made also reruns the switch job in mode 1,
                // under its own id 1003, so it does not replace job 1002.
                if (streamState == BluetoothProfile.STATE_DISCONNECTED && SwitchJobService.alreadyConnected) {

                    SwitchJobService.mode = 1;

                    JobScheduler jobScheduler = (JobScheduler) context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    jobScheduler.schedule(new JobInfo.Builder(1003, new ComponentName(context, SwitchJobService.class)).setMinimumLatency(0).build());

                }

                // Every settled connection change also refreshes the device list.
                sendRefreshRequest(context);


            }
        }


        // The base class turns APPWIDGET_UPDATE broadcasts that carry widget ids into onUpdate, so
        // that action both redraws the widgets and reloads the list data.
        super.onReceive(context, intent);
    }


}
