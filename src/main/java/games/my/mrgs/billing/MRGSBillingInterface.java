/*
 * MRGSBilling.getInstance calls startConnection once, right after it builds a backend that
 * implements this interface.
 */
package games.my.mrgs.billing;

/** A backend with a store connection, started when the backend is made. */
public interface MRGSBillingInterface {
    void startConnection();
}
