/*
 * Fetches the privacy data with the stored access token, turns the reply into a ModelPrivacy
 * handed to the caller's callback, and reports every failure as a snackbar on the activity's
 * content view. The network call runs on the calling coroutine's dispatcher, while parsing, the
 * callback and snackbars run on the main thread. Non-success replies are read as ModelApiErrors,
 * and thrown request errors are sorted by type into connectivity, timeout or generic messages. The
 * progress dialog is hidden last on every path, so callers are expected to have shown it before
 * launching.
 */
package org.tensorflow.lite.examples.detection.fragments.moreMenu

import android.util.Log
import android.view.View

import androidx.fragment.app.FragmentActivity

import com.google.gson.Gson

import java.lang.reflect.Type
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

import okhttp3.ResponseBody

import org.tensorflow.lite.examples.detection.AppController
import org.tensorflow.lite.examples.detection.rest.models.apiErrors.ModelApiErrors
import org.tensorflow.lite.examples.detection.rest.models.privacy.ModelPrivacy
import org.tensorflow.lite.examples.detection.utils.Utility

import retrofit2.Response

private suspend fun getPrivacyData(
    callBack: (ModelPrivacy) -> Unit,
    context: FragmentActivity
) {

    try {

        var response: Response<ResponseBody>? = null

        // If apiInterface is null the call is skipped and response stays null, which sends control
        // into the error branch below.
        response = AppController.apiInterface?.privacyLink(AppController.prefManagerI.accessToken)

        // The callback and snackbars touch the UI, so all handling of the reply is switched to the
        // main thread after the request returns.
        withContext(Dispatchers.Main) {

            if (response?.isSuccessful == true) {
                try {
                    // The TypeToken subclass keeps ModelPrivacy's type available at runtime for
                    // Gson.
                    val listType: Type = ModelPrivacyTypeToken().type

                    val gson = Gson()

                    // string() consumes the response body, so it is read exactly once here.
                    val modelPrivacy: ModelPrivacy =
                        gson.fromJson(response?.body()?.string(), listType)

                    callBack(modelPrivacy)

                } catch (e: Exception) {

                    Log.i("test", " e " + e)
                    val view = context.findViewById<View>(android.R.id.content)

                    Utility.showSnackBar("Server Error", view, context)

                }

            } else {
                try {

                    val apiErrors: ModelApiErrors =
                        Gson().fromJson(response?.errorBody()?.string(), ModelApiErrors::class.java)

                    // Joins meta.message with a newline between entries only, e.g. ["a","b"] gives
                    // "a\nb"; if meta or message is null the snackbar shows an empty string.
                    var error = ""

                    if (apiErrors.meta != null) {

                        if (apiErrors.meta.message != null) {

                            for ((index, m) in apiErrors.meta.message.withIndex()) {

                                if ((apiErrors.meta.message.size - 1) == index) {

                                    error += "$m"


                                } else {

                                    error += "$m\n"

                                }

                            }

                        }

                    }

                    val view = context.findViewById<View>(android.R.id.content)

                    Utility.showSnackBar(error, view, context)

                } catch (e: Exception) {

                    Log.i("test", " e " + e)

                    val view = context.findViewById<View>(android.R.id.content)

                    Utility.showSnackBar("Server Error", view, context)

                }

            }

        }

    } catch (e: Exception) {

        Log.i("test", " e " + e)

        withContext(Dispatchers.Main) {

            val view = context.findViewById<View>(android.R.id.content)

            // An unknown host means no network and gets a connectivity hint, a timeout gets a
            // retry prompt, and anything else a generic message.
            if (e is UnknownHostException) {
                Utility.showSnackBar("Sprawdź połączenie internetowe", view, context)
            } else if (e is SocketTimeoutException) {
                Utility.showSnackBar(
                    "Connection time out, please try again",
                    view,
                    context
                )
            } else {
                Utility.showSnackBar(
                    "Oops other error we are checking",
                    view,
                    context
                )
            }

        }

    } finally {

        // Hides the progress dialog on every path, success, failure or cancellation.
        withContext(NonCancellable + Dispatchers.Main) {
            Utility.hideProgressD(context)
        }

    }

}

/**
 * Entry point MoreMenuFragment launches: fetches the privacy and regulations texts for the given
 * activity, whose content view shows any error.
 */
internal suspend fun getPrivacyRequest(
    fragment: MoreMenuFragment,
    callBack: (ModelPrivacy) -> Unit,
    context: FragmentActivity
) {
    getPrivacyData(callBack, context)
}
