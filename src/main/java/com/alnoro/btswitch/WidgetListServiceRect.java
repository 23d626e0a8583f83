package com.alnoro.btswitch;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Service to enable a list of items to be used for an app widget
 */
public class WidgetListServiceRect extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Same as the other list services, but uses the ListRemoteViewsFactoryR factory.
        return new ListRemoteViewsFactoryR(this.getApplicationContext(), intent);
    }
}
