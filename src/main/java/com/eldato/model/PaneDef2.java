/*
 * Describes one pane from JSON: each of eleven optional definition keys, from barcode scan to
 * text, is parsed into its own type when present, and the required "type" string is stored.
 * getPaneId then reads the pane id from whichever definition was set. Public setters allow any
 * definition to be replaced after parsing.
 */
package com.eldato.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PaneDef2{
	
	PaneDef2(JSONObject ws) throws JSONException {
		// ws.has only checks presence; a key mapped to a value that is not an object still makes
		// getJSONObject throw JSONException.
		if(ws.has("barcodeScanDef")) {
			setBarcodeScanDef( new BarcodeScanDef(ws.getJSONObject("barcodeScanDef")) );
		}
		if(ws.has("calendarDef")) {
			setCalendarDef( new CalendarDescriptor(ws.getJSONObject("calendarDef")) );
		}
		if(ws.has("detailsDef")) {
			setDetailsDef( new DetailsDef(ws.getJSONObject("detailsDef")) );
		}
		if(ws.has("formDef")) {
			setFormDef( new FormDef(ws.getJSONObject("formDef")) );
		}
		if(ws.has("geoFixDef")) {
			setGeoFixDef( new GeoFixDef(ws.getJSONObject("geoFixDef")) );
		}
		if(ws.has("geoLocationDef")) {
			setGeoLocationDef( new GeoLocationDef(ws.getJSONObject("geoLocationDef")) );
		}
		if(ws.has("graphDef")) {
			setGraphDef( new GraphDef(ws.getJSONObject("graphDef")) );
		}
		if(ws.has("imagePickerDef")) {
			// The image picker entry is parsed as a BrowserDef, the same type its getter returns.
			setImagePickerDef( new BrowserDef(ws.getJSONObject("imagePickerDef")) );
		}
		if(ws.has("listDef")) {
			setListDef( new ListDef(ws.getJSONObject("listDef")) );
		}
		if(ws.has("mapDef")) {
			setMapDef( new MapDef(ws.getJSONObject("mapDef")) );
		}
		if(ws.has("textDef")) {
			setTextDef( new TextDef(ws.getJSONObject("textDef")) );
		}
		// Read after all definitions, so a missing "type" throws JSONException only once the
		// present definitions have been built, and no object is returned.
		setType( ws.getString("type") );
	}
	
	public BarcodeScanDef getBarcodeScanDef() {
		return barcodeScanDef;
	}

	public void setBarcodeScanDef(BarcodeScanDef barcodeScanDef) {
		this.barcodeScanDef = barcodeScanDef;
	}

	public CalendarDescriptor getCalendarDef() {
		return calendarDef;
	}

	public void setCalendarDef(CalendarDescriptor calendarDef) {
		this.calendarDef = calendarDef;
	}

	public final DetailsDef getDetailsDef() {
		return detailsDef;
	}

	public final void setDetailsDef(DetailsDef detailsDef) {
		this.detailsDef = detailsDef;
	}

	public final FormDef getFormDef() {
		return formDef;
	}

	public final void setFormDef(FormDef formDef) {
		this.formDef = formDef;
	}

	public GeoFixDef getGeoFixDef() {
		return geoFixDef;
	}

	public void setGeoFixDef(GeoFixDef geoFixDef) {
		this.geoFixDef = geoFixDef;
	}

	public GeoLocationDef getGeoLocationDef() {
		return geoLocationDef;
	}

	public void setGeoLocationDef(GeoLocationDef geoLocationDef) {
		this.geoLocationDef = geoLocationDef;
	}

	public GraphDef getGraphDef() {
		return graphDef;
	}

	public void setGraphDef(GraphDef graphDef) {
		this.graphDef = graphDef;
	}

	public BrowserDef getImagePickerDef() {
		return imagePickerDef;
	}

	public void setImagePickerDef(BrowserDef imagePickerDef) {
		this.imagePickerDef = imagePickerDef;
	}

	public final ListDef getListDef() {
		return listDef;
	}

	public final void setListDef(ListDef listDef) {
		this.listDef = listDef;
	}

	public final MapDef getMapDef() {
		return mapDef;
	}

	public final void setMapDef(MapDef mapDef) {
		this.mapDef = mapDef;
	}

	/**
	 * Walks the definitions in a fixed order (barcode scan, calendar, details, form, geo fix, geo
	 * location, graph, image picker, list, map, text) and returns the id from the first non-null
	 * one. If a reply set both formDef and listDef, the form's id wins; if none is set the result
	 * is null.
	 */
	public final PaneId getPaneId() {
		PaneId paneId = null;
		if (this.getBarcodeScanDef() != null) {
			paneId = this.getBarcodeScanDef().getPaneId();
		} else if (this.getCalendarDef() != null) {
			paneId = this.getCalendarDef().getPaneId();
		} else if (this.getDetailsDef() != null) {
			paneId = this.getDetailsDef().getPaneId();
		} else if (this.getFormDef() != null) {
			paneId = this.getFormDef().getPaneId();
		} else if (this.getGeoFixDef() != null) {
			paneId = this.getGeoFixDef().getPaneId();
		} else if (this.getGeoLocationDef() != null) {
			paneId = this.getGeoLocationDef().getPaneId();
		} else if (this.getGraphDef() != null) {
			paneId = this.getGraphDef().getPaneId();
		} else if (this.getImagePickerDef() != null) {
			paneId = this.getImagePickerDef().getPaneId();
		} else if (this.getListDef() != null) {
			paneId = this.getListDef().getPaneId();
		} else if (this.getMapDef() != null) {
			paneId = this.getMapDef().getPaneId();
		} else if (this.getTextDef() != null) {
			paneId = this.getTextDef().getPaneId();
		}
		return paneId;
	}

	public final TextDef getTextDef() {
		return textDef;
	}

	public final void setTextDef(TextDef textDef) {
		this.textDef = textDef;
	}

	public final void setType(String type) {
		this.type = type;
	}

	/**
	 * Each field stays null when its key was absent; nothing stops several from being set at once,
	 * which is why getPaneId uses a fixed order.
	 */
	private BarcodeScanDef barcodeScanDef;
	private CalendarDescriptor calendarDef;
	private DetailsDef detailsDef;
	private FormDef formDef;
	private GeoFixDef geoFixDef;
	private GeoLocationDef geoLocationDef;
	private GraphDef graphDef;
	private BrowserDef imagePickerDef;
	private MapDef mapDef;
	private ListDef listDef;
	private TextDef textDef;
	private String type; 
}
