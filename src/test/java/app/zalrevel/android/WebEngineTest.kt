/*
 * Checks what MainActivity and WebEngine do around the page: window flags and the wake lock at
 * start, deep links, the back key, reloading on return, strict background exit, starting after
 * boot, the offline and 404 pages, and teardown. Lifecycle moves come from Host's '@' steps, which
 * drive the ActivityController. loads() counts how often the bundled index.html was loaded, so the
 * reload tests compare counts before and after a step rather than fixed numbers.
 */
package app.zalrevel.android

import android.net.Uri
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import app.zalrevel.android.Engine.WebEngine
import app.zalrevel.android.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class WebEngineTest {

    /**
     * Only lines exactly equal to this load line are counted.
     */
    private fun Host.loads() = out.count { it == "load file:///android_asset/index.html" }

    @Test
    fun startComesUpFullScreenWithPageBridgeGateAndWakeLock() {
        val host = Host()
        // Any bridge call launches the app first; this one also leaves a known return value as the
        // last line.
        host.run("""["getAppName"]""")
        val activity = host.activity
        val flags = activity.window.attributes.flags
        assertTrue(flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(host.loads() >= 1)
        val view = shadowOf(WebEngine.webView)
        // One bridge object serves both JavaScript names.
        assertSame(view.getJavascriptInterface("Android"), view.getJavascriptInterface("AndroidIAP"))
        assertTrue(activity.playerBridgeGate.isOpen())
        // Host prints a string result JSON-quoted after "  -> ", so this is getAppName's answer.
        assertEquals("  -> \"Tivi Player\"", host.out.last())
        host.run("""["@pause"]""")
        // The wake lock is released on pause and taken again on resume.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        host.run("""["@resume"]""")
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun deepLinkReachesThePageAtLaunchAndLaterAndOtherUrisAreIgnored() {
        val host = Host()
        host.run("""["@launch", "myapp://content/7"]""")
        val loads = host.loads()
        // A deep link arriving while paused must not reload the page; the page is expected to get
        // its id through loadContent instead.
        host.run("""["@pause"]""", """["@intent", "myapp://content/9"]""", """["@resume"]""")
        assertEquals(loads, host.loads())
        host.run("""["@intent", "other://content/5"]""")
        // At launch, the id reaches the page only after the page load.
        assertTrue(host.out.indexOf("js window.loadContent(\"7\")") > host.out.indexOf("load file:///android_asset/index.html"))
        assertTrue(host.out.contains("js window.loadContent(\"9\")"))
        assertFalse(host.out.any { it.contains("loadContent(\"5\")") })
    }

    @Test
    fun backKeyGoesToThePage() {
        val host = Host()
        host.run("""["@back"]""")
        assertEquals("js window.backPressed()", host.out.last())
        // Back is handed to the page and does not finish the activity.
        assertFalse(host.activity.isFinishing)
    }

    @Test
    fun returnModeDecidesWhetherResumeReloads() {
        val host = Host()
        host.run("""["setReturnMode", false]""")
        val loads = host.loads()
        // With return mode off, resume leaves the page as it is.
        host.run("""["@pause"]""", """["@resume"]""")
        assertEquals(loads, host.loads())
        host.run("""["setReturnMode", true]""", """["@pause"]""", """["@resume"]""")
        // With it on, each resume reloads once, and reload adds one more load.
        assertEquals(loads + 1, host.loads())
        host.run("""["reload"]""")
        assertEquals(loads + 2, host.loads())
    }

    @Test
    fun strictBackgroundExitEndsTheTaskOnlyWhileOn() {
        val host = Host()
        host.run("""["enableStrictBackgroundExit"]""")
        assertEquals(true, host.run("""["isStrictBackgroundExitEnabled"]"""))
        host.run("""["@pause"]""", """["@stop"]""")
        assertEquals("finishing", host.out.last())
        // A second Host starts a fresh activity with strict exit off.
        val other = Host()
        other.run("""["disableStrictBackgroundExit"]""", """["@pause"]""", """["@stop"]""")
        assertFalse(other.out.contains("finishing"))
        assertEquals(false, other.run("""["isStrictBackgroundExitEnabled"]"""))
    }

    @Test
    fun startUpModeStartsTheAppAfterBootOnlyWhileOn() {
        val host = Host()
        // With start-up mode off, the boot broadcast starts nothing.
        host.run("""["@boot"]""")
        assertFalse(host.out.any { it.startsWith("started") })
        host.run("""["enableStartUpMode"]""", """["@boot"]""")
        assertEquals(true, host.run("""["isStartUpModeEnabled"]"""))
        // With it on, the boot broadcast starts MainActivity.
        assertTrue(host.out.any { it.startsWith("started") && it.contains("MainActivity") })
        host.run("""["disableStartUpMode"]""")
        assertEquals(false, host.run("""["isStartUpModeEnabled"]"""))
    }

    @Test
    fun networkErrorPageWhileOfflineAndTheAppComesBack() {
        val host = Host()
        // 3500 ms is 350 slices of 10 ms, enough for the offline page to replace the content.
        host.run("""["setNetworkErrorHTMLPage", "<p>offline</p>"]""", """["@network", false]""", """["@wait", 3500]""")
        assertEquals("html <p>offline</p>", host.out.last())
        val loads = host.loads()
        host.run("""["@network", true]""", """["@wait", 3500]""")
        // Once back online, the page is loaded exactly once more.
        assertEquals(loads + 1, host.loads())
    }

    @Test
    fun missingPageShows404PageAndFailedLoadTheNetworkPage() {
        // The 500 response shows no page; only the 404 response leads to the 404 HTML.
        val host = Host()
        host.run("""["set404Html", "<p>missing</p>"]""", """["setNetworkErrorHTMLPage", "<p>offline</p>"]""")
        // The test fires the client's callbacks itself, with a main-frame request, because nothing
        // is really loaded.
        val view = WebEngine.webView!!
        val client = shadowOf(view).webViewClient
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("file:///android_asset/gone.html")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        client.onReceivedHttpError(view, request, WebResourceResponse("text/html", "UTF-8", 500, "Error", null, null))
        client.onReceivedHttpError(view, request, WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null))
        host.run("""["@wait", 10]""")
        assertEquals(listOf("html <p>missing</p>"), host.out.filter { it.startsWith("html") })
        // A connection failure on the main frame shows the network error page.
        client.onReceivedError(view, request, object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
            override fun getDescription() = "refused"
        })
        host.run("""["@wait", 10]""")
        assertEquals("html <p>offline</p>", host.out.last())
    }

    @Test
    fun leavingEndsMultiviewAndClosingTearsDown() {
        val host = Host()
        // Pausing ends multiview, which hides its overlay.
        host.run("""["multiviewEnter"]""", """["@pause"]""")
        assertEquals(android.view.View.GONE, host.activity.findViewById<android.view.View>(R.id.multiview_overlay).visibility)
        // The shadow is captured now because WebEngine.webView becomes null on destroy.
        val view = shadowOf(WebEngine.webView)
        val activity = host.activity
        host.run("""["@stop"]""", """["@destroy"]""")
        // After destroy, the bridge gate is closed, both interfaces are removed, the static view
        // is cleared and the wake lock is released.
        assertFalse(activity.playerBridgeGate.isOpen())
        assertNull(view.getJavascriptInterface("Android"))
        assertNull(view.getJavascriptInterface("AndroidIAP"))
        assertNull(WebEngine.webView)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }
}
