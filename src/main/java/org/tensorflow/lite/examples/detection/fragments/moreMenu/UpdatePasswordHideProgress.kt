/*
 * Hides the progress dialog on the given activity; updatePasswordApiBlock calls it on the main
 * thread after every request attempt.
 */
package org.tensorflow.lite.examples.detection.fragments.moreMenu

import android.app.Activity
import org.tensorflow.lite.examples.detection.utils.Utility

suspend fun updatePasswordHideProgress(context: Activity) {
    Utility.hideProgressD(context)
}
