/*
 * Shows a colour picker dialog sized to the screen, filled with the colour and row position passed
 * in its arguments. Set sends the ColorView's current colour and that position to the parent
 * fragment, cast to TaskChangeColorListener, and then closes the dialog. Cancel only closes it.
 * The width is worked out in onCreateView and applied to the window in onStart.
 */
package com.zalterex.calendar;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * Lets the user pick a colour. The result and the caller's position go back to the parent
 * fragment, the listener whose child fragment manager shows the dialog.
 */
public class ColorDilaogFragment extends DialogFragment {

    /**
     * Pixel width worked out in onCreateView and applied in onStart, which runs after it.
     */
    int dialogWidth;
    private int color;
    private int position;

    /**
     * tsListener must show the dialog with its child fragment manager: the result goes to the
     * parent fragment, so after a recreation it reaches the recreated listener.
     */
    public static ColorDilaogFragment newInstance(TaskChangeColorListener tsListener) {
        // The arguments start empty. The caller replaces them with its own "color" and "position"
        // bundle before showing the dialog.
        Bundle args = new Bundle();

        ColorDilaogFragment fragment = new ColorDilaogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void setupView(View rootView)
    {
        final ColorView colorView = rootView.findViewById(R.id.colorView);
        TextView txtCancel = rootView.findViewById(R.id.cancel);
        TextView txtSet = rootView.findViewById(R.id.set);

        // Starts the picker on the colour that was passed in.
        colorView.setColor(color);
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        txtSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The parent fragment has to implement TaskChangeColorListener, or the cast
                // throws. With no parent fragment, the colour is dropped and the dialog still
                // closes.
                TaskChangeColorListener colorListener = (TaskChangeColorListener) getParentFragment();
                if(colorListener != null)
                {
                    colorListener.OnChangeColor(colorView.getColor(), position);
                }
                getDialog().dismiss();
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar is removed here because requestFeature must come before the dialog gets
        // its content view.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.dialog_color, container, false);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int orientation = getActivity().getResources().getConfiguration().orientation;

        int _width = displayMetrics.widthPixels;
        // Landscape keeps two thirds of the screen width (1920 px gives 1920 - 640 = 1280).
        // Portrait takes 50 px off (1080 px gives 1030).
        if(orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            _width = _width - _width/3;
        }
        else
        {
            _width = _width - 50;
        }
        dialogWidth = _width;

        // Missing keys read as 0, so the picker then starts at colour 0 and reports position 0.
        if (getArguments() != null) {
            color = getArguments().getInt("color");
            position = getArguments().getInt("position");
        }

        setupView(rootView);
        return rootView;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            // The width from onCreateView is applied with the height wrapping its content, on a
            // plain white background.
            dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
    }


    /**
     * Implemented by CalendarAccountListFragment. position is whatever value the caller put under
     * "position".
     */
    public interface TaskChangeColorListener{
        void OnChangeColor(int color, int position);
    }
}
