/*
 * Fills a form from either a fresh start time or an existing Events row, lets dialogs change it,
 * and writes it back through the calendar ContentResolver. onCreateView runs loadArguments once;
 * that sets the default start, end and calendar and, for an edit, calls loadEvent to read the
 * instance and its reminder. setupView then binds the widgets to those fields. Every dialog
 * callback changes startCal, endCal, rrule, reminder, eventColor or the calendar and calls
 * updateViews to redraw. saveEvent turns the fields into stored times and ContentValues and
 * inserts or updates the event; editing a repeating event first goes through the option dialog to
 * OnDeleteOptionSelected. Every save ends in finishSave, which refreshes widgets, notifies the
 * listener and leaves the form.
 */
package com.zalterex.calendar;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The event form. "callFor" is "EventCreation", with "CurDate" as the start to offer, or
 * "EventEdit", with "CurDate" as the instance's begin and "EventId" as the Events row to load.
 * The date, time, colour, calendar and custom recurrence screens report back through the
 * listeners implemented here. The form's state lives in fields, so it survives the custom
 * recurrence screen replacing the view.
 */
public class EventEditFragment extends Fragment implements DateDialogForEventCreation.onEventDateSetListener,
        TimeDialogForEventCreation.onEventTimeSetListener, EventColorDialogFragment.SetColorListener,
        CustomEventRecurrenceFragment.OncustomRecurrenceSetListener, CalendarAccountDialogFragment.OnCalendarSelectListener,
        EventDeleteOptionDialogFragment.TaskDeleteOptionSelectionListener {

    String tag = "EventEditFragment";
    /**
     * Set only by newInstance. A fragment built through the no-argument constructor has it null,
     * so finishSave skips the callback and goBack pops the back stack instead of putting a
     * fragment back.
     */
    private OnEventUpdateListener eventUpdateListener;

    EditText titleEdit;
    TextView startDateView, startTimeView, endDateView, endTimeView, repeatView, reminderView, calendarNameView;
    CheckBox allDayBox;
    ImageView colorView;

    /**
     * oldAllDay and oldRrule keep the values as loaded, while allDay and rrule follow the form.
     * saveEvent and OnDeleteOptionSelected need the stored series, not the edited one.
     */
    boolean loaded, isEdit, allDay, oldAllDay;
    /**
     * instanceBegin is the begin of the instance being edited and dtStart the series' own DTSTART.
     * Their difference is the shift that OnDeleteOptionSelected applies when the whole series
     * changes.
     */
    long eventId, instanceBegin, dtStart;
    /**
     * For all-day events both hold local midnights, and endCal is the last day (inclusive).
     */
    Calendar startCal, endCal;
    String title = "", rrule = "", oldRrule = "";
    /**
     * Minutes before the event, -1 for no reminder.
     */
    long reminder = -1;
    /**
     * eventColor 0 means the event has no colour of its own, so updateViews falls back to the
     * calendar's colour. calendarId 0 means no calendar was found, and saveEvent refuses to save.
     */
    int eventColor, calendarId;
    String calendarName = "";

    public EventEditFragment() {
    }

    public static EventEditFragment newInstance(OnEventUpdateListener listener) {
        EventEditFragment fragment = new EventEditFragment();
        fragment.eventUpdateListener = listener;
        return fragment;
    }

    public interface OnEventUpdateListener {
        void OnEventUpdate(long curDate, long eventId);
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
        View rootView = inflater.inflate(R.layout.fragment_event_edit, container, false);
        // Only the first view reads the arguments. Coming back from the custom recurrence screen
        // the fields already hold the form.
        if (!loaded) {
            loadArguments();
            loaded = true;
        }
        setupView(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The next onCreateView refills titleEdit from this field, so typed text would be lost
        // without copying it here.
        title = titleEdit.getText().toString();
        super.onDestroyView();
    }

    private void loadArguments() {
        // getArguments must be set before the fragment is shown. A missing "CurDate" reads as 0.
        long curDate = getArguments().getLong("CurDate");
        isEdit = "EventEdit".equals(getArguments().getString("callFor"));
        startCal = Calendar.getInstance();
        startCal.setTimeInMillis(curDate);
        // Seconds and milliseconds are cleared, and a new event lasts one hour by default. For
        // example, a CurDate of 14:37:20.500 gives a start of 14:37:00 and an end of 15:37:00.
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.MILLISECOND, 0);
        endCal = (Calendar) startCal.clone();
        endCal.add(Calendar.HOUR_OF_DAY, 1);

        // A new event goes to the first shown calendar, or the first calendar at all.
        List<AccountDetails> accounts = MainActivity.getCalendarAccountList(getActivity());
        // The loop stops at the first shown calendar. If none is shown, it reaches the last index
        // and takes index 0 instead. With shown flags false, true, false it picks index 1; with
        // all false it picks index 0. An empty list leaves calendarId at 0.
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i).selected || i == accounts.size() - 1) {
                AccountDetails accountDetails = accounts.get(accounts.get(i).selected ? i : 0);
                calendarId = accountDetails.getId();
                calendarName = accountDetails.getDisplayName();
                break;
            }
        }

        if (isEdit) {
            eventId = getArguments().getLong("EventId");
            // A first guess. loadEvent replaces it with the begin of the row it settles on, which
            // may differ when no instance starts exactly at curDate.
            instanceBegin = curDate;
            loadEvent(curDate);
        }
    }

    /**
     * Reads the instance of eventId that begins at curDate (or the first one that day) and its
     * reminder.
     */
    private void loadEvent(long curDate) {
        // Without read permission the form keeps the new-event defaults, but isEdit stays true, so
        // saving still updates eventId.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        ContentResolver cr = getActivity().getContentResolver();
        Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
        // Instances needs a time range in the URI. Here it covers one day from curDate, and the
        // selection narrows it to eventId's instances.
        ContentUris.appendId(builder, curDate);
        ContentUris.appendId(builder, curDate + DateUtils.DAY_IN_MILLIS);
        String[] projection = new String[]{Instances.BEGIN, Instances.END, Instances.TITLE, Instances.ALL_DAY, Instances.RRULE,
                Instances.EVENT_COLOR, Instances.HAS_ALARM, Instances.CALENDAR_ID, Instances.CALENDAR_DISPLAY_NAME, Instances.DTSTART};
        Cursor cursor = cr.query(builder.build(), projection, Instances.EVENT_ID + " = ?",
                new String[]{String.valueOf(eventId)}, Instances.BEGIN + " ASC");
        if (cursor == null)
            return;
        if (cursor.moveToFirst()) {
            do {
                // The first row fills the fields, and a later row whose begin equals curDate fills
                // them again. With instances at 08:00 and 20:00 and a curDate of 20:00, the 20:00
                // one wins; with a curDate of 12:00, the 08:00 one stays.
                if (cursor.isFirst() || cursor.getLong(0) == curDate) {
                    long begin = cursor.getLong(0);
                    long end = cursor.getLong(1);
                    instanceBegin = begin;
                    title = cursor.getString(2) == null ? "" : cursor.getString(2);
                    allDay = cursor.getInt(3) != 0;
                    oldAllDay = allDay;
                    rrule = cursor.getString(4) == null ? "" : cursor.getString(4);
                    oldRrule = rrule;
                    eventColor = cursor.getInt(5);
                    calendarId = cursor.getInt(7);
                    calendarName = cursor.getString(8);
                    dtStart = cursor.getLong(9);
                    if (allDay) {
                        // stored as UTC midnights, the end being the day after the last one
                        startCal.setTimeInMillis(CalendarUtils.toLocalTimeZone(begin));
                        endCal.setTimeInMillis(CalendarUtils.toLocalTimeZone(end));
                        endCal.add(Calendar.DATE, -1);
                        // Keeps endCal from falling before startCal when the stored end is no
                        // later than the begin.
                        if (endCal.before(startCal))
                            endCal.setTimeInMillis(startCal.getTimeInMillis());
                    } else {
                        startCal.setTimeInMillis(begin);
                        endCal.setTimeInMillis(end);
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Only the first reminder row is read. On update, updateEvent deletes every reminder of
        // the event and writes just this one back.
        Cursor remCur = cr.query(Reminders.CONTENT_URI, new String[]{Reminders.MINUTES},
                Reminders.EVENT_ID + " = ?", new String[]{String.valueOf(eventId)}, null);
        if (remCur != null) {
            if (remCur.moveToFirst())
                reminder = remCur.getLong(0);
            remCur.close();
        }
    }

    private void setupView(View rootView) {
        titleEdit = rootView.findViewById(R.id.edtEventTitle);
        startDateView = rootView.findViewById(R.id.txtStartDate);
        startTimeView = rootView.findViewById(R.id.txtStartTime);
        endDateView = rootView.findViewById(R.id.txtEndDate);
        endTimeView = rootView.findViewById(R.id.txtEndTime);
        allDayBox = rootView.findViewById(R.id.chkAllDay);
        repeatView = rootView.findViewById(R.id.txtRepeat);
        reminderView = rootView.findViewById(R.id.txtReminder);
        colorView = rootView.findViewById(R.id.imgEventColor);
        calendarNameView = rootView.findViewById(R.id.txtCalendarName);
        TextView saveView = rootView.findViewById(R.id.txtSave);
        TextView cancelView = rootView.findViewById(R.id.txtCancel);

        titleEdit.setText(title);
        // Set before the listener is attached below, so restoring the box does not run the end
        // adjustment.
        allDayBox.setChecked(allDay);
        updateViews();

        View.OnClickListener dateClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateDialogForEventCreation dateDialog = DateDialogForEventCreation.newInstance(EventEditFragment.this);
                Bundle mArgs = new Bundle();
                // The dialog gets the tapped field's current time and a tag that onEventDateSet
                // uses to tell start from end.
                mArgs.putLong("selDate", (v == startDateView ? startCal : endCal).getTimeInMillis());
                mArgs.putString("textView", v == startDateView ? "startDate" : "endDate");
                dateDialog.setArguments(mArgs);
                dateDialog.show(getFragmentManager(), dateDialog.getClass().getName());
            }
        };
        startDateView.setOnClickListener(dateClick);
        endDateView.setOnClickListener(dateClick);

        View.OnClickListener timeClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimeDialogForEventCreation timeDialog = TimeDialogForEventCreation.newInstance(EventEditFragment.this);
                Bundle mArgs = new Bundle();
                // The time dialog gets the text shown in the field, in updateViews' "hh:mm a"
                // form, rather than a millisecond value.
                mArgs.putString("Time", ((TextView) v).getText().toString());
                mArgs.putString("textView", v == startTimeView ? "startTime" : "endTime");
                timeDialog.setArguments(mArgs);
                timeDialog.show(getFragmentManager(), timeDialog.getClass().getName());
            }
        };
        startTimeView.setOnClickListener(timeClick);
        endTimeView.setOnClickListener(timeClick);

        allDayBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                allDay = isChecked;
                // a timed event needs its end after its start
                if (!allDay && !endCal.after(startCal)) {
                    endCal.setTimeInMillis(startCal.getTimeInMillis());
                    endCal.add(Calendar.HOUR_OF_DAY, 1);
                }
                updateViews();
            }
        });

        repeatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRepeatOptions();
            }
        });

        reminderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReminderOptions();
            }
        });

        colorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventColorDialogFragment colorDialog = EventColorDialogFragment.newInstance(EventEditFragment.this);
                // Passes the current colour, which is 0 when the event uses its calendar's colour.
                colorDialog.getArguments().putInt("EventColor", eventColor);
                colorDialog.show(getFragmentManager(), colorDialog.getClass().getName());
            }
        });

        calendarNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CalendarAccountDialogFragment accountDialog = CalendarAccountDialogFragment.newInstance(EventEditFragment.this);
                Bundle mArgs = new Bundle();
                // CalendarAccountDialogFragment reads this key to tick the current calendar.
                mArgs.putInt("CalendarId", calendarId);
                accountDialog.setArguments(mArgs);
                accountDialog.show(getFragmentManager(), accountDialog.getClass().getName());
            }
        });

        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveEvent();
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    /**
     * Shows the fields on the current view. Harmless on a view already destroyed.
     */
    private void updateViews() {
        // Both formats use the default locale and are rebuilt on every call. The times are still
        // written for all-day events, only hidden.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM dd, yyyy");
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
        startDateView.setText(dateFormat.format(startCal.getTime()));
        endDateView.setText(dateFormat.format(endCal.getTime()));
        startTimeView.setText(timeFormat.format(startCal.getTime()));
        endTimeView.setText(timeFormat.format(endCal.getTime()));
        startTimeView.setVisibility(allDay ? View.GONE : View.VISIBLE);
        endTimeView.setVisibility(allDay ? View.GONE : View.VISIBLE);
        repeatView.setText(repeatText());
        reminderView.setText(reminderText(reminder));
        calendarNameView.setText(calendarName);

        // without a colour of its own the event shows in its calendar's colour
        int color = eventColor;
        if (color == 0) {
            for (AccountDetails accountDetails : MainActivity.getCalendarAccountList(getActivity())) {
                if (accountDetails.getId() == calendarId)
                    color = accountDetails.getAppAccntColor();
            }
        }
        // mutate gives this view its own drawable state, so the colour set next does not leak into
        // other users of filled_circle.
        GradientDrawable drawable = (GradientDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.filled_circle).mutate();
        // Only the low 24 bits are kept, so the circle is always opaque. A colour of 0xFF3366CC
        // becomes "#3366CC".
        drawable.setColor(Color.parseColor(String.format("#%06X", (0xFFFFFF & color))));
        colorView.setImageDrawable(drawable);
    }

    /**
     * The labels of R.array.customRepeat for the FREQ=...;WKST=... rules this form writes, as
     * EventDetailFragment names them. Other rules are shown as they are.
     */
    private String repeatText() {
        // An empty rule shows labels[0]. Everything else uses presetIndex to choose between a
        // preset label and the raw rule.
        String[] labels = getResources().getStringArray(R.array.customRepeat);
        if (rrule.isEmpty())
            return labels[0];
        int preset = presetIndex(rrule);
        // A rule of the form "FREQ=X;WKST=SU" shows labels[2] when X is the second entry of
        // repeatOptionValue. A rule with INTERVAL or UNTIL shows the repeat word followed by the
        // rule text.
        return preset > 0 ? labels[preset] : getString(R.string.repeat) + " " + rrule;
    }

    /**
     * 1 to 4 for a FREQ=...;WKST=... rule of repeatOptionValue's frequencies, else 0.
     */
    private int presetIndex(String rule) {
        // Exactly two parts are required, so "FREQ=X;WKST=MO;COUNT=5" returns 0. An unknown
        // frequency also returns 0, because indexOf gives -1, and -1 + 1 is 0.
        String[] parts = rule.split(";");
        if (parts.length != 2 || !parts[0].startsWith("FREQ=") || !parts[1].startsWith("WKST="))
            return 0;
        List<String> freqs = Arrays.asList(getResources().getStringArray(R.array.repeatOptionValue));
        return freqs.indexOf(parts[0].substring(5)) + 1;
    }

    /**
     * The reminder the way EventDetailFragment shows it for a timed event.
     */
    private String reminderText(long minutes) {
        // Any negative value counts as no reminder. The units come from R.array.customRem in the
        // order minutes, hours, days.
        if (minutes < 0)
            return getResources().getStringArray(R.array.reminder)[0];
        if (minutes == 0)
            return getResources().getStringArray(R.array.reminder)[1];
        String[] units = getResources().getStringArray(R.array.customRem);
        if (minutes < 60)
            return minutes + " " + units[0] + " " + getString(R.string.before);
        // Integer division drops the remainder: 90 minutes gives 1 of units[1], and 2880 gives 2
        // of units[2].
        if (minutes < 1440)
            return (minutes / 60) + " " + units[1] + " " + getString(R.string.before);
        return (minutes / 1440) + " " + units[2] + " " + getString(R.string.before);
    }

    /**
     * R.array.customRepeat: does not repeat, the four FREQ=...;WKST=... rules, then the custom
     * rule screen.
     */
    private void showRepeatOptions() {
        new AlertDialog.Builder(getActivity()).setItems(R.array.customRepeat, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 clears the rule, items 1 to 4 build a preset, and any later item opens
                // the custom screen.
                if (which == 0) {
                    rrule = "";
                } else if (which < 5) {
                    // WKST follows the week start preference: "1" Sunday, "2" Monday, "7" Saturday
                    String startOfWeek = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("startOfWeek", "1");
                    String wkst = startOfWeek.equals("2") ? "MO" : startOfWeek.equals("7") ? "SA" : "SU";
                    // Item which uses repeatOptionValue[which - 1]. With week start "2", item 2
                    // gives "FREQ=" + repeatOptionValue[1] + ";WKST=MO".
                    rrule = "FREQ=" + getResources().getStringArray(R.array.repeatOptionValue)[which - 1] + ";WKST=" + wkst;
                } else {
                    // The current rule goes out as selOption and the start as selDt. The new rule
                    // comes back later through OncustomRecurrenceSet.
                    title = titleEdit.getText().toString();
                    CustomEventRecurrenceFragment recurrenceFragment = CustomEventRecurrenceFragment.newInstance(EventEditFragment.this);
                    Bundle mArgs = new Bundle();
                    mArgs.putLong("selDt", startCal.getTimeInMillis());
                    mArgs.putString("selOption", rrule);
                    recurrenceFragment.setArguments(mArgs);
                    ((MainActivity) getActivity()).replaceFragment(recurrenceFragment, true);
                }
                // Also runs after the custom screen has replaced the form, when the fields are
                // drawn on the old view.
                updateViews();
            }
        }).show();
    }

    /**
     * R.array.reminder: no reminder, at the time of the event, the offsets below, then a custom
     * number of R.array.customRem units.
     */
    private void showReminderOptions() {
        // Indexes match R.array.reminder: item 0 gives -1 (no reminder), item 1 gives 0, up to
        // item 5 giving 1440. Any item from 6 on opens the custom dialog.
        final long[] minutes = new long[]{-1, 0, 10, 30, 60, 1440};
        new AlertDialog.Builder(getActivity()).setItems(R.array.reminder, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 3 sets reminder to 30 minutes.
                if (which < minutes.length) {
                    reminder = minutes[which];
                    updateViews();
                } else {
                    showCustomReminder();
                }
            }
        }).show();
    }

    private void showCustomReminder() {
        LinearLayout layout = new LinearLayout(getActivity());
        final EditText countEdit = new EditText(getActivity());
        countEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The count starts at 10, and the spinner starts on its first unit.
        countEdit.setText("10");
        final Spinner unitSpinner = new Spinner(getActivity());
        unitSpinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.customRem)));
        layout.addView(countEdit);
        layout.addView(unitSpinner);
        new AlertDialog.Builder(getActivity()).setView(layout)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            long count = Long.parseLong(countEdit.getText().toString().trim());
                            // The spinner position picks minutes, hours or days. A count of 2 with
                            // the second unit gives 120. Empty or non-numeric text throws, and the
                            // reminder keeps its old value.
                            reminder = count * new long[]{1, 60, 1440}[unitSpinner.getSelectedItemPosition()];
                            updateViews();
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }).show();
    }

    @Override
    public void onEventDateSet(String textViewTag, long newTime) {
        // Only the year, month and day of picked are used. The hour and minute of the changed
        // Calendar stay as they were.
        Calendar picked = Calendar.getInstance();
        picked.setTimeInMillis(newTime);
        if ("startDate".equals(textViewTag)) {
            // the end moves with the start
            long duration = endCal.getTimeInMillis() - startCal.getTimeInMillis();
            // Start 10:00 and end 11:30 on day 5, with day 7 picked, become 10:00 and 11:30 on day
            // 7, because the 90-minute duration is added back.
            startCal.set(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DATE));
            endCal.setTimeInMillis(startCal.getTimeInMillis() + duration);
        } else {
            endCal.set(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DATE));
            keepEndAfterStart();
        }
        updateViews();
    }

    @Override
    public void onEventTimeSet(String textView, int hourOfDay, int minute) {
        if ("startTime".equals(textView)) {
            // Same rule as for dates: moving a 10:00 to 11:00 start to 14:15 moves the end to
            // 15:15. An end change only runs keepEndAfterStart.
            long duration = endCal.getTimeInMillis() - startCal.getTimeInMillis();
            startCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
            startCal.set(Calendar.MINUTE, minute);
            endCal.setTimeInMillis(startCal.getTimeInMillis() + duration);
        } else {
            endCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
            endCal.set(Calendar.MINUTE, minute);
            keepEndAfterStart();
        }
        updateViews();
    }

    /**
     * An end before the start becomes the start. For a timed event one hour is added, so 09:00 to
     * 08:00 turns into 09:00 to 10:00. An all-day event ends on its start day, since endCal is
     * inclusive.
     */
    private void keepEndAfterStart() {
        if (endCal.before(startCal)) {
            endCal.setTimeInMillis(startCal.getTimeInMillis());
            if (!allDay)
                endCal.add(Calendar.HOUR_OF_DAY, 1);
        }
    }

    @Override
    public void OnChangeColor(int color) {
        // The dialog's colour is stored as given; 0 returns the event to its calendar's colour in
        // updateViews.
        eventColor = color;
        updateViews();
    }

    @Override
    public void OnCalendarSelect(AccountDetails accountDetails) {
        // The name is kept alongside the id because updateViews shows calendarName without looking
        // it up.
        calendarId = accountDetails.getId();
        calendarName = accountDetails.getDisplayName();
        updateViews();
    }

    /**
     * Arrives while this form's view is replaced by the custom recurrence screen: only the field
     * changes, and the next view shows it.
     */
    @Override
    public void OncustomRecurrenceSet(String newRecurrenceRule) {
        // the custom screen ends every part with ';'
        rrule = newRecurrenceRule.endsWith(";") ? newRecurrenceRule.substring(0, newRecurrenceRule.length() - 1) : newRecurrenceRule;
    }

    /**
     * DTSTART and DTEND as stored: UTC midnights for all-day events, the end being the day after
     * the last one.
     */
    private long[] storedTimes() {
        // An all-day event from day 3 to day 4 inclusive is stored from the start of day 3 to the
        // start of day 5, both passed through CalendarUtils.toUtcTimeZone.
        if (allDay) {
            Calendar end = (Calendar) endCal.clone();
            end.add(Calendar.DATE, 1);
            return new long[]{CalendarUtils.toUtcTimeZone(CalendarUtils.setToStartOfDay(startCal.getTime()).getTime()),
                    CalendarUtils.toUtcTimeZone(CalendarUtils.setToStartOfDay(end.getTime()).getTime())};
        }
        return new long[]{startCal.getTimeInMillis(), endCal.getTimeInMillis()};
    }

    /**
     * The form's values. A repeating event gets a DURATION in place of DTEND.
     */
    private ContentValues eventValues(long start, long end, boolean withRule) {
        // Rows go to the calendar in calendarId, even when that changed from the loaded one.
        ContentValues values = new ContentValues();
        values.put(Events.CALENDAR_ID, calendarId);
        values.put(Events.TITLE, title);
        values.put(Events.DTSTART, start);
        values.put(Events.ALL_DAY, allDay ? 1 : 0);
        // All-day events use CalendarUtils.TIMEZONE_UTC to match their UTC-midnight times; timed
        // events take the device's zone.
        values.put(Events.EVENT_TIMEZONE, allDay ? CalendarUtils.TIMEZONE_UTC : TimeZone.getDefault().getID());
        values.put(Events.EVENT_COLOR, eventColor);
        // Only the flag is set here; the row itself is written by setReminder once the event id is
        // known.
        values.put(Events.HAS_ALARM, reminder >= 0 ? 1 : 0);
        if (withRule && !rrule.isEmpty()) {
            values.put(Events.RRULE, rrule);
            // All-day spans are counted in whole days and timed spans in seconds: two stored days
            // give "P2D", and 10:00 to 11:30 gives "P5400S".
            values.put(Events.DURATION, allDay ? "P" + ((end - start) / DateUtils.DAY_IN_MILLIS) + "D" : "P" + ((end - start) / DateUtils.SECOND_IN_MILLIS) + "S");
            values.putNull(Events.DTEND);
        } else {
            // Used when there is no rule, and always for an exception, which is a single instance
            // with its own DTEND.
            values.put(Events.DTEND, end);
            values.putNull(Events.RRULE);
            values.putNull(Events.DURATION);
        }
        return values;
    }

    private void saveEvent() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getActivity(), getString(R.string.checkPermission), Toast.LENGTH_LONG).show();
            return;
        }
        // calendarId is 0 only when loadArguments found no calendar and none was picked.
        if (calendarId == 0) {
            Toast.makeText(getActivity(), getString(R.string.zeroAccount), Toast.LENGTH_LONG).show();
            return;
        }
        title = titleEdit.getText().toString();
        ContentResolver cr = getActivity().getContentResolver();
        long[] times = storedTimes();
        if (!isEdit) {
            // The new row's id is taken from the returned URI and used for the reminder and for
            // finishSave.
            Uri uri = cr.insert(Events.CONTENT_URI, eventValues(times[0], times[1], true));
            long newId = ContentUris.parseId(uri);
            setReminder(cr, newId);
            finishSave(times[0], newId);
        } else if (oldRrule.isEmpty()) {
            updateEvent(cr, eventId, eventValues(times[0], times[1], true));
            finishSave(times[0], eventId);
        } else {
            // The choice comes back in OnDeleteOptionSelected.
            EventDeleteOptionDialogFragment optionDialog = EventDeleteOptionDialogFragment.newInstance(this);
            Bundle mArgs = new Bundle();
            mArgs.putLong("EventId", eventId);
            mArgs.putLong("begin", instanceBegin);
            mArgs.putString("option", "edit");
            // Tells the option dialog whether the repeat rule was changed in the form, comparing
            // against the loaded rule.
            mArgs.putBoolean("IsRRuleChange", !rrule.equals(oldRrule));
            optionDialog.setArguments(mArgs);
            optionDialog.show(getFragmentManager(), EventDeleteOptionDialogFragment.class.getName());
        }
    }

    /**
     * deleteOption1 changes this instance only, through an exception. deleteOption2 changes the
     * row, its start moved by as much as this instance moved. deleteOption3 ends the series before
     * this instance and starts a new one from it, or changes the row when this is its first
     * instance.
     */
    @Override
    public void OnDeleteOptionSelected(EventDetail eventDetail, long eventId, long begin, String option) {
        // A null option saves nothing and leaves the form open.
        if (option == null)
            return;
        ContentResolver cr = getActivity().getContentResolver();
        long[] times = storedTimes();
        // Moves form times from this instance to the series start. With a series starting Monday
        // 09:00 and the Wednesday 09:00 instance moved to 10:00, times[0] is Wednesday 10:00, and
        // adding the minus-two-day shift gives Monday 10:00.
        long shift = dtStart - begin;
        Calendar prevDate = Calendar.getInstance();
        // All-day begins are UTC midnights and are turned into local midnights first, so the
        // minute taken off lands on the previous local day.
        prevDate.setTimeInMillis(oldAllDay ? CalendarUtils.toLocalTimeZone(begin) : begin);
        prevDate.add(Calendar.MINUTE, -1);

        if (option.equals(getString(R.string.deleteOption1))) {
            ContentValues values = eventValues(times[0], times[1], false);
            values.put(Events.ORIGINAL_INSTANCE_TIME, begin);
            // The exception is inserted under the series id with ORIGINAL_INSTANCE_TIME naming the
            // replaced instance. It carries no rule, and its times are not shifted.
            Uri uri = cr.insert(Uri.withAppendedPath(Events.CONTENT_EXCEPTION_URI, String.valueOf(eventId)), values);
            long newId = ContentUris.parseId(uri);
            setReminder(cr, newId);
            finishSave(times[0], newId);
        } else if (option.equals(getString(R.string.deleteOption3)) && dtStart < prevDate.getTimeInMillis()) {
            // UNTIL is the local date of one minute before this instance, as EventDetailFragment
            // cuts a series on delete.
            String newRrule = "";
            // Every part except UNTIL and COUNT is kept with its ';'. For "FREQ=DAILY;COUNT=10"
            // and an all-day instance on day 15, the result is "FREQ=DAILY;UNTIL=" plus day 14 as
            // yyyyMMdd.
            for (String part : oldRrule.split(";")) {
                if (!part.isEmpty() && !part.startsWith("UNTIL=") && !part.startsWith("COUNT="))
                    newRrule = newRrule + part + ";";
            }
            newRrule = newRrule + "UNTIL=" + new SimpleDateFormat("yyyyMMdd").format(prevDate.getTime());
            ContentValues values = new ContentValues();
            values.put(Events.RRULE, newRrule);
            // Only RRULE changes, so the old series keeps its times, colour and reminders.
            cr.update(ContentUris.withAppendedId(Events.CONTENT_URI, eventId), values, null, null);

            // The new series starts at the form's times and carries the form's rule.
            Uri uri = cr.insert(Events.CONTENT_URI, eventValues(times[0], times[1], true));
            long newId = ContentUris.parseId(uri);
            setReminder(cr, newId);
            finishSave(times[0], newId);
        } else {
            // Reached for deleteOption2, for deleteOption3 when this is the first instance, and
            // for any other option. The row gets the shifted times and the form's rule.
            updateEvent(cr, eventId, eventValues(times[0] + shift, times[1] + shift, true));
            // The callback gets the unshifted start, which is where the edited instance now
            // begins.
            finishSave(times[0], eventId);
        }
    }

    private void updateEvent(ContentResolver cr, long id, ContentValues values) {
        // Every reminder of the event is deleted, then setReminder adds at most one back, so the
        // event ends with the form's reminder or none.
        cr.update(ContentUris.withAppendedId(Events.CONTENT_URI, id), values, null, null);
        cr.delete(Reminders.CONTENT_URI, Reminders.EVENT_ID + " = ?", new String[]{String.valueOf(id)});
        setReminder(cr, id);
    }

    private void setReminder(ContentResolver cr, long id) {
        // -1 means no reminder, and no row is written.
        if (reminder < 0)
            return;
        ContentValues values = new ContentValues();
        values.put(Reminders.EVENT_ID, id);
        values.put(Reminders.MINUTES, reminder);
        values.put(Reminders.METHOD, Reminders.METHOD_ALERT);
        cr.insert(Reminders.CONTENT_URI, values);
    }

    private void finishSave(long curDate, long id) {
        // Widgets are refreshed before leaving the form, once the write is done.
        CalendarUtils.updateWidgets(getActivity());
        if (eventUpdateListener != null)
            eventUpdateListener.OnEventUpdate(curDate, id);
        goBack();
    }

    /**
     * EventDetailFragment puts this form in its own place, off the back stack, so it is put back;
     * the other screens add the form to the back stack.
     */
    private void goBack() {
        // Which way back is taken depends only on the listener's type, never on how the form was
        // opened.
        if (eventUpdateListener instanceof Fragment)
            ((MainActivity) getActivity()).replaceFragment((Fragment) eventUpdateListener, false);
        else
            getActivity().getSupportFragmentManager().popBackStack();
    }
}
