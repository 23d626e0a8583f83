/*
 * Gives the MyWidgetProvider widget the rectangular layout and WidgetListServiceRect; the
 * inherited code updates only this class's widget instances.
 */
package com.alnoro.btswitch;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class MyWidgetProviderR extends MyWidgetProvider {
    @Override
    public RemoteViews getRemoteViews(Context context) {

        return new RemoteViews(context.getPackageName(), R.layout.widget_layout_rect);
    }

    @Override
    public Intent getListServiceIntent(Context context) {
        return new Intent(context.getApplicationContext(), WidgetListServiceRect.class);
    }

}
