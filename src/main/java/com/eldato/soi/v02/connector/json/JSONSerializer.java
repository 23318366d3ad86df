/*
 * Converts query-criteria trees, orderings and typed property values into org.json objects, and
 * decodes property values, string lists, string maps and user-message arrays back into Java
 * objects. Each JSON object is tagged with one of three keys: WS_OTYPE names a structural node
 * such as a criteria expression, WS_LTYPE marks a list whose elements sit under "values", and
 * WS_PTYPE marks a typed scalar whose text form sits under "value". Criteria serialization is
 * recursive: toJSONQueryCriteria dispatches on the concrete subtype, and the And, Or, Not and
 * composite writers call back into it for their children. toNativeProperty reverses toJSONProperty
 * by reading these tags.
 */
package com.eldato.soi.v02.connector.json;

import com.eldato.core.qexpr.AndCriteriaExpr;
import com.eldato.core.qexpr.CompositeQueryCriteria;
import com.eldato.core.qexpr.CriteriaPropertyPath;
import com.eldato.core.qexpr.NativeCriteriaExpr;
import com.eldato.core.qexpr.NotCriteriaExpr;
import com.eldato.core.qexpr.OrCriteriaExpr;
import com.eldato.core.qexpr.OrderingProperty;
import com.eldato.core.qexpr.QueryCriteria;
import com.eldato.core.qexpr.QueryCriteriaElem;
import com.eldato.core.qexpr.QueryOrdering;
import com.eldato.core.qexpr.RelationshipQueryCriteria;
import com.eldato.core.qexpr.SimpleCriteriaExpr;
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

public class JSONSerializer implements WSConstants {

	/**
	 * Both operands go back through toJSONQueryCriteria, so an arbitrarily nested tree is written
	 * depth-first; an unsupported child subtype aborts the whole conversion with
	 * IllegalArgumentException.
	 */
	static final JSONObject toJSONAndCriteriaExpr(AndCriteriaExpr pNativeAndCriteriaExpr) throws JSONException {
		JSONObject wJSONObject = new JSONObject();
		wJSONObject.put("WS_OTYPE", "AndCriteriaExpr");
		wJSONObject.put("criteria1", toJSONQueryCriteria(pNativeAndCriteriaExpr.getCriteria1()));
		wJSONObject.put("criteria2", toJSONQueryCriteria(pNativeAndCriteriaExpr.getCriteria2()));

		return wJSONObject;
	}

	
	/**
	 * The elements are wrapped as a WS_LTYPE "QueryCriteriaElem" list object, so each element
	 * carries its own AND/OR conjunction rather than the composite holding one.
	 */
	static final JSONObject toJSONCompositeQueryCriteria(CompositeQueryCriteria pNativeCompositeQueryCriteria) throws JSONException {
		JSONObject wJSONObject = new JSONObject();
		wJSONObject.put("WS_OTYPE", "CompositeQueryCriteria");
		wJSONObject.put("queryCriteriaElems", toJSONListOfQueryCriteriaElem(pNativeCompositeQueryCriteria.getQueryCriteriaElems()));
		
		return wJSONObject;
	}

	/**
	 * A property path becomes a tagged object holding only its name; any other operand is treated
	 * as a literal value, so a null, String or number passes through toJSONProperty unchanged.
	 */
	static final Object toJSONCriteriaOperand(Object pNativeOperand) throws JSONException {
		Object wOperand;
		if (pNativeOperand instanceof CriteriaPropertyPath) {
			JSONObject wJSONObject = new JSONObject();
			wJSONObject.put("WS_OTYPE", "CriteriaPropertyPath");
			wJSONObject.put("name", ((CriteriaPropertyPath)pNativeOperand).getName());
			wOperand = wJSONObject;
		} else {
			wOperand = toJSONProperty(pNativeOperand);
		}
		return wOperand;
	}

