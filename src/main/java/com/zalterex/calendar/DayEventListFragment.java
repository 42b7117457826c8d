/*
 * Lists the calendar instances that start on one day and opens event screens from them.
 * onCreateView reads the day's millis from the "Date" argument and runs query against the calendar
 * provider's Instances table. It then either shows the no-events text or binds EventListAdapter,
 * which reads the shared eventList of maps keyed "Title", "Begin", "End", "AllDay", "EventId",
 * "Color" and "AccessLevel". The add button and row taps call showInterstitial, then hand
 * dateMillis, and for a row its event id, to a new fragment shown through the host MainActivity.
 * setUserVisibleHint sets the activity title to the day once dateMillis is known.
 */
package com.zalterex.calendar;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DayEventListFragment extends Fragment {
    private static final String TAG = "DayEventListFragment";
    /**
     * Millis of the shown day from the "Date" argument; it stays 0 until onCreateView reads it,
     * and setUserVisibleHint uses that as its guard.
     */
    long dateMillis;
    /**
     * Maps built by query and read by EventListAdapter; null when calendar permission is missing
     * or there are no arguments.
     */
    List eventList;
    private EventListAdapter adapter;

    /**
     * Returns null without READ_CALENDAR permission, otherwise a possibly empty list with one map
     * per instance starting on the given local day, in start order.
     */
    private List<HashMap<String, Object>> query(Date date) {
        Uri.Builder eventsUriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();


        //Get Time Stamps of event begin and end
        long curTimeMillis = date.getTime();
        Calendar currentDate = Calendar.getInstance();
        currentDate.setTimeInMillis(curTimeMillis);
        // The window starts at 00:01 of the requested day (seconds and millis kept from the passed
        // time) and ends at 00:01 the next day, also across a daylight-saving change.
        currentDate.set(Calendar.HOUR_OF_DAY, 0);
        currentDate.set(Calendar.MINUTE, 1);

        // Instances URIs take the window as two appended path ids, begin then end in millis, so
        // this order is required.
        ContentUris.appendId(eventsUriBuilder, currentDate.getTimeInMillis());
        currentDate.add(Calendar.DATE, 1);
        ContentUris.appendId(eventsUriBuilder, currentDate.getTimeInMillis());

        // Values are read back by index below, so this column order must match the getters 0 to 6.
        final String[] dayEventCols = new String[]{CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END, CalendarContract.Instances.ALL_DAY, CalendarContract.Instances.DISPLAY_COLOR, CalendarContract.Instances.ACCESS_LEVEL};

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return null ;
        }

        //Init Cursor
        Cursor cur = getActivity().getContentResolver().query(eventsUriBuilder.build(), dayEventCols,null, null, CalendarContract.Instances.START_DAY + " ASC, " + CalendarContract.Instances.START_MINUTE + " ASC");
        final List<HashMap<String, Object>> dayEventList = new ArrayList<>();

        if ((cur.getCount() > 0)) {
            if (cur.moveToFirst()) {
                do {
                    HashMap<String, Object> eventDetails = new HashMap<>();

                    // get the field values
                    long eventId = cur.getInt(0);
                    String title = cur.getString(1);
                    Date dtStart = new Date(cur.getLong(2));
                    Date dtEnd = new Date(cur.getLong(3));
                    // ALL_DAY is read as text: any value other than "0" counts as all-day.
                    Boolean allDay = !cur.getString(4).equals("0");
                    String displayColor = cur.getString(5);
                    int accessLevel = cur.getInt(6);

                    // The date is produced as yyyyMMdd ("20240105" parses to 20240105), in the
                    // device's default time zone. All-day begin times are kept by the provider at
                    // UTC midnight, so they are shifted to local time first.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
                    int startDay = Integer.parseInt(simpleDateFormat.format(allDay ? new Date(CalendarUtils.toLocalTimeZone(dtStart.getTime())) : dtStart));
                    int requestedDate = Integer.parseInt(simpleDateFormat.format(curTimeMillis));
                    // Only instances whose start date equals the requested day are kept, so one
                    // that began the previous evening and runs into this day is dropped.
                    if (requestedDate == startDay) {
                        eventDetails.put("Title", title);
                        eventDetails.put("Begin", dtStart);
                        eventDetails.put("Color", displayColor);
                        eventDetails.put("AllDay", allDay);
                        eventDetails.put("EventId", eventId);
                        eventDetails.put("End", dtEnd);
                        eventDetails.put("AccessLevel", accessLevel);
                        dayEventList.add(eventDetails);
                    }
                } while (cur.moveToNext());

            }
        }
        // Closed once the rows are read, also when none matched the day.
        cur.close();

        return dayEventList;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView;

        rootView = inflater.inflate(R.layout.fragment_day_event_list, container, false);
        final ListView eventListView = rootView.findViewById(R.id.dayEventList);
        FloatingActionButton addEvent = rootView.findViewById(R.id.addEvent);
        final TextView noEvents = rootView.findViewById(R.id.noEvents);

        // Without arguments no query runs, both views keep their layout visibility and dateMillis
        // stays 0.
        if (getArguments() != null) {
            dateMillis = getArguments().getLong("Date");
            Date date = new Date(dateMillis);
            this.eventList = query(date);

            // query returns null without calendar permission
            if (this.eventList == null || this.eventList.size() == 0) {
                noEvents.setVisibility(View.VISIBLE);
                eventListView.setVisibility(View.GONE);
            } else {
                noEvents.setVisibility(View.GONE);
                eventListView.setVisibility(View.VISIBLE);
                // The adapter is only created when there are events, and only then are there rows
                // to tap, so the item click listener can rely on it.
                adapter = new EventListAdapter();
                eventListView.setAdapter(adapter);
            }
        }

        // Opens EventEditFragment to create an event on this day, passing dateMillis as "CurDate"
        // and "EventCreation" as "callFor"; the cast requires the host activity to be
        // MainActivity.
        addEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ((MainActivity) getActivity()).showInterstitial();

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Fragment eventCreation = new EventEditFragment();
                Bundle bundle = new Bundle();
                bundle.putLong("CurDate", dateMillis);
                bundle.putString("callFor","EventCreation");
                eventCreation.setArguments(bundle);
                ((MainActivity) getActivity()).replaceFragment(eventCreation, true);

            }
        });

        eventListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ((MainActivity) getActivity()).showInterstitial();

                HashMap<String, Object> detailEvent = (HashMap<String, Object>) adapter.getItem(i);
                Fragment eventDetails = new EventDetailFragment();
                Bundle bundle = new Bundle();
                bundle.putLong("CurDate", dateMillis);
                // The stored Long goes through its string form and back, so for example 42 becomes
                // "42" and then 42 again.
                bundle.putLong("EventId", Long.parseLong(String.valueOf(detailEvent.get("EventId"))));
                eventDetails.setArguments(bundle);
                ((MainActivity) getActivity()).replaceFragment(eventDetails, true);
            }

        });

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // A pager can send this hint before onCreateView has read the date; the zero check leaves
        // the title unchanged in that case.
        if (isVisibleToUser && dateMillis != 0) {
            DateFormat dateFormat = new SimpleDateFormat("EEE,dd MMM yy");
            getActivity().setTitle(dateFormat.format(dateMillis));
        } else {
            getArguments();
        }
    }

    /**
     * Binds eventList to rows and is only attached when eventList is non-null and non-empty.
     */
    class EventListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return eventList.size();
        }

        @Override
        public Object getItem(int i) {
            return eventList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; the click handler uses the position instead.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder = null;
            // A recycled row carries its ViewHolder as its tag; otherwise a new row is inflated
            // and tagged.
            if (view == null) {
                viewHolder = new ViewHolder();
                LayoutInflater layoutInflater = null;
                layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(R.layout.view_day_event_list_item, viewGroup, false);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // The holder's views are looked up on every call, for new and recycled rows alike.
            viewHolder.timeView = view.findViewById(R.id.eventTime);
            viewHolder.titleView = view.findViewById(R.id.eventTitle);

            HashMap<String, Object> event = (HashMap<String, Object>) eventList.get(i);
            String title = "" + event.get("Title");

            viewHolder.titleView.setText(title);
            String dispTime;
            // All-day rows show the localized all-day text in brackets instead of a time range.
            if ((Boolean) event.get("AllDay")) {
                dispTime = getString(R.string.allDay);
                dispTime = "(" + dispTime + ")";
                viewHolder.timeView.setText(dispTime);
            } else {
                // 12-hour clock with an AM/PM marker, so a 14:05 start shows as "02:05 PM" in an
                // English locale.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a");
                String startTime = simpleDateFormat.format((Date) event.get("Begin"));
                String endTime = simpleDateFormat.format((Date) event.get("End"));
                dispTime = startTime + " - " + endTime;
                viewHolder.timeView.setText(dispTime);
            }

            return view;
        }

        class ViewHolder {
            TextView timeView;
            TextView titleView;
        }
    }
}
