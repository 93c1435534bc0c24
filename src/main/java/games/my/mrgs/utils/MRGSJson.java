/*
 * Serializes an MRGSMap to JSON text through org.json's JSONObject map constructor.
 */
package games.my.mrgs.utils;

import games.my.mrgs.MRGSMap;

import org.json.JSONObject;

/** JSON text of maps. */
public final class MRGSJson {
    private MRGSJson() {
    }

    public static String stringWithMap(MRGSMap map) {
        return new JSONObject(map).toString();
    }
}
