/*
 * Stages the app's first launch in a fixed order. The provider is registered and the permissions
 * granted before any event is inserted or the activity is built. The AsyncTask executor is swapped
 * before the activity starts, so tasks it launches wait in a queue. The main looper and that queue
 * are then drained in turns until a round runs no task, so results the tasks post back have been
 * applied. Only then is the window measured, laid out and drawn at the display's pixel size, and
 * printTexts walks the same view tree.
 */
package com.zalterex.calendar;

import android.Manifest;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.TimeZone;

import calendarprovider.CalendarProvider;

/**
 * Starts the app as a user would, under Robolectric: mvn -q test -Dtest=StartApp -Devents=example/events.txt
 * <p>
 * It does the host's part only: registers the calendar provider stand-in (stubs/), grants the
 * calendar permissions, inserts the events of the -Devents file (optional) through the
 * ContentResolver as another app on the phone would, starts MainActivity, writes the first
 * screen to target/start-screen.png and prints the texts shown on it.
 * <p>
 * Events file: one event a line, {@code title|start|end|allDay|rule}; blank lines and lines
 * starting with # are skipped. start and end are {@code yyyy-MM-dd HH:mm} or {@code +N HH:mm} /
 * {@code -N HH:mm} (N days from today, the month view opens at today's month); for all-day events
 * ({@code allDay} true) just the day ({@code yyyy-MM-dd} or {@code +N}), end being the last day.
 * rule is an RFC 5545 RRULE ({@code FREQ=WEEKLY;BYDAY=WE}) or empty.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Registered first: insertEvent goes through the ContentResolver, which finds
        // CalendarProvider by this authority, so an insert made before this line would find no
        // provider for Events.CONTENT_URI.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        // Granted before the activity is built, so permission checks made while it starts already
        // see both calendar permissions as granted.
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);

        // With no events property, or an empty one, nothing is inserted and the app starts on the
        // provider's single empty local calendar.
        String events = System.getProperty("events");
        if (events != null && !events.isEmpty()) {
            for (String line : Files.readAllLines(Paths.get(events))) {
                // The # test looks at the untrimmed line's first character. The -1 limit keeps
                // trailing empty fields, so "Gym|+1 18:00|+1 19:00|false|" gives five fields with
                // an empty rule rather than four.
                if (!line.trim().isEmpty() && !line.startsWith("#"))
                    insertEvent(line.split("\\|", -1));
            }
        }

        // the app's AsyncTasks run here, between turns of the main looper
        PausedExecutorService background = new PausedExecutorService();
        // Set before buildActivity, so AsyncTasks started during setup are queued in background
        // and run only when runAll is called below.
        ShadowPausedAsyncTask.overrideExecutor(background);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // For one task started during setup: round one idles the looper and runAll returns 1;
        // round two idles the result that task posted back, runAll returns 0, and the loop ends.
        do {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);

        View decor = activity.getWindow().getDecorView();
        // With the w360dp-h640dp-xhdpi qualifiers, density 2, these give 720 by 1280 pixels.
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // Measured and laid out at exactly the display size before drawing, since a view that was
        // never laid out has zero size and draws nothing.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("First screen: " + png.getAbsolutePath());
        printTexts(decor);
    }

    /**
     * Fields by index: 0 title, 1 start, 2 end, 3 allDay, 4 optional rule. A line with fewer than
     * four fields throws ArrayIndexOutOfBoundsException at field[3].
     */
    private static void insertEvent(String[] field) {
        // parseBoolean gives true only for "true" in any letter case; any other text, such as
        // "yes", makes a timed event.
        boolean allDay = Boolean.parseBoolean(field[3].trim());
        String rule = field.length > 4 ? field[4].trim() : "";
        long start = millis(field[1], allDay, false);
        long end = millis(field[2], allDay, true);
        ContentValues values = new ContentValues();
        // Calendar 1 is the local calendar that CalendarProvider creates with its database.
        values.put(Events.CALENDAR_ID, 1);
        values.put(Events.TITLE, field[0].trim());
        values.put(Events.DTSTART, start);
        values.put(Events.ALL_DAY, allDay ? 1 : 0);
        // All-day times from millis are midnights UTC, so UTC is stored with them; timed events
        // carry the JVM default zone that millis used.
        values.put(Events.EVENT_TIMEZONE, allDay ? "UTC" : TimeZone.getDefault().getID());
        if (rule.isEmpty()) {
            values.put(Events.DTEND, end);
        } else {
            // a repeating event has a DURATION instead of a DTEND
            values.put(Events.RRULE, rule);
            // The span in whole seconds: start 09:00 and end 10:30 give 5400000 ms and "P5400S",
            // which the provider's length parser reads back as 5400 seconds.
            values.put(Events.DURATION, "P" + (end - start) / 1000 + "S");
        }
        RuntimeEnvironment.getApplication().getContentResolver().insert(Events.CONTENT_URI, values);
    }

    /** Timed: local time. All-day: midnight UTC of the day, or of the day after the last one. */
    private static long millis(String text, boolean allDay, boolean end) {
        // Splits on runs of whitespace: "+3 09:00" gives ["+3", "09:00"]; an all-day value has
        // only part[0].
        String[] part = text.trim().split("\\s+");
        // A leading sign counts days from today: "+3" drops its plus and adds 3, "-2" parses to -2
        // and goes two days back. Any other text must be ISO yyyy-MM-dd.
        LocalDate day = part[0].startsWith("+") || part[0].startsWith("-")
                ? LocalDate.now().plusDays(Long.parseLong(part[0].replace("+", "")))
                : LocalDate.parse(part[0]);
        if (allDay)
            return (end ? day.plusDays(1) : day).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        // A timed value needs its HH:mm part; without it part[1] throws.
        return day.atTime(LocalTime.parse(part[1])).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is not VISIBLE, so a hidden subtree is
        // skipped whole.
        if (!view.isShown())
            return;
        // on screen only: the pagers keep their neighbouring pages laid out beside it
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect()))
            System.out.println(((TextView) view).getText());
        // Depth-first in child order, so a parent's text prints before its children's.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
