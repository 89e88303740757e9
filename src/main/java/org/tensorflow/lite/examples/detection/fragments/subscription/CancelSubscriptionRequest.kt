/*
 * Cancels the signed-in user's subscription from a SubscriptionFragment and reports the outcome on
 * screen. The request carries the stored access token and user id. Its response is then handled on
 * the main dispatcher: a successful body whose errCode is 200 goes to callBack, and an error body
 * is turned into a snackbar. Network or parsing exceptions become snackbar messages too, which
 * requires the fragment to be attached to an activity.
 */
package org.tensorflow.lite.examples.detection.fragments.subscription

import android.content.Context
import android.util.Log
import android.view.View
import com.google.gson.Gson
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.tensorflow.lite.examples.detection.AppController
import org.tensorflow.lite.examples.detection.rest.models.apiErrors.ModelApiErrors
import org.tensorflow.lite.examples.detection.rest.models.cancelSubscription.ModelCancelSubscription
import org.tensorflow.lite.examples.detection.utils.Utility

internal suspend fun SubscriptionFragment.cancelSubscriptionRequest(
    callBack: ((ModelCancelSubscription) -> Unit),
    context: Context?
) {
    try {
        val apiInterface = AppController.getApiInterfaceI()
        // If no API interface is available, call is null and control falls through to the error
        // branch.
        val call = apiInterface?.cancelSubscription(
            AppController.prefManagerI.accessToken,
            AppController.prefManagerI.userId.toString(),
        )
        // Adding netWorkJob to the context ties this UI step to that job, so cancelling the job
        // stops the callback.
        withContext(Dispatchers.Main + netWorkJob) {
            if ((call?.isSuccessful) == true) {
                try {
                    val gson = Gson()
                    val response = gson.fromJson(
                        call.body()?.string(),
                        ModelCancelSubscription::class.java
                    )

                    // A parsed body with any other errCode is dropped without a message.
                    if (response.meta?.errCode == 200) {
                        //Got Success
                        callBack.invoke(response)
                    }


                } catch (e: Exception) {
                    Log.i("test", " e " + e)
                    val view = requireActivity().findViewById<View>(android.R.id.content)
                    Utility.showSnackBar("Server Error", view, context)
                }
            } else {
                try {
                    val gson = Gson()
                    // A null error body makes Gson return null, so reading meta throws and the
                    // catch shows "Server Error".
                    val response = gson.fromJson(
                        call?.errorBody()?.string(),
                        ModelApiErrors::class.java
                    )
                    var buildErrorMessage = ""
                    // Messages are joined with newlines and nothing follows the last one, so
                    // ["a","b"] gives "a\nb" and an empty list gives an empty snackbar.
                    response.meta?.message?.forEachIndexed { index, s ->
                        if (response.meta.message?.size?.minus(1) == index) buildErrorMessage +=
                            s else buildErrorMessage += (s + "\n")
                    }
                    val view = requireActivity().findViewById<View>(android.R.id.content)
                    Utility.showSnackBar(buildErrorMessage, view, context)


                } catch (e: Exception) {
                    Log.i("test", " e " + e)
                    val view = requireActivity().findViewById<View>(android.R.id.content)
                    Utility.showSnackBar("Server Error", view, context)

                }
            }
        }


    } catch (e: Exception) {
        Log.i("test", " e " + e)
        // The failure may occur on the caller's thread, so the snackbar is posted from Main.
        withContext(Dispatchers.Main) {
            val view = requireActivity().findViewById<View>(android.R.id.content)
            Utility.showSnackBar(
                when (e) {
                    is UnknownHostException -> {
                        "Sprawdź połączenie internetowe"
                    }
                    is SocketTimeoutException -> {
                        "Connection time out, please try again"
                    }
                    else -> {
                        "Oops other error we are checking"
                    }
                }, view, context
            )
        }
    } finally {
        // Switches back to the main dispatcher once the request has ended
        withContext(Dispatchers.Main) { }
    }
}
