// Stand-in for the billing sku-details query: c() = builder, a(List) = skus, a(String) = sku type, a() = build.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    final List<String> skus;
    final String skuType;

    private SkuDetailsParams(List<String> skus, String skuType) {
        this.skus = skus;
        this.skuType = skuType;
    }

    public static Builder c() {
        return new Builder();
    }

    public static class Builder {
        private List<String> skus = new ArrayList<>();
        private String skuType;

        public Builder a(List<String> skus) {
            this.skus = skus == null ? new ArrayList<String>() : new ArrayList<>(skus);
            return this;
        }

        public Builder a(String skuType) {
            this.skuType = skuType;
            return this;
        }

        public SkuDetailsParams a() {
            return new SkuDetailsParams(skus, skuType);
        }
    }
}
