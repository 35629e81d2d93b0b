/*
 * Gives the current time as a Calendar in the default time zone.
 */
package com.calravik.retail.android.internal.core;

import java.util.Calendar;

public class SystemClock {
    public Calendar now() {
        return Calendar.getInstance();
    }
}
