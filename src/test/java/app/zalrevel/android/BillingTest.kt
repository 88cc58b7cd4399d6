/*
 * Checks with Robolectric how the billing bridge answers the page in two stores. The first test
 * covers Google Play when billing setup fails: each query, purchase and lookup must end in a
 * console message, a purchase error or an empty value. The second drives Amazon through
 * AppstoreStandIn: with no user the answers are FAILED, and once a user, a product, a purchase and
 * an older receipt exist, the page gets SUCCESSFUL user data, the product data, a payment that
 * ends up FULFILLED and a RESTORED receipt that stays UNAVAILABLE. Host commands are JSON arrays
 * whose first item names a bridge method or an @-prefixed step such as @wait, and out holds what
 * was sent to the page as lines starting with "js ".
 */
package app.zalrevel.android

import app.zalrevel.android.host.Host
import com.amazon.device.iap.AppstoreStandIn
import com.amazon.device.iap.model.FulfillmentResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillingTest {

    @Test
    fun googlePlayNeverConnectsHereSoThePageIsToldAndNothingIsPaid() {
        val host = Host()
        // Gives billing setup time to fail before any query is made.
        host.run("""["@wait", 100]""")
        assertTrue(host.out.any { it.startsWith("js console.log(\"Billing setup failed") })
        host.run("""["queryProducts", "[\"coins\"]"]""")
        assertEquals("js console.log(\"Billing client is not ready\")", host.out.last())
        host.run("""["querySubscriptions", "[\"gold\"]"]""", """["queryItems", "[\"coins\"]", "[\"gold\"]"]""")
        assertEquals("js console.log(\"Billing client is not ready\")", host.out.last())
        // A plain "coins" is not a JSON array, so this fails while parsing the IDs rather than
        // with the not-ready message.
        host.run("""["queryProducts", "coins"]""")
        assertTrue(host.out.last().startsWith("js console.log(\"Error parsing product IDs"))
        // Purchase errors come back later, so each purchase is followed by a wait before the last
        // line is read.
        host.run("""["@iap", "purchaseProduct", "coins"]""", """["@wait", 10]""")
        assertEquals("js window.PAYMENTS.onPurchaseError(\"coins\", \"Billing client is not ready\")", host.out.last())
        host.run("""["@iap", "purchaseSubscription", "gold", "user-1"]""", """["@wait", 10]""")
        assertEquals("js window.PAYMENTS.onPurchaseError(\"gold\", \"Billing client is not ready\")", host.out.last())
        // Lookups return their answer directly: false, "[]" or "{}".
        assertEquals(false, host.run("""["@iap", "isProductPurchased", "coins"]"""))
        assertEquals(false, host.run("""["@iap", "isProductSubscribed", "gold"]"""))
        assertEquals("[]", host.run("""["@iap", "getAllPurchases"]"""))
        assertEquals("[]", host.run("""["@iap", "restorePurchases"]"""))
        assertEquals("[]", host.run("""["@iap", "getAllAvailableProducts"]"""))
        assertEquals("{}", host.run("""["@iap", "getProductDetails", "coins"]"""))
    }

    @Test
    fun amazonAnswersReachThePageAndOnlyATestsPurchaseSucceeds() {
        // The store state is shared, so it is reset at the start and at the end of the test.
        AppstoreStandIn.reset()
        val host = Host()
        host.run("""["getAmazonUserData"]""", """["purchaseAmazonProduct", "movie"]""", """["restoreAmazonPurchases"]""",
            """["getAmazonProducts", "[\"movie\"]"]""", """["@wait", 50]""")
        assertTrue(host.out.contains("js window.PAYMENTS.onUserDataResponse(\"FAILED\")"))
        assertTrue(host.out.contains("js window.PAYMENTS.onPaymentResponse(\"FAILED\", \"\", \"\")"))
        // With no user, restoring and querying products must send nothing to the page.
        assertTrue(host.out.none { it.contains("RESTORED") || it.contains("onProductData") })
        AppstoreStandIn.setUser("viewer")
        AppstoreStandIn.addProduct("movie", "Movie", "$1.99")
        AppstoreStandIn.grantPurchase("movie")
        val old = AppstoreStandIn.addReceipt("old", true)
        host.run("""["getAmazonUserData"]""", """["getAmazonProducts", "[\"movie\", \"other\"]"]""",
            """["purchaseAmazonProduct", "movie"]""", """["restoreAmazonPurchases"]""", """["@wait", 50]""")
        // The first line that contains SUCCESSFUL must be the user-data answer.
        assertEquals("js window.PAYMENTS.onUserDataResponse(\"SUCCESSFUL\")", host.out.first { it.contains("SUCCESSFUL") })
        assertTrue(host.out.contains("js window.PAYMENTS.onProductData(\"movie\", \"Movie\", \"$1.99\")"))
        // Splitting on quotes makes the receipt id item 5: for onPaymentResponse("SUCCESSFUL",
        // "movie", "R") the items are the prefix, SUCCESSFUL, comma, movie, comma, R and ")".
        val bought = host.out.first { it.contains("onPaymentResponse(\"SUCCESSFUL\", \"movie\"") }.split("\"")[5]
        assertEquals(FulfillmentResult.FULFILLED, AppstoreStandIn.fulfillment(bought))
        assertTrue(host.out.contains("js window.PAYMENTS.onPaymentResponse(\"RESTORED\", \"old\", \"${old.receiptId}\")"))
        // The earlier receipt is only reported as RESTORED and is not fulfilled again.
        assertEquals(FulfillmentResult.UNAVAILABLE, AppstoreStandIn.fulfillment(old.receiptId))
        AppstoreStandIn.reset()
    }
}
