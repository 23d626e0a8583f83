/*
 * Gives the MyWidgetProvider widget a 4x4 round layout and its own list service; the inherited
 * code targets only this class's widget ids through getClass().
 */
package com.alnoro.btswitch;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class MyWidgetProvider4x4 extends MyWidgetProvider {
    @Override
    public RemoteViews getRemoteViews(Context context) {

        return new RemoteViews(context.getPackageName(), R.layout.widget_layout_round_4x4);
    }

    @Override
    public Intent getListServiceIntent(Context context) {
        return new Intent(context.getApplicationContext(), WidgetListService4x4.class);
    }
}
