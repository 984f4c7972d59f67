package com.galvivo.impl.iap.onestore;

import com.galvivo.impl.iap.MarketProduct;
import com.skplanet.dodo.pdu.Response;

/**
 * A OneStore product. OneStore sells in KRW and its product info carries no currency or description.
 */
public class OneStoreProduct extends MarketProduct {
    private final Response.Product product;

    public OneStoreProduct(Response.Product product) {
        this.product = product;
    }

    @Override
    public String getMarketPid() {
        return product.id;
    }

    @Override
    public double getMarketPrice() {
        return product.price;
    }

    @Override
    public String getMarketCurrency() {
        return "KRW";
    }

    @Override
    public String getMarketTitle() {
        return product.name;
    }

    @Override
    public String getMarketDescription() {
        return "";
    }
}
