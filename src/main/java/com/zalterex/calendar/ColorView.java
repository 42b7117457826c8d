/*
 * Shows a selectable list of event colours read from two parallel string-array resources, one of
 * names and one of colour values, and reports the chosen colour value and its name. The outer view
 * parses the value strings once into colorValues, which the inner adapter reads for its row count
 * and items. The adapter also holds the selected index. A row click stores that index and redraws
 * the list. setColor turns a colour back into an index and simulates a click. Saved state keeps
 * the superclass state and the selected colour in one Bundle.
 */
package com.zalterex.calendar;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

public class ColorView extends LinearLayout {
    String logTag = "ColorView";
    private Context context;
    /**
     * Parsed colour values in resource order. An index into this array is also an index into the
     * eventColor name array, so the two resources must match in length and order.
     */
    int[] colorValues;
    ListView listView;
    private static final String COLOR = "color";
    private static final String SUPERSTATE = "superState";

    public ColorView(Context context) {
        super(context);
        this.context = context;
        initializeUILayout();
    }

    public ColorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initializeUILayout();
    }

    public ColorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initializeUILayout();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ColorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        initializeUILayout();
    }

    /**
     * Called by every constructor. Inflating with this as the root attaches the layout's children
     * directly to this view.
     */
    private void initializeUILayout() {
        View v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dialog_allday_event_list, this);
        String[] colorValuesStr = context.getResources().getStringArray(R.array.eventColorValue);
        colorValues = new int[colorValuesStr.length];
        for (int i = 0; i < colorValuesStr.length; i++) {
            // Integer.decode accepts a leading "#", so "#FF0000" becomes 0xFF0000. A malformed
            // entry throws NumberFormatException while the view is being built.
            colorValues[i] = Integer.decode(colorValuesStr[i]);
        }
        listView = v.findViewById(R.id.lstEvent);
        final ColorAdapter colorAdapter = new ColorAdapter();
        listView.setAdapter(colorAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the index is stored. notifyDataSetChanged re-runs getView for visible rows,
                // so the old row goes back to white and the new one turns grey.
                colorAdapter.selectedPosition = position;
                colorAdapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * getItem returns the boxed colorValues entry at the selected index. A row must be selected
     * first, by a click or setColor, because the index starts at -1.
     */
    public int getColor() {
        return (int) listView.getItemAtPosition(((ColorAdapter) listView.getAdapter()).selectedPosition);
    }

    /**
     * Reads the name at the same index as getColor, relying on the parallel arrays.
     */
    public String getSelColorName() {
        String[] colorNames = context.getResources().getStringArray(R.array.eventColor);
        return colorNames[((ColorAdapter) listView.getAdapter()).selectedPosition];
    }


    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The state must be the Bundle built by onSaveInstanceState. The superclass state is
        // unwrapped before the colour is reselected.
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable(SUPERSTATE));
        setColor(bundle.getInt(COLOR));
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(SUPERSTATE, super.onSaveInstanceState());
        // Stores the colour value rather than the index, so restoring goes through setColor's
        // search.
        bundle.putInt(COLOR, getColor());
        return bundle;
    }

    /**
     * Searches linearly for the first match. A colour that is not in the list selects index 0.
     */
    public void setColor(int color) {
        int selectedIndex = 0;
        for (int i = 0; i < colorValues.length; i++) {
            if (colorValues[i] == color) {
                selectedIndex = i;
                break;
            }
        }
        // performItemClick triggers the listener set in initializeUILayout, which updates
        // selectedPosition and redraws. The row passed in is newly built rather than taken from
        // the screen.
        listView.performItemClick(listView.getAdapter().getView(selectedIndex, null, null), selectedIndex, listView.getAdapter().getItemId(selectedIndex));
        // Scrolls so the chosen row is visible.
        listView.setSelection(selectedIndex);
    }

    /**
     * One row per colorValues entry. Each item is the colour value and each id is the position.
     */
    class ColorAdapter extends BaseAdapter {

        String[] colorNames;
        /**
         * -1 means no selection, so no row is drawn as selected.
         */
        int selectedPosition = -1;

        public ColorAdapter() {
            this.colorNames = context.getResources().getStringArray(R.array.eventColor);
        }

        @Override
        public int getCount() {
            return colorValues.length;
        }

        @Override
        public Object getItem(int position) {
            return colorValues[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;
            View vi = convertView;

            if (convertView == null) {

                vi = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_color, parent, false);
                holder = new ViewHolder();
                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }

            // Looked up on every call, so a recycled row whose holder fields are empty still gets
            // filled.
            holder.colorText = vi.findViewById(R.id.txtColor);
            holder.colorCircle = vi.findViewById(R.id.imgCircle);
            holder.colorText.setText(colorNames[position]);


            // The circle's background must be a GradientDrawable, or the cast throws. The outline
            // always uses the row's colour. Only the selected row gets a coloured fill and a light
            // grey row background. Every other row stays white inside and out.
            GradientDrawable gradientDrawable = (GradientDrawable) holder.colorCircle.getBackground();
            gradientDrawable.setStroke(20, Color.parseColor(context.getResources().getStringArray(R.array.eventColorValue)[position]));
            int backgroundColor;
            if (selectedPosition == position) {
                gradientDrawable.setColor(Color.parseColor(context.getResources().getStringArray(R.array.eventColorValue)[position]));
                backgroundColor = Color.LTGRAY;
            } else {
                gradientDrawable.setColor(Color.WHITE);
                backgroundColor = Color.WHITE;
            }
            vi.setBackgroundColor(backgroundColor);

            return vi;
        }

        class ViewHolder {
            TextView colorText;
            ImageView colorCircle;
        }
    }
}
