/*
 * Converts between Java values and the server's tagged JSON form: scalar wrappers carry WS_PTYPE
 * and a string value, and lists are objects with WS_LTYPE and a values array. valueToJson and
 * objectListToJson call each other for nested lists, as do jsonToValue and jsonToObjectList when
 * decoding. Values of types without a tag, such as strings, numbers and booleans, pass through
 * unchanged in both directions.
 */
package com.eldato.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class PropertyCodec
{

	/**
	 * Returns null for a null challenge; otherwise each field is written, and a null field drops
	 * its key.
	 */
	@SuppressWarnings("unchecked")
	public static final JSONObject challengeToJson(Challenge pChallenge) throws JSONException
	{
		JSONObject result = null;

		if (pChallenge != null)
		{
			result = new JSONObject();
			result.put("WS_OTYPE", (Object) "WSChallenge");
			result.put("challengeId", (Object) pChallenge.getChallengeId());
			result.put("challengeDescription", (Object) pChallenge.getChallengeDescription());
			result.put("challengeData", (Object) pChallenge.getChallengeData());
			result.put("challengeResponse", (Object) pChallenge.getChallengeResponse());
			result.put("challengeType", (Object) pChallenge.getChallengeType());
		}
		return result;
	}

	/**
	 * Wraps each encoded challenge in a values array tagged WSChallenge; a null list yields null.
	 */
	@SuppressWarnings("unchecked")
	static final JSONObject challengeListToJson(List<Challenge> pChallengeList) throws JSONException
	{
		JSONObject result = null;

		if (pChallengeList != null)
		{
			result = new JSONObject();
			
			result.put("WS_LTYPE", (Object) "WSChallenge");

			JSONArray array = new JSONArray();
			for (Challenge challenge : pChallengeList)
			{
				array.put(challengeToJson(challenge));
			}
			result.put("values", array);
		}
		
		return result;
	}

	/**
	 * Nested lists are encoded recursively as Object lists, so [1, [2, 3]] becomes an Object list
	 * whose second value is another Object list. A null list throws NullPointerException.
	 */
	@SuppressWarnings("unchecked")
	static final JSONObject objectListToJson(List<? extends Object> pObjects) throws JSONException
	{
		JSONArray array = new JSONArray();

		for (Object obj : pObjects)
		{
			if (obj instanceof List<?>)
			{
				array.put(objectListToJson((List<?>) obj));
			}
			else
			{
				array.put(valueToJson(obj));
			}
		}

		JSONObject result = new JSONObject();
		result.put("WS_LTYPE", (Object) "Object");
		result.put("values", array);

		return result;
	}

	/**
	 * Tags the list String and copies the elements into the values array.
	 */
	@SuppressWarnings("unchecked")
	static final JSONObject stringListToJson(List<String> pList) throws JSONException
	{
		JSONObject result = new JSONObject();
		result.put("WS_LTYPE", (Object) "String");
		result.put("values", new JSONArray(pList));
		return result;
	}

	/**
	 * Writes keys and values as two parallel arrays in the map's iteration order, so keys[i] pairs
	 * with values[i]; a null map yields null.
	 */
	@SuppressWarnings("unchecked")
	static JSONObject stringMapToJson(Map<String, String> pMap) throws JSONException
	{
		JSONObject result = null;
		if (pMap != null)
		{
			result = new JSONObject();
			result.put("WS_LTYPE", (Object) "String,String");

			JSONArray keyArray = new JSONArray();
			JSONArray valueArray = new JSONArray();

			Iterator<Map.Entry<String, String>> it = pMap.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry<String, String> entry = it.next();
				keyArray.put((Object) entry.getKey());
				valueArray.put((Object) entry.getValue());
			}

			result.put("keys", keyArray);
			result.put("values", valueArray);
		}

		return result;
	}

	/**
	 * Chooses the tag by the value's runtime class, first match winning; BigDecimal 12.50 becomes
	 * {WS_PTYPE: Decimal, value: "12.50"}. Each value string comes from toString, so the decoding
	 * constructors in jsonToValue must accept that form.
	 */
	static final Object valueToJson(Object pValue) throws JSONException
	{
		if (pValue == null)
		{
			return null;
		}

		if (pValue instanceof BigDecimal)
		{
			JSONObject decVal = new JSONObject();
			decVal.put("WS_PTYPE", (Object) "Decimal");
			decVal.put("value", (Object) pValue.toString());
			return decVal;
		}
		else if (pValue instanceof LocalDate)
		{
			JSONObject decVal = new JSONObject();
			decVal.put("WS_PTYPE", (Object) "Date");
			decVal.put("value", (Object) pValue.toString());
			return decVal;
		}
		else if (pValue instanceof LocalDateTime)
		{
			JSONObject decVal = new JSONObject();
			decVal.put("WS_PTYPE", (Object) "DateTime");
			decVal.put("value", (Object) pValue.toString());
			return decVal;
		}
		else if (pValue instanceof LocalTime)
		{
			JSONObject decVal = new JSONObject();
			decVal.put("WS_PTYPE", (Object) "Time");
			decVal.put("value", (Object) pValue.toString());
			return decVal;
		}
		else if (pValue instanceof ObjectRef)
		{
			JSONObject decVal = new JSONObject();
			decVal.put("WS_PTYPE", (Object) "ObjectRef");
			decVal.put("value", (Object) pValue.toString());
			return decVal;
		}
		else if (pValue instanceof ResourceUrl)
		{
			JSONObject decVal = new JSONObject();
			decVal.put("WS_PTYPE", (Object) "BinaryRef");
			// BinaryRef keeps the handle text plus its property map, encoded by stringMapToJson.
			decVal.put("value", (Object) ((ResourceUrl) pValue).getHandle().toString());
			decVal.put("properties", PropertyCodec.stringMapToJson(((ResourceUrl) pValue).getHandle().getProperties()));
			return decVal;
		}
		else if (pValue instanceof KeyValuePair)
		{
			// CodeRef writes the combined toString as value as well as the code and description
			// separately; decoding prefers the separate keys.
			JSONObject decVal = new JSONObject();
			decVal.put("WS_PTYPE", (Object) "CodeRef");
			decVal.put("value", (Object) pValue.toString());
			decVal.put("code", (Object) ((KeyValuePair) pValue).getKey());
			decVal.put("description", (Object) ((KeyValuePair) pValue).getValue());
			return decVal;
		}
		else if (pValue instanceof DecimalKey)
		{
			// DecimalKey values are tagged GeoFix, matching the GeoFix branch of jsonToValue.
			JSONObject decVal = new JSONObject();
			decVal.put("WS_PTYPE", (Object) "GeoFix");
			decVal.put("value", (Object) pValue.toString());
			return decVal;
		}
		else if (pValue instanceof GeoPoint)
		{
			JSONObject decVal = new JSONObject();
			decVal.put("WS_PTYPE", (Object) "GeoLocation");
			decVal.put("value", (Object) pValue.toString());
			return decVal;
		}
		else if (pValue instanceof java.util.List<?>)
		{
			return PropertyCodec.objectListToJson((List<?>) pValue);
		}
		else if (pValue instanceof Character)
		{
			JSONObject decVal = new JSONObject();
			decVal.put("WS_PTYPE", (Object) "Character");
			decVal.put("value", (Object) pValue.toString());
			return decVal;
		}
		else
		{
			// Strings, numbers, booleans and other types without a tag are returned unchanged for
			// org.json to write.
			return pValue;
		}
	}

	/**
	 * Accepts only lists tagged Object, else IllegalArgumentException; JSON nulls become Java
	 * nulls and other entries go through jsonToValue.
	 */
	@SuppressWarnings("unchecked")
	static final List<Object> jsonToObjectList(JSONObject pList) throws JSONException
	{
		String ltype = pList.getString("WS_LTYPE");
		if (!ltype.equals("Object"))
		{
			throw new IllegalArgumentException("List type must be Object");
		}

		JSONArray val = pList.getJSONArray("values");

		List<Object> result = new ArrayList<Object>(val.length());
		for (int i = 0; i < val.length(); i++)
		{
			if (val.isNull(i))
			{
				result.add(null);
			}
			else
			{
				result.add(jsonToValue(val.get(i)));
			}
		}

		return result;
	}

	/**
	 * A null input yields null; a list tagged anything but String throws IllegalArgumentException.
	 */
	@SuppressWarnings("unchecked")
	static final List<String> jsonToStringList(JSONObject pList) throws JSONException
	{
		List<String> result = null;
		if (pList != null)
		{
			String ltype = pList.getString("WS_LTYPE");
			if (!ltype.equals("String"))
			{
				throw new IllegalArgumentException("List type must be String");
			}

			JSONArray val = pList.getJSONArray("values");

			result = new ArrayList<String>(val.length());
			for (int i = 0; i < val.length(); i++)
			{
				result.add(val.getString(i));
			}
		}

		return result;
	}

	/**
	 * Turns each element of a plain JSON array, which must be an object, into a UserMessage.
	 */
	@SuppressWarnings("unchecked")
	static final List<UserMessage> jsonToRefList(JSONArray pList) throws JSONException
	{
		List<UserMessage> result = new ArrayList<UserMessage>(pList.length());
		for (int i = 0; i < pList.length(); i++)
		{
			result.add(new UserMessage(pList.getJSONObject(i)));
		}

		return result;
	}

	/**
	 * Reads a flat JSON object, so {"a": "1"} gives a map from a to 1; this is a different shape
	 * from the keys and values arrays that stringMapToJson writes.
	 */
	static final Map<String, String> jsonToStringMap(JSONObject pMap) throws JSONException
	{
		Map<String, String> result = new HashMap<String, String>();
		Iterator<String> keys = pMap.keys();

		if (keys != null)
		{
			while (keys.hasNext())
			{
				String key = keys.next();
				result.put(key, pMap.getString(key));
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	static final Object jsonToValue(Object pWsValue) throws JSONException
	{
		// Anything that is not a JSONObject, including null and JSON arrays, is returned as is.
		if (pWsValue == null || !(pWsValue instanceof JSONObject))
		{
			return pWsValue;
		}

		JSONObject wsValue = (JSONObject) pWsValue;
		// optString returns an empty string for a missing tag, so only a non-empty WS_LTYPE marks
		// a list; any list tag other than Object is then rejected by jsonToObjectList.
		String ltype = wsValue.optString("WS_LTYPE");

		if (ltype != null && !"".equals(ltype))
		{
			return jsonToObjectList(wsValue);
		}

		// Every scalar needs both WS_PTYPE and value, even BinaryRef, which is rebuilt from the
		// whole object; a missing key throws JSONException.
		String type = wsValue.getString("WS_PTYPE");
		String value = wsValue.getString("value");

		if (type.equals("Decimal"))
		{
			return new BigDecimal(value);
		}
		else if (type.equals("Date"))
		{
			return new LocalDate(value);
		}
		else if (type.equals("DateTime"))
		{
			return new LocalDateTime(value);
		}
		else if (type.equals("Time"))
		{
			return new LocalTime(value);
		}
		else if (type.equals("ObjectRef"))
		{
			return new ObjectRef(value);
		}
		else if (type.equals("CodeRef"))
		{
			// When either code or description is present, the missing one becomes an empty string;
			// otherwise the pair is built from value alone.
			if (wsValue.has("code") || wsValue.has("description"))
			{
				String key = wsValue.optString("code");
				String desc = wsValue.optString("description");
				return new KeyValuePair(key, desc);
			}
			else
			{
				return new KeyValuePair(value);
			}
		}
		else if (type.equals("BinaryRef"))
		{
			return new ResourceUrl(new PropertyBag(wsValue));
		}
		else if (type.equals("GeoFix"))
		{
			return new DecimalKey(value);
		}
		else if (type.equals("GeoLocation"))
		{
			return new GeoPoint(value);
		}
		else if (type.equals("Character"))
		{
			// a character comes as a string with just one character in it
			if ( value.length() != 1)
			{
				// An empty value or one longer than a single character is rejected here.
				throw new IllegalArgumentException("Property value is not a valid Character: " + value);	
			}
			return new Character(value.charAt(0));
		}

		// An unrecognised WS_PTYPE, such as Money, throws IllegalArgumentException.
		throw new IllegalArgumentException("Property type is not valid: " + type);

	}

}