	/**
	 * Elements keep the list's order in the "values" array, which matters because ordering
	 * priority follows position.
	 */
	static final JSONObject toJSONListOfOrderingProperty(List<OrderingProperty> pNativeOrderingProperties) throws JSONException {
		JSONArray wJSONOrderingProps = new JSONArray();
		for (OrderingProperty wNativeOrderingProp: pNativeOrderingProperties) {
			wJSONOrderingProps.put(toJSONOrderingProperty(wNativeOrderingProp));
		}
		
		JSONObject wListObject = new JSONObject();
		wListObject.put("WS_LTYPE", "OrderingProperty");
		wListObject.put("values", wJSONOrderingProps);

		return wListObject;
	}

	/** Converting a java List<Object> to JSON
	 * 
	 * @param pNativeProperties list of properties
	 * @return the list as a JSON Object
	 * @throws JSONException
	 */
	static final JSONObject toJSONListOfProperty(List<? extends Object> pNativeProperties) throws JSONException {
		// Unlike toJSONPropertyList, this writer does not check for a null list; both produce the
		// same WS_LTYPE "Object" shape that toNativeListOfProperty reads back.
		JSONArray wJSONProperties = new JSONArray();
		for (Object wNativeProp: pNativeProperties) {
			wJSONProperties.put(toJSONProperty(wNativeProp));
		}

		JSONObject wListObject = new JSONObject();
		wListObject.put("WS_LTYPE", "Object");
		wListObject.put("values", wJSONProperties);

		return wListObject;
	}
	
	/**
	 * Each element is written by toJSONQueryCriteriaElem, which recurses into its criteria, so
	 * list order is preserved in "values".
	 */
	static final JSONObject toJSONListOfQueryCriteriaElem(List<QueryCriteriaElem> pNativeList) throws JSONException {
		JSONArray wJSONCriteriaElems = new JSONArray();
		for (QueryCriteriaElem wNativeElem: pNativeList) {
			wJSONCriteriaElems.put(toJSONQueryCriteriaElem(wNativeElem));
		}

		JSONObject wListObject = new JSONObject();
		wListObject.put("WS_LTYPE", "QueryCriteriaElem");
		wListObject.put("values", wJSONCriteriaElems);

		return wListObject;
	}
	
	static final JSONObject toJSONListOfString(List<String> pNativeList) throws JSONException {
		JSONObject wListObject = new JSONObject();
		wListObject.put("WS_LTYPE", "String");
		// The list is handed to put without per-element conversion, unlike the other list writers,
		// so it suits only plain string values; toNativeListOfString is the matching reader.
		wListObject.put("values", pNativeList);

		return wListObject;
	}

	/**
	 * A null map yields null rather than an empty tagged object.
	 */
	static JSONObject toJSONMapOfStringString(Map<String, String> pStringMap) throws JSONException {
		JSONObject wJSONObject = null;
		if (pStringMap != null) {
			wJSONObject = new JSONObject();
			wJSONObject.put("WS_LTYPE", "String,String");
			
			// Keys and values go into two parallel arrays filled in the same pass, so index i of
			// each belongs to the same entry; for example {a=1, b=2} gives keys ["a","b"] and
			// values ["1","2"] in the map's iteration order.
			JSONArray wKeyArray = new JSONArray();
			JSONArray wValueArray = new JSONArray();
			for (Map.Entry<String, String> wNext: pStringMap.entrySet()) {
				wKeyArray.put(wNext.getKey());
				wValueArray.put(wNext.getValue());
			}
			
			wJSONObject.put("keys", wKeyArray);
			wJSONObject.put("values", wValueArray);
		}
		
		return wJSONObject;
	}

	/**
	 * The type and expression are copied as given, with no parsing, so the receiving side must
	 * understand the native expression text.
	 */
	static final JSONObject toJSONNativeCriteriaExpr(NativeCriteriaExpr pNativeNativeCriteriaExpr) throws JSONException {
		JSONObject wJSONObject = new JSONObject();
		wJSONObject.put("WS_OTYPE", "NativeCriteriaExpr");
		wJSONObject.put("type", pNativeNativeCriteriaExpr.getType());
		wJSONObject.put("expr", pNativeNativeCriteriaExpr.getExpr());
		
		return wJSONObject;
	}

