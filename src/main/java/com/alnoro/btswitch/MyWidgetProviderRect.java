/*
 * Rectangular widget that builds its views much like MyWidgetProvider but routes clicks over
 * EventBus instead of scheduling jobs. onUpdate wires the list adapter, a row-click template, the
 * refresh and settings buttons and the empty view, then applies one view set to all its instances.
 * onReceive turns a row click into a MessageEvent carrying the item index and a refresh tap into a
 * MessageEvent with ACTION_REFRESH. Every broadcast is then passed to the base class.
 */
package com.alnoro.btswitch;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import org.greenrobot.eventbus.EventBus;

public class MyWidgetProviderRect extends AppWidgetProvider {

    final String TAG = "BTSWITCHER P";

    /**
     * These are the same strings as MainJobService's constants, so intents built from either class
     * match.
     */
    public static final String ACTION_UPDATE = "com.alnoro.btswitcher.ACTION_UPDATE";
    public static final String ACTION_REFRESH = "com.alnoro.btswitcher.ACTION_REFRESH";
    public static final String ACTION_REFRESH_IGNORE = "com.alnoro.btswitcher.ACTION_REFRESH_IGNORE";
    public static final String ACTION_SETTINGS = "com.alnoro.btswitcher.ACTION_SETTINGS";
    public static final String ACTION_CLICK = "com.alnoro.btswitcher.ACTION_CLICK";
    public static final String EXTRA_ITEM = "com.alnoro.btswitcher.EXTRA_ITEM";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // super.onUpdate runs first; the views below are then applied to every instance, not only
        // to appWidgetIds.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        int[] allWidgets = appWidgetManager.getAppWidgetIds(new ComponentName(context, MyWidgetProviderRect.class));
        Intent listIntent = new Intent(context.getApplicationContext(), WidgetListServiceRect.class);

        listIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgets);
        // Extras are ignored by Intent equality, so encoding the intent into its data URI keeps
        // the adapter intent distinct for each set of widget ids.
        listIntent.setData(Uri.parse(listIntent.toUri(Intent.URI_INTENT_SCHEME)));

        // get the layout for the App Widget and attach click handler to the list
        RemoteViews rViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout_rect);


        Intent clickIntent = new Intent(context, MyWidgetProviderRect.class);
        clickIntent.setAction(ACTION_CLICK);
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds);

        // Request codes 10000, 10100 and 10200 keep the three PendingIntents apart from each other
        // and from MyWidgetProvider's 100 to 102.
        PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, 10000,
                clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        rViews.setPendingIntentTemplate(R.id.widget_listView, clickPendingIntent);

        Intent refreshIntent = new Intent(context, MyWidgetProviderRect.class);
        refreshIntent.setAction(ACTION_REFRESH);
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds);

        PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, 10100,
                refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        rViews.setOnClickPendingIntent(R.id.widget_refresh, refreshPendingIntent);

        Intent settingsIntent = new Intent(context, SettingsActivity.class);

        PendingIntent settingsPendingIntent = PendingIntent.getActivity(context, 10200,
                settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        rViews.setOnClickPendingIntent(R.id.widget_settings, settingsPendingIntent);

        // handle the list
        rViews.setEmptyView(R.id.widget_listView, R.id.widget_empty_view);
        rViews.setRemoteAdapter(R.id.widget_listView, listIntent);

        appWidgetManager.updateAppWidget(allWidgets, rViews);

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (ACTION_CLICK.equalsIgnoreCase(intent.getAction())) {

            // A new intent is posted rather than the received one, keeping only the action and
            // EXTRA_ITEM; -99 marks a missing index.
            final Intent itemIntent = new Intent(context.getApplicationContext(), MyWidgetProviderRect.class);

            itemIntent.setAction(ACTION_CLICK);

            itemIntent.putExtra(EXTRA_ITEM, intent.getIntExtra(EXTRA_ITEM, -99));

            EventBus.getDefault().post(new MessageEvent(itemIntent));

        }

        // on refresh click
        if (ACTION_REFRESH.equalsIgnoreCase(intent.getAction())) {

            // Carries only the action, so subscribers receive no widget ids.
            final Intent refreshEvent = new Intent(ACTION_REFRESH);


            EventBus.getDefault().post(new MessageEvent(refreshEvent));

        }

        // Lets the base class dispatch standard widget broadcasts such as APPWIDGET_UPDATE to
        // onUpdate.
        super.onReceive(context, intent);
    }
}
