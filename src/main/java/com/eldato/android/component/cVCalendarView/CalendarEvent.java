/*
 * Holds one calendar event's id, color, title, start and end times, all-day flag and location,
 * exposed through getters only, plus a random UUID created for each instance; it is serializable.
 */
package com.eldato.android.component.cVCalendarView;

import java.io.Serializable;
import java.util.Calendar;
import java.util.UUID;

public class CalendarEvent implements Serializable {

  private int id;
  private int color;
  private String title;
  private UUID  uuid;
  private Calendar startTime;
  private Calendar endTime;
  private boolean allDay;
  private String location;

  public CalendarEvent( int id, int color, String title, Calendar startTime,
                        Calendar endTime, boolean allDay, String location ) {
    super();
    this.id = id;
    this.color = color;
    this.title = title;
    this.uuid  = UUID.randomUUID();
    this.startTime = startTime;
    this.endTime = endTime;
    this.allDay = allDay;
    this.location = location;
  }

  /**
   * The no-argument form leaves color at zero, the start time, end time and location null, and
   * all-day false.
   */
  public CalendarEvent() {

    super();

    id    = 0;
    title = new String( "" );
    uuid  = UUID.randomUUID();

  }

  public int getId() { return id; }

  public int getColor() {
    return color;
  }

  public String getTitle() {
    return title;
  }

  public Calendar getStartTime() {
    return startTime;
  }

  public Calendar getEndTime() {
    return endTime;
  }

  public boolean isAllDay() {
    return allDay;
  }

  public String getLocation() {
    return location;
  }

}
