// Test-only hooks of the Amazon Appstore SDK stand-in: what a test's own calls may set. The app calls none.
package com.amazon.device.iap;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.Receipt;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class AppstoreStandIn {
    static final Map<String, Product> catalogue = new HashMap<>();
    static final Set<String> granted = new HashSet<>();
    static final List<Receipt> receipts = new ArrayList<>();
    static final Map<String, FulfillmentResult> fulfilled = new HashMap<>();
    static int delivered;
    static String userId;

    private AppstoreStandIn() {}

    public static void addProduct(String sku, String title, String price) {
        catalogue.put(sku, new Product(sku, title, price));
    }

    /** From now on purchase(sku) succeeds with a new receipt. */
    public static void grantPurchase(String sku) {
        granted.add(sku);
    }

    /** A receipt the account already holds, as getPurchaseUpdates will hand it out. */
    public static Receipt addReceipt(String sku, boolean canceled) {
        Receipt r = new Receipt(sku, UUID.randomUUID().toString(), canceled);
        receipts.add(r);
        return r;
    }

    public static void setUser(String id) {
        userId = id;
    }

    /** What the app reported for that receipt through notifyFulfillment, or null. */
    public static FulfillmentResult fulfillment(String receiptId) {
        return fulfilled.get(receiptId);
    }

    public static void reset() {
        catalogue.clear();
        granted.clear();
        receipts.clear();
        fulfilled.clear();
        delivered = 0;
        userId = null;
        PurchasingService.listener = null;
    }
}
