package org.tensorflow.lite.examples.detection.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Executors for background network work and for posting back to the main thread.
 */
class AppExecutors {
    private val networkIO: Executor = Executors.newFixedThreadPool(3)
    private val mainThread: Executor = MainThreadExecutor()

    fun networkIO(): Executor = networkIO

    fun mainThread(): Executor = mainThread

    /** Posts each command to the main looper. */
    private class MainThreadExecutor : Executor {
        private val mainThreadHandler = Handler(Looper.getMainLooper())

        override fun execute(command: Runnable) {
            mainThreadHandler.post(command)
        }
    }
}