	/**
	 * The single negated child is written recursively under "criteria".
	 */
	static final JSONObject toJSONNotCriteriaExpr(NotCriteriaExpr pNativeNotCriteriaExpr) throws JSONException {
		JSONObject wJSONObject = new JSONObject();
		wJSONObject.put("WS_OTYPE", "NotCriteriaExpr");
		wJSONObject.put("criteria", toJSONQueryCriteria(pNativeNotCriteriaExpr.getCriteria()));
		
		return wJSONObject;
	}

	/**
	 * Same shape as the And writer; only the WS_OTYPE tag distinguishes the two.
	 */
	static final JSONObject toJSONOrCriteriaExpr(OrCriteriaExpr pNativeOrCriteriaExpr) throws JSONException {
		JSONObject wJSONObject = new JSONObject();
		wJSONObject.put("WS_OTYPE", "OrCriteriaExpr");
		wJSONObject.put("criteria1", toJSONQueryCriteria(pNativeOrCriteriaExpr.getCriteria1()));
		wJSONObject.put("criteria2", toJSONQueryCriteria(pNativeOrCriteriaExpr.getCriteria2()));

		return wJSONObject;
	}

	static final JSONObject toJSONOrderingProperty(OrderingProperty pNativeOrderingProperty) throws JSONException {
		JSONObject wJSONObject = new JSONObject();
		wJSONObject.put("WS_OTYPE", "OrderingProperty");
		wJSONObject.put("name", pNativeOrderingProperty.getName());
		// The direction is written by enum constant name, so renaming a constant changes the wire
		// value.
		wJSONObject.put("direction", pNativeOrderingProperty.getDirection().name());
		
		return wJSONObject;
	}

	/** Convert a Java object into a JSON object
	 * 
	 * @param pJavaProperty java object
	 * @return JSON object
	 * @throws JSONException
	 */
	static final Object toJSONProperty(Object pJavaProperty) throws JSONException {
		// A null input, and any type not matched below such as String, Integer or Boolean, is
		// returned unchanged so org.json stores it as a plain JSON value.
		Object wAnswer = pJavaProperty;
		if (pJavaProperty != null) {
			if (pJavaProperty instanceof BigDecimal) {
				JSONObject wJSONObject = new JSONObject();
				wJSONObject.put("WS_PTYPE", "Decimal");
				wJSONObject.put("value", pJavaProperty.toString());
				wAnswer = wJSONObject;
			} else if (pJavaProperty instanceof LocalDate) { 
				JSONObject wJSONObject = new JSONObject();
				wJSONObject.put("WS_PTYPE", "Date");
				wJSONObject.put("value", pJavaProperty.toString());
				wAnswer = wJSONObject;
			} else if (pJavaProperty instanceof LocalDateTime) {
				JSONObject wJSONObject = new JSONObject();
				wJSONObject.put("WS_PTYPE", "DateTime");
				wJSONObject.put("value", pJavaProperty.toString());
				wAnswer = wJSONObject;
			} else if (pJavaProperty instanceof LocalTime) {
				JSONObject wJSONObject = new JSONObject();
				wJSONObject.put("WS_PTYPE", "Time");
				wJSONObject.put("value", pJavaProperty.toString());
				wAnswer = wJSONObject;
			} else if (pJavaProperty instanceof ObjectRef) {
				JSONObject wJSONObject = new JSONObject();
				wJSONObject.put("WS_PTYPE", "ObjectRef");
				wJSONObject.put("value", pJavaProperty.toString());
				wAnswer = wJSONObject;
			} else if (pJavaProperty instanceof CodeRef) {
				JSONObject wJSONObject = new JSONObject();
				wJSONObject.put("WS_PTYPE", "CodeRef");
				wJSONObject.put("value", pJavaProperty.toString());
				wJSONObject.put("code", ((CodeRef)pJavaProperty).getCode());
				wJSONObject.put("description", ((CodeRef)pJavaProperty).getDescription());
				wAnswer = wJSONObject;
			} else if (pJavaProperty instanceof WSGeoFix) {
				JSONObject wJSONObject = new JSONObject();
				wJSONObject.put("WS_PTYPE", "GeoFix");
				wJSONObject.put("value", pJavaProperty.toString());
				wAnswer = wJSONObject;
			} else if (pJavaProperty instanceof WSGeoLocation) {
				JSONObject wJSONObject = new JSONObject();
				wJSONObject.put("WS_PTYPE", "GeoLocation");
				wJSONObject.put("value", pJavaProperty.toString());
				wAnswer = wJSONObject;
			} else if (pJavaProperty instanceof BinaryRef) {
				JSONObject wJSONObject = new JSONObject();
				wJSONObject.put("WS_PTYPE", "BinaryRef");
				// The value and the extra string properties both come from the wrapped
				// WSBinaryRef, the properties via toJSONMapOfStringString.
				wJSONObject.put("value", ((BinaryRef)pJavaProperty).getWSBinaryRef().toString());
				wJSONObject.put("properties", toJSONMapOfStringString(((BinaryRef)pJavaProperty).getWSBinaryRef().getProperties()));
				wAnswer = wJSONObject;
			} else if (pJavaProperty instanceof List) {
				wAnswer = toJSONPropertyList((List)pJavaProperty);
			} else if (pJavaProperty instanceof Character) {
				JSONObject wJSONObject = new JSONObject();
				wJSONObject.put("WS_PTYPE", "Character");
				wJSONObject.put("value", pJavaProperty.toString());
				wAnswer = wJSONObject;
			}
		}

		return wAnswer;
	}
	
