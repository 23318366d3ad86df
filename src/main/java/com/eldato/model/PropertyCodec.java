package com.eldato.model;

import com.b.b.a_2;
import com.b.b.b_2;
import com.b.b.c_2;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

/**
 * Converts between Java values and tagged JSON: scalars carry WS_PTYPE and a string "value", lists
 * carry WS_LTYPE and "values".
 */
public class PropertyCodec
{

	@SuppressWarnings("unchecked")
	public static final c_2 challengeToJson(Challenge pChallenge) throws b_2
	{
		c_2 result = null;

		if (pChallenge != null)
		{
			result = new c_2();
			result.a("WS_OTYPE", (Object) "WSChallenge");
			result.a("challengeId", (Object) pChallenge.getChallengeId());
			result.a("challengeDescription", (Object) pChallenge.getChallengeDescription());
			result.a("challengeData", (Object) pChallenge.getChallengeData());
			result.a("challengeResponse", (Object) pChallenge.getChallengeResponse());
			result.a("challengeType", (Object) pChallenge.getChallengeType());
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	static final c_2 challengeListToJson(List<Challenge> pChallengeList) throws b_2
	{
		c_2 result = null;

		if (pChallengeList != null)
		{
			result = new c_2();
			
			result.a("WS_LTYPE", (Object) "WSChallenge");

			a_2 array = new a_2();
			for (Challenge challenge : pChallengeList)
			{
				array.a(challengeToJson(challenge));
			}
			result.a("values", array);
		}
		
		return result;
	}

	@SuppressWarnings("unchecked")
	static final c_2 objectListToJson(List<? extends Object> pObjects) throws b_2
	{
		a_2 array = new a_2();

		for (Object obj : pObjects)
		{
			if (obj instanceof List<?>)
			{
				array.a(objectListToJson((List<?>) obj));
			}
			else
			{
				array.a(valueToJson(obj));
			}
		}

		c_2 result = new c_2();
		result.a("WS_LTYPE", (Object) "Object");
		result.a("values", array);

		return result;
	}

	@SuppressWarnings("unchecked")
	static final c_2 stringListToJson(List<String> pList) throws b_2
	{
		c_2 result = new c_2();
		result.a("WS_LTYPE", (Object) "String");
		result.a("values", pList);
		return result;
	}

	@SuppressWarnings("unchecked")
	static c_2 stringMapToJson(Map<String, String> pMap) throws b_2
	{
		c_2 result = null;
		if (pMap != null)
		{
			result = new c_2();
			result.a("WS_LTYPE", (Object) "String,String");

			a_2 keyArray = new a_2();
			a_2 valueArray = new a_2();

			Iterator<Map.Entry<String, String>> it = pMap.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry<String, String> entry = it.next();
				keyArray.a((Object) entry.getKey());
				valueArray.a((Object) entry.getValue());
			}

			result.a("keys", keyArray);
			result.a("values", valueArray);
		}

		return result;
	}

	/**
	 * Null stays null and any type not listed is returned unchanged. Checks run in this order, so
	 * a value matching two branches takes the first.
	 */
	static final Object valueToJson(Object pValue) throws b_2
	{
		if (pValue == null)
		{
			return null;
		}

		if (pValue instanceof BigDecimal)
		{
			c_2 decVal = new c_2();
			decVal.a("WS_PTYPE", (Object) "Decimal");
			decVal.a("value", (Object) pValue.toString());
			return decVal;
		}
		else if (pValue instanceof LocalDate)
		{
			c_2 decVal = new c_2();
			decVal.a("WS_PTYPE", (Object) "Date");
			decVal.a("value", (Object) pValue.toString());
			return decVal;
		}
		else if (pValue instanceof LocalDateTime)
		{
			c_2 decVal = new c_2();
			decVal.a("WS_PTYPE", (Object) "DateTime");
			decVal.a("value", (Object) pValue.toString());
			return decVal;
		}
		else if (pValue instanceof LocalTime)
		{
			c_2 decVal = new c_2();
			decVal.a("WS_PTYPE", (Object) "Time");
			decVal.a("value", (Object) pValue.toString());
			return decVal;
		}
		else if (pValue instanceof ObjectRef)
		{
			c_2 decVal = new c_2();
			decVal.a("WS_PTYPE", (Object) "ObjectRef");
			decVal.a("value", (Object) pValue.toString());
			return decVal;
		}
		else if (pValue instanceof ResourceUrl)
		{
			c_2 decVal = new c_2();
			decVal.a("WS_PTYPE", (Object) "BinaryRef");
			// The handle's string form goes in "value" and its properties are sent as a
			// String,String map.
			decVal.a("value", (Object) ((ResourceUrl) pValue).getHandle().toString());
			decVal.a("properties", PropertyCodec.stringMapToJson(((ResourceUrl) pValue).getHandle().getProperties()));
			return decVal;
		}
		else if (pValue instanceof KeyValuePair)
		{
			c_2 decVal = new c_2();
			// Sends the toString form plus the key and value separately as "code" and
			// "description".
			decVal.a("WS_PTYPE", (Object) "CodeRef");
			decVal.a("value", (Object) pValue.toString());
			decVal.a("code", (Object) ((KeyValuePair) pValue).getKey());
			decVal.a("description", (Object) ((KeyValuePair) pValue).getValue());
			return decVal;
		}
		else if (pValue instanceof DecimalKey)
		{
			c_2 decVal = new c_2();
			decVal.a("WS_PTYPE", (Object) "GeoFix");
			decVal.a("value", (Object) pValue.toString());
			return decVal;
		}
		else if (pValue instanceof GeoPoint)
		{
			c_2 decVal = new c_2();
			decVal.a("WS_PTYPE", (Object) "GeoLocation");
			decVal.a("value", (Object) pValue.toString());
			return decVal;
		}
		else if (pValue instanceof java.util.List<?>)
		{
			return PropertyCodec.objectListToJson((List<?>) pValue);
		}
		else if (pValue instanceof Character)
		{
			c_2 decVal = new c_2();
			decVal.a("WS_PTYPE", (Object) "Character");
			decVal.a("value", (Object) pValue.toString());
			return decVal;
		}
		else
		{
			return pValue;
		}
	}

	@SuppressWarnings("unchecked")
	static final List<Object> jsonToObjectList(c_2 pList) throws b_2
	{
		String ltype = pList.h("WS_LTYPE");
		if (!ltype.equals("Object"))
		{
			throw new IllegalArgumentException("List type must be Object");
		}

		a_2 val = pList.e("values");

		List<Object> result = new ArrayList<Object>(val.a());
		for (int i = 0; i < val.a(); i++)
		{
			if (val.e(i))
			{
				result.add(null);
			}
			else
			{
				result.add(jsonToValue(val.a(i)));
			}
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	static final List<String> jsonToStringList(c_2 pList) throws b_2
	{
		List<String> result = null;
		if (pList != null)
		{
			String ltype = pList.h("WS_LTYPE");
			if (!ltype.equals("String"))
			{
				throw new IllegalArgumentException("List type must be String");
			}

			a_2 val = pList.e("values");

			result = new ArrayList<String>(val.a());
			for (int i = 0; i < val.a(); i++)
			{
				result.add(val.d(i));
			}
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	static final List<UserMessage> jsonToRefList(a_2 pList) throws b_2
	{
		List<UserMessage> result = new ArrayList<UserMessage>(pList.a());
		for (int i = 0; i < pList.a(); i++)
		{
			result.add(new UserMessage(pList.c(i)));
		}

		return result;
	}

	static final Map<String, String> jsonToStringMap(c_2 pMap) throws b_2
	{
		Map<String, String> result = new HashMap<String, String>();
		String[] keys = c_2.a(pMap);

		// With no keys the result is an empty map, never null.
		if (keys != null)
		{
			for (String key : keys)
			{
				result.put(key, pMap.h(key));
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	static final Object jsonToValue(Object pWsValue) throws b_2
	{
		if (pWsValue == null || !(pWsValue instanceof c_2))
		{
			return pWsValue;
		}

		c_2 wsValue = (c_2) pWsValue;
		String ltype = wsValue.m("WS_LTYPE");

		if (ltype != null && !"".equals(ltype))
		{
			return jsonToObjectList(wsValue);
		}

		String type = wsValue.h("WS_PTYPE");
		String value = wsValue.h("value");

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
			// Uses code and description when either is present, and otherwise builds the pair from
			// "value".
			if (wsValue.i("code") || wsValue.i("description"))
			{
				String key = wsValue.m("code");
				String desc = wsValue.m("description");
				return new KeyValuePair(key, desc);
			}
			else
			{
				return new KeyValuePair(value);
			}
		}
		else if (type.equals("BinaryRef"))
		{
			// Built from the whole wrapper, not just "value".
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
			if ( value.length() > 1)
			{
				// An empty value passes this check and then throws StringIndexOutOfBoundsException
				// at charAt(0).
				throw new IllegalArgumentException("Property value is not a valid Character: " + value);	
			}
			return new Character(value.charAt(0));
		}

		throw new IllegalArgumentException("Property type is not valid: " + type);

	}

}
