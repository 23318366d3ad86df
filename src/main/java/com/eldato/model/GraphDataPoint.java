package com.eldato.model;

import com.webservice.json.NoValue;
import com.webservice.json.ServiceException;

/**
 * One series of a graph. Only name, type and legendKey are read unconditionally.
 */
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

    GraphDataPoint(NoValue jsonObject) throws ServiceException {
    	this.setName(jsonObject.getString("name"));
		this.setType(jsonObject.getString("type"));
		this.setLegendKey(jsonObject.getString("legendKey"));

		// Optional keys stay null when absent, so callers must check getPlotType, getSeriesColor
		// and similar getters for null.
		if (jsonObject.hasProperty("plotType")) {
			this.setPlotType(jsonObject.getString("plotType"));
		}
		// The bubble radius fields and the x-axis fields are set directly, not through setters.
		if (jsonObject.hasProperty("bubbleRadiusName")) {
			this.bubbleRadiusName = jsonObject.getString("bubbleRadiusName");
		}
		if (jsonObject.hasProperty("bubbleRadiusType")) {
			this.bubbleRadiusType = jsonObject.getString("bubbleRadiusType");
		}

		if (jsonObject.hasProperty("seriesColor")) {
			this.seriesColor = jsonObject.getString("seriesColor");
		}

		if (jsonObject.hasProperty("xAxisName")) {
			this.xAxisName = jsonObject.getString("xAxisName");
		}
		if (jsonObject.hasProperty("xAxisType")) {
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
