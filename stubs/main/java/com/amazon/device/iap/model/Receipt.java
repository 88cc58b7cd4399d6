// Stand-in for the Amazon Appstore SDK (not served here in this version): only the members this app calls.
package com.amazon.device.iap.model;

public final class Receipt {
    private final String sku, receiptId;
    private final boolean canceled;

    public Receipt(String sku, String receiptId, boolean canceled) {
        this.sku = sku;
        this.receiptId = receiptId;
        this.canceled = canceled;
    }

    public String getSku() {
        return sku;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public String toString() {
        return "Receipt(" + sku + ", " + receiptId + (canceled ? ", canceled)" : ")");
    }
}
