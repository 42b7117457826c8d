/*
 * Data holder for one event entry, holding its id, title, start and end times, all-day flag,
 * colour, access level, a separate date and a recurrence rule string. It has value equality over
 * all nine fields. Every field has a plain getter and setter.
 */
package com.zalterex.calendar;

import java.util.Date;
import java.util.Objects;

public class ContinueEventDetail {
    long eventId;
    String title;
    Date startTime;
    Date endTime;
    boolean allDay;
    int color;
    int accessLevel;
    /**
     * Kept apart from startTime and endTime. The constructor takes all three.
     */
    Date date;
    /**
     * The constructor does not set this, so it stays null until setRrule is called.
     */
    String rrule;

    public ContinueEventDetail(long eventId, String title, Date startTime, Date endTime, boolean allDay, int color, int accessLevel, Date date) {
        this.eventId = eventId;
        this.title = title;
        // Dates are stored by reference, so later changes to the caller's Date objects show up
        // here.
        this.startTime = startTime;
        this.endTime = endTime;
        this.allDay = allDay;
        this.color = color;
        this.accessLevel = accessLevel;
        this.date = date;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so a subclass instance never equals a
        // ContinueEventDetail. Object fields are compared with Objects.equals, so two nulls count
        // as equal.
        if (o == null || getClass() != o.getClass()) return false;
        ContinueEventDetail that = (ContinueEventDetail) o;
        return isAllDay() == that.isAllDay() &&
                getColor() == that.getColor() &&
                getEventId() == that.getEventId() &&
                getAccessLevel() == that.getAccessLevel() &&
                Objects.equals(getTitle(), that.getTitle()) &&
                Objects.equals(getStartTime(), that.getStartTime()) &&
                Objects.equals(getEndTime(), that.getEndTime()) &&
                Objects.equals(getDate(), that.getDate()) &&
                Objects.equals(getRrule(), that.getRrule());
    }

    public int getAccessLevel() {
        return accessLevel;
    }

    public int getColor() {
        return color;
    }

    public Date getDate() {
        return date;
    }

    public Date getEndTime() {
        return endTime;
    }

    public long getEventId() {
        return eventId;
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
        // Uses the same nine fields as equals, so equal objects hash alike. Every field has a
        // setter, so an object used as a key in a hash-based collection must not be changed, or
        // lookups stop finding it.
        return Objects.hash(getTitle(), getStartTime(), getEndTime(), isAllDay(), getColor(), getEventId(), getAccessLevel(), getDate(), getRrule());
    }

    public boolean isAllDay() {
        return allDay;
    }

    public void setAccessLevel(int accessLevel) {
        this.accessLevel = accessLevel;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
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



}
