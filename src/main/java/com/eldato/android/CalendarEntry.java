/*
 * Turns one table row into a calendar entry: the descriptor names the row properties that hold the
 * occurrence, start and end dates and times, and the constructor reads each one and reduces it to
 * a date or a time. The effective getters prefer the start value and fall back to the occurrence
 * value. The row's own colour attributes, when present, override the -1 defaults.
 */
package com.eldato.android;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

import com.app.core.format.CellAttributes;
import com.app.core.format.Row;
import com.eldato.model.CalendarDescriptor;

public class CalendarEntry {

    /**
     * -1 means the row carried no colour of this kind; the constructor overwrites it only when
     * CellAttributes returns a non-null value.
     */
    public int foregroundColor = -1;
    public int backgroundColor = -1;
    public boolean allDay;
    public LocalDate occurDate;
    public LocalDate startDate;
    public LocalDate endDate;
    public LocalTime occurTime;
    public LocalTime startTime;
    public LocalTime endTime;
    public String title;
    public String style;

    public CalendarEntry(Row row, CalendarDescriptor descriptor) {
        this.occurDate = toLocalDate(row.getValue(descriptor.getOccurDateProperty()));
        this.startDate = toLocalDate(row.getValue(descriptor.getStartDateProperty()));
        this.endDate = toLocalDate(row.getValue(descriptor.getEndDateProperty()));
        this.occurTime = toLocalTime(row.getValue(descriptor.getOccurTimeProperty()));
        this.startTime = toLocalTime(row.getValue(descriptor.getStartTimeProperty()));
        this.endTime = toLocalTime(row.getValue(descriptor.getEndTimeProperty()));
        this.style = row.getRowId();
        CellAttributes rowAttributes = row.getRowAttributes();
        if (rowAttributes != null) {
            if (CellAttributes.getForegroundColor(rowAttributes, null) != null) {
                this.foregroundColor = CellAttributes.getForegroundColor(rowAttributes, null);
            }
            if (CellAttributes.getBackgroundColor(rowAttributes, null) != null) {
                this.backgroundColor = CellAttributes.getBackgroundColor(rowAttributes, null);
            }
        }
    }

    /**
     * Returns startDate when it is set, otherwise occurDate; with only an occurrence date the
     * entry lands on that day, and with neither it returns null.
     */
    public LocalDate getEffectiveDate() {
        if (startDate != null) return startDate;
        return occurDate;
    }

    public LocalTime getEffectiveTime() {
        if (startTime != null) return startTime;
        return occurTime;
    }

    /**
     * A LocalDateTime keeps only its date part and a LocalDate passes through unchanged; any other
     * value, including null or a string, gives null.
     */
    private LocalDate toLocalDate(Object date) {

        if(date instanceof LocalDateTime) {
            LocalDateTime temp = (LocalDateTime) date;
            return temp.toLocalDate();
        } else if(date instanceof LocalDate) {
            return (LocalDate)date;
        }
        return null;
    }

    private LocalTime toLocalTime(Object time) {

        if(time instanceof LocalDateTime) {
            LocalDateTime temp = (LocalDateTime) time;
            return temp.toLocalTime();
        } else if(time instanceof LocalTime) {
            return (LocalTime)time;
        }
        return null;
    }
}
