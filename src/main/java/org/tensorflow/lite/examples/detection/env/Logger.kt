package org.tensorflow.lite.examples.detection.env

import android.util.Log

/**
 * Thin wrapper over android.util.Log with one tag. Messages with arguments are formatted with
 * String.format; a message without arguments is logged as it is.
 */
class Logger(private val tag: String = DEFAULT_TAG) {

    fun d(format: String, vararg args: Any?) {
        Log.d(tag, toMessage(format, args))
    }

    fun i(format: String, vararg args: Any?) {
        Log.i(tag, toMessage(format, args))
    }

    fun e(t: Throwable, format: String, vararg args: Any?) {
        Log.e(tag, toMessage(format, args), t)
    }

    private fun toMessage(format: String, args: Array<out Any?>): String =
        if (args.isEmpty()) format else String.format(format, *args)

    companion object {
        private const val DEFAULT_TAG = "tensorflow"
    }
}
