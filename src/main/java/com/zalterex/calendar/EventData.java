/*
 * Plain holder of one event's title, id, start, colour, recurrence rule and separate month, year
 * and date fields. It has only getters, so its package-private fields are filled directly from the
 * same package.
 */
package com.zalterex.calendar;

import java.util.Date;

public class EventData {
    String title;
    long eventId;
    Date begin;
    int color;
    String rrule;
    int month, year, date;

    public Date getBegin() {
        return begin;
    }

    public int getColor() {
        return color;
    }

    public int getDate() {
        return date;
    }

    public long getEventId() {
        return eventId;
    }

    public int getMonth() {
        return month;
    }

    public String getRrule() {
        return rrule;
    }

    public String getTitle() {
        return title;
    }

    public int getYear() {
        return year;
    }
}
