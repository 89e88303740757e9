/*
 * Chooses a snackbar message for an exception from the password-update request and shows it on the
 * owner activity's content view. Host-lookup failures and socket timeouts each get their own text;
 * every other exception gets a generic one.
 */
package org.tensorflow.lite.examples.detection.fragments.moreMenu

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import org.tensorflow.lite.examples.detection.utils.Utility

class UpdatePasswordErrorHandler(
    private val owner: UpdatePasswordCoroutine,
    private val e: Exception
) {
    fun handleError() {
        // owner.context supplies both the root view the snackbar attaches to and the context it is
        // shown with.
        when (e) {
            is UnknownHostException -> Utility.showSnackBar(
                "Sprawdź połączenie internetowe",
                owner.context.findViewById(android.R.id.content),
                 owner.context
            )
            is SocketTimeoutException -> Utility.showSnackBar(
                "Connection time out, please try again",
                owner.context.findViewById(android.R.id.content),
                owner.context
            )
            else -> Utility.showSnackBar(
                "Oops other error we are checking",
                owner.context.findViewById(android.R.id.content),
                owner.context
            )
        }
    }
}
