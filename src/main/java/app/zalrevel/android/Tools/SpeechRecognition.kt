/*
 * Connects the platform speech recognizer to a web page. The constructor creates the recognizer
 * and a free-form recognition intent for the given locale or the device default. The start and
 * stop methods post startListening or stopListening to the main thread. A private listener sends
 * recognition events to window.Android.voiceCallbacks in WebEngine's shared webView: onStart when
 * ready, onEnd at the end of speech, onError on any error and onResult with the first match. On
 * Android 6.0 and later, starting without RECORD_AUDIO requests the permission instead of
 * listening.
 */
package app.zalrevel.android.Tools

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.zalrevel.android.Engine.WebEngine
import java.util.Locale
import org.json.JSONObject

class SpeechRecognition(
    private val activity: Activity,
    private val locale: Locale?
) {
    private var speechRecognizer: SpeechRecognizer? = null
    private var speechRecognizerIntent: Intent? = null
    private val TAG = "SpeechRecognition"
    /**
     * The grant result comes back to the activity's onRequestPermissionsResult with this code, and
     * nothing in this class handles it.
     */
    private val PERMISSION_REQUEST_CODE = 200

    init {
        initSpeechRecognition(locale)
    }

    private fun requestMicrophonePermission() {
        // The toast shows only when the system reports that the user has refused before; the
        // permission is requested either way.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                Manifest.permission.RECORD_AUDIO
            )
        ) {
            // Show an explanation to the user
            Toast.makeText(
                activity,
                "Microphone access is required for voice recognition.",
                Toast.LENGTH_SHORT
            ).show()
        }
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.RECORD_AUDIO),
            PERMISSION_REQUEST_CODE
        )
    }

    private fun hasMicrophone(context: Context): Boolean {
        // The feature check result is ignored; a microphone is always assumed
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)
        return true
    }


    fun stopVoiceRecognition() {
        try {
            if (speechRecognizer != null) {
                // The recognizer has to be driven from the main thread, so the stop is posted; the
                // surrounding try covers only the posting, not the posted block.
                Handler(Looper.getMainLooper()).post {
                    speechRecognizer?.stopListening()
                    Log.d("Voice", "Voice stopped")
                }
            }
        } catch (e: Exception) {
            Log.d("Voice", e.message ?: "Unknown error")
        }
    }


    fun destroy() {
        // Like the other recognizer calls, this belongs on the main thread.
        speechRecognizer?.destroy()
    }

    fun startVoiceRecognition() {
        // Check if microphone is available
        if (!hasMicrophone(activity)) {
            Toast.makeText(activity, "No microphone found", Toast.LENGTH_SHORT).show()
            return
        }

        try {
            // Runtime permissions exist only from API 23 (M); below that RECORD_AUDIO is granted
            // at install, so listening starts directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Check if permission is granted
                if (ContextCompat.checkSelfPermission(
                        activity,
                        Manifest.permission.RECORD_AUDIO
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    Log.d(TAG, "startVoiceRecognition: Requesting permission")
                    // The request is asynchronous and nothing here listens afterwards, so the user
                    // has to start again after granting.
                    requestMicrophonePermission()
                } else {
                    Log.d(TAG, "startVoiceRecognition: Starting voice recognition")
                    // Both fields are checked with safe calls because the constructor sets them
                    // that way; if either is null, the post does nothing.
                    Handler(Looper.getMainLooper()).post {
                        speechRecognizerIntent?.let {

                            speechRecognizer?.startListening(it)
                        }
                    }
                }
            } else {

                Log.d(TAG, "startVoiceRecognition: Starting voice recognition from else")
                Handler(Looper.getMainLooper()).post {
                    speechRecognizerIntent?.let {
                        speechRecognizer?.startListening(it)
                    }
                }
            }
            Log.d(TAG, "startVoiceRecognition: only want to say that function finished")
        } catch (e: Exception) {
            Log.d(TAG, "VoiceRecognition error: ${e.message}")
        }
    }

    // Internal object to listen for events related to voice recognition
    private class VoiceRecognitionListener : RecognitionListener {
        override fun onBeginningOfSpeech() {
            // Optional: Implement actions to be performed at the beginning of speech
        }

        override fun onBufferReceived(buffer: ByteArray) {
            // Optional: Implement actions to be performed when a buffer is received
        }

        /**
         * The recognizer delivers these callbacks on the main thread, where evaluateJavascript
         * must be called; if WebEngine.webView is null, the notification is dropped.
         */
        override fun onEndOfSpeech() {
            // Notify web layer when speech ends
            WebEngine.webView?.evaluateJavascript("window.Android.voiceCallbacks.onEnd()", null)
        }

        override fun onError(error: Int) {
            // Handle errors during recognition
            val message: String = when (error) {
                SpeechRecognizer.ERROR_AUDIO -> "Audio recording error."
                SpeechRecognizer.ERROR_CLIENT -> "Client-side error."
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Insufficient permissions."
                SpeechRecognizer.ERROR_NETWORK -> "Network-related error."
                SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "Network operation timed out."
                SpeechRecognizer.ERROR_NO_MATCH -> "No recognition result matched."
                SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "RecognitionService busy."
                SpeechRecognizer.ERROR_SERVER -> "Server has an error."
                SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "No speech input detected."
                SpeechRecognizer.ERROR_TOO_MANY_REQUESTS -> "Too many recognition requests."
                SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED -> "Language not supported."
                else -> "Unknown recognition error: $error"
            }
            Log.d("Voice", message)

            // Notify web layer when an error occurs during recognition
            WebEngine.webView?.evaluateJavascript("window.Android.voiceCallbacks.onError()", null)
        }

        override fun onEvent(eventType: Int, params: Bundle) {
            // Optional: Implement actions for specific events
        }

        override fun onPartialResults(partialResults: Bundle) {
            // Optional: Implement actions to be performed with partial results
        }

        override fun onReadyForSpeech(params: Bundle) {
            // Notify web layer when speech recognition is ready
            WebEngine.webView?.evaluateJavascript("window.Android.voiceCallbacks.onStart()", null)
        }

        override fun onResults(results: Bundle) {
            // Process final results of recognition
            Log.d("Voice", "onResultsCallback")
            // RESULTS_RECOGNITION lists candidate transcriptions, most likely first; a missing or
            // empty list sends nothing, so the page then sees onEnd with no onResult.
            val matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            if (!matches.isNullOrEmpty()) {
                // Notify web layer with the first recognized result, quoted as a JS string literal
                val result = matches[0]
                WebEngine.webView?.evaluateJavascript(
                    "window.Android.voiceCallbacks.onResult(${JSONObject.quote(result)})",
                    null
                )
            }
        }

        override fun onRmsChanged(rmsdB: Float) {
            // Optional: Implement actions to be performed when audio volume changes
        }
    }

    private fun initSpeechRecognition(locale: Locale?) {
        // The default is read once, at construction, so later changes to the device locale are not
        // picked up.
        val speechLocale = locale ?: Locale.getDefault()
        // Create a SpeechRecognizer instance
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(activity)
        speechRecognizer?.setRecognitionListener(VoiceRecognitionListener())
        speechRecognizerIntent =
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                // EXTRA_LANGUAGE takes a BCP 47 tag; for example, Locale("en", "US") gives
                // "en-US".
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, speechLocale.toLanguageTag())
            }

        speechRecognizer?.stopListening()
    }
}
