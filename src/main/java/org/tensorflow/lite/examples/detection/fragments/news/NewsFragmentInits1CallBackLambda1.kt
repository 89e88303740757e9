package org.tensorflow.lite.examples.detection.fragments.news

import kotlin.jvm.internal.Lambda
import org.tensorflow.lite.examples.detection.rest.models.notifications.ModelNotifications

internal class NewsFragmentInits1CallBackLambda1(private val inits: NewsFragmentInits1) :
    Lambda<Unit>(1),
    Function1<ModelNotifications, Unit> {
    /**
     * The notifications payload is ignored; each call only refreshes the fragment's notification
     * text.
     */
    override fun invoke(modelNotifications: ModelNotifications) {
        inits.fragment.updateNotificationText()
    }

}
