/*
 * Callback contract for reporting a click on a row's view and its position.
 */
package com.zalterex.calendar.Schedule;

import android.view.View;

interface ItemClickListener {
    void onClick(View view, int position);
}
