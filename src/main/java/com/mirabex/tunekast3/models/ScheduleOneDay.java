package com.mirabex.tunekast3.models;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The shows of one day of the week. */
public class ScheduleOneDay implements Serializable {
	private static final long serialVersionUID = 4483927066617103482L;

	/** Day names in the order of the schedule screen's day tabs: Monday is 0, Sunday is 6. */
	private static final String[] DAY_NAMES = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};

	private String day;
	private List<ScheduleItem> scheduleItems = new ArrayList<ScheduleItem>();

	public void setDay(String day) {
		this.day = day;
	}

	/**
	 * The index of the day (0 for Monday ... 6 for Sunday). The service's day_of_week is a day name
	 * ("Monday", "mon") or a number: 1 to 7 from Monday, with 0 or 7 for Sunday. Unknown: 0.
	 */
	public int getNumOfDay() {
		if (TextUtils.isEmpty(day)) {
			return 0;
		}
		String value = day.trim().toLowerCase(Locale.US);
		try {
			int number = Integer.parseInt(value);
			return number >= 0 && number <= 7 ? (number + 6) % 7 : 0;
		} catch (NumberFormatException e) {
			for (int i = 0; i < DAY_NAMES.length; i++) {
				if (value.startsWith(DAY_NAMES[i])) {
					return i;
				}
			}
		}
		return 0;
	}

	public List<ScheduleItem> getScheduleItems() {
		return scheduleItems;
	}

	public void addItem(ScheduleItem item) {
		scheduleItems.add(item);
	}
}
