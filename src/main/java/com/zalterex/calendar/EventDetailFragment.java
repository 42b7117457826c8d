/*
 * Shows one calendar event read from the Android Calendar provider and lets the user edit or
 * delete it. setupView reads the "CurDate" and "EventId" arguments, binds the views, and calls
 * getEventData. getEventData queries the Instances table for that event on the local day of
 * CurDate, fills the title, time, calendar, repeat and reminder views, and tints the header,
 * buttons and status bar. The delete button goes through deleteEvent to a plain confirm dialog or
 * to EventDeleteOptionDialogFragment, whose choice returns in OnDeleteOptionSelected. Fields such
 * as eventId, curDate and eventDetail are filled during loading and read later by the click
 * handlers and callbacks.
 */
package com.zalterex.calendar;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both listener interfaces so that this fragment can be handed to
 * EventEditFragment.newInstance and EventDeleteOptionDialogFragment.newInstance and receive their
 * results.
 */
public class EventDetailFragment extends Fragment implements EventEditFragment.OnEventUpdateListener, EventDeleteOptionDialogFragment.TaskDeleteOptionSelectionListener {
    TextView titleView, timeView, calendarNameView, repeatDetailView;
    ImageView editButton, deleteButton;
    /**
     * Starts as the "CurDate" argument, which picks the day to query. getEventData then overwrites
     * it with the instance BEGIN, so Edit receives the instance start, not the original argument.
     */
    long curDate;
    /**
     * Row id of the event, from the "EventId" argument. The delete button treats 0 as no event and
     * does nothing.
     */
    long eventId = 0;

    RelativeLayout editLayout, headerLayout, deleteLayout;
    private LinearLayout llReminder;
    String tag = "EventDetailFragment";
    /**
     * Rebuilt from each cursor row in getEventData. It stays null when the query returns no rows
     * or READ_CALENDAR is missing. deleteEvent passes it to the option dialog.
     */
    EventDetail eventDetail = null;
    /**
     * BEGIN and END of the loaded instance in milliseconds, and its Instances _ID. With several
     * rows they hold the values of the last one.
     */
    long eventBegin;
    long eventEnd;
    long eventRowId;
    private TextView eventReminder;

    @Override
    public void OnEventUpdate(long curDate, long eventId) {
        // This is false only when the fragment is both not added and detached. In every other
        // state the arguments are replaced.
        if (isAdded() || !isDetached()) {
            Bundle mArgs = new Bundle();
            mArgs.putLong("CurDate", curDate);
            mArgs.putLong("EventId", eventId);
            setArguments(mArgs);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Here rather than in onCreate: after a recreation onCreate runs before the activity has
        // its action bar and drawer.
        MainActivity.hideActionBarAndDrawer(getActivity());
        // setupView must run after inflation because it looks up child views of rootView and
        // immediately loads the event data into them.
        View rootView = inflater.inflate(R.layout.fragment_event_detail, container, false);
        setupView(rootView);
        return rootView;
    }

    /**
     * Finds the event's instances on the local day of day and picks a dialog from the RRULE of the
     * last matching row. A non-null rule opens the option dialog. Otherwise a confirm AlertDialog
     * deletes the Events row directly. The query and the delete both use the eventId field.
     */
    void deleteEvent(Date day, long id) {
        // Without READ_CALENDAR the method returns with no dialog and no message to the user.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        long millis = day.getTime();
        // Truncates the moment to midnight in the calendar from CalendarUtils.getCalendar. For
        // example, 15:30 on some day gives a window from 00:00 that day to 00:00 the next day,
        // appended as the begin and end path segments the Instances URI expects. DAY_IN_MILLIS is
        // a fixed 86,400,000 ms, so on a day when the clocks shift, the window ends an hour before
        // or after the next midnight.
        Calendar calendar = CalendarUtils.getCalendar();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        ContentUris.appendId(builder, calendar.getTimeInMillis());
        ContentUris.appendId(builder, calendar.getTimeInMillis() + DateUtils.DAY_IN_MILLIS);
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        String[] selectionArgs = new String[]{"" + eventId};
        // Only columns 0 (_ID), 2 (BEGIN) and 10 (RRULE) are read below, so those positions must
        // not move.
        String[] projection = new String[]{CalendarContract.Instances._ID, CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN, CalendarContract.Instances.END,
                CalendarContract.Instances.ALL_DAY, CalendarContract.Instances.EVENT_COLOR,CalendarContract.Instances.DESCRIPTION,
                CalendarContract.Instances.EVENT_LOCATION, CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.HAS_ALARM, CalendarContract.Instances.RRULE,
                CalendarContract.Instances.DTEND, CalendarContract.Instances.DURATION, CalendarContract.Instances.CALENDAR_ACCESS_LEVEL, CalendarContract.Instances.CALENDAR_DISPLAY_NAME
                ,CalendarContract.Instances.CALENDAR_ID};
        // The Instances URI expands recurrences, so a repeating event gives one row for each
        // occurrence inside the window. The event id is bound as a selection argument.
        Cursor cursor = getActivity().getContentResolver().query(builder.build(), projection, CalendarContract.Instances.EVENT_ID + " = ?", selectionArgs, null);
        long instanceId = 0, instanceBegin = 0;
        String rRule = "";
        // If several rows match, the loop keeps the id, begin and RRULE of the last row.
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    instanceBegin = (cursor.getLong(2));
                    instanceId = cursor.getLong(0);
                    rRule = cursor.getString(10);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        // rRule starts as "", not null, so when no row matched, this branch is also taken with
        // instanceBegin 0.
        if (rRule != null) {
            // Passing this fragment makes the dialog's choice come back through
            // OnDeleteOptionSelected. "begin" carries the instance start that the
            // cancel-one-instance path later uses as the original instance time.
            EventDeleteOptionDialogFragment eventDeleteOptionDialogFragment = EventDeleteOptionDialogFragment.newInstance(this);
            Bundle mArgs = new Bundle();
            mArgs.putLong("EventId", eventId);
            mArgs.putLong("begin", instanceBegin);
            mArgs.putString("option", "delete");
            mArgs.putSerializable("EventDetail", eventDetail);
            mArgs.putBoolean("IsRRuleChange", false);
            eventDeleteOptionDialogFragment.setArguments(mArgs);
            eventDeleteOptionDialogFragment.show(getFragmentManager(), EventDeleteOptionDialogFragment.class.getName());
        } else {
            // Used for events whose RRULE is null, where there is only one occurrence to delete.
            AlertDialog deleteDialogBox = new AlertDialog.Builder(getActivity()).create();
            deleteDialogBox.setMessage(getResources().getString(R.string.delete_msg) + " '" + titleView.getText().toString() + "'?");
            // requestFeature has to be called before the dialog builds its content, which happens
            // when show() runs, so it comes first.
            deleteDialogBox.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            deleteDialogBox.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            deleteDialogBox.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @SuppressLint("MissingPermission")
                public void onClick(DialogInterface dialog, int which) {
                    // Holds the same value as the eventId field, read at the moment OK is pressed.
                    long eventId1 = Long.parseLong(String.valueOf(eventId));
                    if (getActivity() != null) {
                        // Deletes by Events._ID without the sync-adapter query parameters, so the
                        // provider handles it as an ordinary app request.
                        getActivity().getContentResolver().delete(CalendarContract.Events.CONTENT_URI, CalendarContract.Events._ID + "=" + eventId1, null);

                        //update widgets content after the event is deleted
                        CalendarUtils.updateWidgets(getActivity());
                    }
                    dialog.dismiss();
                    // Returns to the previous screen once the row is deleted and the dialog is
                    // closed.
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });
            deleteDialogBox.show();
        }
    }

