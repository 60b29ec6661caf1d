/*
 * Three NumberPicker wheels sit in a horizontal row, and hourOfDay keeps the 24-hour value beside
 * them. A change on any wheel recomputes hourOfDay through hourFromWheels and reports it, with the
 * minute, to the listener. setCurrentHour and setIs24HourView go the other way and write hourOfDay
 * onto the wheels through showHour. In the 12-hour view the hour wheel runs from 1 to 12, and the
 * AM/PM wheel holds 0 for AM and 1 for PM.
 */
package com.talletia.mifavor.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;

/**
 * Time picker of hour and minute wheels, with an AM/PM wheel in the 12-hour view.
 */
public class TimePickerZTE extends LinearLayout {

    public interface OnTimeChangedListener {
        void onTimeChanged(TimePickerZTE view, int hourOfDay, int minute);
    }

    public final NumberPicker hourPicker;
    public final NumberPicker minutePicker;
    public final NumberPicker amPmPicker;
    public boolean is24HourView;
    public int hourOfDay;
    public OnTimeChangedListener onTimeChangedListener;

    public TimePickerZTE(Context context) {
        this(context, null);
    }

    public TimePickerZTE(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        hourPicker = new NumberPicker(context);
        minutePicker = new NumberPicker(context);
        amPmPicker = new NumberPicker(context);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        amPmPicker.setMinValue(0);
        amPmPicker.setMaxValue(1);
        // Index 0 shows the locale's AM string and index 1 its PM string, which matches the 0/1
        // values that hourFromWheels and showHour use.
        amPmPicker.setDisplayedValues(new DateFormatSymbols().getAmPmStrings());
        addView(hourPicker);
        addView(minutePicker);
        addView(amPmPicker);
        // A single listener serves all three wheels, because any of them can change the hour or
        // the minute that is reported.
        NumberPicker.OnValueChangeListener changed = (picker, oldVal, newVal) -> {
            hourOfDay = hourFromWheels();
            if (onTimeChangedListener != null) {
                onTimeChangedListener.onTimeChanged(this, hourOfDay, minutePicker.getValue());
            }
        };
        hourPicker.setOnValueChangedListener(changed);
        minutePicker.setOnValueChangedListener(changed);
        amPmPicker.setOnValueChangedListener(changed);
        // The picker starts in the 12-hour view, and since hourOfDay is still 0 here, the wheels
        // show 12 with AM.
        setIs24HourView(false);
    }

    public final int hourFromWheels() {
        if (is24HourView) {
            return hourPicker.getValue();
        }
        // A 12 on the wheel counts as 0, so 12 AM gives 0 and 12 PM gives 12; for example, 7 with
        // PM gives 7 + 12 = 19.
        return hourPicker.getValue() % 12 + (amPmPicker.getValue() == 1 ? 12 : 0);
    }

    public final void showHour() {
        if (is24HourView) {
            hourPicker.setValue(hourOfDay);
        } else {
            // Hours 0 and 12 both show as 12; hour 19 shows as 7 with PM.
            hourPicker.setValue(hourOfDay % 12 == 0 ? 12 : hourOfDay % 12);
            amPmPicker.setValue(hourOfDay >= 12 ? 1 : 0);
        }
    }

    /**
     * The range is set before showHour so that the value written fits in it; passing null fails
     * when it is unboxed.
     */
    public void setIs24HourView(Boolean is24Hour) {
        is24HourView = is24Hour;
        hourPicker.setMinValue(is24Hour ? 0 : 1);
        hourPicker.setMaxValue(is24Hour ? 23 : 12);
        amPmPicker.setVisibility(is24Hour ? GONE : VISIBLE);
        showHour();
    }

    public boolean is24HourView() {
        return is24HourView;
    }

    /**
     * hourOfDay is taken as given and shown on the wheels, and this method does not notify the
     * listener itself.
     */
    public void setCurrentHour(Integer currentHour) {
        hourOfDay = currentHour;
        showHour();
    }

    public Integer getCurrentHour() {
        return hourOfDay;
    }

    /**
     * The minute is kept only by minutePicker, with no field of its own.
     */
    public void setCurrentMinute(Integer currentMinute) {
        minutePicker.setValue(currentMinute);
    }

    public Integer getCurrentMinute() {
        return minutePicker.getValue();
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        onTimeChangedListener = listener;
    }

    /**
     * Commits what was typed into a wheel (by taking its focus) and checks that the wheels hold a
     * time of day.
     */
    public boolean validateInput() {
        clearFocus();
        hourOfDay = hourFromWheels();
        return hourOfDay >= 0 && hourOfDay < 24 && getCurrentMinute() >= 0 && getCurrentMinute() < 60;
    }

    /**
     * This returns the picker itself, because the wheels are its direct children.
     */
    public LinearLayout getTimePickerContainer() {
        return this;
    }

    public void setColor(int color) {
        hourPicker.setTextColor(color);
        minutePicker.setTextColor(color);
        amPmPicker.setTextColor(color);
    }

    /**
     * Each component runs from 0 to 255, and Color.rgb packs them as an opaque colour.
     */
    public void setColor(int red, int green, int blue) {
        setColor(Color.rgb(red, green, blue));
    }
}
