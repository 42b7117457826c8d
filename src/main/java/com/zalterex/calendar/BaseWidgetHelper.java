/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.zalterex.calendar;

public abstract class BaseWidgetHelper {
}
