/*
 * Fetches the user's premium status from the API and reports the result on the main thread. The
 * request uses the access token and user id from AppController's preference manager. A successful
 * response with meta errCode 200 goes to callBack, while a failed or missing response sets the
 * premium flag to false. Parse and network failures show a snackbar on the P24PaymentGateWay
 * screen, and the finally block calls premiumStatusDone on the main thread whichever branch ran.
 */
package org.tensorflow.lite.examples.detection.activities

import android.util.Log
import android.view.View
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.tensorflow.lite.examples.detection.AppController
import org.tensorflow.lite.examples.detection.rest.models.subscriptionStatus.ModelSubscriptionStatus
import org.tensorflow.lite.examples.detection.utils.Utility
import java.net.SocketTimeoutException
import java.net.UnknownHostException

internal class GetPremiumStatusBlock(
    private val callBack: (ModelSubscriptionStatus) -> Unit,
    private val context: P24PaymentGateWay
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            // If apiInterface is null, response stays null and the else branch below sets the
            // premium flag to false.
            val response = AppController.apiInterface?.getPremiumStatus(
                AppController.prefManagerI.accessToken, AppController.prefManagerI.userId.toString()
            )
            withContext(Dispatchers.Main) {
                if (response != null && response.isSuccessful) {
                    try {
                        val modelSubscriptionStatus =
                            Gson().fromJson(
                                response.body()?.string(),
                                ModelSubscriptionStatus::class.java
                            )
                        // A successful response with any other errCode calls nothing and leaves
                        // the premium flag as it was.
                        if (modelSubscriptionStatus.meta?.errCode == 200) {
                            callBack(modelSubscriptionStatus)
                        }
                    } catch (e: Exception) {
                        Log.i("test", " e ${e}")

                        val view = context.findViewById<View>(android.R.id.content)
                        Utility.showSnackBar("Server Error", view, context)
                    }
                } else {
                    AppController.prefManagerI.setIsPremium(false)
                }
            }
        } catch (e: Exception) {
            // Failures from the request itself land here, and the exception type picks the
            // snackbar text.
            Log.i("test", " e ${e}")
            withContext(Dispatchers.Main) {
                val view = context.findViewById<View>(android.R.id.content)
                when (e) {
                    is UnknownHostException -> {
                        Utility.showSnackBar("Sprawdź połączenie internetowe", view, context)
                    }

                    is SocketTimeoutException -> {
                        Utility.showSnackBar("Connection time out, please try again", view, context)

                    }

                    else -> {
                        Utility.showSnackBar("Oops other error we are checking", view, context)
                    }
                }
            }
        } finally {
            withContext(Dispatchers.Main) {
                premiumStatusDone()
            }
        }
    }
}
