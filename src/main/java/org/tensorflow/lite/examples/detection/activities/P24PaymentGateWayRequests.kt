package org.tensorflow.lite.examples.detection.activities

import android.util.Log

import androidx.appcompat.widget.AppCompatSpinner

import com.google.android.material.textfield.TextInputEditText

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

import org.tensorflow.lite.examples.detection.AppController
import org.tensorflow.lite.examples.detection.R
import org.tensorflow.lite.examples.detection.rest.models.subscription.ModelSubscription
import org.tensorflow.lite.examples.detection.rest.models.subscriptionStatus.ModelSubscriptionStatus
import org.tensorflow.lite.examples.detection.utils.Utility

// Work P24PaymentGateWay starts in coroutines: the card payment (registerPayment) and the
// subscription status.

/**
 * Sends the form's card number, expiry date as MM/RR (month, last two digits of the year), name
 * and cvv with the stored token and user id; the answer goes through PaymentApiResponseBlock, a
 * failure through PaymentApiExceptionBlock, and the progress dialog is hidden in every case.
 */
internal suspend fun paymentApiRequest(
    activity: P24PaymentGateWay,
    callBack: (ModelSubscription) -> Unit
) {
    try {
        val month = activity.findViewById<AppCompatSpinner>(R.id.monthSpinner).selectedItem.toString()
        val year = activity.findViewById<AppCompatSpinner>(R.id.yearSpinner).selectedItem.toString()
        val response = AppController.apiInterface?.doSubscription(
            AppController.prefManagerI.accessToken,
            AppController.prefManagerI.userId.toString(),
            activity.findViewById<TextInputEditText>(R.id.cardNumberEdit).text.toString(),
            month + "/" + year.takeLast(2),
            activity.findViewById<TextInputEditText>(R.id.nameEdit).text.toString(),
            activity.findViewById<TextInputEditText>(R.id.cvvEdit).text.toString()
        )
        withContext(Dispatchers.Main) {
            PaymentApiResponseBlock(activity, callBack, response)()
        }
    } catch (e: Exception) {
        Log.i("test", " e $e")
        withContext(Dispatchers.Main) {
            PaymentApiExceptionBlock(activity, e)()
        }
    } finally {
        withContext(Dispatchers.Main) {
            Utility.hideProgressD(activity)
        }
    }
}

/** Fetches the subscription status for the stored user through GetPremiumStatusBlock. */
internal suspend fun getPremiumStatusRequest(
    callBack: (ModelSubscriptionStatus) -> Unit,
    activity: P24PaymentGateWay
) {
    coroutineScope {
        GetPremiumStatusBlock(callBack, activity)(this)
    }
}

/**
 * Done hook GetPremiumStatusBlock runs on the main thread after either outcome. The status request
 * shows no progress dialog, so there is nothing to close; like PremiumDetailsDone it has no body.
 */
internal fun premiumStatusDone() {
}
