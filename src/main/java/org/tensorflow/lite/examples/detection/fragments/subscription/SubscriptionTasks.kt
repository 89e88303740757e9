package org.tensorflow.lite.examples.detection.fragments.subscription

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.tensorflow.lite.examples.detection.activities.Home
import org.tensorflow.lite.examples.detection.rest.models.cancelSubscription.ModelCancelSubscription
import org.tensorflow.lite.examples.detection.rest.models.subscriptionDetails.ModelSubscriptionDetails
import org.tensorflow.lite.examples.detection.rest.models.subscriptionStatus.ModelSubscriptionStatus

// Work SubscriptionFragment starts in coroutines: the unread badge, the price and description,
// the cancellation and the subscription status.

/** Refreshes the unread-notifications badge, unless the fragment has been detached meanwhile. */
fun onResumeTask(fragment: SubscriptionFragment) {
    if (!fragment.isAdded) return
    fragment.loadUnreadNotifications()
}

/** Loads the subscription price and description (getSubscriptionPrice) through PremiumDetailsLoader. */
suspend fun getPremiumDetailsTask(
    fragment: SubscriptionFragment,
    callBack: (ModelSubscriptionDetails) -> Unit,
    context: Context
) {
    PremiumDetailsLoader(fragment, callBack, context).run()
}

/** Cancels the subscription through cancelSubscriptionRequest. */
suspend fun cancelSubscriptionTask(
    fragment: SubscriptionFragment,
    callBack: (ModelCancelSubscription) -> Unit,
    context: Context
) {
    fragment.cancelSubscriptionRequest(callBack, context)
}

/**
 * Asks Home for the subscription status (Home.getPremiumStatus, which reports its own errors).
 * The callback runs only while the fragment is still attached. Only a Home host can ask.
 */
suspend fun getPremiumStatusTask(
    fragment: SubscriptionFragment,
    callBack: (ModelSubscriptionStatus) -> Unit,
    context: Context
) {
    val home = context as? Home ?: return
    // Home.getPremiumStatus touches the progress dialog first, so it is started on the main thread.
    withContext(Dispatchers.Main) {
        home.getPremiumStatus {
            if (fragment.isAdded) callBack(it)
        }
    }
}