	static final JSONObject toJSONPropertyList(List pPropertyList) throws JSONException {
		// A null list yields null rather than an empty tagged object.
		JSONObject wJSONObject = null;
		if (pPropertyList != null) {
			wJSONObject = new JSONObject();
			wJSONObject.put("WS_LTYPE", "Object");
			
			JSONArray wJSONArray = new JSONArray();
			Iterator<?> wIter = pPropertyList.iterator();
			while (wIter.hasNext()) {
				wJSONArray.put(toJSONProperty(wIter.next()));
			}
			
			wJSONObject.put("values", wJSONArray);
		}
		
		return wJSONObject;
	}

	/**
	 * Dispatch is by instanceof in a fixed order; a subtype matching none of the branches raises
	 * IllegalArgumentException naming its class.
	 */
	static final JSONObject toJSONQueryCriteria(QueryCriteria pNativeQueryCriteria) throws JSONException {
		JSONObject wJSONQueryCriteria;
		if (pNativeQueryCriteria instanceof AndCriteriaExpr) {
			wJSONQueryCriteria = toJSONAndCriteriaExpr((AndCriteriaExpr)pNativeQueryCriteria);
		} else if (pNativeQueryCriteria instanceof CompositeQueryCriteria) {
			wJSONQueryCriteria = toJSONCompositeQueryCriteria((CompositeQueryCriteria)pNativeQueryCriteria);
		} else if (pNativeQueryCriteria instanceof NativeCriteriaExpr) {
			wJSONQueryCriteria = toJSONNativeCriteriaExpr((NativeCriteriaExpr)pNativeQueryCriteria);
		} else if (pNativeQueryCriteria instanceof NotCriteriaExpr) {
			wJSONQueryCriteria = toJSONNotCriteriaExpr((NotCriteriaExpr)pNativeQueryCriteria);
		} else if (pNativeQueryCriteria instanceof OrCriteriaExpr) {
			wJSONQueryCriteria = toJSONOrCriteriaExpr((OrCriteriaExpr)pNativeQueryCriteria);
		} else if (pNativeQueryCriteria instanceof RelationshipQueryCriteria) {
			wJSONQueryCriteria = toJSONRelationshipQueryCriteria((RelationshipQueryCriteria)pNativeQueryCriteria);
		} else if (pNativeQueryCriteria instanceof SimpleCriteriaExpr) {
			wJSONQueryCriteria = toJSONSimpleCriteriaExpr((SimpleCriteriaExpr)pNativeQueryCriteria);
		} else {
			throw new IllegalArgumentException("QueryCriteria subtype not recognized: " + pNativeQueryCriteria.getClass().getName());
		}
		return wJSONQueryCriteria;
	}

	static final JSONObject toJSONQueryCriteriaElem(QueryCriteriaElem pNativeQueryCriteriaElem) throws JSONException {
		JSONObject wJSONObject = new JSONObject();
		wJSONObject.put("WS_OTYPE", "QueryCriteriaElem");
		// isAnd true is written as "AND" and false as "OR"; there is no third value.
		wJSONObject.put("conjunction", pNativeQueryCriteriaElem.isAnd() ? "AND" : "OR");
		wJSONObject.put("criteria", toJSONQueryCriteria(pNativeQueryCriteriaElem.getCriteria()));
		
		return wJSONObject;
	}
	
