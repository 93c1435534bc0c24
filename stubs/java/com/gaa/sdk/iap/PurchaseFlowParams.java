/* Stand-in for the ONE store IAP SDK (not served by any registry here): only the members the billing code calls. */
package com.gaa.sdk.iap;

public class PurchaseFlowParams {
    String productId;
    String productType;
    int quantity;
    String developerPayload;
    String gameUserId;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final PurchaseFlowParams params = new PurchaseFlowParams();

        public Builder setProductId(String productId) {
            params.productId = productId;
            return this;
        }

        public Builder setProductType(String productType) {
            params.productType = productType;
            return this;
        }

        public Builder setQuantity(int quantity) {
            params.quantity = quantity;
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            params.developerPayload = developerPayload;
            return this;
        }

        public Builder setGameUserId(String gameUserId) {
            params.gameUserId = gameUserId;
            return this;
        }

        public PurchaseFlowParams build() {
            return params;
        }
    }
}
