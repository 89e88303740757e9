package org.tensorflow.lite.examples.detection.fragments.news

import org.tensorflow.lite.examples.detection.fragments.NotificationFragment

/**
 * Handed to NotificationFragment from the news screen: when the notifications screen is left, the
 * news screen's unread badge is loaded again.
 */
class NotificationListener(private val fragment: NewsFragment) : NotificationFragment.NotificationRefresh {
    override fun notificationRefresh() {
        fragment.updateNotificationText()
    }
}
