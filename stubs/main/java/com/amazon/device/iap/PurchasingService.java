// Stand-in for the Amazon Appstore SDK (not served here in this version): only the members this app calls.
// No Appstore answers here: it is unpaid unless a test's own AppstoreStandIn call says otherwise.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {
    static PurchasingListener listener;

    private PurchasingService() {}

    public static void registerListener(Context context, PurchasingListener l) {
        listener = l;
    }

    public static void enablePendingPurchases() {}

    private static RequestId answer(java.util.function.Consumer<PurchasingListener> call) {
        PurchasingListener l = listener;
        if (l != null) new Handler(Looper.getMainLooper()).post(() -> call.accept(l));
        return new RequestId();
    }

    private static UserData user() {
        String id = AppstoreStandIn.userId;
        return id == null ? null : new UserData(id);
    }

    public static RequestId getUserData() {
        UserData user = user();
        return answer(l -> l.onUserDataResponse(new UserDataResponse(user == null
                ? UserDataResponse.RequestStatus.FAILED : UserDataResponse.RequestStatus.SUCCESSFUL, user)));
    }

    public static RequestId getProductData(Set<String> skus) {
        Map<String, Product> found = new HashMap<>();
        for (String sku : skus) {
            Product p = AppstoreStandIn.catalogue.get(sku);
            if (p != null) found.put(sku, p);
        }
        return answer(l -> l.onProductDataResponse(
                new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, found)));
    }

    public static RequestId purchase(String sku) {
        PurchaseResponse.RequestStatus status = PurchaseResponse.RequestStatus.FAILED;
        Receipt receipt = null;
        for (Receipt r : AppstoreStandIn.receipts) {
            if (r.getSku().equals(sku) && !r.isCanceled()) status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
        }
        if (status == PurchaseResponse.RequestStatus.FAILED && AppstoreStandIn.granted.contains(sku)) {
            receipt = AppstoreStandIn.addReceipt(sku, false);
            status = PurchaseResponse.RequestStatus.SUCCESSFUL;
        }
        PurchaseResponse response = new PurchaseResponse(status, user(), receipt);
        return answer(l -> l.onPurchaseResponse(response));
    }

    /** reset=false gives the receipts not handed out before; reset=true gives them all. */
    public static RequestId getPurchaseUpdates(boolean reset) {
        List<Receipt> all = AppstoreStandIn.receipts;
        List<Receipt> out = new ArrayList<>(all.subList(reset ? 0 : AppstoreStandIn.delivered, all.size()));
        AppstoreStandIn.delivered = all.size();
        return answer(l -> l.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, user(), out, false)));
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        AppstoreStandIn.fulfilled.put(receiptId, result);
    }
}
