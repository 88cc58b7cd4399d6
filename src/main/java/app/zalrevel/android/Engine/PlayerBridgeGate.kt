package app.zalrevel.android.Engine

/**
 * Lets player calls from the JS bridge threads through only while the activity is set up.
 * Read from the bridge threads and the UI thread, so the flag is volatile.
 */
class PlayerBridgeGate {
    @Volatile
    private var open = false

    fun open() { open = true }

    fun close() { open = false }

    fun isOpen(): Boolean = open
}
