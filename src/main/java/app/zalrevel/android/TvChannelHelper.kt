/*
 * Finds or creates this app's preview channel in the TV provider and caches its id in default
 * shared preferences. Lookup goes from the cached id, to a provider query for a channel whose
 * package name matches this app, to inserting a new TYPE_PREVIEW channel; a found id and a created
 * id are both written back to the cache. -1 means no cached id, and a failed insert throws
 * IllegalStateException.
 */
package app.zalrevel.android

import android.content.ContentUris
import android.content.Context
import android.media.tv.TvContract
import android.net.Uri
import android.util.Log
import androidx.preference.PreferenceManager
import androidx.tvprovider.media.tv.Channel

class TvChannelHelper(private val context: Context) {

    fun getOrCreateChannel(channelName: String, appUri: String): Long {

        // A cached id is returned without querying the provider.
        val channelId = getChannelIdFromPrefs()

        if (channelId != -1L) {
            return channelId
        }



        val projection = arrayOf(
            TvContract.Channels._ID,
            TvContract.Channels.COLUMN_DISPLAY_NAME,
            TvContract.Channels.COLUMN_PACKAGE_NAME,
            TvContract.Channels.COLUMN_APP_LINK_INTENT_URI,
            TvContract.Channels.COLUMN_TYPE
        )

        // Filters on this app's package name; when several rows match, only the first is used.
        val cursor = context.contentResolver.query(
            TvContract.Channels.CONTENT_URI,
            projection,
            "${TvContract.Channels.COLUMN_PACKAGE_NAME} = ?",
            arrayOf(context.packageName),
            null
        )

        cursor?.use {
            if (it.moveToFirst()) {
                val id = it.getLong(it.getColumnIndex(TvContract.Channels._ID))
                Log.d(TAG, "Channel already exists. ID: $id")
                saveChannelIdToPrefs(id)
                return id
            }
        }

        // The channel's app link opens appUri when the channel itself is selected.
        val channelBuilder = Channel.Builder()
        channelBuilder.setType(TvContract.Channels.TYPE_PREVIEW)
            .setDisplayName(channelName)
            .setAppLinkIntentUri(Uri.parse(appUri))

        val channelUri: Uri? = context.contentResolver.insert(
            TvContract.Channels.CONTENT_URI,
            channelBuilder.build().toContentValues()
        )

        if (channelUri != null) {
            // parseId reads the trailing numeric path segment, so a URI ending in /channel/7 gives
            // 7.
            val newChannelId = ContentUris.parseId(channelUri)
            saveChannelIdToPrefs(newChannelId)
            Log.d(TAG, "Channel created successfully. ID: $newChannelId")
            return newChannelId
        } else {
            // ChannelManager.getOrCreateChannel catches this and returns -1.
            throw IllegalStateException("Unable to create channel")
        }
    }

    private fun saveChannelIdToPrefs(channelId: Long) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // apply writes to disk asynchronously, but the in-memory value is visible to the next
        // getChannelIdFromPrefs at once.
        sharedPreferences.edit().putLong(PREF_CHANNEL_ID, channelId).apply()
        Log.d(TAG, "Channel ID saved to SharedPreferences: $channelId")
    }

    private fun getChannelIdFromPrefs(): Long {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // -1 comes back when no id has been saved yet.
        return sharedPreferences.getLong(PREF_CHANNEL_ID, -1L)
    }

    companion object {
        private const val TAG = "TvChannelHelper"
        private const val PREF_CHANNEL_ID = "pref_channel_id"
    }
}
