/*
 * Turns a payment subscription API response into either a callback or a snackbar on the
 * P24PaymentGateWay screen. A successful HTTP response is parsed as ModelSubscription and passed
 * to callBack only when meta errCode is 200; otherwise its meta message is shown. A failed or null
 * response has its error body parsed as ModelApiErrors, and its messages are joined into the
 * snackbar text. A parse failure on either branch shows a generic server error instead.
 */
package org.tensorflow.lite.examples.detection.activities

import android.view.View
import com.google.gson.Gson
import okhttp3.ResponseBody
import org.tensorflow.lite.examples.detection.rest.models.apiErrors.ModelApiErrors
import org.tensorflow.lite.examples.detection.rest.models.subscription.ModelSubscription
import org.tensorflow.lite.examples.detection.utils.Utility
import retrofit2.Response

internal class PaymentApiResponseBlock(
    private val activity: P24PaymentGateWay,
    private val callBack: (ModelSubscription) -> Unit,
    private val response: Response<ResponseBody>?,
) {
    operator fun invoke() {
        if (response != null && response.isSuccessful) {
            try {
                val modelSubscription = Gson().fromJson(
                    response.body()?.string(),
                    ModelSubscription::class.java
                )
                // A non-200 errCode shows the server's message.
                if (modelSubscription.meta?.errCode == 200) {
                    callBack(modelSubscription)
                } else {
                    val view = activity.findViewById<View>(android.R.id.content)
                    // A null meta or message falls back to an empty string.
                    Utility.showSnackBar(modelSubscription.meta?.message ?: "", view, activity)
                }
            } catch (e: Exception) {
                // Exceptions thrown by callBack also land here, not only parse errors.
                val view = activity.findViewById<View>(android.R.id.content)
                Utility.showSnackBar(
                    "Server Error",
                    view,
                    activity
                )

            }
        } else {
            // A null response also reaches this branch; its null error body makes Gson return
            // null, so reading apiErrors.meta throws and the catch shows the server error.
            try {
                val apiErrors = Gson().fromJson(
                    response?.errorBody()?.string(),
                    ModelApiErrors::class.java
                )
                var message = ""
                // The messages are joined with a newline between each pair and none after the
                // last, so a and b become "a", a newline, then "b". A missing or empty list leaves
                // the message empty.
                apiErrors.meta?.message?.forEachIndexed { index, value ->
                    message += if (apiErrors.meta!!.message.size - 1 == index) {
                        value
                    } else {
                        value + "\n"
                    }
                }
                val view = activity.findViewById<View>(android.R.id.content)
                Utility.showSnackBar(
                    message,
                    view,
                    activity
                )
            } catch (e: Exception) {
                val view = activity.findViewById<View>(android.R.id.content)
                Utility.showSnackBar(
                    "Server Error",
                    view,
                    activity
                )
            }

        }
    }
}
