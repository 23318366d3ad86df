/*
 * Reads a graph pane definition from JSON on top of the shared PaneDef fields: graph type, a typed
 * list of data points, a separate identity data point, an optional legend title, and optional axis
 * labels, ranges and quadrant-line flag. Every data point is built by GraphDataPoint, so its
 * required keys apply to each list entry and to the identity point. A missing optional key leaves
 * its field at the default: null for strings and Long ranges, false for the quadrant flag.
 */
package com.eldato.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONException;
import org.json.JSONArray;

public class GraphDef extends PaneDef {

	private List<GraphDataPoint> dataPoints;
	private boolean displayQuadrantLines;
	private String graphType;
	private GraphDataPoint identityDataPoint;
	private String legendTitle;
	private String xAxisLabel;
	/**
	 * Range bounds are boxed Long so that an absent bound stays null, distinct from an explicit 0.
	 */
	private Long xAxisRangeFrom;
	private Long xAxisRangeTo;
	private String yAxisLabel;
	private Long yAxisRangeFrom;
	private Long yAxisRangeTo;

	GraphDef(JSONObject jsonObject) throws JSONException {
		super(jsonObject);
		this.setGraphType(jsonObject.getString("graphType"));

		JSONObject dataPoints = jsonObject.getJSONObject("dataPoints");
		String listType = (String) dataPoints.getString("WS_LTYPE");
		// A list tagged other than WSGraphDataPointDef fails with IllegalArgumentException before
		// any point is parsed.
		if (!listType.equals("WSGraphDataPointDef")) {
			throw new IllegalArgumentException(
					"List type must be WSGraphDataPointDef");
		}
		JSONArray array = dataPoints.getJSONArray("values");
		List<GraphDataPoint> dataPointsList = new ArrayList<GraphDataPoint>(
				array.length());
		for (int i = 0; i < array.length(); i++) {
			GraphDataPoint dataPointDef = new GraphDataPoint(array.getJSONObject(i));
			dataPointsList.add(dataPointDef);
		}
		this.setDataPoints(dataPointsList);

		// identityDataPoint is required; getJSONObject throws JSONException if it is missing.
		this.setIdentityDataPoint(new GraphDataPoint(jsonObject
				.getJSONObject("identityDataPoint")));

		// This allows a null value
		this.setLegendTitle(jsonObject.optString("legendTitle", null));

		if (jsonObject.has("displayQuadrantLines")) {
			this.displayQuadrantLines = jsonObject
					.getBoolean("displayQuadrantLines");
		}
		if (jsonObject.has("xAxisLabel")) {
			this.xAxisLabel = jsonObject.getString("xAxisLabel");
		}
		// A missing key is skipped, while a present value that is not numeric throws JSONException
		// from getLong.
		if (jsonObject.has("xAxisRangeFrom")) {
			this.xAxisRangeFrom = jsonObject.getLong("xAxisRangeFrom");
		}
		if (jsonObject.has("xAxisRangeTo")) {
			this.xAxisRangeTo = jsonObject.getLong("xAxisRangeTo");
		}
		if (jsonObject.has("yAxisLabel")) {
			this.yAxisLabel = jsonObject.getString("yAxisLabel");
		}
		if (jsonObject.has("yAxisRangeFrom")) {
			this.yAxisRangeFrom = jsonObject.getLong("yAxisRangeFrom");
		}
		if (jsonObject.has("yAxisRangeTo")) {
			this.yAxisRangeTo = jsonObject.getLong("yAxisRangeTo");
		}
	}

	public List<GraphDataPoint> getDataPoints() {
		return dataPoints;
	}

	public void setDataPoints(List<GraphDataPoint> dataPoints) {
		this.dataPoints = dataPoints;
	}

	public boolean isDisplayQuadrantLines() {
		return displayQuadrantLines;
	}

	public String getGraphType() {
		return graphType;
	}

	public void setGraphType(String graphType) {
		this.graphType = graphType;
	}

	public GraphDataPoint getIdentityDataPoint() {
		return identityDataPoint;
	}

	public void setIdentityDataPoint(GraphDataPoint identityDataPoint) {
		this.identityDataPoint = identityDataPoint;
	}

	public void setLegendTitle(String legendTitle) {
		this.legendTitle = legendTitle;
	}

	public String getXAxisLabel() {
		return xAxisLabel;
	}

	public Long getXAxisRangeFrom() {
		return xAxisRangeFrom;
	}

	public Long getXAxisRangeTo() {
		return xAxisRangeTo;
	}

	public String getYAxisLabel() {
		return yAxisLabel;
	}

	public Long getYAxisRangeFrom() {
		return yAxisRangeFrom;
	}

	public Long getYAxisRangeTo() {
		return yAxisRangeTo;
	}

}
