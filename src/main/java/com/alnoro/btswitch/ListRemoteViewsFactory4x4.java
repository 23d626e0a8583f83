/*
 * Widget list factory that keeps all of ListRemoteViewsFactory's data loading and refresh-job
 * scheduling, but builds each row from the widgetrow_round_4x4 layout.
 */
package com.alnoro.btswitch;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class ListRemoteViewsFactory4x4 extends ListRemoteViewsFactory {


    /**
     * Initialize the data set.
     */
    public ListRemoteViewsFactory4x4(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    public RemoteViews getRemoteViews(Context context) {
        return( new RemoteViews(context.getPackageName(), R.layout.widgetrow_round_4x4));
    }
}
