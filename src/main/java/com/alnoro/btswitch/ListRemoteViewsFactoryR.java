/*
 * Widget list factory that inherits all data loading and refresh scheduling from
 * ListRemoteViewsFactory and only swaps in the widgetrow_rect layout for each row.
 */
package com.alnoro.btswitch;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class ListRemoteViewsFactoryR extends ListRemoteViewsFactory {


    /**
     * Initialize the data set.
     */
    public ListRemoteViewsFactoryR(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    public RemoteViews getRemoteViews(Context context) {
        return( new RemoteViews(context.getPackageName(), R.layout.widgetrow_rect));
    }
}