    /**
     * Loads every instance of eventId on the local day of day. For each row it sets the views and
     * rebuilds eventDetail, so with several rows the last one decides what is shown. After the
     * cursor closes, it reads reminders when that row had HAS_ALARM set. Without READ_CALENDAR it
     * returns at once, leaving the inflated views unchanged and eventDetail null.
     */
    private void getEventData(Date day, long eventId) {
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        long millis = day.getTime();
        Calendar calendar = CalendarUtils.getCalendar();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        ContentUris.appendId(builder, calendar.getTimeInMillis());
        ContentUris.appendId(builder, calendar.getTimeInMillis() + DateUtils.DAY_IN_MILLIS);
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        String[] selectionArgs = new String[]{"" + eventId};
        // Code below reads these columns by position: 0 _ID, 1 TITLE, 2 BEGIN, 3 END, 4 ALL_DAY, 5
        // EVENT_COLOR, 6 DESCRIPTION, 7 EVENT_LOCATION, 8 EVENT_ID, 9 HAS_ALARM, 10 RRULE, 13
        // CALENDAR_ACCESS_LEVEL, 14 CALENDAR_DISPLAY_NAME, 17 DTSTART, 18 DTEND, 19 CALENDAR_ID.
        // Inserting or removing an entry shifts every later index.
        String[] projection = new String[]{CalendarContract.Instances._ID, CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN, CalendarContract.Instances.END,
                CalendarContract.Instances.ALL_DAY, CalendarContract.Instances.EVENT_COLOR,CalendarContract.Instances.DESCRIPTION,
                CalendarContract.Instances.EVENT_LOCATION, CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.HAS_ALARM, CalendarContract.Instances.RRULE,
                CalendarContract.Instances.DTEND, CalendarContract.Instances.DURATION, CalendarContract.Instances.CALENDAR_ACCESS_LEVEL, CalendarContract.Instances.CALENDAR_DISPLAY_NAME
                ,CalendarContract.Instances.CALENDAR_ID,CalendarContract.Instances.EXRULE,CalendarContract.Instances.DTSTART,CalendarContract.Instances.DTEND,
                CalendarContract.Instances.CALENDAR_ID};
        Cursor cursor = getActivity().getContentResolver().query(builder.build(), projection, CalendarContract.Instances.EVENT_ID + " = ?", selectionArgs, null);

        Boolean isAllDayEvent = false;
        boolean hasAlarm = false;
        // Defaults to the requested id and is replaced by the EVENT_ID column. It is the id used
        // for the reminder query after the loop.
        long eid = eventId;
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    // getInt narrows the 64-bit _ID to an int before it is stored in the long
                    // field.
                    eventRowId = (cursor.getInt(0));
                    String title = cursor.getString(1);
                    eventBegin = cursor.getLong(2);
                    Date startDate;
                    eventEnd = cursor.getLong(3);
                    Date endDate = new Date(cursor.getLong(3));
                    // ALL_DAY and HAS_ALARM are read as strings. Any value other than "0" counts
                    // as true.
                    isAllDayEvent = !(cursor.getString(4).equals("0"));
                    SimpleDateFormat sdfDate = new SimpleDateFormat("dd");
                    int color = cursor.getInt(5);
                    String description = cursor.getString(6);
                    String location = cursor.getString(7);
                    eid = cursor.getLong(8);
                    hasAlarm = !(cursor.getString(9).equals("0"));
                    int accessLevel = cursor.getInt(13);

                    // The provider stores all-day times in UTC, so an all-day start goes through
                    // CalendarUtils.toLocalTimeZone before display. endDate is built from END
                    // without that step.
                    if (isAllDayEvent)
                        startDate = new Date(CalendarUtils.toLocalTimeZone(eventBegin));
                    else
                        startDate = new Date(eventBegin);
                    // Uses the raw BEGIN, not the converted startDate. The Edit button passes this
                    // value on as "CurDate".
                    curDate = eventBegin;
                    int dateSelected = Integer.parseInt(sdfDate.format(startDate));
                    int dateUpdated = Integer.parseInt(sdfDate.format(day));

                    titleView.setText("" + title);
                    // Calendars without read-only access get the detailed date and time text. The
                    // read-only text set in the else branch is replaced again by the
                    // CAL_ACCESS_READ block further down, which shows only the date.
                    if(accessLevel != CalendarContract.Instances.CAL_ACCESS_READ) {
                        // The deprecated Date getters return local-time fields. getYear counts
                        // years since 1900, which does not matter because it is only compared with
                        // another getYear value.
                        int dtStartDate = startDate.getDate();
                        int dtStartMonth = startDate.getMonth();
                        int dtStartYear = startDate.getYear();

                        int dtEndDate = endDate.getDate();
                        int dtEndMonth = endDate.getMonth();
                        int dtEndYear = endDate.getYear();
                        Date currentDate =  new Date();
                        String timeFormat =  "";
                        SimpleDateFormat sdf = null ;
                        // The year is added only when the start year differs from the current
                        // year. Both patterns have two spaces between the month and the day.
                        if(dtStartYear != currentDate.getYear()) {
                            sdf = new SimpleDateFormat("EEEE, MMM  dd, yyyy");
                        }
                        else {
                            sdf = new SimpleDateFormat("EEEE, MMM  dd");
                        }

                        timeFormat = sdf.format(startDate);
                        SimpleDateFormat localSDF = new SimpleDateFormat("hh:mm a");
                        String eventStartTime = localSDF.format(startDate);
                        String eventEndTime = "";

                        // Same-day events show the date, a line break and "start - end" times.
                        // Events spanning days show "start date, start time - ", a line break and
                        // "end date, end time". All-day events show the date and "All Day" in both
                        // cases.
                        if (dtStartDate == dtEndDate && dtStartMonth == dtEndMonth && dtStartYear == dtEndYear) {
                            eventEndTime = localSDF.format(endDate);
                            if (!isAllDayEvent)
                                timeView.setText(timeFormat + "\n" + eventStartTime + " - " + eventEndTime);
                            else
                                timeView.setText(timeFormat + "\n" + "All Day");
                        } else {
                            // The end date's pattern is also chosen by the start year. An event
                            // crossing into the current year from the previous one therefore shows
                            // both dates with a year.
                            if(dtStartYear != currentDate.getYear()) {
                                sdf = new SimpleDateFormat("EEEE, MMM  dd, yyyy");
                            }
                            else {
                                sdf = new SimpleDateFormat("EEEE, MMM  dd");
                            }
                            String endTimeFormat = sdf.format(endDate);
                            SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");
                            eventEndTime = dateFormat.format(endDate);
                            if (!isAllDayEvent)
                                timeView.setText(timeFormat + ", " + eventStartTime + " - " + "\n" + endTimeFormat + ", " + eventEndTime);
                            else
                                timeView.setText(timeFormat + "\n" + "All Day");
                        }
                    }
                    else{
                        Date currentDate =  new Date();
                        SimpleDateFormat sdf = null ;

                        if(startDate.getYear() != currentDate.getYear()) {
                            sdf = new SimpleDateFormat("EEEE, MMM  dd, yyyy");
                        }
                        else {
                            sdf = new SimpleDateFormat("EEEE, MMM  dd");
                        }
                        String dt = sdf.format(startDate);
                        timeView.setText(dt + "\n" + "All Day");

                    }

                    String rRule = cursor.getString(10);
                    String repeatText = "";
                    if (rRule != null) {
                        // Only a non-empty rule fills the repeat line. An empty string leaves the
                        // view's visibility and text as they were.
                        if (!rRule.equalsIgnoreCase("") || !rRule.isEmpty()) {
                            repeatDetailView.setVisibility(View.VISIBLE);
                            int freqCount = 1;
                            // Splits "KEY=VALUE" parts into a map, so a repeated key keeps its
                            // last value. For example, "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE" gives
                            // FREQ→WEEKLY, INTERVAL→2 and BYDAY→MO,WE. A part without "=" throws,
                            // which setupView catches, leaving the later views unfilled.
                            String[] rule = rRule.split(";");
                            HashMap<String, String> map = new HashMap<>();
                            for (int i = 0; i < rule.length; i++) {
                                String r1 = rule[i];
                                map.put(r1.split("=")[0], r1.split("=")[1]);
                            }
                            // A two-part rule such as "FREQ=DAILY;WKST=SU" maps to a preset label:
                            // customRepeat entries 1 to 4 for DAILY, WEEKLY, MONTHLY and YEARLY.
                            // Any other FREQ leaves repeatText empty.
                            if (rule.length == 2 && rRule.contains("FREQ") && rRule.contains("WKST")) {
                                if (map.containsKey("FREQ")) {
                                    String freqVal = map.get("FREQ");
                                    if(freqVal.equalsIgnoreCase("DAILY")){
                                        repeatText = getResources().getStringArray(R.array.customRepeat)[1];
                                    }
                                    else if(freqVal.equalsIgnoreCase("WEEKLY")){
                                        repeatText = getResources().getStringArray(R.array.customRepeat)[2];
                                    }
                                    else if(freqVal.equalsIgnoreCase("MONTHLY")){
                                        repeatText = getResources().getStringArray(R.array.customRepeat)[3];
                                    }
                                    else if(freqVal.equalsIgnoreCase("YEARLY")){
                                        repeatText = getResources().getStringArray(R.array.customRepeat)[4];
                                    }
                                }
                            } else {
                                // Builds the text in a fixed order: the repeat label, then
                                // INTERVAL, FREQ, weekly or monthly BYDAY, UNTIL and COUNT.
                                repeatText = getString(R.string.repeat);

                                if (map.containsKey("INTERVAL")) {
                                    // A non-numeric INTERVAL throws NumberFormatException. Without
                                    // INTERVAL, freqCount stays 1 and nothing is appended here.
                                    freqCount = Integer.parseInt(map.get("INTERVAL"));
                                    if (freqCount > 1) {
                                        repeatText = repeatText + " every " + freqCount + " ";
                                    }
                                    else
                                        repeatText = repeatText + " ";
                                }

                                String freqVal = "";
                                if (map.containsKey("FREQ")) {
                                    freqVal = map.get("FREQ");
                                    // With an interval above 1, a plural unit is appended.
                                    // "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE" ends as "<repeat> every
                                    // 2 weeks on Monday , Wednesday ;". Otherwise the raw FREQ
                                    // value is appended, for example "<repeat>  WEEKLY ". An
                                    // unknown FREQ with interval 2 adds an empty unit.
                                    if (freqCount > 1) {
                                        String freqValStr = "";
                                        if (freqVal.equalsIgnoreCase("daily")) {
                                            freqValStr = "days";
                                        } else if (freqVal.equalsIgnoreCase("weekly")) {
                                            freqValStr = "weeks";
                                        } else if (freqVal.equalsIgnoreCase("monthly")) {
                                            freqValStr = "months";
                                        } else if (freqVal.equalsIgnoreCase("yearly")) {
                                            freqValStr = "years";
                                        }
                                        repeatText = repeatText + freqValStr + " ";
                                    } else {
                                        repeatText = repeatText + " " + map.get("FREQ") + " ";
                                    }
                                }

                                if (freqVal.equalsIgnoreCase("weekly")) {
                                    if (map.containsKey("BYDAY")) {
                                        String daysVal = map.get("BYDAY");
                                        String values[] = null;
                                        if (daysVal.contains(",")) {
                                            values = daysVal.split(",");
                                        } else
                                            values = new String[]{daysVal};

                                        String selectedDays = "";
                                        // Only plain two-letter codes are matched. Codes with any
                                        // other text, such as an ordinal prefix, add nothing. The
                                        // first day gets "on ", and later ones get a leading ", ".
                                        for (int i = 0; i < values.length; i++) {
                                            if (values[i].equalsIgnoreCase("SU")) {
                                                if (selectedDays.equalsIgnoreCase(""))
                                                    selectedDays += "on Sunday ";
                                                else
                                                    selectedDays += ", Sunday ";
                                            } else if (values[i].equalsIgnoreCase("MO")) {
                                                if (selectedDays.equalsIgnoreCase(""))
                                                    selectedDays += "on Monday ";
                                                else
                                                    selectedDays += ", Monday ";
                                            } else if (values[i].equalsIgnoreCase("TU")) {
                                                if (selectedDays.equalsIgnoreCase(""))
                                                    selectedDays += "on Tuesday ";
                                                else
                                                    selectedDays += ", Tuesday ";
                                            } else if (values[i].equalsIgnoreCase("WE")) {
                                                if (selectedDays.equalsIgnoreCase(""))
                                                    selectedDays += "on Wednesday ";
                                                else
                                                    selectedDays += ", Wednesday ";
                                            } else if (values[i].equalsIgnoreCase("TH")) {
                                                if (selectedDays.equalsIgnoreCase(""))
                                                    selectedDays += "on Thursday ";
                                                else
                                                    selectedDays += ", Thursday ";
                                            } else if (values[i].equalsIgnoreCase("FR")) {
                                                if (selectedDays.equalsIgnoreCase(""))
                                                    selectedDays += "on Friday ";
                                                else
                                                    selectedDays += ", Friday ";
                                            } else if (values[i].equalsIgnoreCase("SA")) {
                                                if (selectedDays.equalsIgnoreCase(""))
                                                    selectedDays += "on Saturday ";
                                                else
                                                    selectedDays += ", Saturday ";
                                            }
                                        }
                                        repeatText = repeatText + selectedDays + ";";
                                    }
                                }
                                // A plain two-letter value skips the ordinal step. "MO" gives "(on
                                // every Monday); ", while "2TU" gives "(on every  second Tuesday);
                                // ".
                                if (freqVal.equalsIgnoreCase("monthly")) {
                                    if (map.containsKey("BYDAY")) {
                                        String byDay = map.get("BYDAY");
                                        repeatText  = repeatText + "(on every ";
                                        // Values of three or more characters have a leading
                                        // ordinal parsed. "-1SU" gives num -1, shown as "last",
                                        // with day code "SU". Any negative ordinal reads "last",
                                        // and ordinals above 4 add no word.
                                        if(byDay.length() >= 3){
                                            int num = Integer.parseInt(byDay.substring(0, byDay.length() - 2));
                                            byDay = byDay.substring(byDay.length() - 2, byDay.length());
                                            if(num < 0){
                                                repeatText = repeatText + "last ";
                                            }
                                            else if(num == 1){
                                                repeatText  = repeatText + " first ";
                                            }
                                            else if(num == 2){
                                                repeatText  = repeatText + " second ";
                                            }
                                            else if(num == 3){
                                                repeatText  = repeatText + " third ";
                                            }
                                            else if(num == 4){
                                                repeatText  = repeatText + " fourth ";
                                            }
                                        }
                                        if (byDay.equalsIgnoreCase("SU")) {
                                            repeatText += "Sunday); ";
                                        } else if (byDay.equalsIgnoreCase("MO")) {
                                            repeatText += "Monday); ";
                                        } else if (byDay.equalsIgnoreCase("TU")) {
                                            repeatText += "Tuesday); ";
                                        } else if (byDay.equalsIgnoreCase("WE")) {
                                            repeatText += "Wednesday); ";
                                        } else if (byDay.equalsIgnoreCase("TH")) {
                                            repeatText += "Thursday); ";
                                        } else if (byDay.equalsIgnoreCase("FR")) {
                                            repeatText += "Friday); ";
                                        } else if (byDay.equalsIgnoreCase("SA")) {
                                            repeatText += "Saturday); ";
                                        }
                                    }
                                }

                                if (map.containsKey("UNTIL")) {
                                    String untilDtValue = map.get("UNTIL");
                                    // DateFormat.parse(String) reads only the leading "yyyyMMdd"
                                    // digits and ignores the rest, such as a time part, before
                                    // reformatting as MM/dd/yyyy. On a ParseException the trace is
                                    // printed and no "Until" text is added.
                                    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd");
                                    SimpleDateFormat sdf3 = new SimpleDateFormat("MM/dd/yyyy");
                                    try {
                                        Date untilDt = sdf2.parse(untilDtValue);
                                        String dateStr = sdf3.format(untilDt);
                                        repeatText += "Until " + dateStr;
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // COUNT is appended as given, after any UNTIL text, so a rule with
                                // both shows both.
                                if (map.containsKey("COUNT")) {
                                    String repeatCount = map.get("COUNT");
                                    repeatText += "for " + repeatCount + " times ";
                                }
                            }
                            repeatDetailView.setText(repeatText);
                        }
                    } else
                        repeatDetailView.setVisibility(View.GONE);

                    // Rebuilt for every row, so only the last instance survives. The delete flow
                    // later reads its rrule, startTime and dtStart.
                    eventDetail = new EventDetail(eventId, title, startDate, endDate, isAllDayEvent, color, accessLevel, startDate);
                    eventDetail.setRrule(rRule);
                    eventDetail.setDescription(description);
                    eventDetail.setLocation(location);
                    eventDetail.setHasAlarm(hasAlarm);

                    // Column 17 is the series DTSTART, compared in OnDeleteOptionSelected with
                    // this instance's start. Column 18 is DTEND, and 19 is CALENDAR_ID, which the
                    // colour fallback below matches against.
                    eventDetail.setDtStart(cursor.getLong(17));
                    eventDetail.setDtEnd(cursor.getLong(18));
                    eventDetail.setCalendarId(cursor.getInt(19));
                    // startTime is the shown start, converted for all-day events. saveEvent ends
                    // the series one minute before it.
                    eventDetail.setStartTime(startDate);

                    // events without their own colour take the colour of their calendar
                    if(color == 0){
                        // "SelCalendars" holds a JSON array of objects with "AccntId" and
                        // "AccntColor", and the first matching id wins. If the preference is
                        // missing or not a JSON array, the exception is printed and color stays 0.
                        String selectedCalIds = getActivity().getSharedPreferences(getActivity().getString(R.string.app_name),
                                Context.MODE_PRIVATE).getString("SelCalendars","");
                        JSONArray jsonarray = null;
                        try {
                            jsonarray = new JSONArray(selectedCalIds);
                            for (int i = 0; i < jsonarray.length(); i++) {
                                JSONObject jsonobject = jsonarray.getJSONObject(i);
                                if(eventDetail.getCalendarId() == jsonobject.getInt("AccntId")) {
                                    color = jsonobject.getInt("AccntColor");
                                    break;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Both backgrounds must be GradientDrawable in the layout. Any other drawable
                    // type throws ClassCastException here, before the null checks below run.
                    // mutate() keeps the colour off the other drawables of the same resource.
                    GradientDrawable bgShapeEdit = (GradientDrawable)editLayout.getBackground().mutate();
                    GradientDrawable bgShapeDelete = (GradientDrawable)deleteLayout.getBackground().mutate();

                    // The mask drops the alpha byte so that Color.parseColor gets an opaque
                    // "#RRGGBB". For example, 0xFF3F51B5 becomes "#3F51B5", and 0 becomes
                    // "#000000".
                    String hexColor = String.format("#%06X", (0xFFFFFF & color ));

                    // Read-only calendars hide the repeat line and both buttons and show just the
                    // date. The calendar name comes from fixed index 14, which is the same
                    // CALENDAR_DISPLAY_NAME column the other branch looks up by name.
                    if(accessLevel == CalendarContract.Instances.CAL_ACCESS_READ) {
                        repeatDetailView.setVisibility(View.GONE);
                        timeView.setText("");
                        Date currentDate =  new Date();
                        SimpleDateFormat sdf = null ;

                        if(startDate.getYear() != currentDate.getYear()) {
                            sdf = new SimpleDateFormat("EEEE, MMM  dd, yyyy");
                        }
                        else {
                            sdf = new SimpleDateFormat("EEEE, MMM  dd");
                        }
                        String dt = sdf.format(startDate);
                        timeView.setText(dt);
                        deleteLayout.setVisibility(View.GONE);
                        editLayout.setVisibility(View.GONE);
                        calendarNameView.setText(""+cursor.getString(14));
                    }
                    else{
                        String calName = cursor.getString(cursor.getColumnIndex(CalendarContract.Instances.CALENDAR_DISPLAY_NAME));
                        calendarNameView.setText(calName);
                    }
                    headerLayout.setBackgroundColor(Color.parseColor(hexColor));

                    // The buttons are given the event colour scaled by 1.1f, and the status bar
                    // below by 0.80f, through CalendarUtils.modifyBrightness.
                    if(bgShapeEdit != null)
                        bgShapeEdit.setColor(CalendarUtils.modifyBrightness(color, 1.1f));
                    if(bgShapeDelete != null)
                        bgShapeDelete.setColor(CalendarUtils.modifyBrightness(color, 1.1f));

                    Window window = getActivity().getWindow();
                    // setStatusBarColor only takes effect with this flag set. The change applies
                    // to the whole activity window, which onPause restores through
                    // MainActivity.updateStatusBarColor.
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(CalendarUtils.modifyBrightness(color, .80f));

                } while (cursor.moveToNext());
            }
        }
        cursor.close();

        // hasAlarm and eid come from the last cursor row. Each reminder row overwrites the text
        // and eventDetail.reminderTime, so only the last reminder is shown and kept.
        if (hasAlarm) {
            llReminder.setVisibility(View.VISIBLE);
            Cursor remCur = getActivity().getContentResolver().query(CalendarContract.Reminders.CONTENT_URI,
                    new String[]{CalendarContract.Reminders.MINUTES},
                    CalendarContract.Reminders.EVENT_ID + "=" + eid,
                    null,
                    null);
            if (remCur.getCount() > 0) {
                if (remCur.moveToFirst()) {
                    do {
                        long reminder = remCur.getLong(0);
                        eventDetail.setReminderTime(reminder);
                        // MINUTES is the number of minutes before the start, so 0 means at the
                        // event time, worded differently for all-day events.
                        if (reminder == 0) {
                            if(isAllDayEvent)
                                eventReminder.setText(getResources().getString(R.string.msgAllDayRemAtEventTime));
                            else
                                eventReminder.setText(getResources().getStringArray(R.array.reminder)[1]);
                        } else if (isAllDayEvent) {
                            if (reminder >= 1440) {
                                // Whole days are counted with integer division and then 1 is
                                // added: 1440 shows 2, 2000 shows 2 and 2880 shows 3.
                                eventReminder.setText((reminder / 1440) + 1 + " " + getString(R.string.msgAllDayRemAtEventTimeDayBefore));
                            } else {
                                // Shows the clock time of a same-day reminder as the next midnight
                                // minus the minutes. HOUR_OF_DAY 24 rolls over leniently to
                                // midnight of the following day, and 900 minutes earlier prints as
                                // "09:00 AM".
                                Calendar cal = Calendar.getInstance();
                                cal.set(Calendar.HOUR_OF_DAY, 24);
                                cal.set(Calendar.MINUTE, 0);
                                cal.add(Calendar.MINUTE, (int) (-reminder));
                                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
                                String reminderTimeTxt = sdf.format(new Date(cal.getTimeInMillis()));
                                eventReminder.setText(getString(R.string.msgAllDayRemAtEventTimeMintBefore) + " " + reminderTimeTxt);
                            }
                        } else {
                            // Timed reminders are shown in the largest whole unit by integer
                            // division: 45 gives 45 minutes, 90 gives 1 hour and 3000 gives 2
                            // days, using customRem entries 0 to 2.
                            if(reminder < 60) {
                                eventReminder.setText(reminder + " "
                                        + getResources().getStringArray(R.array.customRem)[0] + " " + getString(R.string.before));
                            }
                            else if(reminder >= 60 && reminder < 1440){
                                eventReminder.setText((reminder / 60)+ " "
                                        + getResources().getStringArray(R.array.customRem)[1] + " " + getString(R.string.before));
                            }
                            else if(reminder >= 1440){
                                eventReminder.setText((reminder / 1440)+ " "
                                        + getResources().getStringArray(R.array.customRem)[2] + " " + getString(R.string.before));
                            }
                        }
                    } while (remCur.moveToNext());
                }
            }
            // The cursor is closed only after every row has been read.
            remCur.close();
        } else {
            llReminder.setVisibility(View.GONE);
        }
    }

    // Ends the recurrence one minute before the start of this instance
    private void saveEvent(Context context, EventDetail eventDetail) {
        // Any exception, including one from a null rrule or a rule part without "=", is printed
        // and leaves the row unchanged.
        try {
            // Without WRITE_CALENDAR a toast is shown and nothing is written.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR)
                    != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, getString(R.string.checkPermission), Toast.LENGTH_LONG).show();
                return;
            }

            ContentResolver cr = context.getContentResolver();
            ContentValues values = new ContentValues();
            String rrule = eventDetail.rrule;
            String newRrule = "";
            // The new end is the instance start minus one minute, formatted as a date only in the
            // default time zone. A start at 10:00 gives that day's date, while a start at 00:00
            // gives the previous day's date.
            Calendar prevDate = Calendar.getInstance();
            prevDate.setTimeInMillis(eventDetail.getStartTime().getTime());
            prevDate.add(Calendar.MINUTE, -1);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

            // The contains check matches "UNTIL" anywhere in the text, while the map check below
            // requires it as a key.
            if (rrule.contains("UNTIL")) {
                String[] rule = rrule.split(";");
                HashMap<String, String> map = new HashMap<String, String>();
                for (int i = 0; i < rule.length; i++) {
                    String r1 = rule[i];
                    map.put(r1.split("=")[0], r1.split("=")[1]);
                }

                if (map.containsKey("UNTIL")) {
                    long millis = prevDate.getTimeInMillis();
                    String untilDate = sdf.format(millis);
                    map.put("UNTIL", untilDate);
                }

                // Rebuilding from the HashMap loses the original part order and adds a trailing
                // ";". For example, "FREQ=DAILY;UNTIL=<old>" may come back as
                // "UNTIL=<new>;FREQ=DAILY;".
                Iterator it = map.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    newRrule = newRrule + pair.getKey() + "=" + pair.getValue() + ";";
                }
            } else {
                // Without an existing UNTIL, one is appended, and any other parts such as COUNT
                // stay as they were.
                newRrule = rrule + ";UNTIL=" + sdf.format(prevDate.getTimeInMillis());
            }

            values.put(CalendarContract.Events.RRULE, newRrule);
            // Targets the row by eventDetail.eventId, the id carried in the detail object, not the
            // fragment field.
            Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventDetail.eventId);
            // Updated as the app, not as a sync adapter: the provider then changes the row of any
            // account and marks it for sync.
            cr.update(uri, values, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns uri with the three query parameters that make the provider treat the caller as a
     * sync adapter for account. The account type comes from the first entry in
     * MainActivity.getCalendarAccountList whose name equals account, and is "LOCAL" when none
     * matches.
     */
    static Uri buildSyncAdapterUri(Uri uri, String account, Activity context) {
        String accountType = "LOCAL";
        List<AccountDetails> accounts = MainActivity.getCalendarAccountList(context);
        for (int i = 0; i < accounts.size(); i++) {
            AccountDetails curObj = accounts.get(i);
            if (curObj.accountName.equals(account)) {
                accountType = curObj.accountType;
                break;
            }
        }

        return uri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, account)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, accountType)
                .build();
    }

