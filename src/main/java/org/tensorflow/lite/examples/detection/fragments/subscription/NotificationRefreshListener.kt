package org.tensorflow.lite.examples.detection.fragments.subscription

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.tensorflow.lite.examples.detection.fragments.NotificationFragment

/**
 * Refreshes the unread badge on the subscription screen when notifications change.
 */
class NotificationRefreshListener(private val fragment: SubscriptionFragment): NotificationFragment.NotificationRefresh {
    override fun notificationRefresh() {
        // Skips the refresh once the fragment is detached, because loading touches its view.
        if (!fragment.isAdded) {
            return
        }
        // Joining netWorkJob means cancelling that job also cancels this load; Main keeps view
        // updates on the UI thread.
        GlobalScope.launch(Dispatchers.Main + fragment.netWorkJob) {
            fragment.loadUnreadNotifications()
        }
    }


}
