package org.tensorflow.lite.examples.detection.fragments.subscription

import android.view.View
import android.widget.TextView

import org.tensorflow.lite.examples.detection.R
import org.tensorflow.lite.examples.detection.activities.Home

fun SubscriptionFragment.loadUnreadNotifications() {
    // Only a Home host can fetch notification data; under any other host the badge is left as it
    // is.
    if (contextt is Home) {
        (contextt as Home).getNotificationData {
            // The callback can arrive after the fragment detaches, and requireView would then
            // throw.
            if (!isAdded) {
                return@getNotificationData
            }
            // Unread means readStatus 0; null items are dropped, and a null data list hides the
            // badge.
            val list = it.data?.filter { item -> item?.readStatus == 0 }
            if (list != null && list.isNotEmpty()) {
                requireView().findViewById<TextView>(R.id.unreadNotifications).apply {
                    visibility = View.VISIBLE
                    text = list.size.toString()

                }
            } else {
                requireView().findViewById<TextView>(R.id.unreadNotifications).apply {
                    visibility = View.GONE
                }
            }
        }
    }
}
