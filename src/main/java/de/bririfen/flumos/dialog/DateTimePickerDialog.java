/*
 * MessageDialog whose content frame holds either a DatePicker or a TimePicker, both started from
 * the given date. Each change in the picker is written into a Calendar, and getTimeInSeconds reads
 * that Calendar as epoch seconds. Date mode changes only year, month and day, and time mode
 * changes only hour and minute. Every other field keeps the value of the starting date.
 */
package de.bririfen.flumos.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;

import java.util.Calendar;
import java.util.Date;

/**
 * Shows a DatePicker or TimePicker.
 */
public class DateTimePickerDialog extends MessageDialog implements
		OnDateChangedListener, OnTimeChangedListener {

	/**
	 * Uses the default time zone and locale.
	 */
	private Calendar calendar = Calendar.getInstance();
	private final boolean isDate;
	private Date date;

	public DateTimePickerDialog(Context context, boolean isDate, Date date) {
		super(context);
		this.isDate = isDate;
		// Must not be null by the time onCreate passes it to Calendar.setTime.
		this.date = date;
	}
	
	public int getTimeInSeconds() {
		// Divides the milliseconds by 1000, dropping the remainder, then casts to int; only values
		// up to Integer.MAX_VALUE seconds fit.
		return (int) (calendar.getTimeInMillis() / 1000L); 
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// contentFrame is assigned in super.onCreate, so that call must come first. This clears
		// anything the parent put there, such as a checkbox list.
		contentFrame.removeAllViews();
		calendar.setTime(date);

		View dateTimePicker = isDate ? new DatePicker(getContext())
				: new TimePicker(getContext());

		if (isDate) {
			DatePicker datePicker = (DatePicker) dateTimePicker;
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			// The month is 0-based, as in Calendar. init also registers this class as the change
			// listener.
			datePicker.init(year, month, day, this);
		} else {
			TimePicker timePicker = (TimePicker) dateTimePicker;
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			timePicker.setCurrentHour(hour);
			timePicker.setCurrentMinute(minute);
			timePicker.setIs24HourView(true);
			timePicker.setOnTimeChangedListener(this);
		}

		contentFrame.addView(dateTimePicker);
		contentFrame.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// This three-argument set leaves the hour, minute, second and millisecond fields
		// untouched.
		calendar.set(year, monthOfYear, dayOfMonth);
	}

	@Override
	public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
		// Seconds and milliseconds keep the starting date's values.
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
	}

}
