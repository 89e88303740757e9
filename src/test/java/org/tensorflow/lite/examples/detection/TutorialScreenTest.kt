/*
 * Pages through TutorialScreen's four-page ViewPager2. For each page it checks the current index
 * and that only the matching dot uses the selected drawable. It also checks that the last page
 * swaps the forward layout for the next button. It then taps forward, and the final tap must start
 * Home and finish the tutorial.
 */
package org.tensorflow.lite.examples.detection

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.tensorflow.lite.examples.detection.activities.Home
import org.tensorflow.lite.examples.detection.activities.TutorialScreen

/** The four intro pages of TutorialScreen and the way on to Home. */
@RunWith(RobolectricTestRunner::class)
class TutorialScreenTest {

    private val dots = listOf(R.id.circle1, R.id.circle2, R.id.circle3, R.id.circle4)

    @Test
    fun fourPagesWithTheirDotsAndTheLastOpensHome() {
        val tutorial = Robolectric.buildActivity(TutorialScreen::class.java).setup().get()
        val pager = tutorial.findViewById<ViewPager2>(R.id.introPager)
        assertEquals(4, pager.adapter!!.itemCount)
        for (page in 1..4) {
            // Lets the page change from the previous tap settle so the current page's holder
            // exists.
            ShadowLooper.idleMainLooper()
            assertEquals(page - 1, pager.currentItem)
            // A ViewPager2's first child is its internal RecyclerView, so a holder lookup by
            // position gives the page's view.
            val pageView = (pager.getChildAt(0) as RecyclerView)
                .findViewHolderForAdapterPosition(page - 1)!!.itemView
            val selected = dots.map { id ->
                shadowOf(pageView.findViewById<ImageView>(id).drawable).createdFromResId == R.drawable.ic_round_selected
            }
            // For page 2, for example, the expected pattern is false, true, false, false.
            assertEquals(dots.indices.map { it == page - 1 }, selected)
            val last = page == 4
            assertEquals(if (last) View.GONE else View.VISIBLE, pageView.findViewById<View>(R.id.firstScreensLayout).visibility)
            assertEquals(if (last) View.VISIBLE else View.GONE, pageView.findViewById<View>(R.id.next).visibility)
            // Pages 1 to 3 move on through nextScreen; page 4 uses next, which opens Home.
            pageView.findViewById<View>(if (last) R.id.next else R.id.nextScreen).performClick()
        }
        assertEquals(Home::class.java.name, shadowOf(tutorial).nextStartedActivity.component!!.className)
        assertTrue(tutorial.isFinishing)
    }
}
