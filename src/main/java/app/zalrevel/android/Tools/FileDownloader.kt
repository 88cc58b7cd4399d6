/*
 * Downloads a file from one URL into a temporary file, then posts it as a multipart form to a
 * second URL, and reports the outcome to the web layer through WebEngine.sendCallback on the UI
 * thread. downloadAndUploadFile enqueues the download on the given OkHttpClient. Its response
 * callback streams the body to disk and then hands the file, token and id to UploadTask, which
 * enqueues the upload on the same client. Each failure branch sends false, while a finished upload
 * sends its HTTP success flag. The temporary file is deleted when writing it throws, or after the
 * upload responds or fails.
 */
package app.zalrevel.android.Tools

import android.app.Activity
import android.util.Log
import app.zalrevel.android.Engine.WebEngine
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response

class FileDownloader() {
    private val TAG = "TAG"
    /**
     * Returns at once: enqueue is asynchronous, so the IO coroutine only builds and enqueues the
     * request, and the callbacks run on OkHttp's threads. context must be an Activity because
     * every result goes through runOnUiThread.
     */
    fun downloadAndUploadFile(
        context: Activity,
        fileUrl: String,
        uploadUrl: String,
        token: String,
        id: String,
        client: OkHttpClient

    ) {
        CoroutineScope(Dispatchers.IO).launch {
            val request = Request.Builder().url(fileUrl).build()
            client.newCall(request).enqueue(object : Callback {

                // Network-level failures such as no connection, a timeout or a cancelled call land
                // here; HTTP error statuses arrive in onResponse instead.
                override fun onFailure(call: Call, e: IOException) {
                    context.runOnUiThread {
                        WebEngine(context).sendCallback(false)
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        val body = response.body
                        if (body != null) {
                            val inputStream = body.byteStream()
                            // If each read fills the buffer, a 2500-byte body is written as 1024,
                            // 1024 and 452 bytes, and the running totals 1024, 2048 and 2500 are
                            // logged.
                            val buffer = ByteArray(1024)
                            var bytesRead: Int
                            var totalBytesRead = 0
                            var tempFile: File? = null
                            var fileOutputStream: FileOutputStream? = null

                            try {
                                // The id plus ".m3u" is only the name prefix; with a null suffix
                                // Java appends ".tmp" and uses the default temp directory.
                                tempFile = File.createTempFile("$id.m3u", null)
                                fileOutputStream = FileOutputStream(tempFile)

                                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                                    fileOutputStream.write(buffer, 0, bytesRead)
                                    totalBytesRead += bytesRead
                                    Log.i(
                                        TAG,
                                        "doInBackground: $totalBytesRead bytes written to file"
                                    )
                                }
                                Log.i(TAG, "doInBackground: File written successfully.")
                                // The token is sent twice: once as a form field and once by
                                // UploadTask as the Authorization header.
                                val formData = mapOf("token" to token, "id" to id)
                                val uploadTask =
                                    UploadTask(uploadUrl, tempFile, formData, context, client)


                                // execute only enqueues the upload, so this branch sends no
                                // callback; the upload's own callbacks report the result and
                                // delete tempFile.
                                uploadTask.execute()


                            } catch (e: IOException) {
                                // tempFile is still null if createTempFile itself threw, hence the
                                // safe call.
                                tempFile?.delete()
                                context.runOnUiThread {
                                    WebEngine(context).sendCallback(false)
                                }
                                Log.e(TAG, "doInBackground: Error writing to file.", e)
                            } finally {
                                // Closing in finally flushes and releases the file handle whether
                                // or not the copy succeeded.
                                if (fileOutputStream != null) {
                                    try {
                                        fileOutputStream.close()
                                    } catch (e: IOException) {
                                        context.runOnUiThread {
                                            WebEngine(context).sendCallback(false)
                                        }
                                        Log.e(
                                            TAG,
                                            "doInBackground: Error closing FileOutputStream.",
                                            e
                                        )
                                    }
                                }
                            }
                            // The download stream is closed outside the try, so a failure to close
                            // it is only logged and never reported to the page.
                            try {
                                inputStream.close()
                            } catch (e: IOException) {
                                Log.e(TAG, "doInBackground: Error closing InputStream.", e)
                            }

                        } else {
                            Log.e(TAG, "Response body is null")
                            context.runOnUiThread {
                                WebEngine(context).sendCallback(false)
                            }
                        }
                    } else {
                        // The body of an error response is never read, so the response is closed
                        // here to release the connection.
                        Log.e(TAG, "Error response code: ${response.code}")
                        response.close()
                        context.runOnUiThread {
                            WebEngine(context).sendCallback(false)
                        }

                    }
                }

            })
        }
    }

    /**
     * Posts tempFile with formData to uploadUrl and takes over the file from then on: each upload
     * callback deletes it after the page has been told the outcome.
     */
    class UploadTask(
        private val uploadUrl: String,
        private val tempFile: File,
        private val formData: Map<String, String>,
        private val context: Activity,
        private val client: OkHttpClient
    ) {
        private val TAG = "UploadTask"
        /**
         * A generic binary type is used for the file part, so no content type is taken from the
         * file's name.
         */
        private val MEDIA_TYPE = "application/octet-stream".toMediaType()

        fun execute() {
            val callback = object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    context.runOnUiThread {
                        WebEngine(context).sendCallback(false)
                    }
                    try {
                        if (tempFile.exists()) {
                            tempFile.delete()
                        }
                    } catch (e: Exception) {
                        Log.i(TAG, "run: Cannot delete")
                    }
                }

                // OkHttp calls onResponse for every HTTP status, including 4xx and 5xx, so the
                // page learns whether the status was a success.
                override fun onResponse(call: Call, response: Response) {
                    Log.i(TAG, "Upload finished: ${response.code}")
                    val responseBody = response.body
                    if (responseBody != null) {
                        // string() reads the whole body and closes the response, releasing the
                        // connection before the page is notified.
                        val data = responseBody.string()
                        Log.i(TAG, "execute: $data")
                    }
                    context.runOnUiThread {
                        WebEngine(context).sendCallback(response.isSuccessful)
                    }
                    try {
                        if (tempFile.exists()) {
                            tempFile.delete()
                        }
                    } catch (e: Exception) {
                        Log.i(TAG, "run: Cannot delete")
                    }
                }
            }
            try {
                val requestBodyBuilder = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                // The text fields come first, then the file as the part named "data" with
                // tempFile's generated name.
                for ((key, value) in formData.entries) {
                    requestBodyBuilder.addFormDataPart(key, value)
                }
                requestBodyBuilder.addFormDataPart(
                    "data", tempFile.name,
                    tempFile.asRequestBody(MEDIA_TYPE)
                )
                val requestBody = requestBodyBuilder.build()
                // The token value is used as is, with no scheme prefix; without a "token" key the
                // header is sent empty.
                val request = Request.Builder().url(uploadUrl)
                    .addHeader("Authorization", formData["token"] ?: "")
                    .post(requestBody)
                    .build()

                client.newCall(request)
                    .enqueue(callback)

            } catch (e: Exception) {
                // This catches errors while building the body or the request, for example an
                // IllegalArgumentException from url() on a malformed uploadUrl; the page then gets
                // false.
                context.runOnUiThread {
                    WebEngine(context).sendCallback(false)
                }
                Log.e(TAG, "execute: ", e)
            }
        }
    }
}
