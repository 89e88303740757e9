/*
 * Fetches premium subscription details with the stored access token. On the main thread, it passes
 * the response to PremiumDetailsSuccess, or any thrown exception to PremiumDetailsError. It then
 * runs PremiumDetailsDone from a finally block. The handlers read the fragment, callback and
 * context through this object.
 */
package org.tensorflow.lite.examples.detection.fragments.subscription

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.tensorflow.lite.examples.detection.AppController
import org.tensorflow.lite.examples.detection.rest.models.subscriptionDetails.ModelSubscriptionDetails

class PremiumDetailsLoader(
    val fragment: SubscriptionFragment,
    val callBack: (ModelSubscriptionDetails) -> Unit,
    val context: Context
) {
    suspend fun run() {
        try {
            try {
                val apiInterface = AppController.apiInterface

                // If apiInterface is null, response is null too. The success handler then parses a
                // null error body and ends in its Server Error snackbar.
                val response = apiInterface?.getPremiumDetails(
                    AppController.prefManagerI.accessToken
                )
                // Adding fragment.netWorkJob ties only the success handler to that job's
                // cancellation; the error and done calls below leave it out.
                withContext(Dispatchers.Main + fragment.netWorkJob, {
                    PremiumDetailsSuccess(this@PremiumDetailsLoader, response).run()
                })
            } catch (e: Exception) {
                Log.i("test", " e " + e)
                withContext(Dispatchers.Main, {
                    PremiumDetailsError(this@PremiumDetailsLoader,e).run()
                })
            }
        } finally {
            withContext(Dispatchers.Main, {PremiumDetailsDone().run()})
        }
    }
}
