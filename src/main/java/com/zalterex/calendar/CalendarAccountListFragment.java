/*
 * Shows the calendars returned by MainActivity.getCalendarAccountList as a list where the user
 * chooses which calendars are selected and which colour each one gets, and stores that choice in
 * shared preferences. setUpView loads the list once and hands that same list object to
 * AccountAdapter, so the adapter's click handlers and OnChangeColor all edit one shared list. Each
 * change rewrites the whole stored array through saveSelectedCalendars, which then asks the
 * widgets to refresh. Colour edits go to ColorDilaogFragment, shown on this fragment's child
 * fragment manager, and come back through OnChangeColor with the row position. When the view is
 * destroyed, the optional changeCalendarList listener is notified.
 */
package com.zalterex.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TaskChangeColorListener so that ColorDilaogFragment, whose parent fragment is this
 * one, can hand back the picked colour.
 */
public class CalendarAccountListFragment extends Fragment implements ColorDilaogFragment.TaskChangeColorListener {
    String tag = "CalendarAccountListFragment";

    /**
     * Raw list of AccountDetails. It is the same object the adapter holds as accounts, so a change
     * made through either name is seen by both.
     */
    List accountList;

    AccountAdapter accountAdapter;

    private int holidayColor;
    private int eventColor;

    /**
     * Each instance keeps the listener it was made with. It is only notified from onDestroyView.
     */
    changeCalendarList calendarListListener;
    /**
     * The listener is kept in a plain field and not in the arguments, so an instance the framework
     * rebuilds through the default constructor has no listener, and onDestroyView then notifies
     * nobody.
     */
    static CalendarAccountListFragment withListener(changeCalendarList listen) {
        CalendarAccountListFragment fragment = new CalendarAccountListFragment();
        fragment.calendarListListener = listen;
        return fragment;
    }

