/*
 * Round-trips values through PropertyCodec: single values go out as JSON objects tagged with
 * WS_PTYPE and a value (for CodeRef, a code and a description), and lists and maps go out tagged
 * with WS_LTYPE. A plain string is read as itself, and null is written as null. Lists written out
 * are parsed again from their text before being read back, so the JSON is read as it would travel.
 * Malformed input must raise IllegalArgumentException with a non-empty message.
 */
package com.eldato.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The typed values and lists the server sends and receives (PropertyCodec). */
public class PropertyCodecTest {

    /**
     * A single typed value: its WS_PTYPE and its value as text.
     */
    private static JSONObject typed(String type, String value) throws Exception {
        return new JSONObject().put("WS_PTYPE", type).put("value", value);
    }

    @Test
    public void typedValuesAreWrittenAndReadBack() throws Exception {
        // BigDecimal.equals compares scale too, so reading back must keep 12.50 rather than 12.5.
        JSONObject decimal = (JSONObject) PropertyCodec.valueToJson(new BigDecimal("12.50"));
        assertEquals("Decimal", decimal.getString("WS_PTYPE"));
        assertEquals("12.50", decimal.getString("value"));
        assertEquals(new BigDecimal("12.50"), PropertyCodec.jsonToValue(decimal));

        // A leap day, so that a date which exists only in leap years survives the round trip.
        JSONObject date = (JSONObject) PropertyCodec.valueToJson(new LocalDate(2024, 2, 29));
        assertEquals("Date", date.getString("WS_PTYPE"));
        assertEquals(new LocalDate(2024, 2, 29), PropertyCodec.jsonToValue(date));

        // The type and the id are split at the colon: Order:42 gives Order and 42.
        ObjectRef ref = (ObjectRef) PropertyCodec.jsonToValue(typed("ObjectRef", "Order:42"));
        assertEquals("Order", ref.getObjectType());
        assertEquals("42", ref.getObjectId());
        assertEquals("Order:42", ((JSONObject) PropertyCodec.valueToJson(ref)).getString("value"));

        JSONObject code = (JSONObject) PropertyCodec.valueToJson(new KeyValuePair("A", "Active"));
        assertEquals("CodeRef", code.getString("WS_PTYPE"));
        assertEquals("A", code.getString("code"));
        assertEquals("Active", code.getString("description"));
        KeyValuePair back = (KeyValuePair) PropertyCodec.jsonToValue(code);
        assertEquals("A", back.getKey());
        assertEquals("Active", back.getValue());

        // The four colon-separated parts are read as latitude, longitude, value and description
        // (47.5, −122.25, 8, gps), and writing joins them back in that order.
        DecimalKey fix = (DecimalKey) PropertyCodec.jsonToValue(typed("GeoFix", "47.5:-122.25:8:gps"));
        assertEquals(new BigDecimal("47.5"), fix.getLatitude());
        assertEquals(new BigDecimal("-122.25"), fix.getLongitude());
        assertEquals(new BigDecimal("8"), fix.getValue());
        assertEquals("gps", fix.getDescription());
        JSONObject fixJson = (JSONObject) PropertyCodec.valueToJson(fix);
        assertEquals("GeoFix", fixJson.getString("WS_PTYPE"));
        assertEquals("47.5:-122.25:8:gps", fixJson.getString("value"));

        assertEquals("plain", PropertyCodec.jsonToValue("plain"));
        assertNull(PropertyCodec.valueToJson(null));
    }

    @Test
    public void codeRefWithoutCodeIsBuiltFromItsValue() throws Exception {
        // Without code and description fields, the pair is parsed from the text that
        // KeyValuePair.toString() produces.
        KeyValuePair pair = (KeyValuePair) PropertyCodec.jsonToValue(typed("CodeRef", new KeyValuePair("B", "Blocked").toString()));
        assertEquals("B", pair.getKey());
        assertEquals("Blocked", pair.getValue());
    }

    @Test
    public void listsKeepOrderNullsAndTypes() throws Exception {
        // The null in the middle checks that gaps keep their place in the list.
        List<Object> values = Arrays.<Object>asList(new BigDecimal("1.5"), "text", null, Boolean.TRUE);
        JSONObject list = PropertyCodec.objectListToJson(values);
        assertEquals("Object", list.getString("WS_LTYPE"));
        JSONArray wire = list.getJSONArray("values");
        assertEquals(4, wire.length());
        assertEquals("Decimal", wire.getJSONObject(0).getString("WS_PTYPE"));

        List<Object> back = PropertyCodec.jsonToObjectList(new JSONObject(list.toString()));
        // List equality checks the order, the null and that TRUE comes back as a Boolean.
        assertEquals(values, back);

        JSONObject strings = PropertyCodec.stringListToJson(Arrays.asList("a", "b"));
        assertEquals(Arrays.asList("a", "b"), PropertyCodec.jsonToStringList(new JSONObject(strings.toString())));

        // Maps go out as parallel key and value lists, and come back as flat objects.
        Map<String, String> map = new HashMap<String, String>();
        map.put("formsURL", "http://host/form.xml");
        map.put("globalRefresh", "true");
        JSONObject out = PropertyCodec.stringMapToJson(map);
        assertEquals("String,String", out.getString("WS_LTYPE"));
        // HashMap order is not fixed, so each key is checked against the value at the same index.
        for (int i = 0; i < 2; i++) {
            String key = out.getJSONArray("keys").getString(i);
            assertEquals(map.get(key), out.getJSONArray("values").getString(i));
        }
        // Reading takes a flat object whose keys are the map's keys, not the keys and values lists
        // that are written.
        assertEquals(map, PropertyCodec.jsonToStringMap(new JSONObject().put("formsURL", "http://host/form.xml").put("globalRefresh", "true")));
    }

    @Test
    public void malformedValuesAreRejected() throws Exception {
        // A list typed Integer is refused by the string-list reader.
        assertRejected(new JSONObject().put("WS_LTYPE", "Integer").put("values", new JSONArray()), true);
        assertRejected(typed("Money", "3"), false);
        // A Character must be exactly one character: ab is refused, while x reads back as the char
        // 'x'.
        assertRejected(typed("Character", "ab"), false);
        assertEquals('x', PropertyCodec.jsonToValue(typed("Character", "x")));
    }

    /**
     * asStringList chooses which reader gets the value; if neither throws, fail() reports the
     * value.
     */
    private static void assertRejected(JSONObject value, boolean asStringList) throws Exception {
        try {
            if (asStringList) {
                PropertyCodec.jsonToStringList(value);
            } else {
                PropertyCodec.jsonToValue(value);
            }
            fail("accepted " + value);
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().length() > 0);
        }
    }
}
