/*
 * Declares an empty public class with no fields or methods.
 */
package com.zalterex.calendar;

public class ScheduleHeader {
}
