// Stand-in for the Amazon Appstore SDK (not served here in this version): only the members this app calls.
package com.amazon.device.iap.model;

public final class Product {
    private final String sku, title, price;

    public Product(String sku, String title, String price) {
        this.sku = sku;
        this.title = title;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
