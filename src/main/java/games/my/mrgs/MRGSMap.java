/*
 * HashMap from String keys to any values. It adds chained puts and a lookup that walks nested
 * MRGSMaps along a path of keys.
 */
package games.my.mrgs;

import java.util.HashMap;

/** A map from String to Object; values may be MRGSMaps themselves. */
public class MRGSMap extends HashMap<String, Object> {

    /** Puts the value and returns this map, for chaining. */
    public MRGSMap addObject(String key, Object value) {
        put(key, value);
        return this;
    }

    /** The value under the path of keys through nested maps, or null when any step is missing. */
    public Object getFromPath(String... path) {
        Object value = this;
        for (String key : path) {
            // A value that is not a map partway along the path ends the walk with null. For
            // example, getFromPath("a", "b") where "a" holds a String returns null. An empty path
            // returns this map itself.
            if (!(value instanceof MRGSMap)) {
                return null;
            }
            value = ((MRGSMap) value).get(key);
        }
        return value;
    }
}
