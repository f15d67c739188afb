/*
 * Builds a weekly Schedule from a JSON object whose items key holds an array of days, each day
 * being an array of show objects. Every show becomes a ScheduleItem added to that day's
 * ScheduleOneDay, and each day is stored on the Schedule under a number taken from its first
 * show's day_of_week. Parse errors are printed and the schedule built so far is still returned.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.Schedule;
import com.mirabex.tunekast3.models.ScheduleItem;
import com.mirabex.tunekast3.models.ScheduleOneDay;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleParser implements Parser<Schedule> {

    @Override
    public Schedule parse(String resultParam) {
        Schedule schedule = new Schedule();

        try {
            // There is no blank check here: an empty string fails in this constructor and the
            // empty Schedule is returned.
            JSONObject obj = new JSONObject(resultParam);
            schedule.setPageName(obj.optString("page_name", ""));
            JSONArray array = obj.optJSONArray("items");

            if (array != null) {
                int days = array.length();

                for (int numOfDay = 0; numOfDay < days; numOfDay++) {
                    ScheduleOneDay schedDay = new ScheduleOneDay();
                    // optJSONArray skips a non-array day and optJSONObject below skips a
                    // non-object show, without stopping either loop.
                    JSONArray scheduleOneDay = array.optJSONArray(numOfDay);

                    if (scheduleOneDay != null) {
                        int shows = scheduleOneDay.length();

                        for (int showNum = 0; showNum < shows; showNum++) {
                            JSONObject findShow = scheduleOneDay.optJSONObject(showNum);

                            if (findShow != null) {
                                ScheduleItem item = new ScheduleItem();
                                item.setScheduleId(findShow.optString("station_schedule_id", ""));
                                item.setStationId(findShow.optString("station_id", ""));
                                item.setShowName(findShow.optString("show_name", ""));
                                item.setImageFile(findShow.optString("image_file", ""));
                                item.setShowURL(findShow.optString("show_url", ""));
                                item.setStartTime(findShow.optString("start_time", ""));
                                item.setEndTime(findShow.optString("end_time", ""));
                                item.setLastEditedUserId(findShow.optString("last_edited_user_id", ""));
                                item.setDayOfWeek(findShow.optString("day_of_week", ""));
                                item.setActive(findShow.optString("active", ""));
                                // Every parsed show is tagged with the fixed view type "item".
                                item.setTypeOfView("item");
                                schedDay.addItem(item);
                            }
                        }
                    }

                    // A day with no shows keeps 0; otherwise the number comes from the first
                    // show's day_of_week through getNumOfDay, and later shows' day_of_week values
                    // are not consulted.
                    int day = 0;
                    if (schedDay.getScheduleItems().size() > 0) {
                        schedDay.setDay(((ScheduleItem) schedDay.getScheduleItems().get(0)).getDayOfWeek());
                        day = schedDay.getNumOfDay();

                    }

                    // Called for every day position, including empty ones, so an empty day is
                    // stored under 0.
                    schedule.setScheduleForDay(schedDay, day);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        System.gc();
        return schedule;
    }

}
