/*
 * Checks RegisterScreen against the stub server. registerThroughScreen fills the email and
 * password, sets the terms checkbox and taps register. Each test then reads the outcome from the
 * started activity, the snackbar or field error, and serverAccepts for these credentials.
 */
package org.tensorflow.lite.examples.detection

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.tensorflow.lite.examples.detection.AccountTestSupport.busy
import org.tensorflow.lite.examples.detection.AccountTestSupport.openedScreen
import org.tensorflow.lite.examples.detection.AccountTestSupport.register
import org.tensorflow.lite.examples.detection.AccountTestSupport.serverAccepts
import org.tensorflow.lite.examples.detection.AccountTestSupport.shownSnackbar
import org.tensorflow.lite.examples.detection.activities.LoginScreen
import org.tensorflow.lite.examples.detection.activities.RegisterScreen

/** Registering through RegisterScreen against the stub server. */
@RunWith(RobolectricTestRunner::class)
class RegisterScreenTest {

    @get:Rule
    val api = StubApiRule()

    private val email = "new.user@example.com"
    private val password = "secret123"

    /**
     * Returns right after the click, without waiting for any request it starts.
     */
    private fun registerThroughScreen(acceptTerms: Boolean): RegisterScreen {
        val screen = Robolectric.buildActivity(RegisterScreen::class.java).setup().get()
        screen.findViewById<EditText>(R.id.emailE).setText(email)
        screen.findViewById<EditText>(R.id.passwordE).setText(password)
        screen.findViewById<CheckBox>(R.id.acceptCheck).isChecked = acceptTerms
        screen.findViewById<View>(R.id.register_).performClick()
        return screen
    }

    @Test
    fun newAccountCanThenLogIn() {
        val screen = registerThroughScreen(acceptTerms = true)
        // Success opens LoginScreen and finishes the register screen.
        assertEquals(LoginScreen::class.java.name, openedScreen(screen))
        assertTrue(screen.isFinishing)
        assertTrue(serverAccepts(email, password))
    }

    @Test
    fun withoutAcceptedTermsNothingIsSent() {
        val screen = registerThroughScreen(acceptTerms = false)
        // With the terms unchecked, the checkbox gets the "*" error and no request goes out. No
        // screen is started, and the credentials are not accepted afterwards.
        assertEquals("*", screen.findViewById<CheckBox>(R.id.acceptCheck).error)
        assertFalse(busy())
        assertNull(shadowOf(screen).nextStartedActivity)
        assertFalse(serverAccepts(email, password))
    }

    @Test
    fun takenEmailShowsTheServersMessage() {
        // The address is taken beforehand with another password, so the final check shows that the
        // screen's password was not stored.
        register(email, "another1")
        val screen = registerThroughScreen(acceptTerms = true)
        assertEquals("The email has already been taken.", shownSnackbar(screen))
        assertNull(shadowOf(screen).nextStartedActivity)
        assertFalse(serverAccepts(email, password))
    }
}
