/*
 * Shows a 12-hour time picker, preset from a time string argument, and reports the chosen hour and
 * minute to a listener fragment. newInstance stores that listener as the target fragment, and
 * onCreateDialog reads the Time and textView arguments. onTimeSet sends the picked time back
 * together with the textView name, so the listener can tell which field to fill.
 */
package com.zalterex.calendar;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeDialogForEventCreation extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    String textViewName;

    /**
     * The listener, a fragment, becomes the target fragment, which the fragment manager holds
     * only while both live and gives again after a recreation.
     */
    public static TimeDialogForEventCreation newInstance(onEventTimeSetListener listener) {
        TimeDialogForEventCreation fragment = new TimeDialogForEventCreation();
        fragment.setTargetFragment((Fragment) listener, 0);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        if (getArguments() != null) {
            String time = getArguments().getString("Time");
            textViewName = getArguments().getString("textView");
            // e.g. Time 02:30 PM gives hour 14 and minute 30. If parsing fails, the picker opens
            // at the current time.
            SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
            try {
                calendar.setTimeInMillis(timeFormat.parse(time).getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        int hr = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        return new TimePickerDialog(getActivity(), this, hr, min, false);
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        // Null once the target fragment no longer exists, and then the picked time is dropped.
        onEventTimeSetListener listener = (onEventTimeSetListener) getTargetFragment();
        if (listener != null) {
            listener.onEventTimeSet(textViewName,hourOfDay, minute);
        }
    }

    interface onEventTimeSetListener {
        void onEventTimeSet(String textView,int hourOfDay, int minute);

    }
}
