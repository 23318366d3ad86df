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
    // Integer division. Example: hourHeight 130 gives 2 px per minute, so 60 minutes is 120 px,
    // not 130.
    int minuteHeight = hourHeight / 60;

    int start_hour   = event.getStartTime().get( Calendar.HOUR_OF_DAY );
    int start_minute = event.getStartTime().get( Calendar.MINUTE );

    // Without an end time, the start time is used as the end
    if ( event.getEndTime() != null ) {

      end_hour   = event.getEndTime().get( Calendar.HOUR_OF_DAY );
      end_minute = event.getEndTime().get( Calendar.MINUTE );

    }
    else {

      end_hour   = event.getStartTime().get( Calendar.HOUR_OF_DAY );
      end_minute = event.getStartTime().get( Calendar.MINUTE );

    }

    // Uses only hour and minute. Example with hourHeight 130: 9:00 to 10:30 gives 1360 - 1170 =
    // 190.
    int mins = ( ( ( end_hour * hourHeight ) + ( end_minute * minuteHeight ) ) ) - ( ( ( start_hour * hourHeight ) + ( start_minute * minuteHeight ) ) );

    // Example: hourHeight 130 gives a minimum of 32. An end before the start, or on a later day,
    // can land here.
    if ( mins < ( hourHeight / 4 ) ) {

      // Minimum height for an event is a quarter hour.
      mins = ( hourHeight / 4 );

    }

    return mins;

  }

}
