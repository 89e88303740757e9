/*
 * Checks that tapping the capture view on SecondActivity hides the five helper views, which all
 * start visible, while the capture view itself stays visible.
 */
package org.tensorflow.lite.examples.detection

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecondActivityTest {

    @Test
    fun captureHidesTheHelperViews() {
        val activity = Robolectric.buildActivity(SecondActivity::class.java).setup().get()
        val helpers = listOf(R.id.ivResult, R.id.showCamera, R.id.barsTV, R.id.showmeYourHandTV, R.id.ivGallery)
        helpers.forEach { assertEquals(View.VISIBLE, activity.findViewById<View>(it).visibility) }

        // The visibility checks follow the click with no looper idling, so the change is expected
        // to happen within the click itself.
        activity.findViewById<View>(R.id.ivCapture).performClick()

        helpers.forEach { assertEquals(View.GONE, activity.findViewById<View>(it).visibility) }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ivCapture).visibility)
    }
}
