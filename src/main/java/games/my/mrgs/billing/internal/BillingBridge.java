/*
 * The sku and the map that was sent come back with the answer, so a backend can match the reply to
 * its purchase.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSMap;

/** The server's answer to a receipt check, handed to the backend that sent it. */
public interface BillingBridge {
    void requestSuccess(String answer, String sku, MRGSMap sentRequest);

    void requestFail(int code, String text, String sku, MRGSMap sentRequest);
}
