package org.tensorflow.lite.examples.detection

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartActivityTest {

    @Test
    fun startButtonOpensTheDetectorScreen() {
        val activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()

        activity.findViewById<android.view.View>(R.id.btnStart_Img).performClick()

        // DetectorActivityNew is an abstract Fragment: the intent is sent, but no device could start it.
        assertEquals(DetectorActivityNew::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
