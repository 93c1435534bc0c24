/*
 * Keeps one process-wide list of purchase log lines: log writes each line to the debug log and
 * appends it, and sendToServer queues a PayLog request holding a snapshot of the list. Sending
 * does not clear the list, so callers call clear themselves between purchases.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.internal.MRGSTransferManager;

import java.util.ArrayList;
import java.util.List;

/** Gathers a purchase's log lines and sends them to the server's pay log. */
public final class MRGSPayLog {
    private static final MRGSPayLog instance = new MRGSPayLog();

    private final List<String> lines = new ArrayList<>();

    public static MRGSPayLog instance() {
        return instance;
    }

    public static void log(String tag, String message) {
        MRGSLog.d(tag + ": " + message);
        instance.add(tag + ": " + message);
    }

    public static void log(String tag, String message, MRGSBillingProduct product) {
        // A null product adds nothing; otherwise the sku is appended, so "buy" with sku "gold"
        // gives "buy (gold)".
        log(tag, message + (product != null ? " (" + product.getSku() + ")" : ""));
    }

    private synchronized void add(String line) {
        lines.add(line);
    }

    /** Posts the gathered lines, with the text, to the server. */
    public synchronized void sendToServer(String text) {
        // Copying the list means lines added after this call do not change the queued request.
        MRGSMap post = new MRGSMap().addObject("log", new ArrayList<>(lines)).addObject("text", text);
        MRGSTransferManager.addToSendingBuffer(new MRGSMap()
                .addObject("GET", new MRGSMap().addObject("action", "PayLog"))
                .addObject("POST", post));
    }

    public synchronized void clear() {
        lines.clear();
    }
}
