package games.my.mrgs.billing

import games.my.mrgs.MRGSError
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest
import games.my.mrgs.billing.internal.BillingItem
import games.my.mrgs.billing.internal.Collector

import java.util.HashSet
import java.util.LinkedList

class ProductsLoadCallback(
    owner: OneStoreBilling,
    request: MRGSBankProductsRequest
) : Collector.ResultCallback<List<BillingItem>> {
    private val owner: OneStoreBilling = owner
    private val request: MRGSBankProductsRequest = request

    /**
     * Returned items go into the owner's cache before the response is sent. Requested skus
     * that the store did not return are listed as invalid. Example: request a, b, c, store returns
     * a and c, invalid list is [b].
     */
    override fun onSuccess(value: List<BillingItem>) {
        val invalidSkuList: LinkedList<String?> = LinkedList<String?>()
        val parsedSkuSet: HashSet<String?> = HashSet<String?>()

        for (item in value) {
            // The cache must be filled before forwarding, because auto-restore runs right after
            // the response.
            OneStoreBilling.addProduct(item, owner)
            parsedSkuSet.add(item.sku)
        }

        for (pair in request.items) {
            if (!parsedSkuSet.contains(pair.first)) {
                invalidSkuList.add(pair.first)
            }
        }

        val response: BankProductsResponse =
            BankProductsResponse.newInstance(value, invalidSkuList)
        OneStoreBilling.forwardProductsResponse(owner, response)
    }

    override fun onFailed(error: MRGSError) {
        val response: BankProductsResponse = BankProductsResponse.newInstance(error)
        OneStoreBilling.forwardProductsError(owner, response)
    }
}
