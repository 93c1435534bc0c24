/*
 * Three counters, one per kind of billing call. Each is bumped by its own method, and toString
 * prints them together.
 */
package games.my.mrgs.billing.internal;

import java.util.concurrent.atomic.AtomicInteger;

/** Counts the billing calls the game makes, for the integration check. */
public final class BillingDiagnostic {
    /**
     * AtomicInteger keeps increments made from several threads from being lost.
     */
    private final AtomicInteger productLoads = new AtomicInteger();
    private final AtomicInteger restores = new AtomicInteger();
    private final AtomicInteger purchases = new AtomicInteger();

    public void loadProducts() {
        productLoads.incrementAndGet();
    }

    public void restoreTransactions() {
        restores.incrementAndGet();
    }

    public void buyProduct() {
        purchases.incrementAndGet();
    }

    @Override
    public String toString() {
        // Each counter is read on its own, so a call counted during toString can show in one field
        // before another.
        return "BillingDiagnostic{loadProducts=" + productLoads + ", restoreTransactions=" + restores + ", buyProduct=" + purchases + "}";
    }
}
