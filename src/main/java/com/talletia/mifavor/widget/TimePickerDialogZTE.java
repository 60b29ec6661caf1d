package com.talletia.mifavor.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.talletia.extres.R;

public class TimePickerDialogZTE extends AlertDialog implements DialogInterface.OnClickListener,
		TimePickerZTE.OnTimeChangedListener {

	public final TimePickerZTE timePicker;
	public final OnTimeSetListener timeSetListener;

	public final int initialHour;
	public final int initialMinute;
	public final boolean is24Hour;

	/**
	 * The callback interface used to indicate the user is done filling in the time (they clicked on
	 * the positive button).
	 */
	public interface OnTimeSetListener {

		/**
		 * @param view The view associated with this listener.
		 * @param hourOfDay The hour that was set.
		 * @param minute The minute that was set.
		 */
		void onTimeSet(TimePickerZTE view, int hourOfDay, int minute);
	}

	/**
	 * Ignores both arguments and always returns the same style, so every constructor gets one
	 * theme.
	 */
	public static int resolveDialogTheme(Context context, int resId) {
		return R.style.Theme_ZTE_Light_Dialog;
	}

	/**
	 * @param context Parent.
	 * @param callBack How parent is notified.
	 * @param hourOfDay The initial hour.
	 * @param minute The initial minute.
	 * @param is24HourView Whether this is a 24 hour view, or AM/PM.
	 */
	public TimePickerDialogZTE(Context context, OnTimeSetListener callBack,
		int hourOfDay, int minute, boolean is24HourView) {
		this(context, 0, callBack, hourOfDay, minute, is24HourView);
	}

	/**
	 * @param context Parent.
	 * @param theme Unused; the dialog always uses the ZTE light dialog theme.
	 * @param callBack How parent is notified.
	 * @param hourOfDay The initial hour.
	 * @param minute The initial minute.
	 * @param is24HourView Whether this is a 24 hour view, or AM/PM.
	 */
	public TimePickerDialogZTE(Context context, int theme, OnTimeSetListener callBack,
		int hourOfDay, int minute, boolean is24HourView) {
		super(context, resolveDialogTheme(context, theme));
		timeSetListener = callBack;
		initialHour = hourOfDay;
		initialMinute = minute;
		is24Hour = is24HourView;
		
		final Context themeContext = getContext();
		final LayoutInflater inflater = LayoutInflater.from(themeContext);
		final View view = inflater.inflate(R.layout.time_picker_dialog_zte, null);

		setTitle(R.string.time_picker_dialog_title);
		setView(view);
		setButton(BUTTON_POSITIVE, themeContext.getString(android.R.string.ok),
			this);
		setButton(BUTTON_NEGATIVE, themeContext.getString(android.R.string.cancel),
			this);
		setButtonPanelLayoutHint(1);

		timePicker = (TimePickerZTE) view.findViewById(R.id.timePicker);
		timePicker.setIs24HourView(is24HourView);
		timePicker.setCurrentHour(Integer.valueOf(hourOfDay));
		timePicker.setCurrentMinute(Integer.valueOf(minute));
		timePicker.setOnTimeChangedListener(this);
		// Must run after timePicker is assigned, because the padding is applied to the picker's
		// container.
		onConfigurationChanged();
	}

	/**
	 * With a listener set, positive reports the picker's current time and negative cancels the
	 * dialog.
	 */
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case BUTTON_POSITIVE:
				if (timeSetListener != null) {
					// Clear focus so the focused view can update the UI
					timePicker.clearFocus();
					timeSetListener.onTimeSet(timePicker, timePicker.getCurrentHour(),
						timePicker.getCurrentMinute());
				}
				break;
			case BUTTON_NEGATIVE:
				cancel();
				break;
		}
	}

	/**
	 * Moves the picker only; the initial fields keep the values passed to the constructor.
	 */
	public void updateTime(int hourOfDay, int minuteOfHour) {
		timePicker.setCurrentHour(Integer.valueOf(hourOfDay));
		timePicker.setCurrentMinute(Integer.valueOf(minuteOfHour));
	}

	/**
	 * Intentionally empty; the time is only read when the positive button is pressed.
	 */
	public void onTimeChanged(TimePickerZTE view, int hourOfDay, int minute) {
	}

	/**
	 * Replaces the positive button's click listener once the button exists, so the dialog stays
	 * open while validateInput() fails.
	 */
	@Override
	public void show() {
		super.show();

		// Accept the time and close the dialog only when the picker's input is valid.
        getButton(BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                if (timePicker.validateInput()) {
                    if (timeSetListener != null) {
                        // Clear focus so the focused view can update the UI
                        timePicker.clearFocus();
                        timeSetListener.onTimeSet(timePicker, timePicker.getCurrentHour(),
                                timePicker.getCurrentMinute());
                    }
                    dismiss();
                }
            }
        });
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// A bundle without these keys yields 0 for hour and minute and false for the 24-hour flag.
		final int hour = savedInstanceState.getInt(KEY_HOUR);
		final int minute = savedInstanceState.getInt(KEY_MINUTE);
		// Restores the 12/24-hour mode before the hour and minute, in the same order as the
		// constructor.
		timePicker.setIs24HourView(savedInstanceState.getBoolean(KEY_IS24HOUR));
		timePicker.setCurrentHour(Integer.valueOf(hour));
		timePicker.setCurrentMinute(Integer.valueOf(minute));
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle state = super.onSaveInstanceState();
		state.putInt(KEY_HOUR, timePicker.getCurrentHour());
		state.putInt(KEY_MINUTE, timePicker.getCurrentMinute());
		state.putBoolean(KEY_IS24HOUR, timePicker.is24HourView());
		return state;
	}

	/**
	 * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; both must use the same
	 * names.
	 */
	public static final String KEY_HOUR = "hour";
	public static final String KEY_MINUTE = "minute";
	public static final String KEY_IS24HOUR = "is24hour";

	public void onConfigurationChanged(){
		// Landscape gets no vertical padding; portrait gets the mfvc_ic_txt_padding dimension on
		// top and bottom.
		if(!Utils.isScreenOriatationPortrait(getContext())){
			setTimePickerLayoutPadding(0);
		}else{
			setTimePickerLayoutPadding(getContext().getResources().getDimensionPixelSize(R.dimen.mfvc_ic_txt_padding));
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		// Registered only while started; onStop unregisters the same receiver, so the two calls
		// must stay paired.
		getContext().registerReceiver(configurationReceiver, filter);
	}

	@Override
	public void onStop() {
		super.onStop();
		getContext().unregisterReceiver(configurationReceiver);
	}
	
	public BroadcastReceiver configurationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
				onConfigurationChanged();
			}
		}
	};

	public void setTimePickerLayoutPadding(int nPadding){
		
		LinearLayout Container = timePicker.getTimePickerContainer();
		// Only top and bottom change; the left and right padding are kept as they are.
		Container.setPadding(Container.getPaddingLeft(),nPadding, Container.getPaddingRight(), nPadding);
	}
	
	/**
	 * Sets a color for the included time picker.
	 *
	 * @param color The new color to use.
	 */
	public void setColor(int color) {
		timePicker.setColor(color);
	}

	/**
	 * Sets the red, green and blue components of the color used in the included time picker.
	 *
	 * @param red The amount of red.
	 * @param green The amount of green.
	 * @param blue The amount of blue.
	 */
	public void setColor(int red, int green, int blue) {
		timePicker.setColor(red, green, blue);
	}
	
	/**
	 * Get TimePickerZTE in this dialog.
	 * @return the time picker shown by this dialog
	 */
	public TimePickerZTE getTimePicker(){
		return timePicker;
	}
}
