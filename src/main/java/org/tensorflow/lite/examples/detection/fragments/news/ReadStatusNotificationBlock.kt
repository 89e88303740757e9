/*
 * Sends the readNews request from the caller's coroutine context, then moves to the main thread
 * for every snackbar, callback and dialog step. There are three outcomes: an answer with errCode
 * 200 runs callBack; an answer with another code, or an HTTP error, shows the server's messages; a
 * thrown request error shows a fixed message chosen by its type. In every case the progress dialog
 * is hidden at the end.
 */
package org.tensorflow.lite.examples.detection.fragments.news

import android.util.Log
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.tensorflow.lite.examples.detection.AppController
import org.tensorflow.lite.examples.detection.rest.models.apiErrors.ModelApiErrors
import org.tensorflow.lite.examples.detection.rest.models.notifications.ModelNotifications
import org.tensorflow.lite.examples.detection.utils.Utility

/**
 * The coroutine body of NewsFragment.setReadStatusNotification: marks one news item read
 * (readNews) and calls callBack on the main thread when the answer's meta.errCode is 200. Errors
 * end in a snackbar, as in the other requests.
 */
internal fun readStatusNotificationBlock(
    notificationId: Int,
    callBack: (ModelNotifications) -> Unit,
    context: FragmentActivity
): suspend CoroutineScope.() -> Unit = {
    try {
        // With apiInterface null, response is null and the else branch ends in the "Server Error"
        // snackbar, because Gson returns null for null text.
        val response = AppController.apiInterface?.readNews(
            AppController.prefManagerI.accessToken,
            notificationId.toString(),
            AppController.prefManagerI.userId.toString()
        )
        withContext(Dispatchers.Main) {
            val view = context.findViewById<View>(android.R.id.content)
            if (response != null && response.isSuccessful) {
                try {
                    // The body can be read only once, so keep its text for both parses
                    val bodyString = response.body()?.string()
                    // An empty body parses to null, so data.meta throws and the catch below shows
                    // "Server Error".
                    val data = Gson().fromJson(bodyString, ModelNotifications::class.java)
                    if (data.meta?.errCode == 200) {
                        callBack(data)
                    } else {
                        // Any other code, say 401, rereads the same text as ModelApiErrors and
                        // joins its messages one per line; with no messages the snackbar is empty.
                        val errors = Gson().fromJson(bodyString, ModelApiErrors::class.java)
                        Utility.showSnackBar(errors.meta?.message?.joinToString("\n") ?: "", view, context)
                    }
                } catch (e: Exception) {
                    Log.i("test", " e $e")
                    Utility.showSnackBar("Server Error", view, context)
                }
            } else {
                try {
                    val errors: ModelApiErrors =
                        Gson().fromJson(response?.errorBody()?.string(), ModelApiErrors::class.java)
                    Utility.showSnackBar(errors.meta?.message?.joinToString("\n") ?: "", view, context)
                } catch (e: Exception) {
                    Log.i("test", " e $e")
                    Utility.showSnackBar("Server Error", view, context)
                }
            }
        }
    } catch (e: Exception) {
        Log.i("test", " e $e")
        withContext(Dispatchers.Main) {
            val view = context.findViewById<View>(android.R.id.content)
            // Parse failures are caught inside, so the request's own failures are what mostly land
            // here.
            when (e) {
                is UnknownHostException -> Utility.showSnackBar("Sprawdź połączenie internetowe", view, context)
                is SocketTimeoutException -> Utility.showSnackBar("Connection time out, please try again", view, context)
                else -> Utility.showSnackBar("Oops other error we are checking", view, context)
            }
        }
    } finally {
        // The finally block hides the dialog after success and failure alike, on the main thread
        // as dialogs require.
        withContext(Dispatchers.Main) {
            Utility.hideProgressD(context)
        }
    }
}
