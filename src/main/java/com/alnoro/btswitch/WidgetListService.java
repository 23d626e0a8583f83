package com.alnoro.btswitch;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Service to enable a list of items to be used for an app widget
 */
public class WidgetListService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Builds a new list factory for each binding, passing the application context and the
        // binding intent.
        return new ListRemoteViewsFactory(this.getApplicationContext(), intent);
    }
}
