/*
 * Connects the Amazon in-app purchasing service to a WebEngine. Building an instance registers it
 * as the purchasing listener. The helper methods start requests, and the four callbacks get the
 * answers later and pass status, product or receipt data to the WebEngine. Fresh and restored
 * receipts are reported back to the service through notifyFulfillment, and pending purchases are
 * enabled at startup.
 */
package app.zalrevel.android.Billing

import android.app.Activity
import android.util.Log

import app.zalrevel.android.Engine.WebEngine

import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.UserDataResponse

import org.json.JSONArray

class AmazonBillingManager(
    private val activity: Activity,
    private val webEngine: WebEngine
) : PurchasingListener {

    companion object {
        private const val TAG = "AmazonIAP"
    }

    init {
        // Registration happens in init, so every new instance becomes the listener as soon as it
        // is built, before any helper method can send a request.
        PurchasingService.registerListener(activity.applicationContext, this)
        PurchasingService.enablePendingPurchases()
    }

    // ─── 1) UserData Response ───────────────────────────────────────────────

    override fun onUserDataResponse(response: UserDataResponse) {
        if (response.requestStatus == UserDataResponse.RequestStatus.SUCCESSFUL) {
            val userId = response.userData.userId
            Log.i(TAG, "User ID: $userId")
        } else {
            Log.i(TAG, "UserData failed: ${response.requestStatus}")
        }
        // The status string is forwarded on success and failure alike; the user ID itself is only
        // logged and never reaches the web.
        webEngine.sendUserDataResponse(response.requestStatus.toString())
    }

    // ─── 2) ProductData Response ────────────────────────────────────────────

    override fun onProductDataResponse(response: ProductDataResponse) {
        when (response.requestStatus) {
            ProductDataResponse.RequestStatus.SUCCESSFUL -> {
                // Each product in productData gets its own sendProductData call; on a failed
                // status the web gets nothing at all.
                for (product in response.productData.values) {
                    Log.i(TAG, "Product: ${product.title} - ${product.price}")
                    // Send product info to the web
                    webEngine.sendProductData(
                        product.sku,
                        product.title,
                        product.price
                    )
                }
            }
            else -> {
                Log.i(TAG, "ProductData failed: ${response.requestStatus}")
            }
        }
    }

    // ─── 3) Purchase Response ───────────────────────────────────────────────

    override fun onPurchaseResponse(response: PurchaseResponse) {
        Log.i(TAG, "onPurchaseResponse: ${response.requestStatus}")
        Log.i(TAG, "onPurchaseResponse: $response")
        when (response.requestStatus) {
            PurchaseResponse.RequestStatus.SUCCESSFUL -> {
                val receipt = response.receipt
                // A successful response without a receipt skips fulfillment but still reaches the
                // web below with empty SKU and receipt ID.
                if (receipt != null) {
                    Log.i(TAG, "Purchased: ${receipt.sku}")
                    // Fulfillment is reported to the service before the web hears of the purchase.
                    PurchasingService.notifyFulfillment(
                        receipt.receiptId,
                        FulfillmentResult.FULFILLED
                    )
                }


            }
            // Statuses other than SUCCESSFUL are only logged here; each of them still reaches the
            // web below.
            PurchaseResponse.RequestStatus.ALREADY_PURCHASED ->
                Log.i(TAG, "Item already purchased")
            PurchaseResponse.RequestStatus.INVALID_SKU ->
                Log.i(TAG, "Invalid SKU")
            PurchaseResponse.RequestStatus.FAILED ->
                Log.i(TAG, "Purchase failed")
            PurchaseResponse.RequestStatus.PENDING ->
                Log.i(TAG, "Purchase pending")
            PurchaseResponse.RequestStatus.NOT_SUPPORTED ->
                Log.i(TAG, "Purchase not supported")
            PurchaseResponse.RequestStatus.INACTIVE_BASE_SUBSCRIPTION ->
                Log.i(TAG, "Inactive base subscription")

        }

        // Send purchase result to the web
        val skuOrEmpty = response.receipt?.sku ?: ""
        // For example, a FAILED response with no receipt sends ("FAILED", "", "") to the web.
        val receiptIdOrEmpty = response.receipt?.receiptId ?: ""
        webEngine.sendPaymentResponse(response.requestStatus.toString(),skuOrEmpty, receiptIdOrEmpty)
    }

    // ─── 4) Restore (PurchaseUpdates) Response ──────────────────────────────

    override fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse) {
        Log.i(TAG, "onPurchaseUpdatesResponse: ${response.requestStatus}")
        if (response.requestStatus == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            for (receipt in response.receipts) {
                Log.i(TAG, "Restored: ${receipt.sku}")
                // The fixed status "RESTORED" lets the web tell restored receipts from fresh
                // purchases; canceled receipts are sent too, then reported as UNAVAILABLE instead
                // of FULFILLED.
                webEngine.sendPaymentResponse("RESTORED",receipt.sku, receipt.receiptId)
                // Acknowledge restored item
                PurchasingService.notifyFulfillment(
                    receipt.receiptId,
                    if (receipt.isCanceled) FulfillmentResult.UNAVAILABLE else FulfillmentResult.FULFILLED
                )
            }

            // Each further page comes back through this same callback, so the loop continues until
            // hasMore is false.
            if (response.hasMore()) {
                // If more purchases exist, fetch them
                PurchasingService.getPurchaseUpdates(false)
            }
        } else {
            Log.i(TAG, "Updates failed: ${response.requestStatus}")
        }
    }

    // ─── Helper Methods ─────────────────────────────────────────────────────

    /**
     * Call this when your WebEngine wants to purchase a product.
     */
    fun purchaseProduct(sku: String) {
        PurchasingService.purchase(sku)
    }

    /**
     * Call this to restore Amazon purchases.
     */
    fun restorePurchases() {
        // The false argument asks only for updates newer than those already delivered, not the
        // full purchase history.
        PurchasingService.getPurchaseUpdates(false)
    }

    /**
     * Call this to request the Amazon user data.
     */
    fun getUserData() {
        PurchasingService.getUserData()
    }

    /**
     * Call this to fetch product details from Amazon.
     * The WebEngine must supply a JSON array string of SKUs, e.g. ["sku1","sku2"].
     */
    fun getProducts(skuListJson: String) {
        try {
            // Malformed JSON throws here and is caught below, so no product request is sent and
            // the web receives no reply.
            val jsonArray = JSONArray(skuListJson)
            // A set drops duplicate SKUs, so ["a","a"] asks for "a" once; an empty array still
            // sends an empty set.
            val skuSet: MutableSet<String> = mutableSetOf()
            for (i in 0 until jsonArray.length()) {
                skuSet.add(jsonArray.getString(i))
            }
            PurchasingService.getProductData(skuSet)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse Amazon SKU list", e)
        }
    }
}
