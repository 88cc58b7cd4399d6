/*
 * Drives the app's page bridge through Host, which launches MainActivity under Robolectric and
 * calls bridge methods by name from JSON step arrays, then checks the effects on device facts, the
 * window, HTTP, voice search and the TV provider. Each test builds its own Host. host.run returns
 * the result of its last step, and host.out keeps every line printed along the way, so assertions
 * on out.last() depend on which step ran most recently. HTTP tests queue MockWebServer responses
 * in the order the app will request them, and '@wait' steps give background work time to post its
 * result before out is read.
 */
package app.zalrevel.android

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.media.tv.TvContract
import android.net.Uri
import android.os.Build
import android.speech.RecognizerIntent
import android.util.Base64
import androidx.preference.PreferenceManager
import app.zalrevel.android.host.Host
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class DeviceTest {

    @Test
    fun deviceFactsComeFromTheDevice() {
        val host = Host()
        // getVersion is expected to start with the OS release followed by a bar; only that prefix
        // is pinned, and the rest of the string is left free.
        assertTrue((host.run("""["getVersion"]""") as String).startsWith("${Build.VERSION.RELEASE}|"))
        val metrics = host.activity.resources.displayMetrics
        assertEquals("${metrics.widthPixels}x${metrics.heightPixels}", host.run("""["getScreenSize"]"""))
        // getWidth and getHeight return Float, and assertEquals compares boxed objects, so the Int
        // pixel counts must be converted first or a Float and an Integer would never be equal.
        assertEquals(metrics.widthPixels.toFloat(), host.run("""["getWidth"]"""))
        assertEquals(metrics.heightPixels.toFloat(), host.run("""["getHeight"]"""))
        // The address depends on the machine running the test, so only the dotted four-number
        // shape is checked.
        assertTrue((host.run("""["getIP"]""") as String).matches(Regex("""\d+\.\d+\.\d+\.\d+""")))
        assertEquals(Build.MODEL, host.run("""["getModel"]"""))
        // The id differs from device to device, so only its type is checked.
        assertTrue(host.run("""["getDeviceId"]""") is String)
        assertEquals(false, host.run("""["isTalkBackEnabled"]"""))
    }

    @Test
    fun screenHelpersShowWhatThePageAsks() {
        val host = Host()
        host.run("""["setBackgroundColor", "#FF0000"]""")
        // The hex literal does not fit in an Int, so toInt() wraps it to the negative Int that
        // ColorDrawable.color reports for the fully opaque form of "#FF0000".
        assertEquals(0xFFFF0000.toInt(), (host.activity.window.decorView.background as ColorDrawable).color)
        // A real 2x2 PNG is encoded so that the data URI below decodes into a bitmap; a
        // BitmapDrawable background is the only effect the test checks.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // NO_WRAP keeps the base64 free of line breaks, so the data URI stays one JSON string in
        // the step.
        host.run("""["setBackgroundImage", "data:image/png;base64,${Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)}"]""")
        assertTrue(host.activity.window.decorView.background is BitmapDrawable)
        // Each call is its own step, and Host reports after every step, so both toasts get a line;
        // within a single step Host prints only the latest toast text.
        host.run("""["simpleAlert", "Title", "Message", "OK"]""", """["toastShot", "short"]""", """["toastLong", "long"]""")
        assertTrue(host.out.contains("dialog \"Title\" \"Message\" [OK]"))
        assertTrue(host.out.contains("toast short"))
        assertEquals("toast long", host.out.last())
        // With no package resolving a launcher intent for this name, launchApp reports false.
        assertEquals(false, host.run("""["launchApp", "no.such.app"]"""))
        // Registering a launcher activity for tv.other in the shadow package manager lets the same
        // call resolve and start it.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("tv.other")
        shadowOf(host.activity.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "tv.other"; name = "tv.other.Main" }
        })
        assertEquals(true, host.run("""["launchApp", "tv.other"]"""))
        // Host prints "started" plus each intent the app started, so the intent's text has to name
        // the package.
        assertTrue(host.out.any { it.startsWith("started") && it.contains("tv.other") })
        host.run("""["exitApp"]""")
        // Host prints "finishing" once, when the activity's isFinishing first turns true.
        assertEquals("finishing", host.out.last())
    }

    @Test
    fun httpResultsReachThePageEscapedAndInBase64() {
        // Responses are served in the order requests arrive: one text body, then the same binary
        // body twice, for the three calls below.
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("it's \"ok\"\r\n"))
            val binary = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0x00, 0x80.toByte())
            repeat(2) { server.enqueue(MockResponse().setBody(Buffer().write(binary))) }
            val url = server.url("/data").toString()
            // The expected lines carry the url in the same double-quoted JSON form, so they are
            // built with JSONObject.quote.
            val quoted = JSONObject.quote(url)
            val host = Host()
            // '@wait' 1500 runs 150 rounds of 10 ms main-looper time plus a 10 ms sleep, giving
            // the background request time to finish and post its result.
            host.run("""["getFromUrl", "$url"]""", """["@wait", 1500]""")
            // Text results arrive in single quotes with JavaScript escapes: it's "ok" followed by
            // CR LF becomes 'it\'s \"ok\"\r\n'.
            assertTrue(host.out.contains("js window.setRequestResult($quoted, \"200\", 'it\\'s \\\"ok\\\"\\r\\n')"))
            host.run("""["getFromUrlB64", "$url"]""", """["@wait", 1500]""")
            // Base64.DEFAULT ends the encoded text with a newline, which the single-quoted form
            // carries as the two characters backslash and n.
            val raw = Base64.encodeToString(binary, Base64.DEFAULT)
            val b64 = raw.replace("\n", "\\n")
            assertTrue(host.out.contains("js window.setRequestResult($quoted, \"200\", '$b64')"))
            host.run("""["getFromUrlB64Splitted", "$url"]""", """["@wait", 1500]""")
            // The split variant passes the same base64 through JSON quoting instead of single
            // quotes; these four bytes are expected in one line whose last two arguments are 0 and
            // 1.
            assertEquals("js window.setRequestResultSplitted($quoted, \"200\", ${JSONObject.quote(raw)}, 0, 1)", host.out.last())
        }
    }

    @Test
    fun failedAndCancelledRequestsDeliver500() {
        // The first response holds its headers for 5 s, so it is still pending when cancelRequests
        // runs 100 ms later; the second drops the connection partway through a 100,000-byte body.
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("late").setHeadersDelay(5, TimeUnit.SECONDS))
            server.enqueue(MockResponse().setBody("x".repeat(100_000)).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
            val host = Host()
            host.run("""["getFromUrl", "${server.url("/slow")}"]""", """["@wait", 100]""", """["cancelRequests"]""", """["@wait", 300]""")
            // A cancelled request still reports to the page, with status "500" and a message
            // starting with "Error: ".
            assertTrue(host.out.last().matches(Regex("""js window.setRequestResult\(".*/slow", "500", 'Error: .*'\)""")))
            host.run("""["getFromUrl", "${server.url("/cut")}"]""", """["@wait", 1500]""")
            assertTrue(host.out.last().matches(Regex("""js window.setRequestResult\(".*/cut", "500", 'Error: .*'\)""")))
            // Once the server is shut down, the next request cannot connect at all.
            server.shutdown()
            host.run("""["getFromUrlB64Splitted", "${server.url("/gone")}"]""", """["@wait", 1500]""")
            // The split variant reports its error in double quotes rather than single quotes.
            assertTrue(host.out.last().contains("\"500\", \"Error: "))
        }
    }

    @Test
    fun downloadAndUploadPostsTheFileAsAForm() {
        // The queue only lines up if a failed download makes no upload: download and upload for
        // the first call, just the 404 for the second, then a download and a failing upload for
        // the third.
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("#EXTM3U"))
            server.enqueue(MockResponse().setBody("stored"))
            server.enqueue(MockResponse().setResponseCode(404))
            server.enqueue(MockResponse().setBody("#EXTM3U"))
            server.enqueue(MockResponse().setResponseCode(500))
            val host = Host()
            // The final answer goes to the page as sendCallback(true) only when both the download
            // and the upload succeed.
            host.run("""["downloadAndUpload", "${server.url("/list.m3u")}", "${server.url("/upload")}", "tok", "42"]""", """["@wait", 2000]""")
            assertEquals("js window.sendCallback(true)", host.out.last())
            // This first request is the download; it is skipped to reach the upload.
            server.takeRequest()
            val upload = server.takeRequest()
            // The token is sent as the Authorization header exactly as given, with no scheme
            // prefix.
            assertEquals("tok", upload.getHeader("Authorization"))
            val body = upload.body.readUtf8()
            // The upload is a form whose token, id and data parts carry the two arguments and the
            // downloaded text.
            listOf("name=\"token\"", "tok", "name=\"id\"", "42", "name=\"data\"", "#EXTM3U").forEach { assertTrue(body.contains(it)) }
            host.run("""["downloadAndUpload", "${server.url("/missing")}", "${server.url("/upload")}", "tok", "42"]""", """["@wait", 2000]""")
            assertEquals("js window.sendCallback(false)", host.out.last())
            host.run("""["downloadAndUpload", "${server.url("/list.m3u")}", "${server.url("/upload")}", "tok", "42"]""", """["@wait", 2000]""")
            assertEquals("js window.sendCallback(false)", host.out.last())
        }
    }

    @Test
    fun voiceSearchAsksForTheMicrophoneThenReportsToThePage() {
        val host = Host()
        // Language and country are joined later into the tag en-US, as the recognizer intent check
        // shows.
        assertEquals(true, host.run("""["setLanguageForRecognition", "en", "US"]"""))
        // Without RECORD_AUDIO granted, startVoice only asks for the permission and starts no
        // recognizer.
        host.run("""["startVoice"]""")
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(host.activity).lastRequestedPermission.requestedPermissions[0])
        // After '@grant', the same call creates the recognizer that the shadow hands back as the
        // latest one.
        host.run("""["@grant", "android.permission.RECORD_AUDIO"]""", """["startVoice"]""")
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals("en-US", recognizer.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // '@speak' fires ready, results and end-of-speech on the latest recognizer, in that order.
        host.run( """["@speak", "say \"hi\""]""", """["stopVoice"]""")
        // Exactly these three callbacks are expected, in order, with the result JSON-quoted so the
        // inner quotes are escaped.
        val js = host.out.filter { it.startsWith("js window.Android") }
        assertEquals(listOf("js window.Android.voiceCallbacks.onStart()",
            "js window.Android.voiceCallbacks.onResult(\"say \\\"hi\\\"\")",
            "js window.Android.voiceCallbacks.onEnd()"), js)
    }

    @Test
    fun programsGoToOneCachedChannelAndCanBeDeleted() {
        val host = Host()
        // '@launch' with no URI is a plain launch, the same as the automatic one.
        host.run("""["@launch"]""")
        val resolver = host.activity.contentResolver
        // Asking for the channel again by the same name and link must give the row the app already
        // created, since the count below is 1.
        val channelId = ChannelManager(host.activity).getOrCreateChannel("Films", "myapp://content/films")
        resolver.query(TvContract.buildChannelUri(channelId), null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("Films", it.getString(it.getColumnIndex(TvContract.Channels.COLUMN_DISPLAY_NAME)))
            assertEquals("myapp://content/films", it.getString(it.getColumnIndex(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI)))
        }
        val first = host.run("""["addProgram", "Title", "Desc", "http://127.0.0.1/p.png", "42"]""") as String
        // Clearing the default preferences between the two programs checks that losing any id kept
        // there still does not create a second channel.
        PreferenceManager.getDefaultSharedPreferences(host.activity).edit().clear().commit()
        val second = host.run("""["addProgram", "Other", "Desc", "http://127.0.0.1/q.png", "43"]""") as String
        assertTrue(first.startsWith("content://android.media.tv/preview_program/"))
        assertTrue(second.startsWith("content://android.media.tv/preview_program/"))
        assertFalse(first == second)
        resolver.query(Uri.parse(first), null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(channelId, it.getLong(it.getColumnIndex(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID)))
            assertEquals("myapp://content/42", it.getString(it.getColumnIndex(TvContract.PreviewPrograms.COLUMN_INTENT_URI)))
        }
        val channels = resolver.query(TvContract.Channels.CONTENT_URI, null, null, null, null)!!
        assertEquals(1, channels.count)
        // The first delete removes the row and gives true; the second finds nothing and gives
        // false.
        assertEquals(true, host.run("""["deleteProgram", "$first"]"""))
        assertEquals(false, host.run("""["deleteProgram", "$first"]"""))
    }
}
