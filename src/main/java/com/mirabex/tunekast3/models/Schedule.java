package com.mirabex.tunekast3.models;

import java.io.Serializable;

/** The station's week schedule, one {@link ScheduleOneDay} per day from Monday. */
public class Schedule implements Serializable {
	private static final long serialVersionUID = -2984405734210785591L;

	private static final int DAYS_IN_WEEK = 7;

	private String pageName;
	private ScheduleOneDay[] scheduleByDays = new ScheduleOneDay[DAYS_IN_WEEK];

	public Schedule() {
		for (int i = 0; i < DAYS_IN_WEEK; i++) {
			scheduleByDays[i] = new ScheduleOneDay();
		}
	}

	public String getPageName() {
		return pageName;
	}

	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

	public ScheduleOneDay[] getScheduleByDaysList() {
		return scheduleByDays;
	}

	/** An empty day carries no day of week of its own, so it never replaces a filled one. */
	public void setScheduleForDay(ScheduleOneDay oneDay, int day) {
		if (oneDay == null || day < 0 || day >= DAYS_IN_WEEK) {
			return;
		}
		if (oneDay.getScheduleItems().isEmpty() && !scheduleByDays[day].getScheduleItems().isEmpty()) {
			return;
		}
		scheduleByDays[day] = oneDay;
	}
}
