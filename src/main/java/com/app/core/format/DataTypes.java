/*
 * Holds the string codes that property definitions use for value types and data-dictionary keys,
 * plus a check for numeric types. The first group is compared against PropertyDef2.getType(), as
 * isNumeric does. The DATA_ and ENTRY_METHOD_ groups are keys rather than type names.
 */
package com.app.core.format;

import com.eldato.model.PropertyDef2;

public class DataTypes {
	
	//STRINGS
	public static String INLINE_MEDIA = "inlineMedia";
	public static String IMAGE_VIDEO = "Image/Video";
	public static String LIST = "LIST";
	public static String BINARY_REF = "com.selnero.core.domain.BinaryRef";
	public static String BOOLEAN = "BOOLEAN";
	public static String CODE_REF = "CODE_REF";
	public static String COLOR_REF = "COLOR_REF";
	public static String DATE = "DATE";
	public static String DATE_TIME = "DATE_TIME";
	public static String DECIMAL = "DECIMAL";
	public static String DOUBLE = "DOUBLE";
	public static String INT = "INT";
	public static String LONG = "LONG";
	public static String OBJ_REF = "OBJ_REF";
	public static String STRING = "STRING";
	public static String TIME = "TIME";
	
	
	/**
	 * EditorRecord.toUpdate tests DATA_UPLOAD_FILE through PropertyDef2.matchesDataDictionaryKey
	 * to keep file-upload binary references in an update.
	 */
	public static String DATA_BARCODE = "DATA_BARCODE";
	public static String DATA_BINARY = "DATA_BINARY";
	public static String DATA_BOOLEAN = "DATA_BOOLEAN";
	public static String DATA_COLOR_REF = "DATA_COLOR_REF";
	public static String DATA_DATE = "DATA_DATE";
	public static String DATA_DATE_TIME = "DATA_DATE_TIME";
	public static String DATA_EMAIL = "DATA_EMAIL";
	public static String DATA_HTML = "DATA_HTML";
	public static String DATA_LARGEBINARY = "DATA_LARGEBINARY";
	public static String DATA_LARGEBINARY_SIGNATURE = "DATA_LARGEBINARY_SIGNATURE";
	public static String DATA_MONEY = "DATA_MONEY";
	public static String DATA_PASSWORD = "DATA_PASSWORD";
	public static String DATA_TELEPHONE = "DATA_TELEPHONE";
	public static String DATA_PERCENT = "DATA_PERCENT";
	public static String DATA_SSN = "DATA_SSN";
	public static String DATA_TEXT_BLOCK = "DATA_TEXT_BLOCK";;
	public static String DATA_TIME = "DATA_TIME";
	public static String DATA_UPLOAD_FILE = "DATA_UPLOAD_FILE";
	public static String DATA_UNFORMATTED_NUMBER = "DATA_UNFORMATTED_NUMBER";
	public static String DATA_URL = "DATA_URL";
	public static String DATA_ZIPCODE = "DATA_ZIPCODE";
	public static String ENTRY_METHOD_COMBO_BOX = "ENTRY_METHOD_COMBO_BOX";
	public static String ENTRY_METHOD_DROP_DOWN = "ENTRY_METHOD_DROP_DOWN";

	/**
	 * True only for an exact, case-sensitive match with DECIMAL, DOUBLE, INT or LONG, so "int"
	 * gives false. pd.getType() must not be null, since equals is called on it.
	 */
	public static boolean isNumeric(PropertyDef2 pd) {

		return pd.getType().equals(DECIMAL) || pd.getType().equals(DOUBLE) || pd.getType().equals(INT)
				|| pd.getType().equals(LONG);

	}

}
