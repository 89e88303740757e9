package org.tensorflow.lite.examples.detection.fragments.moreMenu

import android.app.Activity
import kotlin.jvm.internal.Ref
import org.tensorflow.lite.examples.detection.utils.Utility

/**
 * Throws ClassCastException when the holder's element is not an Activity.
 */
suspend fun updatePasswordHideProgress(context: Ref.ObjectRef<*>) {
    Utility.hideProgressD(context.element as Activity)
}
