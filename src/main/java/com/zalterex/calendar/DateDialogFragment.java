/*
 * Shows a date picker starting on the "selDate" argument, or today without arguments, and passes
 * the chosen day with a week-start code to onDateChangeListener. newInstance stores the listener
 * in a static field, so every instance reports to the listener of the latest call.
 * CustomEventRecurrenceFragment uses it to set its end date.
 */
package com.zalterex.calendar;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class DateDialogFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {


    static onDateChangeListener dateChangeListener;

    public static DateDialogFragment newInstance(onDateChangeListener listener) {
        DateDialogFragment dfc = new DateDialogFragment();
        dateChangeListener = listener;
        return dfc;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        long selTime = c.getTimeInMillis();

        if (getArguments() != null) selTime = getArguments().getLong("selDate");
        c.setTimeInMillis(selTime);

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog pickerDialog = new DatePickerDialog(getActivity(), this, year, month, day);
        // A Calendar weekday number, "1" meaning Sunday by default; a non-numeric value throws
        // NumberFormatException.
        String startOfWeek = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()).getString("startOfWeek", "1");
        pickerDialog.getDatePicker().setFirstDayOfWeek(Integer.parseInt(startOfWeek));
        return pickerDialog;
    }

    public void onDateSet(DatePicker view, int year, int month, int day) {
        if (dateChangeListener != null) {
            // Only the date fields are set; the time of day stays that of the moment of the pick.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DAY_OF_MONTH, day);
            String weekStartCode = "SU";

            // Maps the picker's first weekday to a two-letter code; any other day, such as
            // Calendar.TUESDAY (3), keeps "SU".
            switch (view.getFirstDayOfWeek()) {
                case Calendar.SUNDAY:
                    weekStartCode = "SU";
                    break;
                case Calendar.MONDAY:
                    weekStartCode = "MO";
                    break;
                case Calendar.SATURDAY:
                    weekStartCode = "SA";
                    break;
            }
            dateChangeListener.OnDateChange(c.getTimeInMillis(), weekStartCode);
        }
    }

    interface onDateChangeListener {
        void OnDateChange(long newTime, String weekCode);
    }
}
