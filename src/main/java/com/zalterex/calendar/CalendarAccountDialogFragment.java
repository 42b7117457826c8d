/*
 * Shows every calendar in a list with the current one ticked and hands the tapped one to the
 * caller. newInstance stores the caller as the static listener, and the caller then sets the
 * arguments. onCreateView reads the ticked id and fills the list from
 * MainActivity.getCalendarAccountList. The inner adapter builds one row per AccountDetails, and a
 * tap on a row calls the listener and then closes the dialog.
 */
package com.zalterex.calendar;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.List;

/**
 * Lets the event form pick the calendar of an event. The "CalendarId" argument marks the current
 * one, and the choice goes back through the static listener.
 */
public class CalendarAccountDialogFragment extends DialogFragment {

    String tag = "CalendarAccountDialogFragment";
    /**
     * Stays 0 when the arguments are missing or have no "CalendarId", because Bundle.getInt
     * returns 0 for an absent key.
     */
    int selectedId;

    /**
     * Static, like the other dialogs' listeners: the last newInstance call decides who receives
     * the choice.
     */
    static OnCalendarSelectListener listener;

    public static CalendarAccountDialogFragment newInstance(OnCalendarSelectListener l) {
        // Sets no arguments. The caller must call setArguments before showing the dialog, or
        // selectedId stays 0.
        listener = l;
        return new CalendarAccountDialogFragment();
    }

    public interface OnCalendarSelectListener {
        void OnCalendarSelect(AccountDetails accountDetails);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title flag has to be requested before the window gets its content, and
        // onCreateDialog runs before the fragment's view is put into the dialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_calendar_account_list, container, false);
        if (getArguments() != null)
            selectedId = getArguments().getInt("CalendarId");
        ListView listView = view.findViewById(R.id.lstCalendarAccount);
        // The list is fetched anew each time the view is built, so it reflects the calendars at
        // that moment.
        listView.setAdapter(new CalendarAccountListAdapter(getActivity(), MainActivity.getCalendarAccountList(getActivity())));
        return view;
    }

    class CalendarAccountListAdapter extends BaseAdapter {
        Context context;
        List<AccountDetails> accounts;

        public CalendarAccountListAdapter(Context context, List<AccountDetails> accounts) {
            this.context = context;
            this.accounts = accounts;
        }

        @Override
        public int getCount() {
            return accounts.size();
        }

        @Override
        public Object getItem(int position) {
            return accounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the calendar's own id, not its position in the list.
            return accounts.get(position).getId();
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.view_calendar_accnt_item_settings, parent, false);
            }
            TextView nameView = view.findViewById(R.id.calendarDisplayName);
            CheckBox checkBox = view.findViewById(R.id.chkCalendarSelected);
            final AccountDetails accountDetails = accounts.get(position);
            nameView.setText(accountDetails.getDisplayName());
            // Exactly the row whose calendar id equals selectedId is ticked. Recycled rows are
            // reset here, so a reused view never keeps an old tick.
            checkBox.setChecked(accountDetails.getId() == selectedId);
            // the row takes the tap
            checkBox.setClickable(false);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener the tap only closes the dialog.
                    if (listener != null)
                        listener.OnCalendarSelect(accountDetails);
                    dismiss();
                }
            });
            return view;
        }
    }
}
