/*
 * Translates the MRGS product type text into the store's numeric price type for a purchase
 * request.
 */
package games.my.mrgs.billing.internal;

/** The MRGS product type as the Huawei store's price type. */
public final class PriceTypeMapper {
    private PriceTypeMapper() {
    }

    /** cons: 0 (consumable); noncons: 1 (non-consumable); subs: 2 (subscription). */
    public static int toPriceType(String type) {
        if ("noncons".equals(type)) {
            return 1;
        }
        if ("subs".equals(type)) {
            return 2;
        }
        // Null, "cons" and any unknown text all give 0.
        return 0;
    }
}
