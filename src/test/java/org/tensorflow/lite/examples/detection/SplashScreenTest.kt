/*
 * Times SplashScreen's delayed move on, using Robolectric's main looper clock. screenAfterSplash
 * advances 2900 ms and checks nothing has started. It then advances 200 ms more and returns the
 * class that was started. The login flag in AppController.prefManagerI decides whether that class
 * is LoginScreen or Home.
 */
package org.tensorflow.lite.examples.detection

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.tensorflow.lite.examples.detection.activities.Home
import org.tensorflow.lite.examples.detection.activities.LoginScreen
import org.tensorflow.lite.examples.detection.activities.SplashScreen
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SplashScreenTest {

    private fun screenAfterSplash(): String? {
        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        // 2900 ms and then 3100 ms in total bracket the three-second delay: nothing may start
        // before it, and something must start just after it.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS)
        assertNull(shadowOf(splash).nextStartedActivity)
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        return shadowOf(splash).nextStartedActivity?.component?.className
    }

    @Test
    fun loggedOutUserGoesToLoginAfterThreeSeconds() {
        assertEquals(LoginScreen::class.java.name, screenAfterSplash())
    }

    @Test
    fun leavingDuringTheDelayOpensNothingUntilTheSplashIsBack() {
        val controller = Robolectric.buildActivity(SplashScreen::class.java).setup()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        // The screen is paused and stopped two seconds in, then left for four more, which passes
        // the original deadline; no screen may start meanwhile.
        controller.pause().stop()
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        assertNull(shadowOf(controller.get()).nextStartedActivity)
        // After the splash is brought back, three more seconds are enough for LoginScreen to
        // start.
        controller.restart().start().resume()
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(LoginScreen::class.java.name, shadowOf(controller.get()).nextStartedActivity?.component?.className)
    }

    @Test
    fun loggedInUserGoesHome() {
        // The flag is set before the splash is built, so the splash sees a logged-in user.
        AppController.prefManagerI.setIsLogin(true)
        assertEquals(Home::class.java.name, screenAfterSplash())
    }
}
