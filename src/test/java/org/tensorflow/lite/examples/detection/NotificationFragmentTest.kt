/*
 * Follows the notification list that Home opens from its button. The test logs in, waits for the
 * unread badge to read 3, and opens NotificationFragment, whose three items all start unread. It
 * then opens the first item and checks the details pane, its title, its picture and that the item
 * becomes read. Two back taps follow: the first returns to the list, the second removes the
 * fragment. Home.currentFragment then goes back to NewsFragment, and the badge falls to 2.
 */
package org.tensorflow.lite.examples.detection

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.tensorflow.lite.examples.detection.activities.Home
import org.tensorflow.lite.examples.detection.fragments.NotificationFragment

@RunWith(RobolectricTestRunner::class)
class NotificationFragmentTest {

    @get:Rule
    val api = StubApiRule()

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun itemOpensDetailsIsMarkedReadAndBackRefreshesTheNewsBadge() {
        HomeScreens.logIn()
        val home = HomeScreens.startHome()
        val badge = home.findViewById<TextView>(R.id.unreadNotifications)
        waitUntil { badge.text.toString() == "3" }

        home.findViewById<View>(R.id.loadNotifications).performClick()
        // Lets the fragment transaction commit so the tag lookup finds the fragment.
        ShadowLooper.idleMainLooper()
        val fragment = home.supportFragmentManager.findFragmentByTag("NotificationFragment") as NotificationFragment
        assertEquals(Home.Companion.CurrentFragment.NotificationFragment, Home.currentFragment)
        val view = fragment.requireView()
        val list = view.findViewById<RecyclerView>(R.id.newsSubList)
        // Waits for both the three items and a laid-out first row, since the click below needs
        // that row's holder.
        waitUntil { list.adapter!!.itemCount == 3 && list.findViewHolderForAdapterPosition(0) != null }
        assertEquals(listOf(0, 0, 0), fragment.notificationData!!.map { it!!.readStatus })

        // Opening an item swaps the panes: screen2 with the details shows, and screen1 with the
        // list is GONE.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.root_).performClick()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.screen2).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.screen1).visibility)
        assertEquals("Premium", view.findViewById<TextView>(R.id.titleNews).text.toString())
        val picture = view.findViewById<View>(R.id.screen2).findViewById<ImageView>(R.id.newsLogo)
        waitUntil { centreColour(picture) == Color.parseColor("#AED581") } // the notification's own picture
        // The first item's read status changes only after the server call completes, so the check
        // polls; the other two stay 0.
        waitUntil { fragment.notificationData!![0]!!.readStatus == 1 }
        assertEquals(listOf(1, 0, 0), fragment.notificationData!!.map { it!!.readStatus })

        view.findViewById<View>(R.id.backButton).performClick()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.screen1).visibility)
        view.findViewById<View>(R.id.backButton).performClick()
        // The badge count is fetched again after the fragment closes, and drops by the one item
        // read.
        waitUntil { badge.text.toString() == "2" }
        assertNull(home.supportFragmentManager.findFragmentByTag("NotificationFragment"))
        assertEquals(Home.Companion.CurrentFragment.NewsFragment, Home.currentFragment)
    }
}
