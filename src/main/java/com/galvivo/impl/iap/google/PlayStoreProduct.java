/*
 * Adapts Play sku details to the MarketProduct getters by copying the sku, price in micros,
 * currency, title and description when the product is built. The pid-only constructor leaves price
 * 0 and the text fields empty.
 */
package com.galvivo.impl.iap.google;

import com.galvivo.impl.iap.MarketProduct;

/**
 * A Play product: from its sku details, or from the pid alone when the store gave none.
 */
public class PlayStoreProduct extends MarketProduct {

    private String productId;
    /**
     * These defaults matter only for the pid-only constructor, because the details constructor
     * overwrites every one of them.
     */
    private long priceAmountMicros = 0;
    private String priceCurrencyCode = "";
    private String title = "";
    private String description = "";

    public PlayStoreProduct(PlayStoreSkuDetails details) {
        productId = details.getSku();
        priceAmountMicros = details.getPriceAmountMicros();
        priceCurrencyCode = details.getPriceCurrencyCode();
        title = details.getTitle();
        description = details.getDescription();
    }

    public PlayStoreProduct(String marketPid) {
        productId = marketPid;
    }

    public String getProductId() {
        return productId;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    @Override
    public String getMarketPid() {
        return productId;
    }

    @Override
    public double getMarketPrice() {
        // Micros are millionths of the currency unit, so 1990000 micros gives 1.99 and a pid-only
        // product gives 0.0.
        return priceAmountMicros / 1000000.0;
    }

    @Override
    public String getMarketCurrency() {
        return priceCurrencyCode;
    }

    @Override
    public String getMarketTitle() {
        return title;
    }

    @Override
    public String getMarketDescription() {
        return description;
    }
}
