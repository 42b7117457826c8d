/*
 * Asks which occurrences a delete or an edit of an event should apply to, using a radio group
 * whose labels come from the layout. onCreateView sizes the dialog and reads the event and mode
 * from the arguments. setupView then sets the title and button text, picks the starting selection
 * and wires the buttons. selectedOption holds a radio button's label text, and OK passes it to the
 * target fragment through TaskDeleteOptionSelectionListener, together with the event detail, id
 * and begin.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class EventDeleteOptionDialogFragment extends DialogFragment {

    private int width;
    private CalendarAccountDialogFragment.CalendarAccountListAdapter adapter;

    /**
     * Read from "EventId" and "begin" and passed back unchanged to the listener.
     */
    long begin, eventId;
    /**
     * option selects the mode: "delete" in any letter case means delete, and anything else means
     * edit. selectedOption is label text, not a view id, so the listener must compare it against
     * the same strings.
     */
    String option = "", selectedOption = "";
    EventDetail eventDetail;
    /**
     * When true, edit mode hides the first choice and checks the second.
     */
    boolean rruleChange;
    String tag = EventDeleteOptionDialogFragment.class.getName();

    /**
     * No arguments are set here. The caller supplies EventId, begin, option, EventDetail and
     * IsRRuleChange. The listener, a fragment, becomes the target fragment, which the fragment
     * manager holds only while both live and gives again after a recreation.
     */
    public static EventDeleteOptionDialogFragment newInstance(TaskDeleteOptionSelectionListener l) {

        EventDeleteOptionDialogFragment fragment = new EventDeleteOptionDialogFragment();
        fragment.setTargetFragment((Fragment) l, 0);
        return fragment;
    }

    public interface TaskDeleteOptionSelectionListener {
        void OnDeleteOptionSelected(EventDetail eventDetail, long eventId, long begin, String chosenOption);
    }

    private void setupView(final View view) {
        final RadioGroup rdgDeleteOption = view.findViewById(R.id.rdgDeleteOption);

        final View rdbDeleteOption;

        TextView dialogTitle = view.findViewById(R.id.dialogTitle);
        final TextView cancel = view.findViewById(R.id.cancel);
        final TextView ok = view.findViewById(R.id.ok);


        // The layout must start with one button checked; otherwise the id is -1 and no view is
        // found.
        rdbDeleteOption = view.findViewById(rdgDeleteOption.getCheckedRadioButtonId());
        selectedOption = ((RadioButton) rdbDeleteOption).getText().toString();

        // An empty option, as when no arguments are given, falls through to edit mode.
        if (option.equalsIgnoreCase("delete")) {
            dialogTitle.setText(getString(R.string.delOptnTitle));
            ok.setText(getString(R.string.delete));

        } else {
            dialogTitle.setText(getString(R.string.edtOptnTitle));

            ok.setText(getString(R.string.save));

            View selectedRadiobutton;
            // With the rule changed, the first choice is hidden and the second is checked, so only
            // the remaining choices can be picked.
            if (rruleChange) {
                ((RadioButton)view.findViewById(R.id.rdbDeleteOption1)).setVisibility(View.GONE);
                ((RadioButton)view.findViewById(R.id.rdbDeleteOption2)).setChecked(true);
                selectedRadiobutton = view.findViewById(R.id.rdbDeleteOption2);
            } else {
                ((RadioButton)view.findViewById(R.id.rdbDeleteOption1)).setVisibility(View.VISIBLE);
                // In this branch, the first choice's label becomes the selection.
                selectedRadiobutton = view.findViewById(R.id.rdbDeleteOption1);
            }

            selectedOption = ((RadioButton) selectedRadiobutton).getText().toString();

        }

        // Registered after the setup above, so the setChecked call there does not fire it; that is
        // why selectedOption was set by hand.
        rdgDeleteOption.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                final RadioButton radioButton = view.findViewById(checkedId);

                selectedOption = radioButton.getText().toString();

            }
        });


        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskDeleteOptionSelectionListener listener = (TaskDeleteOptionSelectionListener) getTargetFragment();
                // With no target fragment, OK does nothing and the dialog stays open.
                if (listener != null) {
                    listener.OnDeleteOptionSelected(eventDetail, eventId, begin, selectedOption);

                    if (getDialog() != null)
                        getDialog().dismiss();
                }
            }
        });

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Usual boilerplate stuff
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_delete_option_list, container, false);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // onStart later replaces this transparent background with white.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Landscape keeps two thirds of the screen width and portrait four fifths. A 1080 px
        // portrait screen gives 1080 - 216 = 864 px, and a 1920 px landscape screen gives 1920 -
        // 640 = 1280 px.
        int width_scale = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 5;
        width = displayMetrics.widthPixels - (displayMetrics.widthPixels / (width_scale));

        if (getArguments() != null) {

            eventId = getArguments().getLong("EventId");
            begin = getArguments().getLong("begin");
            option = getArguments().getString("option");
            // Read back through getSerializable, which needs EventDetail to implement
            // Serializable.
            eventDetail = (EventDetail) getArguments().getSerializable("EventDetail");
            rruleChange = getArguments().getBoolean("IsRRuleChange");

        }

        setupView(view);
        return view;
    }


    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        if (dialog != null) {

            // The width comes from onCreateView, which runs before onStart; the height wraps the
            // content.
            int width = this.width;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
    }


}
