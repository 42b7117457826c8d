/*
 * Shows a colour picker dialog seeded from the "EventColor" argument. onCreateView reads that
 * colour and the screen width, setupView wires the buttons, and onStart sizes the window. Set
 * reads the picker's colour, hands it to the target fragment through SetColorListener, then
 * dismisses. Cancel only dismisses.
 */
package com.zalterex.calendar;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class EventColorDialogFragment extends DialogFragment {

    /**
     * Starts as the argument colour and is replaced with the picked colour when Set is tapped.
     */
    int color;
    /**
     * Screen width less 100 px, so a 1080 px screen gives 980. It is computed in onCreateView,
     * which runs before onStart uses it.
     */
    private int width;
    EventEditFragment eventEditFragment;

    String tag = "EventColorDialogFragment";

    /**
     * Returns empty arguments. The caller must put "EventColor" before showing the dialog,
     * otherwise getInt returns 0. The listener, a fragment, becomes the target fragment, which
     * the fragment manager holds only while both live and gives again after a recreation.
     */
    public static  EventColorDialogFragment newInstance(SetColorListener l) {

        Bundle args = new Bundle();
        EventColorDialogFragment fragment = new EventColorDialogFragment();
        fragment.setArguments(args);
        fragment.setTargetFragment((Fragment) l, 0);
        return fragment;
    }

    public interface SetColorListener {
        void OnChangeColor(int color);
    }

    private void setupView(final View view) {
        final ColorView colorView = view.findViewById(R.id.colorView);

        final Button cancel = view.findViewById(R.id.cancel);
        final Button set = view.findViewById(R.id.set);


        colorView.setColor(color);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                color = colorView.getColor();
                // Null when no target fragment is held; the colour is then dropped, but the dialog
                // still closes.
                SetColorListener listener = (SetColorListener) getTargetFragment();
                if (listener != null)
                    listener.OnChangeColor(color);

                getDialog().dismiss();
            }
        });

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Usual boilerplate stuff
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature must be requested before content is set, and DialogFragment sets
        // content after onCreateDialog returns, so this request is in time.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.view_event_color, container, false);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        width = displayMetrics.widthPixels - 100;

        // newInstance always attaches a Bundle, so getArguments is non-null for dialogs created
        // through it.
        color = getArguments().getInt("EventColor");

        setupView(view);
        return view;
    }


    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        if (dialog != null) {

            int width = this.width;
            int height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
    }


}
