package app.zalrevel.android.Engine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.zalrevel.android.MainActivity

/**
 * Starts the app after the device boots while start-up mode is on.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        if (!WebEngine.isStartUpModeEnabled(context)) return
        context.startActivity(
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
