package org.tensorflow.lite.examples.detection.fragments.news

import android.view.View
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import org.tensorflow.lite.examples.detection.R
import org.tensorflow.lite.examples.detection.activities.Home

/**
 * The coroutine body of NewsFragment.updateNotificationText: loads the notifications through
 * Home.getNotificationData and shows the number of unread ones (readStatus 0) in the badge, or
 * hides the badge when there are none. Under any host other than Home the badge is left as it is.
 */
internal fun updateNotificationTextBlock(fragment: NewsFragment): suspend CoroutineScope.() -> Unit = {
    (fragment.contextt as? Home)?.getNotificationData { notifications ->
        // The answer can arrive after the fragment has left its host.
        if (!fragment.isAdded) {
            return@getNotificationData
        }
        val unread = notifications.data?.count { it.readStatus == 0 } ?: 0
        fragment.view?.findViewById<TextView>(R.id.unreadNotifications)?.apply {
            if (unread > 0) {
                visibility = View.VISIBLE
                text = unread.toString()
            } else {
                visibility = View.GONE
            }
        }
    }
}
