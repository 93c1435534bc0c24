/*
 * Holds one handler on the main looper and one shared thread pool for background work, both
 * created when the class loads.
 */
package games.my.mrgs.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs work on the main looper or off it. */
public final class MRGSThreadUtil {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A cached pool starts threads as needed and reuses idle ones, so background tasks do not wait
     * behind each other.
     */
    private static final ExecutorService background = Executors.newCachedThreadPool();

    private MRGSThreadUtil() {
    }

    /** Runs the runnable at once on the main thread; from any other thread, posts it to the main looper. */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /** Runs the runnable on a background thread. */
    public static void invokeInBackground(Runnable runnable) {
        background.execute(runnable);
    }
}
