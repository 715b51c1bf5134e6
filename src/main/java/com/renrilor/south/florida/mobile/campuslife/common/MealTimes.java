package com.renrilor.south.florida.mobile.campuslife.common;

/**
 * One meal of a dining hall: its start and end times ("HHmmssZ") and an optional note; any part
 * may be null.
 */
public class MealTimes {

    /**
     * E.g. "113000-0500" is 11:30:00 at UTC-5.
     */
    public String startTime;
    public String endTime;
    public String note;
}
