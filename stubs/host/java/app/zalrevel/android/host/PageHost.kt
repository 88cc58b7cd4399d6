// Stand-in for the TV and the page: the README's start. It runs a steps file (-Dsteps=FILE, one
// JSON array a line, '#' lines skipped) against MainActivity under Robolectric.
package app.zalrevel.android.host

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PageHost {
    @Test
    fun start() {
        val steps = File(System.getProperty("steps")).readLines().map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
        Host().run(*steps.toTypedArray())
    }
}
