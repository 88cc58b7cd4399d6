/*
 * Reports whether a spoken-feedback accessibility service whose id contains "talkback" is enabled,
 * answering false when there is no accessibility manager or accessibility is off.
 */
package app.zalrevel.android.Tools

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.view.accessibility.AccessibilityManager
import java.util.Locale

object AccessibilityUtils {

    fun isTalkBackEnabled(context: Context): Boolean {
        val accessibilityManager =
            context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
                ?: return false

        if (!accessibilityManager.isEnabled) return false

        val enabledServices = accessibilityManager.getEnabledAccessibilityServiceList(
            AccessibilityServiceInfo.FEEDBACK_SPOKEN
        )
        for (service in enabledServices) {
            // Lowercasing with the root locale makes the match ignore case; services without an id
            // are skipped.
            val id = service.id?.lowercase(Locale.ROOT) ?: continue
            if (id.contains("talkback")) return true
        }
        return false
    }
}
