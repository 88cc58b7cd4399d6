/*
 * Runs submitted tasks one at a time, in submission order, on a single background daemon thread
 * named LibVlcRelease.
 */
package app.zalrevel.android.players

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object LibVlcReleaseExecutor {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "LibVlcRelease").apply { isDaemon = true }
    }

    fun execute(task: Runnable) {
        executor.execute(task)
    }
}
