/*
 * Dialog preference that lets the user pick a color in a ColorView and stores it as the decimal
 * string of its int value. The dialog view is created fresh each time and then loaded with the
 * last saved color. Only the positive button saves a color.
 */
package com.zalterex.calendar.Settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

import com.zalterex.calendar.ColorView;

public class ColorPreference extends DialogPreference {
    private int lastColor = 0;
    private ColorView colorView = null;
    int defaultColor = Integer.decode("#ff0000");

    String tag = "ColorPreference";
    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText("Set");
        setNegativeButtonText("Cancel");
    }

    @Override
    public Drawable getIcon() {
        return super.getIcon();
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Runs after onCreateDialogView, so colorView is the instance just created.
        colorView.setColor(lastColor);
    }

    @Override
    protected View onCreateDialogView() {
        colorView = new ColorView(getContext());
        return colorView;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            lastColor = colorView.getColor();
            // The listener's return value is ignored, so the color is persisted even if the
            // listener returns false.
            callChangeListener(lastColor);
            persistString(String.valueOf(lastColor));
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, -5978567);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Restoring parses the persisted decimal string, falling back to the current lastColor if
        // nothing is stored; a non-numeric stored value throws NumberFormatException.
        lastColor = restoreValue?Integer.parseInt(getPersistedString(String.valueOf(lastColor))):((Integer)defaultValue).intValue();
    }
}
