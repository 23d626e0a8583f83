package com.alnoro.btswitch;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothA2dp;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Provides access to data about the remote collection.
 */
public class ListRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context mContext;
    private int mAppWidgetId;

    final String TAG = "BTSWITCHER LRV";

    ArrayList<String> a2dpNames = new ArrayList<>();
    ArrayList<String> a2dpStatus = new ArrayList<>();
    BluetoothA2dp proxy;

    AudioManager audioManager;

    Method mMethod;
    Method mMethod2;

    // Default empty constructor
    public ListRemoteViewsFactory() {
        super();
    }

    /**
     * Initialize the data set.
     */
    public ListRemoteViewsFactory(Context context, Intent intent) {

        mContext = context;
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        // create refresh job
        JobScheduler jobScheduler = (JobScheduler) context.getApplicationContext()
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);

        // Job id 11 is also used by MainActivity.sendRefreshRequest. Scheduling a job whose id is
        // already pending replaces it, so repeated widget binds and app refreshes collapse into
        // one refresh job. Older Android versions refuse to build a job with no constraint at all,
        // so each job of this app asks for a zero minimum latency, which holds at once.
        JobInfo myJobInfo = new JobInfo.Builder(11, new ComponentName(context, MainJobService.class))
                .setMinimumLatency(0)
                .build();

        jobScheduler.schedule(myJobInfo);
    }

    /**
     * Creates the row layout for a list item.
     */
    public RemoteViews getRemoteViews(Context context){
         // Subclasses override this to choose the row layout. Any layout returned must contain
         // apptitle, appicon and appicon2, because getViewAt binds all three.
         return( new RemoteViews(context.getPackageName(), R.layout.widgetrow_round));
    }

    // Called when the remote collection is created for the first time.
    public void onCreate() {
        // empty

    }


    @Override
    public void onDestroy() {

        if (a2dpNames != null){
            // after onDataSetChanged this is MainJobService's own list, so it is let go, not cleared
            a2dpNames = new ArrayList<>();
        }
    }

    @Override
    public int getCount() {
        // Returns 0 until the first onDataSetChanged, because the field starts as an empty list.
        if (a2dpNames != null)
            return a2dpNames.size();
        else
            return 0;
    }

    @Override
    public RemoteViews getViewAt(int position) {

        RemoteViews v = getRemoteViews(mContext);

        if (a2dpNames != null && a2dpStatus != null){
            if (a2dpNames.size() > 0) {
                // position indexes a2dpNames and a2dpStatus in parallel, so a2dpStatus must be at
                // least as long as a2dpNames.
                v.setTextViewText(R.id.apptitle, a2dpNames.get(position));

                // Case-insensitive match: "Playing" gets a filled green dot, "NotPlaying" a hollow
                // green dot, and any other value a hollow gray dot.
                if (a2dpStatus.get(position).equalsIgnoreCase("Playing")) {
                    v.setImageViewResource(R.id.appicon, R.drawable.statusdot_green);
                    v.setImageViewResource(R.id.appicon2, R.drawable.statusdot_green);
                } else if (a2dpStatus.get(position).equalsIgnoreCase("NotPlaying")) {
                    v.setImageViewResource(R.id.appicon, R.drawable.statusdot_green_no_fill);
                    v.setImageViewResource(R.id.appicon2, R.drawable.statusdot_green_no_fill);
                } else {
                    v.setImageViewResource(R.id.appicon, R.drawable.statusdot_gray_no_fill);
                    v.setImageViewResource(R.id.appicon2, R.drawable.statusdot_gray_no_fill);
                }
            }
        }

        // Fill-in intent carries the clicked position
        Intent i = new Intent();
        i.putExtra(MainJobService.EXTRA_ITEM, position);
        // Only the title carries the fill-in intent. The host merges it into the widget's
        // pending-intent template, so the click handler reads the row from EXTRA_ITEM.
        v.setOnClickFillInIntent(R.id.apptitle, i);

        return(v);
    }

    /**
     * Retrieve data every time we refresh our cache
     */
    public void onDataSetChanged() {

        // get refresh data from service
        a2dpNames = MainJobService.a2dpNames;
        // These are plain reference assignments, so the factory reads MainJobService's own list
        // objects, not snapshots.
        a2dpStatus = MainJobService.a2dpPlayingStatus;

    }

    public RemoteViews getLoadingView() {
        // A null loading view makes the host show its default loading row.
        return(null);
    }


    public int getViewTypeCount() {
        return(1);
    }

    public long getItemId(int position) {
        // The item id is the row position, e.g. the third device has id 2.
        return position;
    }


    public boolean hasStableIds() {
        return(true);
    }
}
