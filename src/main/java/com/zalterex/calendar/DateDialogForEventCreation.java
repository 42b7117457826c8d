/*
 * Shows a date picker and reports the chosen day together with the tag of the text view it is for.
 * newInstance keeps the caller's listener in a static field shared by all instances, so the latest
 * call wins. The arguments give the starting date under "selDate" and the tag under "textView",
 * and the picker's first weekday comes from the "startOfWeek" preference.
 */
package com.zalterex.calendar;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class DateDialogForEventCreation extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    static onEventDateSetListener eventDateListener;
    String textViewTag;



    public static DateDialogForEventCreation newInstance(onEventDateSetListener listener) {
        DateDialogForEventCreation dfc = new DateDialogForEventCreation();
        eventDateListener = listener;
        return dfc;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        long selTime = c.getTimeInMillis();

        if (getArguments() != null) {
            selTime = getArguments().getLong("selDate");
            textViewTag = getArguments().getString("textView");
        }
        c.setTimeInMillis(selTime);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog pickerDialog = new DatePickerDialog(getActivity(), this, year, month, day);
        // The preference holds a Calendar weekday number, "1" (Sunday) by default; a non-numeric
        // value makes parseInt throw.
        String startOfWeek = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()).getString("startOfWeek", "1");
        pickerDialog.getDatePicker().setFirstDayOfWeek(Integer.parseInt(startOfWeek));
        return pickerDialog;
    }

    public void onDateSet(DatePicker view, int year, int month, int day) {
        if (eventDateListener != null) {
            // Only the date fields are set, so the time of day is that of the moment of the pick.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DAY_OF_MONTH, day);

            eventDateListener.onEventDateSet(textViewTag, c.getTimeInMillis());
        }
    }

    interface onEventDateSetListener {
        void onEventDateSet(String textViewTag, long newTime);
    }
}
