/*
 * Wraps a string-keyed map whose values are read by key, optionally with a fallback. The static
 * helpers turn a JSON or XML response into an array of maps from which Status objects can be
 * built. parseJson reads the "entry" member of the top-level JSON object. It yields several maps
 * when "startIndex" is present and a single map otherwise, and it stores the full input text in
 * each map under "originalJson".
 */
package jp.co.evbelio.jakomo.jakomo4j.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.evbelio.jakomo.jakomo4j.util.XmlParser;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Status {
    private Map<String, String> mMap;

    public Status(Map<String, String> map) {
        mMap = map;
    }

    public Status() {
        // default constructor
    }


    /**
     * The fallback is returned when the key is absent or is mapped to null.
     */
    public String get(String key, String fallback) {
        String value = mMap.get(key);
        if (value != null) {
            return value;
        } else {
            return fallback;
        }
    }

    public String get(String key) {
        return mMap.get(key);
    }


    protected static Map[] parseJson(String json) {
        JSONParser jp = new JSONParser();
        try {
            // A top-level value that is not a JSON object fails this cast with a
            // ClassCastException, not a ParseException.
            Map map = (Map) jp.parse(json);
            // "startIndex" marks a list response, where "entry" is a JSON array of objects.
            // Without it, "entry" is a single object, and the result is an array of length one.
            if (map.containsKey("startIndex")) {
                // "entry" is serialized back to text with toString() and parsed again, so the
                // result is a freshly parsed array.
                JSONArray array = (JSONArray) jp.parse(map.get("entry").toString());
                List list = new ArrayList();
                for (Object anArray : array) {
                    HashMap map2 = (HashMap) anArray;
                    map2.put("originalJson", json);
                    list.add(map2);
                }
                return (Map[]) list.toArray(new Map[0]);
            } else {
                HashMap map2 = (HashMap) jp.parse(map.get("entry").toString());
                map2.put("originalJson", json);
                return new Map[] { map2 };
            }
        } catch (ParseException e) {
            // Malformed JSON yields null rather than an empty array, so callers must check for
            // null.
            return null;
        }
    }

    protected static Map<String, String>[] parseXml(String xml) {
        return new XmlParser(xml).getMaps();
    }

}
