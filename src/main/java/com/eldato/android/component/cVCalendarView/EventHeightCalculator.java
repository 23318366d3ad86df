package com.eldato.android.component.cVCalendarView;

import android.content.Context;

import com.eldato.android.util.ViewStyles;

import java.util.Calendar;

public class EventHeightCalculator {

  public static int calculateEventHeight( CalendarEvent event, Context context ) {

    int end_hour;
    int end_minute;
    // Height of one hour: 65 dp in raw pixels
    int hourHeight = ViewStyles.dpToPx( 65 );
    // Fractional height of one minute, so 60 minutes is exactly one hour height.
    float minuteHeight = hourHeight / 60f;

    int start_hour   = event.getStartTime().get( Calendar.HOUR_OF_DAY );
    int start_minute = event.getStartTime().get( Calendar.MINUTE );

    // Without an end time, the start time is used as the end
    if ( event.getEndTime() != null ) {

      // End in minutes of the start day; an end on a later day is drawn to midnight
      long elapsed = ( event.getEndTime().getTimeInMillis() - event.getStartTime().getTimeInMillis() ) / 60000L;
      long end = Math.min( start_hour * 60L + start_minute + elapsed, 24L * 60L );
      end_hour   = (int) ( end / 60 );
      end_minute = (int) ( end % 60 );

    }
    else {

      end_hour   = event.getStartTime().get( Calendar.HOUR_OF_DAY );
      end_minute = event.getStartTime().get( Calendar.MINUTE );

    }

    // Example with hourHeight 130: 9:00 to 10:30 gives 1365 - 1170 = 195.
    int mins = Math.round( ( ( ( end_hour * hourHeight ) + ( end_minute * minuteHeight ) ) ) - ( ( ( start_hour * hourHeight ) + ( start_minute * minuteHeight ) ) ) );

    // Example: hourHeight 130 gives a minimum of 32. An end before the start can land here.
    if ( mins < ( hourHeight / 4 ) ) {

      // Minimum height for an event is a quarter hour.
      mins = ( hourHeight / 4 );

    }

    return mins;

  }

}
