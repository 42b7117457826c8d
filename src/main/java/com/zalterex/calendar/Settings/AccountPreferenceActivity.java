/*
 * Shows every calendar account as a checkable row and saves each change immediately. The stored
 * selection is loaded once when the adapter is built. The account list is replaced after creation,
 * and a toolbar is added above the list, plus a message when there are no accounts. Each checkbox
 * change updates both the adapter's in-memory id list and the account object, then writes the
 * whole account list back through CalendarAccountListFragment.
 */
package com.zalterex.calendar.Settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.zalterex.calendar.AccountDetails;
import com.zalterex.calendar.CalendarAccountListFragment;
import com.zalterex.calendar.MainActivity;
import com.zalterex.calendar.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the calendar accounts with one checkbox each. The selection is kept under "SelCalendars"
 * in the format that CalendarAccountListFragment.saveSelectedCalendars writes.
 */
public class AccountPreferenceActivity extends PreferenceActivity {
    /**
     * Raw list of AccountDetails shared with the adapter, which reads this field on every call, so
     * replacing it later needs a notifyDataSetChanged.
     */
    List accountList = new ArrayList();
    private SharedPreferences sharedPreferences;
    AccountAdapter accountAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be assigned before the adapter is built, because the AccountAdapter constructor
        // reads the stored selection from it.
        sharedPreferences = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        // At this point accountList is still empty, so the list shows no rows until onPostCreate
        // fills it.
        accountAdapter = new AccountAdapter(this);
        getListView().setAdapter(accountAdapter);
    }



    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        List<AccountDetails> accounts = MainActivity.getCalendarAccountList(AccountPreferenceActivity.this);
        // Replaces the empty list with the current accounts; the adapter sees them because it
        // reads this field each time.
        accountList = MainActivity.getCalendarAccountList(this);

        // Climbs three parents from the list view to the LinearLayout that holds it; the cast
        // fails with ClassCastException if the preference layout nests differently.
        LinearLayout toplayout = (LinearLayout) AccountPreferenceActivity.this.findViewById(android.R.id.list).getParent().getParent().getParent();

        Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, toplayout, false);
        toplayout.addView(bar, 0);
        bar.setTitle(R.string.calList);


        if(accounts.size()==0)
        {
            TextView zeroTextView = new TextView(this);
            zeroTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            zeroTextView.setText(getString(R.string.zeroAccount));
            zeroTextView.setPadding(20, 10, 5, 10);
            zeroTextView.setTextSize(20);
            zeroTextView.setTextColor(Color.BLACK);
            // Index 1 places the message directly below the toolbar inserted at index 0.
            toplayout.addView(zeroTextView, 1);
        }
        else
        {
            // Needed because accountList was swapped after the adapter was attached; without it
            // the list would keep showing zero rows.
            accountAdapter.notifyDataSetChanged();
        }
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AccountPreferenceActivity.this.finish();
            }
        });

    }

    class AccountAdapter extends BaseAdapter {
        String logTag = "AccountAdapter";

        Context context;

        /**
         * Boxed Integer account ids that are currently checked, seeded from storage and kept in
         * step with checkbox changes; every contains and indexOf lookup uses the same boxed int
         * type.
         */
        List selectedIds;

        public AccountAdapter(Context context) {
            this.context = context;
            selectedIds = new ArrayList();
                // The stored value is a JSON array of objects with an "AccntId" and a "Selected"
                // flag; only flagged ids are kept, and the default "[]" gives an empty selection.
                String storedIds = sharedPreferences.getString("SelCalendars", "[]");
                try {
                    JSONArray storedIdArray = new JSONArray(storedIds);
                    for (int i = 0; i < storedIdArray.length(); i++) {
                        JSONObject storedCal = storedIdArray.getJSONObject(i);
                        if (storedCal.getBoolean("Selected"))
                            selectedIds.add(storedCal.getInt("AccntId"));
                    }
                } catch (JSONException e) {
                    // On malformed JSON the ids parsed before the error stay in the list and the
                    // rest are dropped.
                    e.printStackTrace();
                }
        }

        @Override
        public int getCount() {
            if (accountList != null)
                return accountList.size();
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return accountList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the account's own id instead of the position, which the checkbox listener
            // relies on to match entries in selectedIds.
            AccountDetails accountDetails = (AccountDetails) accountList.get(position);
            return accountDetails.getId();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            View view;
            if (convertView == null) {
                holder = new AccountAdapter.ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.view_calendar_accnt_item_settings, parent, false);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (AccountAdapter.ViewHolder) view.getTag();
            }

            // Looked up on every bind, even for recycled rows, so the holder fields always point
            // at the views of the row being filled.
            holder.nameView = view.findViewById(R.id.calendarDisplayName);
            holder.checkBox = view.findViewById(R.id.chkCalendarSelected);

            AccountDetails accountDetails = (AccountDetails) (accountList.get(position));

            holder.nameView.setText(accountDetails.getDisplayName());

            // drop the listener of a recycled row so setting the state does not touch its old item
            holder.checkBox.setOnCheckedChangeListener(null);
                if (selectedIds.contains(accountDetails.getId())) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false); //to uncheck old events
                }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Forwards row clicks to the checkbox, so tapping anywhere on the row toggles
                    // it and fires the listener below.
                    holder.checkBox.performClick();
                }
            });

            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked)
                        selectedIds.add((int) getItemId(position));
                    else if (selectedIds.contains((int) getItemId(position))) {
                        // Removes by the index found with indexOf, because calling remove with an
                        // int would treat the id as a position, e.g. id 3 would remove the fourth
                        // entry.
                        selectedIds.remove(selectedIds.indexOf((int) getItemId(position)));
                    }

                    ((AccountDetails) accountList.get(position)).setSelected(isChecked);
                    // Persists the flags on the AccountDetails objects, not selectedIds, so the
                    // setSelected call above is what reaches storage.
                    CalendarAccountListFragment.saveSelectedCalendars(context, accountList);
                }
            });

            return view;
        }

        class ViewHolder {
            TextView nameView;
            CheckBox checkBox;
        }
    }
}