    /**
     * Replaces the whole stored array with one object per entry. Each object holds AccntId,
     * AccntColor, Selected and AccountType. An entry whose put throws is logged and left out of
     * the array. AccountPreferenceActivity saves its selection through it too.
     */
    public static void saveSelectedCalendars(Context context, List<AccountDetails> accountList) {

        // Rows are written in list order, so the stored array follows the adapter's row order.
        JSONArray jsonArray = new JSONArray();
        for(int i=0;i<accountList.size();i++)
        {
            JSONObject jObj = new JSONObject();
            try {
                jObj.put("AccntId",accountList.get(i).accntId);
                jObj.put("AccntColor",accountList.get(i).appAccntColor);
                jObj.put("Selected",accountList.get(i).selected);
                jObj.put("AccountType",accountList.get(i).accountType);
                jsonArray.put(jObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The preferences file is named by the app_name string, the same file
        // CalendarUtils.getSelectedAccountIds reads from.
        SharedPreferences prefs= context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        // commit() writes synchronously, so the new array is already stored when the widgets are
        // told to update on the next line.
        prefs.edit().putString(CalendarUtils.SELECTED_CALENDARS, jsonArray.toString()).commit();
        CalendarUtils.updateWidgets(context);
    }

    /**
     * Sets the ListView's height to the sum of its rows' heights plus one divider between each
     * pair of rows. For example, three rows of 48 px with a 2 px divider give 144 + 2 * 2 = 148
     * px.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        Adapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row for each measurement, so no
            // recycled view is disturbed.
            view = listAdapter.getView(i, null, listView);
            // A measure spec of 0 is UNSPECIFIED with size 0, so each row reports its natural
            // height.
            view.measure(0, 0);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * When the loaded list is empty, no adapter is set and accountAdapter stays null, so no rows
     * exist whose colour could be changed.
     */
    private void setUpView(View view) {

        ListView listView = view.findViewById(R.id.lstCalendarAccount);
        accountList = new ArrayList();
        accountList = MainActivity.getCalendarAccountList(getActivity());

        if(accountList.size()!=0)
        {
            accountAdapter = new AccountAdapter(getActivity(),accountList);
            listView.setAdapter(accountAdapter);
        }
    }

    /**
     * Called by the colour dialog. pos is the adapter position the dialog received in its bundle,
     * and it is a valid index here because the adapter and this fragment share one list. The whole
     * list is saved again before the rows are redrawn.
     */
    @Override
    public void OnChangeColor(int color, int pos) {
        AccountDetails accountDetails = (AccountDetails)accountList.get(pos);
        accountDetails.setAppAccntColor(color);
        accountList.set(pos,accountDetails);
        saveSelectedCalendars(getActivity(), accountList);
        accountAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);
        // Removes every item the host put in the menu, so this screen shows an empty options menu.
        // This only runs because setHasOptionsMenu(true) is called in onCreateView.
        menu.clear();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_calendar_account_list,container,false);
        // Changes the host activity's title, so the activity sees this title for as long as the
        // activity keeps it.
        getActivity().setTitle(getString(R.string.calList));
        setHasOptionsMenu(true);
        setUpView(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Runs every time the view is torn down, whether or not anything was changed, and before
        // super.onDestroyView().
        if(calendarListListener != null) {
            calendarListListener.onChangeCalendarList();
        }
        super.onDestroyView();
    }

    /**
     * Rows for the same account are expected to sit next to each other. Account names are compared
     * case-insensitively against the row above, and only the first row of a run shows the account
     * header.
     */
    class AccountAdapter extends BaseAdapter
    {
        String tag = "AccountAdapter";
        Context context;
        List accounts;

        private SharedPreferences sharedPreferences;

        public AccountAdapter(Context context, List<AccountDetails> accounts) {
            super();
            this.accounts = new ArrayList<>();
            this.context = context;
            // accounts now refers to the caller's list itself, not to a copy.
            this.accounts = accounts;

            sharedPreferences = context.getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        }

        @Override
        public int getCount() {
            return accounts != null ? accounts.size() : 0;
        }

        /**
         * Holds the account name of the row above the one getView binds, "" for the first row.
         */
        private String prevAccnt = "";
        @Override
        public Object getItem(int i) {
            return accounts.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids come from AccountDetails.getId().
            return ((AccountDetails)accounts.get(i)).getId();
        }

        @Override
        public View getView(int position, View view, final ViewGroup viewGroup) {

            final ViewHolder  viewHolder;
            // A new row gets a ViewHolder stored as its tag. A recycled row takes its holder back
            // from the tag.
            if (view == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.view_holiday_list, viewGroup, false);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)view.getTag();
            }

            // The views are looked up again on every bind, recycled rows included, so the holder
            // always points at the current row's children.
            viewHolder.accountNameView = view.findViewById(R.id.accountName);
            viewHolder.displayNameView = view.findViewById(R.id.calendarDisplayName);
            viewHolder.selectedCheckBox = view.findViewById(R.id.chkCalendarSelected);
            viewHolder.accountCheckBox = view.findViewById(R.id.chkAccnt);
            viewHolder.colorView = view.findViewById(R.id.accntColor);
            viewHolder.displayNameLayout = view.findViewById(R.id.llDisplayName);
            viewHolder.accountLayout = view.findViewById(R.id.llAccount);

            final AccountDetails accountDetails = (AccountDetails)accounts.get(position);

            // A calendar whose display name matches its account name, ignoring case, is labelled
            // "Events".
            if(accountDetails.getDisplayName().equalsIgnoreCase(accountDetails.accountName))
            {
                viewHolder.displayNameView.setText("Events");
            }
            else
            {
                viewHolder.displayNameView.setText(accountDetails.getDisplayName());
            }

            if(accountDetails.selected)
            {
                viewHolder.selectedCheckBox.setChecked(true);
            }
            else
            {
                viewHolder.selectedCheckBox.setChecked(false);
            }

            viewHolder.accountNameView.setText(accountDetails.accountName);



            // Example: with rows for accounts a, A, b, the row at position 1 hides its header
            // because "A" matches "a" ignoring case. Positions 0 and 2 show a header.
            prevAccnt = position > 0 ? ((AccountDetails)accounts.get(position - 1)).getAccountName() : "";
            if(!prevAccnt.equalsIgnoreCase(accountDetails.getAccountName()))
            {
                viewHolder.accountLayout.setVisibility(View.VISIBLE);

                // The header box is checked if any calendar of that account, anywhere in the list,
                // is selected. Matching ignores case, and the scan stops at the first selected
                // calendar it finds.
                boolean isSel = false;
                for(int i=0;i<accounts.size();i++)
                {
                    AccountDetails accnt = (AccountDetails) accounts.get(i);
                    if(accountDetails.accountName.equalsIgnoreCase(accnt.getAccountName()))
                    {
                        if(accnt.selected)
                        {
                            isSel = true;
                            viewHolder.accountCheckBox.setChecked(true);
                            break;
                        }


                    }
                }

                if(isSel == false) {
                    viewHolder.accountCheckBox.setChecked(false);
                }

            }
            else
            {
                viewHolder.accountLayout.setVisibility(View.GONE);
            }

            // mutate() gives this dot its own state: without it every drawable of the resource
            // shares one colour.
            GradientDrawable eDrawable=(GradientDrawable)getResources().getDrawable(R.drawable.filled_circle).mutate();
            // Drops the alpha byte and keeps the RGB bits. For example, 0x803F51B5 becomes
            // "#3F51B5", which parseColor reads as opaque 0xFF3F51B5, so every dot is drawn fully
            // opaque.
            int color = accountDetails.getAppAccntColor() & 0x00ffffff;
            eDrawable.setColor(Color.parseColor(String.format("#%06X", color)));
            viewHolder.colorView.setImageDrawable(eDrawable);


            // Tapping the calendar row toggles that one calendar. The new value is the opposite of
            // what the row's checkbox shows, not of the model's flag.
            viewHolder.displayNameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean _isSelected = false;
                    int index = 0;

                    if(viewHolder.selectedCheckBox.isChecked())
                    {
                        _isSelected = false;

                        // Finds the row's item in the list by indexOf, and the selected flag is
                        // set on that entry.
                        index = accounts.indexOf(getItem(position));
                        viewHolder.selectedCheckBox.setChecked(_isSelected);

                        AccountDetails items = (AccountDetails)accounts.get(index);
                        items.setSelected(_isSelected);
                        accounts.set(index, items);
                    }
                    else
                    {
                        if(viewHolder.selectedCheckBox.isChecked())
                        {
                            saveSelectedCalendars(context, accounts);
                            return;
                        }

                        _isSelected = true;
                        index = accounts.indexOf(getItem(position));
                        viewHolder.selectedCheckBox.setChecked(_isSelected);

                        AccountDetails items = (AccountDetails)accounts.get(index);
                        items.setSelected(_isSelected);

                        accounts.set(index, items);
                    }

                    // The list is saved after either branch has changed the flag.
                    saveSelectedCalendars(context, accounts);
                    // redraws the account header's box, which follows its calendars
                    notifyDataSetChanged();
                }
            });

            // Both checkboxes are non-clickable, so taps reach the enclosing layouts, whose
            // listeners update the model and the preferences together.
            viewHolder.selectedCheckBox.setClickable(false);
            viewHolder.accountCheckBox.setClickable(false);

            // Tapping the colour dot opens the picker with this calendar's current colour. The
            // result comes back through OnChangeColor on the enclosing fragment.
            viewHolder.colorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ColorDilaogFragment colorDialog = ColorDilaogFragment.newInstance(CalendarAccountListFragment.this);
                    Bundle bndl = new Bundle();
                    int index = 0;
                    index = accounts.indexOf(getItem(position));
                    
                    bndl.putInt("color", ((AccountDetails)accounts.get(index)).appAccntColor);

                    // The adapter position is sent, not index, and OnChangeColor uses it directly
                    // as an index into accountList.
                    bndl.putInt("position", position);
                    colorDialog.setArguments(bndl);
                    colorDialog.show(getChildFragmentManager(), "");
                }
            });

            // Tapping the account header selects or clears every calendar of that account at once.
            // The names here must match exactly through equals, while the header grouping compares
            // them ignoring case.
            viewHolder.accountLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = 0;
                    index = accounts.indexOf(getItem(position));
                    AccountDetails accountDetails = (AccountDetails) accounts.get(index);
                    String accntName = accountDetails.accountName;

                    // The box was checked if at least one calendar of the account was selected.
                    // For example, with 1 of 3 calendars selected the box is checked, so a tap
                    // clears all 3.
                    if(!viewHolder.accountCheckBox.isChecked())
                    {
                        viewHolder.accountCheckBox.setChecked(true);
                        for(int i=0;i<accounts.size();i++)
                        {
                            AccountDetails accnt = (AccountDetails) accounts.get(i);
                            if(accnt.accountName.equals(accntName))
                            {
                                accnt.setSelected(true);
                                accounts.set(i, accnt);
                            }
                        }

                    }else
                    {
                        //uncheck account check box
                        viewHolder.accountCheckBox.setChecked(false);
                        for(int i=0;i<accounts.size();i++)
                        {
                            AccountDetails accnt = (AccountDetails) accounts.get(i);
                            if(accnt.accountName.equals(accntName))
                            {
                                accnt.setSelected(false);
                                accounts.set(i, accnt);
                            }
                        }
                    }

                    saveSelectedCalendars(context, accounts);
                    // Redraws the calendar rows so that their checkboxes match the flags just set.
                    notifyDataSetChanged();
                }
            });

            return view;
        }

        /**
         * Holds references to the row's child views. getView fills them in again on every bind.
         */
        class ViewHolder
        {
            TextView accountNameView;
            TextView displayNameView;
            CheckBox selectedCheckBox;
            CheckBox accountCheckBox;
            ImageView colorView;
            LinearLayout accountLayout;
            LinearLayout displayNameLayout;
        }
    }

    /**
     * Called by onDestroyView so the host learns that the calendar list screen has closed.
     */
    public interface changeCalendarList
    {
        void onChangeCalendarList();
    }
}
