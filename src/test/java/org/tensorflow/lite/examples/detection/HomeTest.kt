/*
 * Robolectric tests of Home's bottom navigation, its back handling across fragments, the requests
 * it sends at start and the notifications the push service posts. Each test runs with StubApiRule.
 * Most tests log a user in through HomeScreens first, so Home's requests carry a token the stub
 * server knows. Assertions read the fragment in R.id.container, the checked menu item and
 * PrefManager flags. They idle the main looper after fragment transactions, and poll with
 * waitUntil where background requests finish later.
 */
package org.tensorflow.lite.examples.detection

import android.app.NotificationManager
import android.content.Context
import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.tensorflow.lite.examples.detection.activities.Home
import org.tensorflow.lite.examples.detection.fragments.NotificationFragment
import org.tensorflow.lite.examples.detection.fragments.galleryCam.GalleryCamFragment
import org.tensorflow.lite.examples.detection.fragments.liveCamera.LiveCameraFragment
import org.tensorflow.lite.examples.detection.fragments.moreMenu.MoreMenuFragment
import org.tensorflow.lite.examples.detection.fragments.news.NewsFragment
import org.tensorflow.lite.examples.detection.fragments.subscription.SubscriptionFragment

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @get:Rule
    val api = StubApiRule()

    /**
     * The fragment now in the container, or null when none has been added.
     */
    private fun shown(home: Home) = home.supportFragmentManager.findFragmentById(R.id.container)

    private fun assertOnNews(home: Home) {
        // Back presses and taps post their fragment transactions, so the looper is idled before
        // the container is read.
        ShadowLooper.idleMainLooper()
        assertTrue(shown(home) is NewsFragment)
        val first = home.findViewById<BottomNavigationView>(R.id.nav_view).menu.getItem(0)
        // The bottom bar must agree with the shown fragment: its first item is News, and that item
        // is the checked one.
        assertTrue(first.itemId == R.id.navigationNews && first.isChecked)
    }

    @Test
    fun bottomNavigationOpensEachScreenAndBackReturnsToNews() {
        HomeScreens.logIn()
        val home = HomeScreens.startHome()
        assertOnNews(home)
        val nav = home.findViewById<BottomNavigationView>(R.id.nav_view)
        val screens = mapOf(
            R.id.navigationLiveCamera to LiveCameraFragment::class.java,
            R.id.navigationGalleryCam to GalleryCamFragment::class.java,
            R.id.navigationMoreMenu to MoreMenuFragment::class.java
        )
        // Each tab is opened from News, and back returns to News before the next tab, so every
        // pass starts from the same state.
        for ((item, screen) in screens) {
            nav.findViewById<View>(item).performClick()
            ShadowLooper.idleMainLooper()
            assertEquals(screen, shown(home)!!.javaClass)
            assertTrue(nav.menu.findItem(item).isChecked)
            home.onBackPressed()
            assertOnNews(home)
        }
        // Back on News finishes Home instead of showing another fragment.
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun backFromSubscriptionThenFromMoreMenuReturnsToNews() {
        HomeScreens.logIn()
        val home = HomeScreens.startHome()
        home.findViewById<BottomNavigationView>(R.id.nav_view).findViewById<View>(R.id.navigationMoreMenu).performClick()
        ShadowLooper.idleMainLooper()
        home.findViewById<View>(R.id.openSubscriptionScreen).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(shown(home) is SubscriptionFragment)

        home.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertTrue(shown(home) is MoreMenuFragment)
        home.onBackPressed()
        assertOnNews(home)
    }

    @Test
    fun startStoresNotificationsAndSubscriptionFlags() {
        val token = HomeScreens.logIn()
        val userId = AppController.prefManagerI.userId.toString()
        // Subscribing and then cancelling leaves the stub server with a cancelled subscription for
        // this user, which Home reads when it starts.
        runBlocking {
            AppController.apiInterface!!.doSubscription(token, userId, "4111111111111111", "12/39", "Jan Kowalski", "123")
            AppController.apiInterface!!.cancelSubscription(token, userId)
        }
        // Premium is set true locally, so the test can see Home turn it off from the server's
        // answer.
        AppController.prefManagerI.setIsPremium(true)

        val home = HomeScreens.startHome()

        // The notifications and the cancel flag come from separate background requests, so the
        // test waits until both have arrived.
        waitUntil { home.modelNotifications != null && AppController.prefManagerI.isSubscriptionCanceled }
        assertFalse(AppController.prefManagerI.isPremium) // the order is never paid
        // The stub server's notification list for this user has three entries.
        assertEquals(3, home.modelNotifications!!.data!!.size)
    }

    @Test
    fun unknownTokenTakesTheErrorPaths() {
        // The stub server knows neither this token nor a login for user 1, so every request Home
        // sends at start is refused.
        AppController.prefManagerI.accessToken = "not-a-token"
        AppController.prefManagerI.userId = 1
        AppController.prefManagerI.setIsPremium(true)
        val home = HomeScreens.startHome()

        // The refused requests clear the local premium flag and show the server's message as a
        // snackbar. Home stays open and keeps no notifications.
        waitUntil { !AppController.prefManagerI.isPremium && "Invalid api_token, please log in again." in HomeScreens.snackbars(home) }
        assertEquals(null, home.modelNotifications)
        assertFalse(home.isFinishing)
    }

    @Test
    fun notiExtraOpensNotificationsOverNewsAndBackLeavesThroughNews() {
        HomeScreens.logIn()
        // The noti extra asks Home to show NotificationFragment at start.
        val home = HomeScreens.startHome(noti = "notification")
        ShadowLooper.idleMainLooper()
        val notifications = home.supportFragmentManager.findFragmentByTag("NotificationFragment")
        assertTrue(notifications is NotificationFragment && notifications.isVisible)
        // NewsFragment stays added under the notifications, so back can remove them and show News
        // again.
        assertTrue(home.supportFragmentManager.findFragmentByTag("NewsFragment") is NewsFragment)

        home.onBackPressed()
        assertOnNews(home)
        // Back removes NotificationFragment rather than only hiding it.
        assertEquals(null, home.supportFragmentManager.findFragmentByTag("NotificationFragment"))
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun pushMessageShowsNotificationThatOpensHome() {
        // The service is created directly, and onMessageReceived is called by hand with built
        // messages instead of messages delivered by FCM.
        val service = Robolectric.buildService(PushNotificationService::class.java).create().get()
        // Maps each push category to the noti extra expected on the intent its notification opens.
        val pushes = mapOf("notification" to "notification", "Nowości" to "news")
        for (category in pushes.keys) {
            service.onMessageReceived(
                RemoteMessage.Builder("news@fcm.googleapis.com")
                    .addData("category", category).addData("title", "T $category").addData("body", "B $category")
                    .build()
            )
        }

        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val shown = shadowOf(manager).allNotifications
        // The two messages give two separate notifications, so the second does not replace the
        // first.
        assertEquals(2, shown.size)
        for ((category, noti) in pushes) {
            // single() fails if a title is missing or appears twice, so each notification is
            // matched to exactly one message.
            val n = shown.single { it.extras.getString("android.title") == "T $category" }
            assertEquals("B $category", n.extras.getCharSequence("android.text").toString())
            // savedIntent is the intent the PendingIntent wraps, which opens Home when the
            // notification is tapped.
            val intent = shadowOf(n.contentIntent).savedIntent
            assertEquals(Home::class.java.name, intent.component!!.className)
            // The category "Nowości" gives noti "news", and "notification" gives "notification".
            assertEquals(noti, intent.getStringExtra("noti"))
        }
    }
}
