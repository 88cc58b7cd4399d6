/*
 * Wraps TV provider work for preview channels: it gets a channel id through TvChannelHelper,
 * inserts movie preview programs into that channel and deletes programs by URI. getOrCreateChannel
 * turns any exception into -1, and addProgramToChannel treats a negative id as no channel: it logs
 * provider authorities and rows from a fixed provider URI, then returns null. The id from
 * getOrCreateChannel goes into addProgramToChannel, and the URI it returns is what deleteProgram
 * takes.
 */
package app.zalrevel.android

import android.content.Context
import android.media.tv.TvContract
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.tvprovider.media.tv.PreviewProgram

class ChannelManager(private val context: Context) {

    companion object {
        private const val TAG = "ChannelManager"
    }

    /**
     * Returns -1 when TvChannelHelper throws, including its IllegalStateException when the channel
     * insert yields no URI; the stack trace is printed, not rethrown.
     */
    fun getOrCreateChannel(channelName: String, appUri: String): Long {
        return try {
            val helper = TvChannelHelper(context)
            helper.getOrCreateChannel(channelName, appUri)
        } catch (e: Exception) {
            e.printStackTrace()
            -1L
        }
    }

    fun addProgramToChannel(channelId: Long, title: String, description: String, programId: String, posterArtUri: String, intentUri: String): Uri? {
        // A negative id, such as the -1 from getOrCreateChannel, takes this logging-only path:
        // nothing is inserted and the method returns null instead of throwing.
        if (channelId < 0) {
            Log.d(TAG, "Channel not found. ID: $channelId")

            // Lists the content providers on the device and logs each non-null authority.
            val providers = context.packageManager.queryContentProviders(null, 0, 0)
            for (provider in providers) {
                if (provider.authority != null) {
                    Log.d("ContentProvider", "Authority: ${provider.authority}")
                }
            }

            val cursor = context.contentResolver.query(
                Uri.parse("content://com.droidlogic.tv.database/"),
                null,
                null,
                null,
                null
            )

            cursor?.use {
                if (it.moveToFirst()) {
                    do {
                        // Columns are read by their TvContract channel names, and each row is only
                        // logged.
                        val id = it.getLong(it.getColumnIndex(TvContract.Channels._ID))
                        val name = it.getString(it.getColumnIndex(TvContract.Channels.COLUMN_DISPLAY_NAME))


                        Log.d(TAG, "Channel ID: $id")
                        Log.i(TAG, "addProgramToChannel: $name")
                    } while (it.moveToNext())
                }
            }

            return null
        }


        // programId becomes the internal provider id, so the inserted row can be matched back to
        // app content.
        val programBuilder = PreviewProgram.Builder()
            .setChannelId(channelId)
            .setType(TvContract.PreviewPrograms.TYPE_MOVIE)
            .setTitle(title)
            .setDescription(description)
            .setPosterArtUri(Uri.parse(posterArtUri))
            .setIntentUri(Uri.parse(intentUri))
            .setInternalProviderId(programId)

         var programUri: Uri? = null
        // Below API level O the insert is skipped, programUri stays null and the method throws
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            programUri = context.contentResolver.insert(
                TvContract.PreviewPrograms.CONTENT_URI,
                programBuilder.build().toContentValues())
        }


        if (programUri != null) {

            Log.d(TAG, "Program added successfully. URI: $programUri")
        } else {
            // A null URI from the provider, or an API level below O, ends in this exception,
            // unlike the negative-id path, which returns null.
            throw IllegalStateException("Unable to insert program")
        }

        return programUri
    }

    fun deleteProgram(programUri: Uri): Boolean {
        // The row must exist first; a null cursor or an empty result returns false without any
        // delete.
        val cursor = context.contentResolver.query(programUri, null, null, null, null)
        cursor?.use {
            if (it.moveToFirst()) {

                // delete returns the number of removed rows, and any positive count means success.
                val rowsDeleted = context.contentResolver.delete(programUri, null, null)
                return if (rowsDeleted > 0) {
                    Log.d(TAG, "Program deleted successfully. ID: $programUri")
                    true
                } else {
                    Log.d(TAG, "Failed to delete the program. ID: $programUri")
                    false
                }
            } else {
                Log.d(TAG, "Program not found. ID: $programUri")
            }
        }
        return false
    }
}
