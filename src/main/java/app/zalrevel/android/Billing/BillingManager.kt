/*
 * Wraps the Play Billing client for an app whose purchase screens run in a web engine. It connects
 * the client, loads product and subscription details on request, launches purchase flows, and
 * reports results back to the WebEngine as log lines, callbacks and JSON strings. A successful
 * connection setup, and each foreground start while already connected, runs queryPurchases, whose
 * two asynchronous queries replace the cached lists of owned one-time purchases and subscriptions
 * and persist them to SharedPreferences. Product details must be fetched through
 * queryProductsByIds, querySubscriptionsByIds or queryItems before purchaseProduct can find an
 * item. Completed purchases arrive in onPurchasesUpdated, which acknowledges them, adds them to
 * state and announces them to the web engine and to any callback stored for that product ID.
 */
package app.zalrevel.android.Billing

import android.app.Activity
import android.content.Context
import android.util.Log

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import app.zalrevel.android.Engine.WebEngine

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The activity serves three roles: context for building the billing client, owner of the
 * SharedPreferences file, and host for the purchase screen. webEngine receives every user-visible
 * log line and the query and purchase results, so every method that reports status goes through
 * it. The class is also its own purchase listener and, on foreground reconnects, its own
 * connection listener.
 */
class BillingManager(
    private val activity: Activity,
    private val webEngine: WebEngine
) : LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener {
    
    /**
     * The prefs file name and its two keys hold the JSON written by savePurchases and
     * saveSubscriptions; each key stores one whole array that is overwritten on every save.
     */
    companion object {
        private const val TAG = "BillingManager"
        private const val PREFS_NAME = "billing_prefs"
        private const val KEY_PURCHASES = "purchases"
        private const val KEY_SUBSCRIPTIONS = "subscriptions"
    }
    
    /**
     * Set in init and replaced with a new instance each time initializeBillingClient runs. Every
     * public method checks both for null and for isReady before calling into it, and reports the
     * not-ready case instead of queuing the request.
     */
    private var billingClient: BillingClient? = null
    private val coroutineScope = CoroutineScope(Dispatchers.Main)
    
    // State flows for observing purchase data
    private val _purchasesState = MutableStateFlow<List<Purchase>>(emptyList())
    /**
     * After a successful query this holds only purchases in the PURCHASED state; addPurchase may
     * append to it before the next query result replaces the whole list.
     */
    val purchasesState: StateFlow<List<Purchase>> = _purchasesState.asStateFlow()
    
    private val _subscriptionsState = MutableStateFlow<List<Purchase>>(emptyList())
    /**
     * Same rules as purchasesState, but filled from the SUBS query and from addSubscription.
     */
    val subscriptionsState: StateFlow<List<Purchase>> = _subscriptionsState.asStateFlow()
    
    private val _availableProducts = MutableStateFlow<List<ProductDetails>>(emptyList())
    /**
     * Grows by merging query results keyed on productId and is never cleared. distinctBy keeps the
     * first occurrence, so an ID already cached keeps its old details: cached [A1] plus query
     * result [A2, B] becomes [A1, B].
     */
    val availableProducts: StateFlow<List<ProductDetails>> = _availableProducts.asStateFlow()
    
    private val _availableSubscriptions = MutableStateFlow<List<ProductDetails>>(emptyList())
    /**
     * Besides feeding purchaseProduct and the JSON getters, this list is what isSubscription
     * checks, so it decides whether a completed purchase is recorded as a subscription.
     */
    val availableSubscriptions: StateFlow<List<ProductDetails>> = _availableSubscriptions.asStateFlow()
    
    /**
     * Keyed by product ID, so a second purchaseProduct call for the same ID replaces the callback
     * stored by the first. notifyPurchaseSuccess removes the entry after calling it.
     */
    private val purchaseCallbacks = mutableMapOf<String, PurchaseCallback>()
    
    /**
     * Registering with the process lifecycle makes onStart run whenever the app as a whole returns
     * to the foreground, not just this activity. The client is then built and connected right
     * away, so a ready client is normally available soon after construction.
     */
    init {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        initializeBillingClient()
    }
    
    /**
     * Builds a fresh client each call and overwrites the field. The purchase listener is always
     * this instance, so onPurchasesUpdated keeps receiving results even after a rebuild. Pending
     * purchases are enabled on the builder.
     */
    private fun initializeBillingClient() {
        billingClient = BillingClient.newBuilder(activity)
            .setListener(this)
            .enablePendingPurchases()
            .build()
        
        // This connection uses its own anonymous listener, not the class's listener methods. On
        // success it refreshes purchases; on failure or disconnect it only logs. Only connections
        // started from onStart route their results to onBillingSetupFinished and
        // onBillingServiceDisconnected below.
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Billing setup finished successfully")
                    queryPurchases()
                    queryAvailableProducts()
                } else {
                    Log.e(TAG, "Billing setup failed: ${billingResult.debugMessage}")
                    webEngine.log("Billing setup failed: ${billingResult.debugMessage}")
                }
            }
            
            override fun onBillingServiceDisconnected() {
                Log.d(TAG, "Billing service disconnected")
                webEngine.log("Billing service disconnected")
            }
        })
    }
    
    /**
     * Runs each time the process comes to the foreground. If the client is not ready, it
     * reconnects with this instance as the listener, so setup and disconnect events go to the
     * overrides below. If the client is ready, it only refreshes owned purchases, since product
     * details are fetched on demand.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        billingClient?.let { client ->
            if (!client.isReady) {
                client.startConnection(this)
            } else {
                queryPurchases()
            }
        }
    }
    
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
    }
    
    /**
     * Handles only connections started from onStart. A non-OK result is dropped here without any
     * log, unlike the setup listener in initializeBillingClient.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            queryPurchases()
            queryAvailableProducts()
        }
    }
    
    /**
     * Does not retry on the same client. initializeBillingClient builds a new one, and that
     * connection then reports through the anonymous listener, which logs further disconnects
     * without rebuilding again.
     */
    override fun onBillingServiceDisconnected() {
        // Try to restart the connection
        initializeBillingClient()
    }
    
    /**
     * Play Billing calls this after a flow started by launchBillingFlow, and for purchases that
     * change while the app runs.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: List<Purchase>?
    ) {
        when {
            // Requires both an OK code and a non-null list. An OK code with a null list falls
            // through to the else branch and is logged as an error.
            billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null -> {
                handlePurchases(purchases)
            }
            billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED -> {
                Log.d(TAG, "User canceled the purchase")
                webEngine.log("Purchase canceled by user")
            }
            else -> {
                Log.e(TAG, "Purchase error: ${billingResult.debugMessage}")
                webEngine.log("Purchase error: ${billingResult.debugMessage}")
            }
        }
    }
    
    /**
     * Handles each purchase on its own. PURCHASED ones are acknowledged if needed, classified,
     * added to state and announced. PENDING ones are only logged and get no callback. Any other
     * state is skipped. The queryPurchases call at the end later replaces both cached lists with
     * what Play reports.
     */
    private fun handlePurchases(purchases: List<Purchase>) {
        for (purchase in purchases) {
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                // Acknowledge the purchase
                if (!purchase.isAcknowledged) {
                    // Acknowledgement is asynchronous, so the purchase is added to state and
                    // announced before the acknowledgement result arrives.
                    acknowledgePurchase(purchase)
                }
                
                // Determine if it's a subscription or one-time purchase
                if (isSubscription(purchase.products.firstOrNull() ?: "")) {
                    // Reached only when the first product ID matches cached subscription details.
                    // If querySubscriptionsByIds or queryItems has not loaded that ID yet, a
                    // subscription purchase goes to the one-time branch and is reported as
                    // one_time.
                    addSubscription(purchase)
                    notifyPurchaseSuccess(purchase, "subscription")
                } else {
                    addPurchase(purchase)
                    notifyPurchaseSuccess(purchase, "one_time")
                }
            } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                Log.d(TAG, "Purchase pending: ${purchase.products}")
                webEngine.log("Purchase pending: ${purchase.products.joinToString()}")
            }
        }
        
        // Refresh purchases state
        queryPurchases()
    }
    
    /**
     * Uses the purchase token as the key. A failed acknowledgement goes only to Logcat and is not
     * passed to the web engine or to the purchase callback.
     */
    private fun acknowledgePurchase(purchase: Purchase) {
        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        
        billingClient?.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "Purchase acknowledged: ${purchase.products}")
                webEngine.log("Purchase acknowledged: ${purchase.products.joinToString()}")
            } else {
                Log.e(TAG, "Failed to acknowledge purchase: ${billingResult.debugMessage}")
            }
        }
    }
    
    /**
     * Checks only the cached details and makes no query, so the result depends on which
     * subscription IDs have already been fetched.
     */
    private fun isSubscription(productId: String): Boolean {
        return _availableSubscriptions.value.any { it.productId == productId }
    }
    
    /**
     * Query active purchases from Google Play
     */
    fun queryPurchases() {
        // Starts two independent asynchronous queries, INAPP then SUBS, whose callbacks may finish
        // in either order. Each callback replaces only its own flow and its own prefs key. A
        // non-OK result leaves the previous list untouched. If the client is not ready, the method
        // returns after logging, with no web engine message.
        billingClient?.let { client ->
            if (!client.isReady) {
                Log.e(TAG, "Billing client is not ready")
                return
            }
            
            // Query one-time purchases
            val queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
            
            client.queryPurchasesAsync(queryPurchasesParams) { billingResult, purchases ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Drops pending purchases. For example, one PURCHASED and one PENDING result
                    // produce a list of size 1, and only that one is saved.
                    val activePurchases = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                    _purchasesState.value = activePurchases
                    savePurchases(activePurchases)
                    Log.d(TAG, "Found ${activePurchases.size} active purchases")
                }
            }
            
            // Query subscriptions
            val querySubscriptionsParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
            
            client.queryPurchasesAsync(querySubscriptionsParams) { billingResult, purchases ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    val activeSubscriptions = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                    _subscriptionsState.value = activeSubscriptions
                    saveSubscriptions(activeSubscriptions)
                    Log.d(TAG, "Found ${activeSubscriptions.size} active subscriptions")
                }
            }
        }
    }
    
    /**
     * Currently only refreshes purchases; products are queried by ID
     */
    fun queryAvailableProducts() {
        queryPurchases()
    }
    
    /**
     * Query one-time products by their IDs, then subscriptions if given
     */
    fun queryProductsByIds(productIds: List<String>, subscriptionIds: List<String> = emptyList()) {
        // Requires a connected client and silently skips the one-time query when productIds is
        // empty. The one-time and subscription queries are sent separately, and each reports its
        // own result to the web engine.
        billingClient?.let { client ->
            if (!client.isReady) {
                Log.e(TAG, "Billing client is not ready")
                webEngine.log("Billing client is not ready")
                return
            }
            
            // Query one-time products
            if (productIds.isNotEmpty()) {
                // Create product list for one-time products
                val productList = productIds.map { productId ->
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                }
                
                val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
                    .build()
                
                // On success, the returned details are merged into availableProducts.
                // onProductsQueried gets the size of this result, not the merged total: with 2
                // cached items and 3 returned, 1 of them already cached, the cache holds 4 while
                // the callback reports 3.
                client.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        val currentProducts = _availableProducts.value.toMutableList()
                        currentProducts.addAll(productDetailsList)
                        _availableProducts.value = currentProducts.distinctBy { it.productId }
                        
                        Log.d(TAG, "Found ${productDetailsList.size} available products")
                        webEngine.log("Found ${productDetailsList.size} available products")
                        webEngine.onProductsQueried(productDetailsList.size)
                    } else {
                        Log.e(TAG, "Failed to query products: ${billingResult.debugMessage}")
                        webEngine.log("Failed to query products: ${billingResult.debugMessage}")
                    }
                }
            }
            
            // Query subscriptions
            if (subscriptionIds.isNotEmpty()) {
                // Runs in parallel with the one-time query above, with no ordering between their
                // callbacks.
                querySubscriptionsByIds(subscriptionIds)
            }
        }
    }
    
    /**
     * Query subscriptions by their IDs
     */
    fun querySubscriptionsByIds(subscriptionIds: List<String>) {
        // Repeats the ready check because it is also public and can be called directly. An empty
        // list does nothing and sends no callback.
        billingClient?.let { client ->
            if (!client.isReady) {
                Log.e(TAG, "Billing client is not ready")
                webEngine.log("Billing client is not ready")
                return
            }
            
            // Query subscriptions
            if (subscriptionIds.isNotEmpty()) {
                val subsList = subscriptionIds.map { subscriptionId ->
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(subscriptionId)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                }
                
                val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(subsList)
                    .build()
                
                // The merged cache gains the new subscription IDs, but the JSON sent to
                // onSubscriptionsQueried describes only the details returned by this query.
                client.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        val currentSubscriptions = _availableSubscriptions.value.toMutableList()
                        currentSubscriptions.addAll(productDetailsList)
                        _availableSubscriptions.value = currentSubscriptions.distinctBy { it.productId }
                        
                        Log.d(TAG, "Found ${productDetailsList.size} available subscriptions")
                        webEngine.log("Found ${productDetailsList.size} available subscriptions")
                        // Convert subscriptions to JSON string for the callback
                        val subscriptionsJson = subscriptionsToJsonString(productDetailsList)
                        webEngine.onSubscriptionsQueried(subscriptionsJson)
                    } else {
                        Log.e(TAG, "Failed to query subscriptions: ${billingResult.debugMessage}")
                        webEngine.log("Failed to query subscriptions: ${billingResult.debugMessage}")
                    }
                }
            }
        }
    }
    
    /**
     * Convert subscriptions to JSON string for the callback
     */
    private fun subscriptionsToJsonString(subscriptions: List<ProductDetails>): String {
        // Price fields come from the first pricing phase of the first offer. A product with no
        // offers or no phases still appears in the array, but without price, priceAmountMicros,
        // priceCurrencyCode and billingPeriod keys.
        val subscriptionsArray = org.json.JSONArray()
        subscriptions.forEach { product ->
            val subObject = org.json.JSONObject()
            subObject.put("productId", product.productId)
            subObject.put("title", product.title)
            subObject.put("description", product.description)
            subObject.put("type", "subscription")
            
            product.subscriptionOfferDetails?.firstOrNull()?.let { offer ->
                offer.pricingPhases?.pricingPhaseList?.firstOrNull()?.let { pricing ->
                    subObject.put("price", pricing.formattedPrice)
                    subObject.put("priceAmountMicros", pricing.priceAmountMicros)
                    subObject.put("priceCurrencyCode", pricing.priceCurrencyCode)
                    subObject.put("billingPeriod", pricing.billingPeriod)
                }
            }
            
            subscriptionsArray.put(subObject)
        }
        return subscriptionsArray.toString()
    }
    
    /**
     * Convert products to JSON string
     */
    private fun productsToJsonString(products: List<ProductDetails>): String {
        val productsArray = org.json.JSONArray()
        products.forEach { product ->
            val productObject = org.json.JSONObject()
            productObject.put("productId", product.productId)
            productObject.put("title", product.title)
            productObject.put("description", product.description)
            productObject.put("type", "one_time")
            
            product.oneTimePurchaseOfferDetails?.let { offer ->
                productObject.put("price", offer.formattedPrice)
                productObject.put("priceAmountMicros", offer.priceAmountMicros)
                productObject.put("priceCurrencyCode", offer.priceCurrencyCode)
            }
            
            productsArray.put(productObject)
        }
        return productsArray.toString()
    }
    
    /**
     * Convert items (products and subscriptions) to JSON string for the callback
     */
    private fun itemsToJsonString(
        products: List<ProductDetails>,
        subscriptions: List<ProductDetails>
    ): String {
        // Lists one-time products first, then subscriptions, each tagged with a type field.
        // Subscription prices follow the same first-offer, first-phase rule as
        // subscriptionsToJsonString.
        val itemsArray = org.json.JSONArray()
        
        // Add one-time products
        products.forEach { product ->
            val productObject = org.json.JSONObject()
            productObject.put("productId", product.productId)
            productObject.put("title", product.title)
            productObject.put("description", product.description)
            productObject.put("type", "one_time")
            
            product.oneTimePurchaseOfferDetails?.let { offer ->
                productObject.put("price", offer.formattedPrice)
                productObject.put("priceAmountMicros", offer.priceAmountMicros)
                productObject.put("priceCurrencyCode", offer.priceCurrencyCode)
            }
            
            itemsArray.put(productObject)
        }
        
        // Add subscriptions
        subscriptions.forEach { subscription ->
            val subObject = org.json.JSONObject()
            subObject.put("productId", subscription.productId)
            subObject.put("title", subscription.title)
            subObject.put("description", subscription.description)
            subObject.put("type", "subscription")
            
            subscription.subscriptionOfferDetails?.firstOrNull()?.let { offer ->
                offer.pricingPhases?.pricingPhaseList?.firstOrNull()?.let { pricing ->
                    subObject.put("price", pricing.formattedPrice)
                    subObject.put("priceAmountMicros", pricing.priceAmountMicros)
                    subObject.put("priceCurrencyCode", pricing.priceCurrencyCode)
                    subObject.put("billingPeriod", pricing.billingPeriod)
                }
            }
            
            itemsArray.put(subObject)
        }
        
        return itemsArray.toString()
    }
    
    /**
     * Query both one-time products and subscriptions by their IDs
     */
    fun queryItems(productIds: List<String>, subscriptionIds: List<String>) {
        // Unlike the single-type queries, this sends exactly one combined onItemsQueried callback.
        // pendingQueries counts the queries actually sent, and checkAndNotify merges and reports
        // only when the count reaches zero.
        billingClient?.let { client ->
            if (!client.isReady) {
                Log.e(TAG, "Billing client is not ready")
                webEngine.log("Billing client is not ready")
                return
            }
            
            val allProducts = mutableListOf<ProductDetails>()
            val allSubscriptions = mutableListOf<ProductDetails>()
            // Number of queries still waiting for a result
            var pendingQueries = 0
            if (productIds.isNotEmpty()) pendingQueries++
            if (subscriptionIds.isNotEmpty()) pendingQueries++
            
            if (pendingQueries == 0) {
                // With both ID lists empty, no query runs; the web engine gets an empty JSON array
                // at once and the cached details are left unchanged.
                webEngine.onItemsQueried("[]")
                return
            }
            
            // Function to check if all queries are complete
            fun checkAndNotify() {
                // Worked through with both lists non-empty: the count starts at 2, the first
                // callback brings it to 1 and returns, and the second brings it to 0 and sends the
                // notification. A failed query still counts down, so the notification then carries
                // only the results of the successful one.
                pendingQueries--
                if (pendingQueries <= 0) {
                    // Update internal state
                    val currentProducts = _availableProducts.value.toMutableList()
                    currentProducts.addAll(allProducts)
                    _availableProducts.value = currentProducts.distinctBy { it.productId }
                    
                    val currentSubscriptions = _availableSubscriptions.value.toMutableList()
                    currentSubscriptions.addAll(allSubscriptions)
                    _availableSubscriptions.value = currentSubscriptions.distinctBy { it.productId }
                    
                    // Notify with combined JSON
                    val itemsJson = itemsToJsonString(allProducts, allSubscriptions)
                    webEngine.onItemsQueried(itemsJson)
                    
                    Log.d(TAG, "Queried ${allProducts.size} products and ${allSubscriptions.size} subscriptions")
                }
            }
            
            // Query one-time products
            if (productIds.isNotEmpty()) {
                val productList = productIds.map { productId ->
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                }
                
                val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
                    .build()
                
                client.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        // Collected into the local list rather than the flow, so the flows are
                        // updated once, in checkAndNotify, after both queries report.
                        allProducts.addAll(productDetailsList)
                        Log.d(TAG, "Found ${productDetailsList.size} products")
                    } else {
                        Log.e(TAG, "Failed to query products: ${billingResult.debugMessage}")
                    }
                    checkAndNotify()
                }
            }
            
            // Query subscriptions
            if (subscriptionIds.isNotEmpty()) {
                val subsList = subscriptionIds.map { subscriptionId ->
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(subscriptionId)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                }
                
                val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(subsList)
                    .build()
                
                client.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        allSubscriptions.addAll(productDetailsList)
                        Log.d(TAG, "Found ${productDetailsList.size} subscriptions")
                    } else {
                        Log.e(TAG, "Failed to query subscriptions: ${billingResult.debugMessage}")
                    }
                    checkAndNotify()
                }
            }
        } ?: run {
            // A null client produces only this log line; onItemsQueried is not called.
            webEngine.log("Billing client is null")
        }
    }
    
    /**
     * Purchase a product
     */
    fun purchaseProduct(
        productId: String,
        obfuscatedUserId: String? = null,
        callback: PurchaseCallback? = null
    ) {
        // The product must already be in one of the cached detail lists; no query is made here.
        // The purchase outcome is not returned: it arrives later through onPurchasesUpdated and
        // notifyPurchaseSuccess.
        billingClient?.let { client ->
            if (!client.isReady) {
                callback?.onError("Billing client is not ready")
                return
            }
            
            // Find the product details
            val productDetails = (_availableProducts.value + _availableSubscriptions.value)
                .find { it.productId == productId }
            
            // Lookup goes through one-time products first, so if the same ID is cached in both
            // lists, the one-time details are used.
            if (productDetails == null) {
                callback?.onError("Product not found: $productId")
                webEngine.log("Product not found: $productId")
                return
            }
            
            // Store callback for later use
            callback?.let { purchaseCallbacks[productId] = it }
            
            // Build purchase flow
            val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
            
            // Add offer token for subscriptions
            if (productDetails.productType == BillingClient.ProductType.SUBS) {
                // Subscriptions are bought with the token of their first offer. With no offer, the
                // error is reported and the flow never starts.
                val offerToken = productDetails.subscriptionOfferDetails?.firstOrNull()?.offerToken
                if (offerToken == null) {
                    callback?.onError("No offer available for subscription: $productId")
                    webEngine.log("No offer available for subscription: $productId")
                    return
                }
                productDetailsParams.setOfferToken(offerToken)
            }
            
            // Exactly one product per flow, so a completed purchase here carries a single product
            // ID, which matches the first-product lookups in handlePurchases and
            // notifyPurchaseSuccess.
            val productDetailsParamsList = listOf(productDetailsParams.build())
            
            val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .apply {
                    if (obfuscatedUserId != null) {
                        setObfuscatedAccountId(obfuscatedUserId)
                    }
                }
                .build()
            
            // Launch the purchase flow
            activity.runOnUiThread {
                // launchBillingFlow runs on the UI thread through runOnUiThread. Its result only
                // tells whether the purchase screen could open; cancellation and success are
                // reported later to onPurchasesUpdated.
                val billingResult = client.launchBillingFlow(activity, billingFlowParams)
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    callback?.onError("Failed to launch billing flow: ${billingResult.debugMessage}")
                    webEngine.log("Failed to launch billing flow: ${billingResult.debugMessage}")
                }
            }
        } ?: run {
            // Reached only when billingClient is null. The web engine is not told, only the
            // callback.
            callback?.onError("Billing client is null")
        }
    }
    
    /**
     * Purchase a subscription
     */
    fun purchaseSubscription(
        productId: String,
        obfuscatedUserId: String? = null,
        callback: PurchaseCallback? = null
    ) {
        // Identical to purchaseProduct. Whether the flow is a subscription follows from the cached
        // details' productType, not from which of the two methods is called.
        purchaseProduct(productId, obfuscatedUserId, callback)
    }
    
    /**
     * Check if a product is purchased (one-time)
     */
    fun isPurchased(productId: String): Boolean {
        // Reads only the cached list, which reflects the latest queryPurchases result plus any
        // purchases added since, and sends no request to Play.
        return _purchasesState.value.any { purchase ->
            purchase.products.contains(productId)
        }
    }
    
    /**
     * Check if a subscription is active
     */
    fun isSubscribed(productId: String): Boolean {
        // Same cached-state rule as isPurchased, applied to subscriptions.
        return _subscriptionsState.value.any { purchase ->
            purchase.products.contains(productId)
        }
    }
    
    /**
     * Get all active purchases and subscriptions as JSON
     */
    fun getAllPurchases(): String {
        // One-time purchases come first in the array, then subscriptions. Each entry includes the
        // purchase token and signature. isSubscription depends on cached details, so it can be
        // false for a subscription whose details were never queried.
        val allPurchases = _purchasesState.value + _subscriptionsState.value
        val purchasesArray = org.json.JSONArray()
        
        allPurchases.forEach { purchase ->
            val purchaseObject = org.json.JSONObject()
            purchaseObject.put("orderId", purchase.orderId)
            purchaseObject.put("packageName", purchase.packageName)
            purchaseObject.put("purchaseTime", purchase.purchaseTime)
            purchaseObject.put("purchaseToken", purchase.purchaseToken)
            purchaseObject.put("signature", purchase.signature)
            purchaseObject.put("isAcknowledged", purchase.isAcknowledged)
            purchaseObject.put("isAutoRenewing", purchase.isAutoRenewing)
            purchaseObject.put("purchaseState", purchase.purchaseState)
            purchaseObject.put("products", org.json.JSONArray(purchase.products))
            
            // Flag whether the first product is a known subscription
            val isSubscription = purchase.products.firstOrNull()?.let { productId ->
                isSubscription(productId)
            } ?: false
            purchaseObject.put("isSubscription", isSubscription)
            
            purchasesArray.put(purchaseObject)
        }
        
        return purchasesArray.toString()
    }
    
    /**
     * Get all available products and subscriptions as JSON
     */
    fun getAllAvailableProducts(): String {
        // Unlike the query callbacks, this reports everything cached, and type is derived from
        // each item's productType. Items with no offer details still appear, without price keys.
        val allProducts = _availableProducts.value + _availableSubscriptions.value
        val productsArray = org.json.JSONArray()
        
        allProducts.forEach { product ->
            val productObject = org.json.JSONObject()
            productObject.put("productId", product.productId)
            productObject.put("title", product.title)
            productObject.put("description", product.description)
            productObject.put("type", if (product.productType == BillingClient.ProductType.SUBS) "subscription" else "one_time")
            
            when (product.productType) {
                BillingClient.ProductType.INAPP -> {
                    val offerDetails = product.oneTimePurchaseOfferDetails
                    if (offerDetails != null) {
                        productObject.put("price", offerDetails.formattedPrice)
                        productObject.put("priceAmountMicros", offerDetails.priceAmountMicros)
                        productObject.put("priceCurrencyCode", offerDetails.priceCurrencyCode)
                    }
                }
                BillingClient.ProductType.SUBS -> {
                    val offerDetails = product.subscriptionOfferDetails
                    if (offerDetails != null) {
                        val pricing = offerDetails.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()
                        if (pricing != null) {
                            productObject.put("price", pricing.formattedPrice)
                            productObject.put("priceAmountMicros", pricing.priceAmountMicros)
                            productObject.put("priceCurrencyCode", pricing.priceCurrencyCode)
                            productObject.put("billingPeriod", pricing.billingPeriod)
                        }
                    }
                }
            }
            
            productsArray.put(productObject)
        }
        
        return productsArray.toString()
    }
    
    /**
     * Get product details by ID
     */
    fun getProductDetails(productId: String): String? {
        // Returns null when the ID is not cached. The object has the same price fields as
        // getAllAvailableProducts but no type field.
        val product = (_availableProducts.value + _availableSubscriptions.value)
            .find { it.productId == productId }
        
        return if (product != null) {
            val productObject = org.json.JSONObject()
            productObject.put("productId", product.productId)
            productObject.put("title", product.title)
            productObject.put("description", product.description)
            
            when (product.productType) {
                BillingClient.ProductType.INAPP -> {
                    val offerDetails = product.oneTimePurchaseOfferDetails
                    if (offerDetails != null) {
                        productObject.put("price", offerDetails.formattedPrice)
                        productObject.put("priceAmountMicros", offerDetails.priceAmountMicros)
                        productObject.put("priceCurrencyCode", offerDetails.priceCurrencyCode)
                    }
                }
                BillingClient.ProductType.SUBS -> {
                    val offerDetails = product.subscriptionOfferDetails
                    if (offerDetails != null) {
                        val pricing = offerDetails.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()
                        if (pricing != null) {
                            productObject.put("price", pricing.formattedPrice)
                            productObject.put("priceAmountMicros", pricing.priceAmountMicros)
                            productObject.put("priceCurrencyCode", pricing.priceCurrencyCode)
                            productObject.put("billingPeriod", pricing.billingPeriod)
                        }
                    }
                }
            }
            
            productObject.toString()
        } else {
            null
        }
    }
    
    /**
     * Restore purchases
     */
    fun restorePurchases(): String {
        queryPurchases()
        return getAllPurchases()
    }
    
    /**
     * Notify the web engine and any stored callback about a successful purchase
     */
    private fun notifyPurchaseSuccess(purchase: Purchase, type: String) {
        // Only the first product ID is used, both for the web engine and for the callback lookup.
        // A purchase with no product IDs is not announced at all.
        val productId = purchase.products.firstOrNull() ?: return
        
        webEngine.onPurchaseSuccess(
            productId,
            type,
            purchase.orderId,
            purchase.purchaseToken
        )
        
        // Call the stored callback if available
        purchaseCallbacks[productId]?.let { callback ->
            callback.onSuccess(purchase)
        }
        // Removing the entry after the call means each stored callback fires at most once, on the
        // first successful purchase of that product.
        purchaseCallbacks.remove(productId)
    }
    
    /**
     * Add purchase to local state and storage
     */
    private fun addPurchase(purchase: Purchase) {
        // Skips a purchase whose orderId is already in the list: adding order X to [X, Y] changes
        // nothing, while adding Z gives [X, Y, Z] and persists the new list.
        val currentPurchases = _purchasesState.value.toMutableList()
        // Check if purchase already exists
        if (currentPurchases.none { it.orderId == purchase.orderId }) {
            currentPurchases.add(purchase)
            _purchasesState.value = currentPurchases
            savePurchases(currentPurchases)
        }
    }
    
    /**
     * Add subscription to local state and storage
     */
    private fun addSubscription(subscription: Purchase) {
        // Same orderId check and persistence as addPurchase, applied to the subscription list and
        // key.
        val currentSubscriptions = _subscriptionsState.value.toMutableList()
        // Check if subscription already exists
        if (currentSubscriptions.none { it.orderId == subscription.orderId }) {
            currentSubscriptions.add(subscription)
            _subscriptionsState.value = currentSubscriptions
            saveSubscriptions(currentSubscriptions)
        }
    }
    
    /**
     * Save purchases to SharedPreferences
     */
    private fun savePurchases(purchases: List<Purchase>) {
        // Replaces the whole KEY_PURCHASES value with this list. apply() writes in the background,
        // so the file may lag briefly behind the flow. The signature and package name are not
        // stored.
        val prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val purchasesArray = org.json.JSONArray()
        
        purchases.forEach { purchase ->
            val purchaseObject = org.json.JSONObject()
            purchaseObject.put("orderId", purchase.orderId)
            purchaseObject.put("purchaseToken", purchase.purchaseToken)
            purchaseObject.put("products", org.json.JSONArray(purchase.products))
            purchaseObject.put("purchaseTime", purchase.purchaseTime)
            purchaseObject.put("isAcknowledged", purchase.isAcknowledged)
            purchaseObject.put("isAutoRenewing", purchase.isAutoRenewing)
            purchaseObject.put("purchaseState", purchase.purchaseState)
            purchasesArray.put(purchaseObject)
        }
        
        prefs.edit().putString(KEY_PURCHASES, purchasesArray.toString()).apply()
    }
    
    /**
     * Save subscriptions to SharedPreferences
     */
    private fun saveSubscriptions(subscriptions: List<Purchase>) {
        // Same format and overwrite rule as savePurchases, under KEY_SUBSCRIPTIONS.
        val prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val subscriptionsArray = org.json.JSONArray()
        
        subscriptions.forEach { subscription ->
            val subObject = org.json.JSONObject()
            subObject.put("orderId", subscription.orderId)
            subObject.put("purchaseToken", subscription.purchaseToken)
            subObject.put("products", org.json.JSONArray(subscription.products))
            subObject.put("purchaseTime", subscription.purchaseTime)
            subObject.put("isAcknowledged", subscription.isAcknowledged)
            subObject.put("isAutoRenewing", subscription.isAutoRenewing)
            subObject.put("purchaseState", subscription.purchaseState)
            subscriptionsArray.put(subObject)
        }
        
        prefs.edit().putString(KEY_SUBSCRIPTIONS, subscriptionsArray.toString()).apply()
    }
    
    /**
     * Read saved purchases from SharedPreferences; the values are not applied to the state flows
     */
    fun loadSavedPurchases() {
        val prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        
        // Load purchases
        prefs.getString(KEY_PURCHASES, "[]")
        
        // Load subscriptions
        prefs.getString(KEY_SUBSCRIPTIONS, "[]")
    }
    
    /**
     * Release resources
     */
    fun release() {
        // After this, the process lifecycle no longer calls onStart, so no automatic reconnect
        // happens. The billingClient reference is kept, and the public methods see it as not
        // ready.
        billingClient?.endConnection()
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
    }
    
    /**
     * Callback interface for purchase results
     */
    interface PurchaseCallback {
        /**
         * onSuccess is called from notifyPurchaseSuccess once a purchase is PURCHASED. onError
         * carries the message of any check that fails in purchaseProduct before or during launch.
         */
        fun onSuccess(purchase: Purchase)
        fun onError(error: String)
    }
}