    /**
     * Binds every view before any data is loaded, because getEventData writes into these fields.
     * getArguments() must be non-null, and a missing "CurDate" or "EventId" reads as 0.
     */
    private void setupView(View rootView) {
        titleView = rootView.findViewById(R.id.eventTitle);
        timeView = rootView.findViewById(R.id.eventTime);
        calendarNameView = rootView.findViewById(R.id.eventCalendarName);
        repeatDetailView = rootView.findViewById(R.id.eventRepeatDetail);
        eventReminder = rootView.findViewById(R.id.eventReminder);
        editButton = rootView.findViewById(R.id.eventEdit);
        deleteButton = rootView.findViewById(R.id.eventDelete);
        ImageView cancel = rootView.findViewById(R.id.cancel);
        editLayout  = rootView.findViewById(R.id.rlEdit);
        headerLayout = rootView.findViewById(R.id.rlHeader);
        deleteLayout = rootView.findViewById(R.id.rlDelete);
        llReminder = rootView.findViewById(R.id.llReminder);

        curDate = getArguments().getLong("CurDate");
        // The Calendar only turns the millisecond value into a Date. getEventData truncates it to
        // the start of that day.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(curDate);
        eventId = getArguments().getLong("EventId");
        // Catching everything here means a malformed rule, a bad number or a cursor error leaves
        // the screen partly filled instead of crashing the activity.
        try {
            getEventData(cal.getTime(), eventId);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When nothing is on the back stack, the activity is finished. popBackStack is
                // still called afterward.
                if(getActivity().getSupportFragmentManager().getBackStackEntryCount() == 0){
                    ((MainActivity)getActivity()).finish();
                }
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registers this fragment as the update listener and passes curDate, which after
                // loading holds the instance BEGIN, together with eventId and "callFor" set to
                // "EventEdit".
                EventEditFragment eventEditFragment = EventEditFragment.newInstance(EventDetailFragment.this);
                Bundle mArgs = new Bundle();
                mArgs.putLong("CurDate", curDate);
                mArgs.putLong("EventId", eventId);
                mArgs.putString("callFor", "EventEdit");
                eventEditFragment.setArguments(mArgs);
                ((MainActivity)getActivity()).replaceFragment(eventEditFragment,false);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses curDate, now the instance start, as the day for deleteEvent's query.
                if (eventId != 0) {
                    deleteEvent(new Date(curDate), eventId);
                }
            }
        });
    }

    @SuppressLint("MissingPermission")
    @Override
    public void OnDeleteOptionSelected(EventDetail eventDetail, long eventId, long originalInstanceTime, String option) {
        // A missing detail or option only closes this screen. Otherwise each branch below changes
        // the provider and then widgets are refreshed and the screen is popped.
        if (eventDetail == null || option == null){
            getActivity().getSupportFragmentManager().popBackStack();
            return;
        }
        // Inserts an exception row with STATUS_CANCELED at originalInstanceTime, which removes
        // just that occurrence. The exception URI uses the eventId field, while the other branches
        // use the eventId parameter.
        if (option.equals(getString(R.string.deleteOption1))) {
            Uri exceptionsUri = Uri.withAppendedPath(CalendarContract.Events.CONTENT_EXCEPTION_URI, String.valueOf(this.eventId));
            ContentValues values = new ContentValues();
            values.put(Events.ORIGINAL_INSTANCE_TIME, originalInstanceTime);
            values.put(Events.STATUS, Events.STATUS_CANCELED);
            getContext().getContentResolver().insert(exceptionsUri, values);
        } else if (option.equals(getString(R.string.deleteOption2))) {
            if (getActivity() != null)
                getActivity().getContentResolver().delete(CalendarContract.Events.CONTENT_URI, CalendarContract.Events._ID + "=" + eventId, null);
        } else if (option.equals(getString(R.string.deleteOption3))) {
            // The series is ended only when DTSTART lies more than one minute before this
            // instance. For the third day of a daily series, DTSTART is two days earlier, so
            // saveEvent runs. For the first occurrence, DTSTART equals the start and the row is
            // deleted.
            Calendar prevDate = Calendar.getInstance();
            prevDate.setTimeInMillis(eventDetail.startTime.getTime());
            prevDate.add(Calendar.MINUTE, -1);

            // earlier instances exist: cut the series off, otherwise delete the whole event
            if (eventDetail.dtStart < prevDate.getTimeInMillis()) {
                saveEvent(getActivity(), eventDetail);
            } else {
                if (getActivity() != null)
                    getActivity().getContentResolver().delete(CalendarContract.Events.CONTENT_URI, CalendarContract.Events._ID + "=" + eventId, null);
            }
        }
        //update widgets content after the event is deleted
        CalendarUtils.updateWidgets(getActivity());
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onPause() {
        // Restores the status bar colour that getEventData changed for this screen.
        super.onPause();
        ((MainActivity)getActivity()).updateStatusBarColor();
    }
    /**
     * Returns without writing when READ_CALENDAR is missing or eventDetail.hasAlarm is false.
     * Otherwise it inserts a single METHOD_ALERT reminder for eventID with MINUTES set to
     * eventDetail.reminderTime. Any exception from the insert is printed, not thrown.
     */
    public void setReminder(ContentResolver cr, long eventID, long timeMs, EventDetail eventDetail) {
        try {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            ContentValues values = new ContentValues();

            if (!eventDetail.hasAlarm)
                return;


            boolean hasAlarm = eventDetail.hasAlarm;
            long minutes = hasAlarm ? eventDetail.reminderTime : 0;

            values.put(CalendarContract.Reminders.EVENT_ID, Long.valueOf(eventID));
            values.put(CalendarContract.Reminders.MINUTES, Long.valueOf(minutes));
            values.put(CalendarContract.Reminders.METHOD, Integer.valueOf(CalendarContract.Reminders.METHOD_ALERT));

            // Inserts a new row each time it is called, so calling it twice for the same event
            // leaves two reminders.
            cr.insert(CalendarContract.Reminders.CONTENT_URI, values);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
