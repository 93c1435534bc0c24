/*
 * Records each purchase funnel step as a debug log line through MRGSLog, with one fixed message
 * per step.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSLog;

/** Purchase funnel events. */
public final class BillingMetrics {
    private BillingMetrics() {
    }

    public static void logPurchasingEvent() {
        MRGSLog.d("billing event: purchasing");
    }

    public static void logPurchasedEvent() {
        MRGSLog.d("billing event: purchased");
    }

    public static void logCanceledEvent() {
        MRGSLog.d("billing event: canceled");
    }

    public static void logFailedEvent() {
        MRGSLog.d("billing event: failed");
    }
}
