/*
 * A broadcast receiver the platform can build through its empty public constructor; on each
 * broadcast it only reads the current time into a Calendar.
 */
package com.zalterex.calendar.AppWidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class MonthwidgetEventRoadcastReceiver extends BroadcastReceiver {
    public MonthwidgetEventRoadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Calendar calendar = Calendar.getInstance();
    }

}
