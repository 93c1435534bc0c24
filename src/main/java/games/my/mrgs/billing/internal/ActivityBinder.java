/*
 * Sets the given activity as MRGService's current one. It needs MRGService.init first, because
 * getInstance returns null before it.
 */
package games.my.mrgs.billing.internal;

import android.app.Activity;

import games.my.mrgs.MRGService;

/** Makes the activity the service's current one. */
public final class ActivityBinder {
    private ActivityBinder() {
    }

    public static void bind(Activity activity) {
        MRGService.getInstance().setCurrentActivity(activity);
    }
}
