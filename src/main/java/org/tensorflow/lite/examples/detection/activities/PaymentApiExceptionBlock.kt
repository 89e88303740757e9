/*
 * Shows a snackbar on the payment screen's root content view for a failed payment API call. The
 * message depends on the exception type: an unknown host gets the connection text, a socket
 * timeout gets the retry text, and any other exception gets a generic error.
 */
package org.tensorflow.lite.examples.detection.activities

import android.view.View
import org.tensorflow.lite.examples.detection.utils.Utility
import java.net.SocketTimeoutException
import java.net.UnknownHostException

internal class PaymentApiExceptionBlock(
    private val activity: P24PaymentGateWay,
    private val e: Exception
) {
    operator fun invoke() {
        val view = activity.findViewById<View>(android.R.id.content)
        // The checks run in order, so subclasses of these two exceptions also match their branch.
        when (e) {
            is UnknownHostException -> {
                Utility.showSnackBar(
                    "Sprawdź połączenie internetowe", view,
                    activity
                )
            }
            is SocketTimeoutException -> {
                Utility.showSnackBar(
                    "Connection time out, please try again", view,
                    activity
                )
            }
            else -> {
                Utility.showSnackBar(
                    "Oops other error we are checking", view,
                    activity
                )
            }
        }
    }
}
