/*
 * Turns a notification-read callback into a refresh of the notification text on the fragment held
 * by subListCallBack, ignoring the received notifications.
 */
package org.tensorflow.lite.examples.detection.fragments.news

import org.tensorflow.lite.examples.detection.rest.models.notifications.ModelNotifications

internal class NewsReadCallBack(private val subListCallBack: NewsSubListCallBack) :
    Function1<ModelNotifications, Unit> {
    override fun invoke(modelNotifications: ModelNotifications) {
        subListCallBack.fragment.updateNotificationText()
    }

}
