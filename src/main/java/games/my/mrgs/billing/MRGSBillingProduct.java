/*
 * Read-only view of a product as the game receives it; BillingProduct is its base implementation.
 */
package games.my.mrgs.billing;

/** A store product. */
public interface MRGSBillingProduct {
    String getSku();

    String getType();

    String getPrice();
}
