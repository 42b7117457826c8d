/*
 * Gives the widget host a new ScheduleWidgetRemoteViewFactory for each request, built from the
 * application context and the request's intent.
 */
package com.zalterex.calendar.AppWidget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class ScheduleWidgetRemoteViewService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ScheduleWidgetRemoteViewFactory(getApplicationContext(), intent);
    }
}
