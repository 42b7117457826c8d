/*
 * Lets the user build a recurrence rule of semicolon-separated KEY=value parts and hands it back
 * to the fragment that opened it. setUpView finds the widgets and fills them from the arguments.
 * The start time under "selDt" sets the monthly choices, the default end date and the default
 * weekday tick. An earlier rule under "selOption" is parsed back into the form. The end date lives
 * only as "MMM dd, yyyy" text in onDateText, written at setup and by OnDateChange after
 * DateDialogFragment returns a pick; the done menu item reads the form, builds the rule, passes it
 * to the target fragment's OncustomRecurrenceSetListener and pops the back stack.
 */
package com.zalterex.calendar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CustomEventRecurrenceFragment extends Fragment implements DateDialogFragment.onDateChangeListener{

    EditText repeatEveryEdit,afterCountEdit;
    CheckBox sundayBox,mondayBox,tuesdayBox, wednesdayBox,thursdayBox,fridayBox,saturdayBox;
    RadioButton onRadio,afterRadio;
    TextView onDateText;
    Spinner repeatOptionsSpinner,monthlySpinner;
    LinearLayout weekDaysLayout;
    /**
     * Start time of the event, taken from the "selDt" argument; the monthly part of the rule is
     * worked out from this value, not from anything edited on this screen.
     */
    long selectedTimeMillis;

    View rootView;
    /**
     * recurrenceRule is rebuilt from scratch on each done press, starting again from its FREQ
     * part.
     */
    String weekStartCode="SU",fragmentTag = CustomEventRecurrenceFragment.class.getName(),recurrenceRule="";

    /**
     * The listener, a fragment, is kept as this fragment's target, so the fragment manager holds
     * it only while both live and gives the recreated one after a recreation.
     */
    public static CustomEventRecurrenceFragment newInstance(OncustomRecurrenceSetListener listener) {
        CustomEventRecurrenceFragment crf = new CustomEventRecurrenceFragment();
        crf.setTargetFragment((Fragment) listener, 0);
        return crf;
    }

    /**
     * Must run on the freshly inflated root, since the listeners and onOptionsItemSelected use the
     * fields it assigns. Pre-filling happens before the radio listeners are attached, so its
     * setChecked calls trigger no cross-unchecking, and each branch sets all three radio buttons
     * itself.
     */
    private void setUpView(View root){

        //Layouts
        final LinearLayout repeatsOnWeeksLayout = root.findViewById(R.id.llRepeatsOnWeeks);
        final LinearLayout monthlyLayout = root.findViewById(R.id.llMonthly);


        //Edit Text
        repeatEveryEdit = root.findViewById(R.id.edtRepeatEvery);
        afterCountEdit = root.findViewById(R.id.edtAfter);

        //Checkboxes
        sundayBox= root.findViewById(R.id.txtSun);
        mondayBox= root.findViewById(R.id.txtMon);
        thursdayBox= root.findViewById(R.id.txtThu);
        tuesdayBox= root.findViewById(R.id.txtTue);
        wednesdayBox= root.findViewById(R.id.txtWed);
        fridayBox= root.findViewById(R.id.txtFri);
        saturdayBox= root.findViewById(R.id.txtSat);

        //Texts
        onDateText = root.findViewById(R.id.txtOnDate);

        //Spinners
        repeatOptionsSpinner=  root.findViewById(R.id.spnRepeatOptions);
        monthlySpinner=  root.findViewById(R.id.spnMonthly);


        //Radio Buttons
        weekDaysLayout =  root.findViewById(R.id.rdgDays);
        RadioButton neverRadio =root.findViewById(R.id.rdbNever);
         onRadio = root.findViewById(R.id.rdbOn);
         afterRadio =root.findViewById(R.id.rdbAfter);

        //Spinner default values
        repeatOptionsSpinner.setSelection(1);

        Calendar calendar = Calendar.getInstance();
        selectedTimeMillis=calendar.getTimeInMillis();

         // Without arguments the monthly spinner gets no choices and onDateText stays empty, so
         // only the current time in selectedTimeMillis is set.
         if(getArguments()!=null){
            selectedTimeMillis = getArguments().getLong("selDt");
            calendar.setTimeInMillis(selectedTimeMillis);

             String[] monthlyChoices;

            String monthlyChoice1 = "Monthly On day "+calendar.get(Calendar.DAY_OF_MONTH);
            String monthlyChoice2="";
            // DAY_OF_WEEK_IN_MONTH counts which occurrence of its weekday the date is: days 1 to 7
            // give 1 and days 8 to 14 give 2, so day 15 gives 3, and days 29 to 31 give 5, shown
            // as "last". The weekday name is in English, as in the rule writer, which takes its
            // first two letters.
            switch (calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH)){
                case 1:
                    monthlyChoice2="Monthly On first "+calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US);
                    break;
                case 2:
                    monthlyChoice2="Monthly On second "+calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US);
                    break;
                case 3:
                    monthlyChoice2="Monthly On third "+calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US);
                    break;
                case 4:
                    monthlyChoice2="Monthly On fourth "+calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US);
                    break;
                case 5:
                    monthlyChoice2="Monthly On last "+calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US);
                    break;
                default:
                    monthlyChoice2="Monthly On  "+calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US);
                    break;
            }

            // Order matters: position 0 becomes BYMONTHDAY and position 1 becomes BYDAY in
            // onOptionsItemSelected, and the pre-fill below selects by the same positions.
            monthlyChoices = new String[]{monthlyChoice1,monthlyChoice2};
            monthlySpinner.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, monthlyChoices));
            // Uses the default locale; the same pattern parses this text back in the date click
            // handler and in onOptionsItemSelected, so all three patterns must stay alike.
            DateFormat df = new SimpleDateFormat("MMM dd, yyyy");

            //set default date as 1 month from selected time
            calendar.add(Calendar.MONTH,1);
            onDateText.setText(df.format(calendar.getTimeInMillis()));

            //undo adding one month after attempt to setting default date
            calendar.add(Calendar.MONTH,-1);

            //setting default RRULE data to add week days;
            String recurrenceRuleString=getArguments().getString("selOption");
            if(recurrenceRuleString!=null && !recurrenceRuleString.equals("")){
                HashMap<String, String> hashMap = new HashMap<String, String>();
                // Splits the rule into key/value pairs. For example,
                // "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE" maps FREQ to WEEKLY, INTERVAL to 2 and
                // BYDAY to MO,WE. A repeated key keeps its last value, and String.split drops the
                // empty piece after a trailing ';'. The limit -1 keeps an empty value, such as
                // the "BYDAY=" of a weekly rule saved with no day ticked, as "".
                String ruleArray[]=recurrenceRuleString.split(";");
                // A piece with no '=' gives a one-element array from split, so reading index 1
                // throws ArrayIndexOutOfBoundsException.
                for(int i=0;i<ruleArray.length;i++){
                    hashMap.put(ruleArray[i].split("=", -1)[0],ruleArray[i].split("=", -1)[1]);
                }

                if(hashMap.containsKey("UNTIL")){
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
                    // parse stops after the day digits when a non-digit follows, so a time part
                    // such as "T120000Z" is ignored; an unparsable value is only logged and leaves
                    // the radio buttons and date text as they were.
                    try {
                        Date endDate = dateFormat.parse(hashMap.get("UNTIL"));
                        // calendar keeps the selected date, so the weekday fallback further down
                        // checks the start's weekday, not the UNTIL date's.

                        onRadio.setChecked(true);
                        afterRadio.setChecked(false);
                        neverRadio.setChecked(false);

                        onDateText.setText(df.format(endDate));

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                }


                // Checked after UNTIL, so a rule holding both ends up with After selected and the
                // date text still showing the UNTIL date.
                if(hashMap.containsKey("COUNT")){

                    afterRadio.setChecked(true);
                    onRadio.setChecked(false);
                    neverRadio.setChecked(false);

                    afterCountEdit.setText(hashMap.get("COUNT"));
                }

                if(hashMap.containsKey("INTERVAL") && !hashMap.get("INTERVAL").isEmpty()){
                    // Parsing and then formatting again turns a value like "02" into "2". A
                    // non-numeric value throws NumberFormatException; an empty one, saved from
                    // an empty box, leaves the box at its default.
                    int interval=Integer.parseInt(hashMap.get("INTERVAL"));
                    repeatEveryEdit.setText(String.valueOf(interval));
                }

                if(hashMap.containsKey("FREQ")){

                   String freqVal = hashMap.get("FREQ");
                   String [] freqArray = getResources().getStringArray(R.array.repeatOptionValue);

                   List<String> temp = Arrays.asList(freqArray);

                   // List.contains is case-sensitive, so a FREQ spelled differently from the array
                   // keeps the weekly default, while the MONTHLY test below ignores case.
                   if (temp.contains(freqVal)) {
                           int index = temp.indexOf(freqVal);
                           repeatOptionsSpinner.setSelection(index);
                   }

                    // Only which of BYDAY and BYMONTHDAY is present decides the choice; their
                    // values are not read, because both choices were already built from the start
                    // date.
                    if (freqVal.equalsIgnoreCase("MONTHLY")){
                        if(hashMap.containsKey("BYDAY")){
                            monthlySpinner.setSelection(1);
                        } else if(hashMap.containsKey("BYMONTHDAY")){
                            monthlySpinner.setSelection(0);
                        }
                    }

                }


                // A monthly BYDAY such as "3WE" matches none of the two-letter codes, so it ticks
                // no box; an empty BYDAY gives one empty code and likewise ticks nothing.
                if(hashMap.containsKey("BYDAY")){
                    String byDayValues = hashMap.get("BYDAY");
                    String dayValueArray[];

                    if (byDayValues.contains(",")) {
                        dayValueArray = byDayValues.split(",");
                    } else{
                        dayValueArray=new String[]{byDayValues};
                    }

                    for (int i = 0;i<dayValueArray.length;i++){
                        if( dayValueArray[i].equalsIgnoreCase("SU")){
                            sundayBox.setChecked(true);

                        }else if(dayValueArray[i].equalsIgnoreCase("MO")){
                            mondayBox.setChecked(true);

                        }else if(dayValueArray[i].equalsIgnoreCase("TU")){
                            tuesdayBox.setChecked(true);

                        }else if(dayValueArray[i].equalsIgnoreCase("WE")){
                            wednesdayBox.setChecked(true);

                        }else if(dayValueArray[i].equalsIgnoreCase("TH")){
                            thursdayBox.setChecked(true);
                        }else if(dayValueArray[i].equalsIgnoreCase("FR")){
                            fridayBox.setChecked(true);
                        }else if(dayValueArray[i].equalsIgnoreCase("SA")){
                            saturdayBox.setChecked(true);
                        }

                    }

                }else{
                    // Calendar numbers weekdays from 1 (Sunday) to 7 (Saturday), so this ticks the
                    // box of the start's weekday as the default weekly day.
                    switch(calendar.get(Calendar.DAY_OF_WEEK)){
                        case 1:
                            sundayBox.setChecked(true);
                            break;
                        case 2:
                            mondayBox.setChecked(true);
                            break;
                        case 3:
                            tuesdayBox.setChecked(true);
                            break;
                        case 4:
                            wednesdayBox.setChecked(true);
                            break;
                        case 5:
                            thursdayBox.setChecked(true);
                            break;
                        case 6:
                            fridayBox.setChecked(true);
                            break;
                        case 7:
                            saturdayBox.setChecked(true);
                            break;
                    }
                }


            } else{
                // Same default as above, used when no earlier rule was passed.
                switch(calendar.get(Calendar.DAY_OF_WEEK)){
                    case 1:
                        sundayBox.setChecked(true);
                        break;
                    case 2:
                        mondayBox.setChecked(true);
                        break;
                    case 3:
                        tuesdayBox.setChecked(true);
                        break;
                    case 4:
                        wednesdayBox.setChecked(true);
                        break;
                    case 5:
                        thursdayBox.setChecked(true);
                        break;
                    case 6:
                        fridayBox.setChecked(true);
                        break;
                    case 7:
                        saturdayBox.setChecked(true);
                        break;
                }
            }
         }

        //Setting listeners to Radio button
        neverRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The three buttons are kept exclusive by hand, each listener unchecking the other
                // two. setChecked notifies only on an actual change, so re-checking the clicked
                // button is silent and the unchecked ones call back with false and stop at this
                // test.
                if(isChecked){
                    neverRadio.setChecked(true);
                    afterRadio.setChecked(false);
                    onRadio.setChecked(false);

                }
            }
        });


        // Same exclusion as for Never; the count in afterCountEdit goes into the rule only while
        // this button is checked.
        afterRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked){
                    afterRadio.setChecked(true);
                    neverRadio.setChecked(false);
                    onRadio.setChecked(false);
                }
            }
        });

        // Same exclusion; while this button is checked, the date text becomes the UNTIL part.
        onRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    onRadio.setChecked(true);

                    afterRadio.setChecked(false);
                    neverRadio.setChecked(false);
                }
            }
        });

        //Set listener for date change
        onDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // The dialog reports back through OnDateChange. The current text seeds the
                    // picker; if it cannot be parsed, as when it was never set, the exception is
                    // logged and no dialog opens.
                    DateDialogFragment dateDialog = DateDialogFragment.newInstance(CustomEventRecurrenceFragment.this);
                    Bundle dateBundle = new Bundle();
                    dateBundle.putLong("selDate", new SimpleDateFormat("MMM dd, yyyy").parse(onDateText.getText().toString()).getTime());
                    dateDialog.setArguments(dateBundle);
                    dateDialog.show(getFragmentManager(), dateDialog.getClass().getName());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        //set listeners for Spinner
        repeatOptionsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                //first and last options hide both sections
                if (position == 0 || parent.getAdapter().getCount()-1==position) {
                    repeatsOnWeeksLayout.setVisibility(View.GONE);
                    monthlyLayout.setVisibility(View.GONE);
                } else if (position == 1) {
                    repeatsOnWeeksLayout.setVisibility(View.VISIBLE);
                    monthlyLayout.setVisibility(View.GONE);
                } else if (position == 2) {
                    repeatsOnWeeksLayout.setVisibility(View.GONE);
                    monthlyLayout.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    @Override
    public void OnDateChange(long newTime, String weekStart) {

        DateFormat simpleDateFormat = new SimpleDateFormat("MMM dd, yyyy");
        onDateText.setText(simpleDateFormat.format(newTime));
        weekStartCode = weekStart;

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.custom_recurrence, menu);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Paired with onDestroyView, which hides the action bar and up button again. Here rather
        // than in onCreate: after a recreation onCreate runs before the activity has them.
        MainActivity.hideActionBarAndDrawer(getActivity());
        MainActivity.mActionBar.show();
        MainActivity.showUpButton(true);
        rootView = inflater.inflate(R.layout.fragment_custom_reccurence, container, false);
        getActivity().setTitle("Custom Recurrence");
        setHasOptionsMenu(true);
        setUpView(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MainActivity.mActionBar.hide();
        MainActivity.showUpButton(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so no item is passed on to other handlers; only action_done
        // does anything here.
        super.onOptionsItemSelected(item);

        if(item.getItemId() == R.id.action_done){
            // The spinner position indexes repeatOptionValue, so the spinner's entries and that
            // array must list the same choices in the same order. Each part ends with ';': a
            // repeat-every of 2 with After 5 gives FREQ=<value>;INTERVAL=2;COUNT=5; plus any
            // weekday or monthly part. Both boxes are copied as typed after trimming, so an empty
            // box gives an empty value.
            recurrenceRule="FREQ="+getResources().getStringArray(R.array.repeatOptionValue)[repeatOptionsSpinner.getSelectedItemPosition()]+";";
            recurrenceRule+="INTERVAL="+repeatEveryEdit.getText().toString().trim()+";";

            if(onRadio.isChecked()) {
                DateFormat simpleDateFormat = new SimpleDateFormat("MMM dd, yyyy");  //use this date
                DateFormat endDateFormat = new SimpleDateFormat("yyyyMMdd");         //use this in recurrence rule
                try {
                    // A date text that cannot be parsed is logged and the rule goes on without an
                    // UNTIL part, as with Never.
                    String endDate = endDateFormat.format(simpleDateFormat.parse(onDateText.getText().toString()));
                    recurrenceRule+="UNTIL="+endDate+";";
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }else if(afterRadio.isChecked()) {
                recurrenceRule+="COUNT="+afterCountEdit.getText().toString().trim()+";";
            }
            /**
             * Adding RRULE for respective fequency
             */
            String weekDayCodes = "";
            // Codes come from the boxes' tags in Sunday-to-Saturday order, joined by commas: with
            // Monday and Friday ticked and tags m and f, the part is BYDAY=m,f;. The empty test
            // keeps a comma from leading the list.
            if (repeatOptionsSpinner.getSelectedItemPosition() == 1) {
                //If selected option is weekly
                    recurrenceRule+="BYDAY=";
                    if (sundayBox.isChecked()) {
                        weekDayCodes = weekDayCodes + sundayBox.getTag();
                    }

                    if (mondayBox.isChecked()) {
                        weekDayCodes = weekDayCodes.equalsIgnoreCase("") ? weekDayCodes + mondayBox.getTag() : weekDayCodes + "," + mondayBox.getTag();
                    }

                     if (tuesdayBox.isChecked()) {
                        weekDayCodes = weekDayCodes.equalsIgnoreCase("") ? weekDayCodes + tuesdayBox.getTag() : weekDayCodes + "," + tuesdayBox.getTag();

                     }

                    if (wednesdayBox.isChecked()) {
                        weekDayCodes = weekDayCodes.equalsIgnoreCase("") ? weekDayCodes + wednesdayBox.getTag() : weekDayCodes + "," + wednesdayBox.getTag();
                    }

                    if (thursdayBox.isChecked()) {
                        weekDayCodes = weekDayCodes.equalsIgnoreCase("") ? weekDayCodes + thursdayBox.getTag() : weekDayCodes + "," + thursdayBox.getTag();
                    }

                    if (fridayBox.isChecked()) {
                        weekDayCodes = weekDayCodes.equalsIgnoreCase("") ? weekDayCodes + fridayBox.getTag() : weekDayCodes + "," + fridayBox.getTag();
                    }

                    if (saturdayBox.isChecked()) {
                        weekDayCodes = weekDayCodes.equalsIgnoreCase("") ? weekDayCodes + saturdayBox.getTag() : weekDayCodes + "," + saturdayBox.getTag();
                    }

                recurrenceRule=recurrenceRule+weekDayCodes+";";

            }else if(repeatOptionsSpinner.getSelectedItemPosition() == 2){

                //if selected option is monthly
                Calendar calendar = Calendar.getInstance();
                // The start time, not the date in onDateText, sets this part: a start on day 15
                // gives BYMONTHDAY=15; for choice 0.
                calendar.setTimeInMillis(selectedTimeMillis);


                if (monthlySpinner.getSelectedItemPosition() == 0) {
                    //If selected option is date of month
                    recurrenceRule+="BYMONTHDAY="+calendar.get(Calendar.DAY_OF_MONTH)+";";

                } else if (monthlySpinner.getSelectedItemPosition() == 1) {

                    //a fifth occurrence becomes -1, i.e. the last one
                    int dayOfWeekInMonth =calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH);
                    if(dayOfWeekInMonth>4)
                        dayOfWeekInMonth = 4-dayOfWeekInMonth;

                    // A start on the third Wednesday gives dayOfWeekInMonth 3 and the first two
                    // letters of the English name, so BYDAY=3WE; a start on a fifth occurrence
                    // gets the -1 prefix.
                    recurrenceRule+="BYDAY="+dayOfWeekInMonth+ calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US).
                            substring(0, 2).toUpperCase()+";";

                }

            }

            // The target is read at call time, so after a recreation it is the recreated fragment;
            // with no target the rule is not delivered, but the screen still closes.
            OncustomRecurrenceSetListener recurrenceSetListener = (OncustomRecurrenceSetListener) getTargetFragment();
            if (recurrenceSetListener != null) {
                recurrenceSetListener.OncustomRecurrenceSet(recurrenceRule);
            }
            // Closes this screen at once by popping the back stack, after the listener already has
            // the rule.
            getFragmentManager().popBackStackImmediate();

        }

        return true;
    }

    /**
     * Must be implemented by the Fragment given to newInstance, which casts the listener to
     * Fragment.
     */
    interface OncustomRecurrenceSetListener{
        public void OncustomRecurrenceSet(String newRecurrenceRule);
    }
}
