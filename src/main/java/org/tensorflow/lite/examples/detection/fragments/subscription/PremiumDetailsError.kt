/*
 * Turns an exception from the premium-details request into a snackbar over the activity's root
 * content view. The message depends on the exception's type.
 */
package org.tensorflow.lite.examples.detection.fragments.subscription

import android.view.View
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.tensorflow.lite.examples.detection.utils.Utility

class PremiumDetailsError(private val loader: PremiumDetailsLoader, private val e: Exception) {
    fun run() {
        // requireActivity throws IllegalStateException if the fragment is detached, and nothing in
        // this run catches it.
        val view =
            loader.fragment.requireActivity()
                .findViewById<View>(android.R.id.content)
        // The order of checks is UnknownHostException, then SocketTimeoutException; any other
        // exception gets the generic message.
        if (e is UnknownHostException) {
            Utility.showSnackBar("Sprawdź połączenie internetowe", view, loader.context)
        } else if (e is SocketTimeoutException) {
            Utility.showSnackBar(
                "Connection time out, please try again",
                view,
                loader.context
            )
        } else {
            Utility.showSnackBar("Oops other error we are checking", view, loader.context)
        }
    }
}
