/*
 * Mutable, serializable record of one calendar event. It holds the id, title, start and end as
 * Dates and as millis, several flags, colour, access level, calendar id, reminder time and a
 * separate date. The constructor fills the core fields, and setters fill the rest, which stay 0,
 * false or null until set. Identity is the eventId alone: equals and hashCode both use it, so two
 * details with the same id compare equal whatever their other fields hold.
 */
package com.zalterex.calendar;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

public class EventDetail implements Serializable {
    /**
     * dtStart and dtEnd are millis kept apart from startTime and endTime, and no code here derives
     * one pair from the other.
     */
    long eventId, dtStart, dtEnd;
    String title, rrule, location, description;
    Date startTime, endTime, date;
    /**
     * All flags default to false until their setters run.
     */
    boolean allDay, hasAlarm, nowEvent, multiDayEvent, dummyEvent, todayHasEvents;
    int color, accessLevel, calendarId;
    long reminderTime;
    public static long NOW_EVENT_ID = 0;
    public static long SELDATE_EVENT_ID = 1;

    /**
     * eventTitle is stored as title, and date is stored apart from startTime; every other field
     * keeps its default.
     */
    public EventDetail(long eventId, String eventTitle, Date startTime, Date endTime, boolean allDay, int color, int accessLevel, Date date) {

        this.eventId = eventId;
        this.title = eventTitle;
        this.startTime = startTime;
        this.endTime = endTime;
        this.allDay = allDay;
        this.color = color;
        this.accessLevel = accessLevel;
        this.date = date;

    }

    @Override
    public boolean equals(Object obj) {
        // obj must be an EventDetail, since it is cast directly. Only eventId is compared, so a
        // detail equals any other with the same id.
        return this.eventId == ((EventDetail) obj).eventId;
    }

    public int getAccessLevel() {
        return accessLevel;
    }

    public int getCalendarId() {
        return calendarId;
    }

    public int getColor() {
        return color;
    }

    public Date getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public long getDtEnd() {
        return dtEnd;
    }

    public long getDtStart() {
        return dtStart;
    }

    public Date getEndTime() {
        return endTime;
    }

    public long getEventId() {
        return eventId;
    }

    public String getLocation() {
        return location;
    }

    /**
     * Day of the month of startTime in the default time zone, so an event starting at 23:30 on the
     * 2nd gives 2. startTime must be set, because setTime reads the Date.
     */
    public int getMonthDay() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(this.startTime);

        return cal.get(Calendar.DATE);
    }
    public long getReminderTime() {
        return reminderTime;
    }

    public String getRrule() {
        return rrule;
    }

    public Date getStartTime() {
        return startTime;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int hashCode() {
        // From eventId alone, as equals compares, so equal details hash alike.
        return Objects.hash(eventId);
    }

    public boolean isAllDay() {
        return allDay;
    }

    public boolean isDummyEvent() {
        return dummyEvent;
    }

    public boolean isHasAlarm() {
        return hasAlarm;
    }

    public boolean isMultiDayEvent() {
        return multiDayEvent;
    }

    public boolean isNowEvent() {
        return nowEvent;
    }

    public void setAccessLevel(int accessLevel) {
        this.accessLevel = accessLevel;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public void setCalendarId(int calendarId) {
        this.calendarId = calendarId;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDtEnd(long dtEnd) {
        this.dtEnd = dtEnd;
    }

    public void setDtStart(long dtStart) {
        this.dtStart = dtStart;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public void setHasAlarm(boolean hasAlarm) {
        this.hasAlarm = hasAlarm;
    }

    /**
     * The setter names differ from the fields: setIsDummyEvent writes dummyEvent, and
     * setIsNowEvent writes nowEvent.
     */
    public void setIsDummyEvent(boolean dummyEvent) {
        this.dummyEvent = dummyEvent;
    }

    public void setIsNowEvent(boolean isNowEvent) {
        this.nowEvent = isNowEvent;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setMultiDayEvent(boolean multiDayEvent) {
        this.multiDayEvent = multiDayEvent;
    }

    public void setReminderTime(long reminderTime) {
        this.reminderTime = reminderTime;
    }

    public void setRrule(String rrule) {
        this.rrule = rrule;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTodayHasEvents(boolean todayHasEvents) {
        this.todayHasEvents = todayHasEvents;
    }

    public boolean todayHasEvents() {
        return todayHasEvents;
    }
}
