package com.alnoro.btswitch;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Service to enable a list of items to be used for an app widget
 */
public class WidgetListService4x4 extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Same as the other list services, but uses the 4x4 factory, ListRemoteViewsFactory4x4.
        return new ListRemoteViewsFactory4x4(this.getApplicationContext(), intent);
    }
}
