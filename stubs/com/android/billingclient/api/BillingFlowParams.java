// Stand-in for the billing purchase-flow parameters: h() = builder, a(sku), b(skuType), a() = build.
package com.android.billingclient.api;

public class BillingFlowParams {
    final String sku;
    final String skuType;

    private BillingFlowParams(String sku, String skuType) {
        this.sku = sku;
        this.skuType = skuType;
    }

    public static Builder h() {
        return new Builder();
    }

    public static class Builder {
        private String sku;
        private String skuType;

        public Builder a(String sku) {
            this.sku = sku;
            return this;
        }

        public Builder b(String skuType) {
            this.skuType = skuType;
            return this;
        }

        public BillingFlowParams a() {
            return new BillingFlowParams(sku, skuType);
        }
    }
}
