/*
 * Draws one month's day numbers as a grid of seven columns and up to six rows, with an optional
 * bold red day. Constructors size the view from the screen metrics, which needs the context to be
 * an Activity, and set up the text paint from the theme's themeFontColor attribute. The day count,
 * the column of day 1 and the highlighted day come from package-access fields that this class only
 * gives defaults. onDraw reads those fields and the parent's height on every draw.
 */
package com.zalterex.calendar;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;

import androidx.annotation.Nullable;

public class YearlyMonthView extends View {


    private static final String TAG = "YearlyMonthView";
    Paint paint;
    private int monthHeight = 0;
    float cellWidth = 0;
    /**
     * 1-based column of day 1; 0 acts like 7, which puts day 1 in the last column of the first
     * row.
     */
    int firstDayOffset = 0;
    int monthIndex;
    // monthly column width
    int columnWidth = 0;
    /**
     * 1-based day drawn bold red while highlightEnabled is true.
     */
    int highlightDay = 0;
    boolean highlightEnabled = false;

    int dayCount = 30;

    public YearlyMonthView(Context context) {
        super(context);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        display.getMetrics(displaymetrics);

        // Starting height: a 1920 px tall screen gives 480 - 80 = 400 px, and onDraw later
        // replaces it with the parent's height. A 1080 px wide screen gives columns of 360 px.
        monthHeight = (displaymetrics.heightPixels / 4) - 80;//calc height
        columnWidth = displaymetrics.widthPixels / 3;
        initPaint();
    }

    public YearlyMonthView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        display.getMetrics(displaymetrics);

        monthHeight = (displaymetrics.heightPixels / 4) - 80;//calc height
        columnWidth = displaymetrics.widthPixels / 3;
    }

    public YearlyMonthView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        display.getMetrics(displaymetrics);

        monthHeight = (displaymetrics.heightPixels / 4) - 80;//calc height
        columnWidth = displaymetrics.widthPixels / 3;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public YearlyMonthView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        display.getMetrics(displaymetrics);

        monthHeight = (displaymetrics.heightPixels / 4) - 80;//calc height
        columnWidth = displaymetrics.widthPixels / 3;
    }

    private void initPaint() {

        //init paint
        paint = new Paint();
        // The theme color set below overwrites this value.
        paint.setColor(0xFF0000);
        //check theme
        TypedValue typedValue = new TypedValue();
        Context mContext = getContext();

        Resources.Theme theme = mContext.getTheme();
        // Resolves themeFontColor, following references, and uses its data as the text color.
        theme.resolveAttribute(R.attr.themeFontColor, typedValue, true);
        int textColor = typedValue.data;
        paint.setColor(textColor);

        paint.setTextSize(getResources().getDimension(R.dimen.yearview_text_size));
        // With right alignment, each x passed to drawText is the right edge of a number, so digits
        // line up in their column.
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The parent must already be laid out; its height replaces the screen-based estimate on
        // each draw.
        monthHeight = ((View) this.getParent()).getHeight();//get available monthHeight

        if (this.cellWidth == 0) {
            // Integer division: 360 / 8 gives 45 px per cell, so the seven columns end at x = 45
            // to 315.
            cellWidth = columnWidth / 8;
        }

        // The step divides the height by 7.5, e.g. 600 / 7.5 = 80, which puts the baselines of
        // rows 1 to 6 at 80 to 480 px.
        int monthRowStep = (int) (monthHeight / 7.5);
        //set offset
        int j;
        // j is the day number minus one for the current cell. With firstDayOffset 3 it starts at
        // -2, so columns 1 and 2 stay blank and day 1 lands in column 3.
        if (firstDayOffset != 0) {
            j = 1 - firstDayOffset;
        } else {
            j = -6;
        }
        for (int row = 1; row <= 6; row++) {
            for (int col = 1; col <= 7; col++) {
                // Only cells with 0 <= j < dayCount are drawn, so leading and trailing cells stay
                // empty. The 42 cells still hold 36 days when day 1 sits in column 7.
                if (j >= 0 && j < dayCount) {
                    if (highlightEnabled) {
                        if (highlightDay == j + 1) {
                            // A fresh copy of the base paint each time, so the shared paint keeps
                            // its color and typeface.
                            TextPaint highlightPaint = new TextPaint(paint);
                            highlightPaint.setColor(Color.RED);
                            highlightPaint.setTypeface(Typeface.DEFAULT_BOLD);
                            canvas.drawText("" + (j + 1), col * cellWidth, (float) (row * monthRowStep), highlightPaint);
                        } else {
                            canvas.drawText("" + (j + 1), col * cellWidth, (float) (row * monthRowStep), paint);
                        }
                    } else {
                        canvas.drawText("" + (j + 1), col * cellWidth, (float) (row * monthRowStep), paint);
                    }
                }
                j++;
            }
        }
    }
}
