/*
 * Answer to a product load. The success factory copies the given products and missing skus into
 * new lists and sets no error. The error factory pairs the error with empty lists.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** Loaded products with the requested skus the store lacks, or an error. */
public final class BankProductsResponse implements MRGSBillingEntities.MRGSBankProductsResponse {
    private final List<MRGSBillingProduct> products;
    private final List<String> invalidProductIds;
    private final MRGSError error;

    private BankProductsResponse(List<MRGSBillingProduct> products, List<String> invalidProductIds, MRGSError error) {
        this.products = products;
        this.invalidProductIds = invalidProductIds;
        this.error = error;
    }

    public static BankProductsResponse newInstance(List<? extends MRGSBillingProduct> products, Collection<String> invalidProductIds) {
        // Copies, so later changes to the caller's collections do not reach the response; a null
        // argument throws here.
        return new BankProductsResponse(new ArrayList<>(products), new ArrayList<>(invalidProductIds), null);
    }

    public static BankProductsResponse newInstance(MRGSError error) {
        // Collections.emptyList is immutable, so the lists of an error response cannot be added
        // to.
        return new BankProductsResponse(Collections.<MRGSBillingProduct>emptyList(), Collections.<String>emptyList(), error);
    }

    @Override
    public List<MRGSBillingProduct> getProducts() {
        return products;
    }

    @Override
    public List<String> getInvalidProductIds() {
        return invalidProductIds;
    }

    @Override
    public MRGSError getError() {
        return error;
    }
}
