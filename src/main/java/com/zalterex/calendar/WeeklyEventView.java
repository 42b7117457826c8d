/*
 * Draws one day column, or a strip for the whole week, of a week grid at one dp per minute, so a
 * full day is 1440 dp tall. Each timed event becomes a child view placed at its start minute.
 * onMeasure sizes the view from the screen width and the multiDay and showTimeLabels flags.
 * onLayout then rebuilds the event children from events, and dispatchDraw paints hour labels or
 * hour lines and the current-time line over them. A touch on more than one event opens the day's
 * event list; a touch on a single event opens its detail. Both read the shared field selectedDate
 * to get the date.
 */
package com.zalterex.calendar;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeeklyEventView extends LinearLayout {

    /**
     * Column width in px, set by onMeasure; event views use this width minus 3.
     */
    private int mDayWidth = 0;
    /**
     * Height of a full day in px: 1440 dp converted in onMeasure. Events, hour lines and the now
     * line all use this scale.
     */
    float dayHeight = 0;
    private Paint mPaint;
    /**
     * Start time in milliseconds of the last event laid out. The overlap touch and every event
     * click read it when they fire.
     */
    long selectedDate;
    DisplayMetrics metrics = new DisplayMetrics();
    /**
     * A raw list; layoutMyItems casts each item to EventDetail.
     */
    List events;
    String tag = "WeeklyEventView";
    int offset = 0;
    /**
     * When true, the view draws hour labels only, with no lines and no now line.
     */
    boolean showTimeLabels = false;
    /**
     * Draws the red current-time line, but only when showTimeLabels is false.
     */
    boolean showNowLine = false;
    /**
     * Widens the column to span the week; the widths are set in onMeasure.
     */
    boolean multiDay = false;
    /**
     * Text size for event titles, taken from the fontsize2 setting.
     */
    private int fontSize = 10;
    int textSize = 25;
    SimpleDateFormat hourFormat;
    Paint hourPaint;
    int eventColor;
    int holidayColor;
    Context context;
    SharedPreferences prefs;
    /** The touch listener below; dispatchTouchEvent hands it each touch before the children. */
    private OnTouchListener overlapTouchListener;

    @TargetApi(21)
    public WeeklyEventView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        init();
    }

    public WeeklyEventView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    public WeeklyEventView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public WeeklyEventView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    private void init() {
        removeAllViews();
        initPaint();
        prefs = PreferenceManager.getDefaultSharedPreferences(((Activity)context).getBaseContext());
        // The size and colors are stored as decimal integer strings. The color defaults decode the
        // hex color to an int and turn it back into a string, so stored and default values are
        // parsed the same way.
        fontSize = Integer.parseInt(prefs.getString("fontsize2", "10"));
        eventColor = Integer.parseInt(prefs.getString(
                "eventColor",
                String.valueOf(Integer.decode("#008080"))));
        holidayColor = Integer.parseInt(prefs.getString(
                "holidayColor",
                String.valueOf(Integer.decode("#A0522D"))));
        // Hour labels in the form "01 PM": a two-digit 12-hour clock followed by the AM/PM marker.
        hourFormat = new SimpleDateFormat("hh a");

        // Setting any click listener, even an empty one, makes the view clickable, so its own
        // touch handling receives the gesture.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // A touch on overlapping events opens the list of that day's events
        setOnTouchListener(overlapTouchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                int x = (int) event.getX();
                int y = (int) event.getY();
                if (action == MotionEvent.ACTION_DOWN) {
                    int count = 0;
                    // Counts every child event whose hit rectangle contains the touch. A count
                    // above one means the touch landed where events overlap.
                    for (int d = 0; d < WeeklyEventView.this.getChildCount(); d++) {
                        View child = WeeklyEventView.this.getChildAt(d);
                        Rect rect = new Rect();
                        child.getHitRect(rect);
                        if (rect.contains(x, y)) {

                            count++;
                        }
                    }

                    if (count > 1) {
                        ((MainActivity)getContext()).showInterstitial();
                        Fragment fragment = new DayEventListFragment();
                        Bundle args = new Bundle();
                        args.putLong("Date", selectedDate);
                        fragment.setArguments(args);
                        ((MainActivity)context).replaceFragment(fragment, true);
                        // Taken, so the event under the touch does not open its detail as well.
                        return true;
                    }
                }
                // Returning false lets the touch continue to the children, so a single event gets
                // its own click. When no child takes the touch, the view's normal dispatch calls
                // this listener again for the same event.
                invalidate();
                return false;
            }
        });
    }

    private void initPaint() {
        mPaint = new Paint();
        TypedValue fontColor = new TypedValue();
        // Both paints start in the theme's font color. mPaint is recolored later for the hour
        // lines and the now line.
        this.getContext().getTheme().resolveAttribute(R.attr.themeFontColor, fontColor, true);
        mPaint.setColor(fontColor.data);
        mPaint.setTextSize(getResources().getDimension(R.dimen.yearview_text_size));
        mPaint.setTextAlign(Paint.Align.RIGHT);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);

        hourPaint = new Paint();
        hourPaint.setStyle(Paint.Style.FILL);
        hourPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        TypedValue typedValue = new TypedValue();
        this.getContext().getTheme().resolveAttribute(R.attr.themeFontColor, typedValue, true);
        hourPaint.setColor(typedValue.data);
        // The label size is in raw px, taken from textSize (25).
        hourPaint.setTextSize(textSize);
    }

    /**
     * Rebuilds the event children on each layout pass. It removes all children, then adds one view
     * for each timed event that ends on the day it starts. All-day events, events with accessLevel
     * 200 and events lasting a day or more are left out.
     */
    private void layoutMyItems() {
        this.removeAllViews();
        if (events != null && events.size() > 0) {
            for (int d = 0; d < events.size(); d++) {
                EventDetail eventDetail = (EventDetail) events.get(d);
                // Whole days between start and end, truncated: 23 h 59 m gives 0 and 24 h gives 1.
                int dur = (int) (TimeUnit.MILLISECONDS.toDays(eventDetail.getEndTime().getTime() - eventDetail.getStartTime().getTime()));

                if (!eventDetail.allDay) {
                    Calendar calendar;
                    int startTime = 0;

                    int endTime = (int) dayHeight;

                    if (eventDetail.accessLevel == 200 || dur >= 1) {
                        continue;
                    } else {
                        calendar = CalendarUtils.getCalendar();
                        // Each pass leaves selectedDate at the start of the last event it
                        // includes.
                        selectedDate = eventDetail.startTime.getTime();
                        calendar.setTime(eventDetail.startTime);
                        // Minutes since midnight, which at one dp per minute is also the y offset:
                        // 09:30 gives 570.
                        startTime = calendar.get(Calendar.HOUR_OF_DAY) * 60;
                        startTime += calendar.get(Calendar.MINUTE);

                        calendar.setTime(eventDetail.endTime);
                        endTime = calendar.get(Calendar.HOUR_OF_DAY) * 60;
                        endTime += calendar.get(Calendar.MINUTE);
                    }

                    Resources r = getResources();
                    // Converts minutes to px through dp: 570 dp at density 2.0 is 1140 px.
                    startTime = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, startTime * 1 / 1,
                            r.getDisplayMetrics()));
                    endTime = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, endTime * 1 / 1,
                            r.getDisplayMetrics()));

                    //-------------------------------------Event----------------------------------
                    mPaint.setColor(eventDetail.getColor());

                    // An end before the start is stretched to the end of the day
                    if (endTime < startTime) {
                        // An event from 23:00 to 01:00 the next day has dur 0, and its end of 60
                        // minutes is below its start of 1380, so the block runs to the bottom of
                        // the column.
                        endTime = (int) dayHeight;
                    }
                    // Event title, at least 40 px high
                    String title = eventDetail.getTitle();
                    LinearLayout eventLayout = new LinearLayout(context);
                    TextView eventText = new TextView(context);
                    int eventHeight = endTime - startTime;
                    if(eventHeight < 40){
                        eventHeight = 40;
                    }

                    // Each event is as wide as the column minus 3 px, with a 1 px margin on every
                    // side.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mDayWidth - 3, eventHeight);
                    layoutParams.setMargins(1, 1, 1, 1);
                    eventText.setLayoutParams(layoutParams);
                    eventText.setTextColor(Color.BLACK);
                    eventText.setTextSize(fontSize);
                    eventText.setTypeface(null, Typeface.NORMAL);
                    eventText.setVisibility(View.VISIBLE);
                    eventText.setText(title);
                    eventText.setMinHeight(eventHeight);
                    eventLayout.setBackgroundColor(eventDetail.getColor());

                    eventLayout.addView(eventText);
                    eventText.setBackgroundResource(R.drawable.colored_rectangle);
                    if (eventDetail.getColor() != 0) {
                        eventColor = eventDetail.getColor();
                        // Masking off the alpha byte and parsing again makes the background
                        // opaque: 0x80FF0000 becomes "#FF0000". The event's color also replaces
                        // the eventColor field.
                        String cellColor = String.format("#%06X", 0xFFFFFF & eventColor);
                        // mutate gives this view its own copy of the shared drawable, so changing
                        // its color does not recolor other events that use the same resource.
                        GradientDrawable targetBg = (GradientDrawable) eventText.getBackground().mutate();
                        targetBg.setColor(Color.parseColor(cellColor));
                    } else {
                        // No event color: use the color of the event's calendar account
                        SharedPreferences mPrefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
                        // SelCalendars holds a JSON array of objects with AccntId and AccntColor.
                        // The first entry whose AccntId equals the event's calendar id supplies
                        // the color. With no match, or if parsing fails, the drawable keeps its
                        // resource color.
                        String selCals = mPrefs.getString("SelCalendars", "");
                        try {
                            JSONArray calendars = new JSONArray(selCals);
                            for (int c = 0; c < calendars.length(); c++) {
                                JSONObject dbCal = calendars.getJSONObject(c);
                                if (eventDetail.getCalendarId() == (dbCal.getInt("AccntId"))) {
                                    String cellColor = String.format("#%06X", 0xFFFFFF & dbCal.getInt("AccntColor"));
                                    GradientDrawable targetBg = (GradientDrawable) eventText.getBackground().mutate();
                                    targetBg.setColor(Color.parseColor(cellColor));
                                    break;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // White bold text on whichever background was chosen; this replaces the black
                    // text set above.
                    eventText.setTextColor(Color.WHITE);
                    eventText.setTypeface(eventText.getTypeface(), Typeface.BOLD);

                    eventLayout.measure(mDayWidth, (int) dayHeight);
                    // These children are added after super.onLayout has run, so each one is
                    // measured and given its frame here: top at startTime and bottom at endTime in
                    // px.
                    eventLayout.layout(0, startTime, mDayWidth, endTime);

                    eventLayout.setY(startTime);
                    eventLayout.setX(0);

                    // The click reads the event id back from this tag and passes it to the detail
                    // screen.
                    eventLayout.setTag(((EventDetail) events.get(d)).getEventId());
                    eventLayout.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ((MainActivity)getContext()).showInterstitial();
                            Fragment fragment = new EventDetailFragment();
                            Bundle args = new Bundle();
                            args.putLong("CurDate", selectedDate);
                            args.putLong("EventId", (Long)v.getTag());
                            fragment.setArguments(args);
                            ((MainActivity)context).replaceFragment(fragment, true);

                        }
                    });
                    this.addView(eventLayout);
                }
            }
        }

    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The grid is drawn after the children, so the hour lines and the now line lie on top of
        // the events.
        super.dispatchDraw(canvas);
        // Pixels per hour: a 2880 px day at density 2.0 gives 120.
        int hourOffset = (int) dayHeight / 24;
        Calendar hour = CalendarUtils.getCalendar();
        // Labels start at 01 and mark the end of each hour. At d = 1, "01 AM" is drawn one hour
        // down; at d = 24, "12 AM" is drawn at the bottom.
        hour.set(Calendar.HOUR_OF_DAY, 1);

        for (int d = 1; d <= 24; d++) {
            int yPos = d * hourOffset;
            if (showTimeLabels) {
                String hourString = hourFormat.format(hour.getTime());
                // Drawn at x 15, with the baseline 10 px below the hour's line.
                canvas.drawText(hourString, 15, yPos+10, hourPaint);
                hour.add(Calendar.HOUR_OF_DAY, 1);
            } else {
                mPaint.setStrokeWidth(1);
                mPaint.setColor(Color.GRAY);
                canvas.drawLine(0, yPos, mDayWidth, yPos, mPaint);
            }
        }

        // The label column gets no now line.
        if (showTimeLabels) {
            return;
        }

        // Red line at the current time
        if (showNowLine) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeZone(TimeZone.getDefault());

            int nowHour = cal.get(Calendar.HOUR_OF_DAY);
            int min = cal.get(Calendar.MINUTE);
            Resources r = getResources();
            // Same dp-per-minute scale as the events: 14:45 gives 885 dp.
            int yPos = (nowHour * 60) + min;
            yPos = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, yPos * 1 / 1,
                    r.getDisplayMetrics()));

            mPaint.setColor(Color.RED);
            mPaint.setStrokeWidth(5);
            canvas.drawLine(0, yPos, mDayWidth, yPos, mPaint);
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The events are clickable children that take a touch before this view's own listener
        // sees it, so the listener gets it first to count the events under it.
        return overlapTouchListener.onTouch(this, event) || super.dispatchTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Events are rebuilt on every layout, so a new events list or changed flags show up on the
        // next layout pass.
        layoutMyItems();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // One dp per minute: 1440 dp, which is 4320 px at density 3.0.
        dayHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24 * 60 * 1,
                getResources().getDisplayMetrics());

        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // On a screen 1080 px wide: a single day is 1080 / 8 = 135 px, multiDay with labels is
        // 1080 / 7 = 154 px, and multiDay without labels is 135 * 7 = 945 px.
        if (multiDay) {
            if (showTimeLabels) {
                mDayWidth = (int) (metrics.widthPixels / 7.0f);
            } else {
                mDayWidth = metrics.widthPixels / 8;
                mDayWidth *= 7;
            }
        } else {
            mDayWidth = metrics.widthPixels / 8;
        }
        // The reported width is 3 px less than mDayWidth, matching the width of the event views.
        setMeasuredDimension(mDayWidth - 3, (int) dayHeight);

    }
}
