/*
 * Holds one series description for a graph, read from JSON. The name, type and legendKey keys are
 * required. Plot type, bubble radius, series color and x-axis fields are copied only when their
 * keys are present and otherwise stay null.
 */
package com.eldato.model;

import org.json.JSONObject;
import org.json.JSONException;

public class GraphDataPoint {
    private String bubbleRadiusName;
    private String bubbleRadiusType;
    private String legendKey;
    private String name;
    private String plotType;
    private String seriesColor;
    private String type;
    private String xAxisName;
    private String xAxisType;

    GraphDataPoint(JSONObject jsonObject) throws JSONException {
    	// These three use getString, so a missing name, type or legendKey throws JSONException and
    	// no point is built.
    	this.setName(jsonObject.getString("name"));
		this.setType(jsonObject.getString("type"));
		this.setLegendKey(jsonObject.getString("legendKey"));

		if (jsonObject.has("plotType")) {
			this.setPlotType(jsonObject.getString("plotType"));
		}
		// From here on each key is optional and is written straight to its field; when the key is
		// absent, the field keeps its default null.
		if (jsonObject.has("bubbleRadiusName")) {
			this.bubbleRadiusName = jsonObject.getString("bubbleRadiusName");
		}
		if (jsonObject.has("bubbleRadiusType")) {
			this.bubbleRadiusType = jsonObject.getString("bubbleRadiusType");
		}

		if (jsonObject.has("seriesColor")) {
			this.seriesColor = jsonObject.getString("seriesColor");
		}

		if (jsonObject.has("xAxisName")) {
			this.xAxisName = jsonObject.getString("xAxisName");
		}
		if (jsonObject.has("xAxisType")) {
			this.xAxisType = jsonObject.getString("xAxisType");
		}

    }

	public String getBubbleRadiusName() {
		return bubbleRadiusName;
	}
	
	public String getLegendKey() {
		return legendKey;
	}

	public void setLegendKey(String legendKey) {
		this.legendKey = legendKey;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPlotType() {
		return plotType;
	}

	public void setPlotType(String plotType) {
		this.plotType = plotType;
	}

	public String getSeriesColor() {
		return seriesColor;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getXAxisName() {
		return xAxisName;
	}

}
