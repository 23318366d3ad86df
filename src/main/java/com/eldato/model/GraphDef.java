package com.eldato.model;

import java.util.ArrayList;
import java.util.List;

import com.webservice.json.NoValue;
import com.webservice.json.ServiceException;
import com.webservice.json.ValueArray;

public class GraphDef extends PaneDef {

	private List<GraphDataPoint> dataPoints;
	private boolean displayQuadrantLines;
	private String graphType;
	private GraphDataPoint identityDataPoint;
	private String legendTitle;
	private String xAxisLabel;
	private Long xAxisRangeFrom;
	private Long xAxisRangeTo;
	private String yAxisLabel;
	private Long yAxisRangeFrom;
	private Long yAxisRangeTo;

	/**
	 * Super reads the common pane keys first. After that, graphType, dataPoints and
	 * identityDataPoint are read unconditionally.
	 */
	GraphDef(NoValue jsonObject) throws ServiceException {
		super(jsonObject);
		this.setGraphType(jsonObject.getString("graphType"));

		NoValue dataPoints = jsonObject.getObject("dataPoints");
		String listType = (String) dataPoints.getString("WS_LTYPE");
		// The data point list must be tagged WSGraphDataPointDef, or the constructor throws
		// IllegalArgumentException.
		if (!listType.equals("WSGraphDataPointDef")) {
			throw new IllegalArgumentException(
					"List type must be WSGraphDataPointDef");
		}
		ValueArray array = dataPoints.getArray("values");
		List<GraphDataPoint> dataPointsList = new ArrayList<GraphDataPoint>(
				array.size());
		for (int i = 0; i < array.size(); i++) {
			GraphDataPoint dataPointDef = new GraphDataPoint(array.get(i));
			dataPointsList.add(dataPointDef);
		}
		this.setDataPoints(dataPointsList);

		// The identity data point is parsed with the same rules as the series points.
		this.setIdentityDataPoint(new GraphDataPoint(jsonObject
				.getObject("identityDataPoint")));

		// This allows a null value
		this.setLegendTitle(jsonObject.getNullableString("legendTitle"));

		// When absent, this stays false.
		if (jsonObject.hasProperty("displayQuadrantLines")) {
			this.displayQuadrantLines = jsonObject
					.getBoolean("displayQuadrantLines");
		}
		if (jsonObject.hasProperty("xAxisLabel")) {
			this.xAxisLabel = jsonObject.getString("xAxisLabel");
		}
		// The axis range bounds are Long rather than long, so an absent bound is null and not 0.
		if (jsonObject.hasProperty("xAxisRangeFrom")) {
			this.xAxisRangeFrom = jsonObject.getLong("xAxisRangeFrom");
		}
		if (jsonObject.hasProperty("xAxisRangeTo")) {
			this.xAxisRangeTo = jsonObject.getLong("xAxisRangeTo");
		}
		if (jsonObject.hasProperty("yAxisLabel")) {
			this.yAxisLabel = jsonObject.getString("yAxisLabel");
		}
		if (jsonObject.hasProperty("yAxisRangeFrom")) {
			this.yAxisRangeFrom = jsonObject.getLong("yAxisRangeFrom");
		}
		if (jsonObject.hasProperty("yAxisRangeTo")) {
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
