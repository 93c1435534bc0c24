/*
 * Opens a named private SharedPreferences file from the SDK's application context, so the name
 * alone decides which file is read.
 */
package games.my.mrgs.utils;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.MRGService;

/** The application's private preference files, by name. */
public final class MRGSSharedPreferences {
    private MRGSSharedPreferences() {
    }

    public static SharedPreferences newInstance(String name) {
        return MRGService.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
