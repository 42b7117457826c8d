/*
 * Hands the month widget's collection view its data: each factory request gets a new
 * MonthWidgetRemoteViewsFactory built from the application context and the request intent.
 */
package com.zalterex.calendar.AppWidget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class MonthWidgetRemoteViewsService extends RemoteViewsService {
    @Override
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new MonthWidgetRemoteViewsFactory(this.getApplicationContext(), intent);

    }
}
