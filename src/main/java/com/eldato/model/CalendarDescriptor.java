package com.eldato.model;

import org.json.JSONObject;
import org.json.JSONException;

/**
 * Names the row properties that calendar entries read for their dates, times and description, plus
 * an initial style. Each field holds a property name, not a date or time value.
 */
public class CalendarDescriptor extends PaneDef
{
	private String          descriptionProperty;
	private String          endDateProperty;
	private String          endTimeProperty;
	private String          initialStyle;
	/**
	 * CalendarEntry uses the occur* names only when the matching start* value is missing from the
	 * row.
	 */
	private String          occurDateProperty;
	private String          occurTimeProperty;
	private String          startDateProperty;
	private String          startTimeProperty;

	/**
	 * Each field is set only when the reply has that key. A missing key leaves the field null, and
	 * CalendarEntry still passes that null name to the row lookup. The constructor is
	 * package-private, so only this package builds descriptors.
	 */
	CalendarDescriptor(JSONObject noValue) throws JSONException {	
		super(noValue);		
		
		if (noValue.has("descriptionProperty")) {
			this.setDescriptionProperty(noValue.getString("descriptionProperty"));
		}				
		if (noValue.has("initialStyle")) {
			this.setInitialStyle(noValue.getString("initialStyle"));
		}				
		if (noValue.has("occurDateProperty")) {
			this.setOccurDateProperty(noValue.getString("occurDateProperty"));
		}				
		if (noValue.has("occurTimeProperty")) {
			this.setOccurTimeProperty(noValue.getString("occurTimeProperty"));
		}		
		if (noValue.has("endDateProperty")) {
			this.setEndDateProperty(noValue.getString("endDateProperty"));
		}		
		if (noValue.has("endTimeProperty")) {
			this.setEndTimeProperty(noValue.getString("endTimeProperty"));
		}		
		if (noValue.has("startDateProperty")) {
			this.setStartDateProperty(noValue.getString("startDateProperty"));
		}		
		if (noValue.has("startTimeProperty")) {
			this.setStartTimeProperty(noValue.getString("startTimeProperty"));
		}			
	}
	
	
	/**
	 * @return the descriptionProperty
	 */
	public String getDescriptionProperty() {
		return descriptionProperty;
	}

	/**
	 * @param descriptionProperty the descriptionProperty to set
	 */
	public void setDescriptionProperty(String descriptionProperty) {
		this.descriptionProperty = descriptionProperty;
	}

	/**
	 * @return the endDateProperty
	 */
	public String getEndDateProperty() {
		return endDateProperty;
	}

	/**
	 * @param endDateProperty the endDateProperty to set
	 */
	public void setEndDateProperty(String endDateProperty) {
		this.endDateProperty = endDateProperty;
	}

	/**
	 * @return the endTimeProperty
	 */
	public String getEndTimeProperty() {
		return endTimeProperty;
	}

	/**
	 * @param endTimeProperty the endTimeProperty to set
	 */
	public void setEndTimeProperty(String endTimeProperty) {
		this.endTimeProperty = endTimeProperty;
	}

	/**
	 * @param initialStyle the initialStyle to set
	 */
	public void setInitialStyle(String initialStyle) {
		this.initialStyle = initialStyle;
	}

	/**
	 * @return the occurDateProperty
	 */
	public String getOccurDateProperty() {
		return occurDateProperty;
	}

	/**
	 * @param occurDateProperty the occurDateProperty to set
	 */
	public void setOccurDateProperty(String occurDateProperty) {
		this.occurDateProperty = occurDateProperty;
	}

	/**
	 * @return the occurTimeProperty
	 */
	public String getOccurTimeProperty() {
		return occurTimeProperty;
	}

	/**
	 * @param occurTimeProperty the occurTimeProperty to set
	 */
	public void setOccurTimeProperty(String occurTimeProperty) {
		this.occurTimeProperty = occurTimeProperty;
	}

	/**
	 * @return the startDateProperty
	 */
	public String getStartDateProperty() {
		return startDateProperty;
	}

	/**
	 * @param startDateProperty the startDateProperty to set
	 */
	public void setStartDateProperty(String startDateProperty) {
		this.startDateProperty = startDateProperty;
	}

	/**
	 * @return the startTimeProperty
	 */
	public String getStartTimeProperty() {
		return startTimeProperty;
	}

	/**
	 * @param startTimeProperty the startTimeProperty to set
	 */
	public void setStartTimeProperty(String startTimeProperty) {
		this.startTimeProperty = startTimeProperty;
	}
	
	
	
	

}
