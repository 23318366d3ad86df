/*
 * Describes one property's definition: name, type, writability, side-effect flag, data dictionary
 * key and optional lengths, scales, style and element type. Definitions come from server JSON,
 * either singly or through ListParser for a tagged list, or are assembled locally by Builder,
 * which writes the same keys into a JSONObject and reuses the parsing constructor. Apart from
 * elementType, fields are changed only through private setters.
 */
package com.eldato.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PropertyDef2 extends WsObject {

	static final class ListParser {

		/**
		 * Expects an object whose "WS_LTYPE" is "WSPropertyDef" and whose "values" array holds one
		 * definition object per element; any other tag throws IllegalArgumentException, and the
		 * returned list cannot be modified.
		 */
		static final List<PropertyDef2> parseList(JSONObject ws) throws JSONException {
			if (!ws.getString("WS_LTYPE").equals("WSPropertyDef")) {
				throw new IllegalArgumentException("List type must be WSPropertyDef");
			}
			JSONArray ja = ws.getJSONArray("values");
			List<PropertyDef2> elements = new ArrayList<PropertyDef2>(ja.length());
			for (int i = 0; i < ja.length(); i++) {
				elements.add(new PropertyDef2(ja.getJSONObject(i)));
			} 
			return Collections.unmodifiableList(elements);
		}
	}

	public static final class Builder {

		public Builder(String name, String type, boolean maintainable) {
			this.name = name;
			this.type = type;
			this.maintainable = maintainable;
			// writeEnabled starts equal to maintainable, so a maintainable property is writable
			// unless the caller changes the public field before build.
			this.writeEnabled = maintainable;
		}
		
		/**
		 * Goes through the same parsing constructor used for server data, so every key written
		 * here must match what that constructor reads, including "proprtyScale". If parsing throws
		 * JSONException, the trace is printed and null is returned.
		 */
		public PropertyDef2 build() {
			
			PropertyDef2 propertyDef = null;
			try {
				JSONObject ws = new JSONObject();
				if(canCauseSideEffects!=null) ws.put("canCauseSideEffects",canCauseSideEffects);
				if(dataDictionaryKey!=null) ws.put("dataDictionaryKey", (Object) dataDictionaryKey);
				if(maintainable!=null) ws.put("maintainable",maintainable);
				if(name!=null) ws.put("name", (Object) name);
				if(presLength!=null) ws.put("presLength",presLength);
				if(presScale!=null) ws.put("presScale",presScale);
				if(propertyLength!=null) ws.put("propertyLength",propertyLength);
				if(propertyScale!=null) ws.put("proprtyScale",propertyScale);
				if(style!=null) ws.put("style",(Object) style);
				if(elementType!=null) ws.put("elementType",(Object) elementType);
				if(type!=null) ws.put("type",(Object) type);
				if(writeEnabled!=null) ws.put("writeEnabled",writeEnabled);
				propertyDef = new PropertyDef2(ws);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return propertyDef;
		}
		
		/**
		 * Public fields are set directly before build. The Boolean flags default to false so the
		 * constructor's required keys are present; setting one to null, or leaving name or type
		 * null, makes build return null.
		 */
		public Boolean canCauseSideEffects = false;
		public String dataDictionaryKey;
		public Boolean maintainable = false;
		public String name;
		public Integer presLength;
		public Integer presScale;
		public Integer propertyLength;
		public Integer propertyScale;
		public String style;
		public String elementType;
		public String type;
		public Boolean writeEnabled = false;
	}

	/**
	 * "canCauseSideEffects", "maintainable", "name", "type" and "writeEnabled" are required; the
	 * numeric keys, "style" and "elementType" are optional.
	 */
	PropertyDef2(JSONObject ws) throws JSONException {
		this.setCanCauseSideEffects(ws.getBoolean("canCauseSideEffects"));
		// optString with a null default leaves the key null when absent, which
		// matchesDataDictionaryKey relies on.
		this.setDataDictionaryKey( ws.optString("dataDictionaryKey",(String) null) );
		this.setMaintainable(ws.getBoolean("maintainable"));
		this.setName(ws.getString("name"));
		if (ws.has("presLength")) {
			this.setPresLength(ws.getInt("presLength"));
		}
		if (ws.has("presScale")) {
			this.setPresScale(ws.getInt("presScale"));
		}
		if (ws.has("propertyLength")) {
			this.setPropertyLength(ws.getInt("propertyLength"));
		}
		if (ws.has("proprtyScale")) {
			this.setPropertyScale(ws.getInt("proprtyScale"));
		}
		if (ws.has("style")) {
			this.setStyle(ws.getString("style"));
		}
		if (ws.has("elementType")) {
			this.setElementType(ws.getString("elementType"));
		}
		this.setType(ws.getString("type"));
		this.setWriteEnabled(ws.getBoolean("writeEnabled"));
	}

	public final boolean isCanCauseSideEffects() {
		return canCauseSideEffects;
	}

	private void setCanCauseSideEffects(boolean canCauseSideEffects) {
		this.canCauseSideEffects = canCauseSideEffects;
	}

	public final String getDataDictionaryKey() {
		return dataDictionaryKey;
	}

	private void setDataDictionaryKey(String dataDictionaryKey) {
		this.dataDictionaryKey = dataDictionaryKey;
	}

	public final void setElementType(String elementType) {
		this.elementType = elementType;
	}

	public final boolean isMaintainable() {
		return maintainable;
	}

	private void setMaintainable(boolean maintainable) {
		this.maintainable = maintainable;
	}

	public final String getName() {
		return name;
	}

	private void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns -1 when "presLength" was absent; the same default applies to presScale and
	 * propertyLength.
	 */
	public final int getPresLength() {
		return presLength;
	}

	private final void setPresLength(int presLength) {
		this.presLength = presLength;
	}

	public final int getPresScale() {
		return presScale;
	}

	private final void setPresScale(int presScale) {
		this.presScale = presScale;
	}

	public final int getPropertyLength() {
		return propertyLength;
	}

	private final void setPropertyLength(int propertyLength) {
		this.propertyLength = propertyLength;
	}

	private final void setPropertyScale(int propertyScale) {
		this.propertyScale = propertyScale;
	}

	public final String getStyle() {
		return style;
	}

	private final void setStyle(String style) {
		this.style = style;
	}

	public final String getType() {
		return type;
	}

	private void setType(String type) {
		this.type = type;
	}

	public final boolean isWritable() {
		return writeEnabled;
	}

	private void setWriteEnabled(boolean writeEnabled) {
		this.writeEnabled = writeEnabled;
	}

	/**
	 * Compares the type with one fixed fully qualified type name, exactly and case-sensitively.
	 */
	public boolean isBinaryRef() {
		return this.getType().equals("com.selnero.core.domain.BinaryRef");
	}

	/**
	 * False whenever this definition has no key, even when the argument is also null; otherwise a
	 * plain equals test.
	 */
	public boolean matchesDataDictionaryKey(String dataDictionaryKey) {
		return this.getDataDictionaryKey() != null && this.getDataDictionaryKey().equals(dataDictionaryKey);
	}

	/**
	 * Exact, case-sensitive match against four type codes, so both "INT" and "int" count as
	 * numeric.
	 */
	public boolean isNumeric() {
		return this.getType().equals("DECIMAL") || this.getType().equals("INT") || this.getType().equals("int")
				|| this.getType().equals("LONG");
	}
	
	private boolean canCauseSideEffects;
	private String dataDictionaryKey;
	private String elementType;
	private boolean maintainable;
	private String name;
	private int presLength = -1;
	private int presScale = -1;
	private int propertyLength = -1;
	private int propertyScale = -1;
	private String style;
	private String type;
	private boolean writeEnabled;
}
