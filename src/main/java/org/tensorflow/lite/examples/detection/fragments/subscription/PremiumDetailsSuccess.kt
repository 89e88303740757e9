/*
 * Reads a premium-details HTTP response on the main thread. A successful response is parsed with
 * Gson into the fragment's subscriptionDetails and passed to the loader's callback. An error
 * response's body is parsed for server messages, which appear in a snackbar. A parse failure on
 * either path ends in a generic Server Error snackbar.
 */
package org.tensorflow.lite.examples.detection.fragments.subscription

import android.util.Log
import android.view.View
import com.google.gson.Gson
import okhttp3.ResponseBody
import org.tensorflow.lite.examples.detection.rest.models.apiErrors.ModelApiErrors
import org.tensorflow.lite.examples.detection.rest.models.subscriptionDetails.ModelSubscriptionDetails
import org.tensorflow.lite.examples.detection.utils.Utility
import retrofit2.Response

class PremiumDetailsSuccess(
    private val loader: PremiumDetailsLoader,
    private val response: Response<ResponseBody>?
) {
    fun run() {
        // A null response also fails this check and takes the error branch.
        if (response?.isSuccessful == true) {
            try {
                // The parsed value is stored on the fragment before errCode is checked. string()
                // consumes the body, so it can be read only once.
                loader.fragment.subscriptionDetails = Gson().fromJson<ModelSubscriptionDetails>(
                    response.body()?.string(),
                    ModelSubscriptionDetails::class.java
                )
                // The callback runs only when meta.errCode is 200. A successful HTTP status with
                // any other code updates the field and shows nothing.
                if (loader.fragment.subscriptionDetails?.meta?.errCode == 200) {
                    loader.fragment.subscriptionDetails?.let { loader.callBack(it) }
                }
            } catch (e: Exception) {
                Log.i("test", " e " + e)
                val view =
                    loader.fragment.requireActivity()
                        .findViewById<View>(android.R.id.content)
                Utility.showSnackBar("Server Error", view, loader.context)
            }
        } else {
            try {
                val apiErrors =
                    Gson()
                        .fromJson<ModelApiErrors>(
                            response?.errorBody()?.string(),
                            ModelApiErrors::class.java
                        )
                var errorMessage = ""
                // Messages are joined with newlines, with none after the last: ["a", "b"] becomes
                // "a\nb". A null meta or message list leaves errorMessage empty, and the snackbar
                // is shown with empty text.
                apiErrors.meta?.message?.forEachIndexed { index, message ->
                    errorMessage +=
                        if (apiErrors.meta.message.size - 1 == index) {
                            message
                        } else {
                            "$message\n"
                        }
                }
                val view =
                    loader.fragment.requireActivity()
                        .findViewById<View>(android.R.id.content)
                Utility.showSnackBar(errorMessage, view, loader.context)
            } catch (e: Exception) {
                Log.i("test", " e " + e)
                val view =
                    loader.fragment.requireActivity()
                        .findViewById<View>(android.R.id.content)
                Utility.showSnackBar("Server Error", view, loader.context)
            }
        }
    }
}