	static final JSONObject toJSONQueryOrdering(QueryOrdering pNativeQueryOrdering) throws JSONException {
		JSONObject wJSONObject = new JSONObject();
		wJSONObject.put("WS_OTYPE", "QueryOrdering");
		// The orderings are wrapped in a WS_LTYPE "OrderingProperty" list under
		// "orderingProperties".
		wJSONObject.put("orderingProperties", toJSONListOfOrderingProperty(pNativeQueryOrdering.getOrderingProperties()));
		
		return wJSONObject;
	}

	/**
	 * Only the source class name, source object id and relationship name are written; no nested
	 * criteria are involved.
	 */
	static final JSONObject toJSONRelationshipQueryCriteria(RelationshipQueryCriteria pNativeRelationshipQueryCriteria) throws JSONException {
		JSONObject wJSONObject = new JSONObject();
		wJSONObject.put("WS_OTYPE", "RelationshipQueryCriteria");
		wJSONObject.put("fromClassName", pNativeRelationshipQueryCriteria.getFromClassName());
		wJSONObject.put("fromObjectId", pNativeRelationshipQueryCriteria.getFromObjectId());
		wJSONObject.put("relationshipName", pNativeRelationshipQueryCriteria.getRelationshipName());
		
		return wJSONObject;
	}

	static final JSONObject toJSONSimpleCriteriaExpr(SimpleCriteriaExpr pNativeSimpleCriteriaExpr) throws JSONException {
		JSONObject wJSONObject = new JSONObject();
		wJSONObject.put("WS_OTYPE", "SimpleCriteriaExpr");
		wJSONObject.put("operand1", toJSONCriteriaOperand(pNativeSimpleCriteriaExpr.getOperand1()));
		// The operator is written by its symbol, while each operand goes through
		// toJSONCriteriaOperand so it may be a path or a literal.
		wJSONObject.put("operator", pNativeSimpleCriteriaExpr.getOperator().getSymbol());
		wJSONObject.put("operand2", toJSONCriteriaOperand(pNativeSimpleCriteriaExpr.getOperand2()));
		
		return wJSONObject;
	}

	static final List<Object> toNativeListOfProperty(JSONObject pJSONObject) throws JSONException {
		String wListType = pJSONObject.getString("WS_LTYPE");
		// Only lists tagged "Object" are accepted, so a "String" list written by
		// toJSONListOfString throws IllegalArgumentException if it reaches here through
		// toNativeProperty.
		if (wListType.equals("Object") == false) {
			throw new IllegalArgumentException("List type must be Object");
		}
		
		JSONArray wJSONArray = pJSONObject.getJSONArray("values");
		List<Object> wPropertyList = new ArrayList<Object>(wJSONArray.length());
		for (int wI = 0; wI < wJSONArray.length(); wI++) {
			// JSON null slots are checked first so they come back as Java null.
			if (wJSONArray.isNull(wI)) {
				wPropertyList.add(null);
			} else {
				wPropertyList.add(toNativeProperty(wJSONArray.get(wI)));
			}
		}
		
		return wPropertyList;
	}

	/**
	 * A null argument yields null; a missing "values" key or a non-string element makes the
	 * org.json getters throw JSONException.
	 */
	static final List<String> toNativeListOfString(JSONObject pJSONListObject) throws JSONException {
		List<String> wAnswer = null;
		if (pJSONListObject != null) {
			String wType = pJSONListObject.getString("WS_LTYPE");
			if (wType.equals("String") == false) {
				throw new IllegalArgumentException("List type must be String");
			}
			
			JSONArray wJSONArray = pJSONListObject.getJSONArray("values");
			wAnswer = new ArrayList<String>(wJSONArray.length());
			
			for (int wI = 0; wI < wJSONArray.length(); wI++) {
				wAnswer.add(wJSONArray.getString(wI));
			}
		}

		return wAnswer;
	}

	/**
	 * Each array element must be a JSON object, which is passed whole to the WSUserMessage
	 * constructor.
	 */
	static final List<WSUserMessage> toNativeListOfUserMessages(JSONArray pJSONArray) throws JSONException {
		List<WSUserMessage> wList = new ArrayList<WSUserMessage>(pJSONArray.length());
		for (int wI = 0; wI < pJSONArray.length(); wI++) {
			wList.add(new WSUserMessage(pJSONArray.getJSONObject(wI)));
		}
		
		return wList;
	}

	/**
	 * Unlike the keys/values array form written by toJSONMapOfStringString, this reader takes each
	 * top-level key of a flat object as one map entry.
	 */
	static final Map<String, String> toNativeMapOfString(JSONObject pJSONListObject) throws JSONException {
		HashMap<String, String> wNativeMap = new HashMap<String, String>();
		// getNames returns null for an object with no keys, so an empty object yields an empty
		// map.
		String[] wKeys = JSONObject.getNames(pJSONListObject);
		if (wKeys != null) {
			for (String wKey: wKeys) {
				wNativeMap.put(wKey, pJSONListObject.getString(wKey));
			}
		}

		return wNativeMap;
	}

	/** Convert an object in JSON into a java object
	 * 
	 * @param pJSONProperty JSON object
	 * @return java object
	 * @throws JSONException
	 */
	static final Object toNativeProperty(Object pJSONProperty) throws JSONException {
		// Values that are not JSON objects, such as strings, numbers and booleans, are returned
		// unchanged.
		Object wAnswer = pJSONProperty;
		if (pJSONProperty != null) {
			if (pJSONProperty instanceof JSONObject) {
				JSONObject wJSONObject = (JSONObject)pJSONProperty;
				// A WS_LTYPE key marks a list; otherwise both WS_PTYPE and "value" are required,
				// and getString throws JSONException if either is missing, even for BinaryRef.
				if (wJSONObject.has("WS_LTYPE")) {
					wAnswer = toNativeListOfProperty(wJSONObject);
				} else {
					String wPropertyType = wJSONObject.getString("WS_PTYPE");
					String wProperty = wJSONObject.getString("value");
					if (wPropertyType.equals("Decimal")) {
						wAnswer = new BigDecimal(wProperty);
					} else if (wPropertyType.equals("Date")) {
						wAnswer = new LocalDate(wProperty);
					} else if (wPropertyType.equals("DateTime")) {
						wAnswer = new LocalDateTime(wProperty);
					} else if (wPropertyType.equals("Time")) {
						wAnswer = new LocalTime(wProperty);
					} else if (wPropertyType.equals("ObjectRef")) {
						wAnswer = new ObjectRef(wProperty);
					} else if (wPropertyType.equals("CodeRef")) {
						// When either code or description is present, optString supplies an empty
						// string for the absent one; otherwise the CodeRef is built from its text
						// form alone.
						if (wJSONObject.has("code") || wJSONObject.has("description")) {
							String wKey = wJSONObject.optString("code");
							String wDescription = wJSONObject.optString("description");
							wAnswer = new CodeRef(wKey, wDescription);
						} else {
							wAnswer = new CodeRef(wProperty);
						}
					} else if (wPropertyType.equals("GeoFix")) {
						wAnswer = new WSGeoFix(wProperty);
					} else if (wPropertyType.equals("GeoLocation")) {
						wAnswer = new WSGeoLocation(wProperty);
					} else if (wPropertyType.equals("BinaryRef")) {
						// The whole tagged object, not just its value, is given to WSBinaryRef.
						wAnswer = new BinaryRef(new WSBinaryRef(wJSONObject));
					} else if (wPropertyType.equals("Character")) {
						// Only a one-character value decodes; a longer one throws
						// IllegalArgumentException, and an empty one fails at charAt(0).
						if (wProperty.length() > 1) {
							throw new IllegalArgumentException("Property value is not a valid Character: " + wProperty);
						}
						wAnswer = new Character(wProperty.charAt(0));
					} else {
						throw new IllegalArgumentException("Property type is not valid: " + wPropertyType);
					}
				}
			}
		}

		return wAnswer;
	}

}
