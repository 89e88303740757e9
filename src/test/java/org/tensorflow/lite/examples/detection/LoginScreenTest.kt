/*
 * Drives LoginScreen under Robolectric against the stub server that StubApiRule starts for each
 * test. Each test may register an account through the support helper, then types an email and
 * password and taps login. It then checks which screen was started, what
 * AppController.prefManagerI holds, or which field error or snackbar appeared. The rule has to run
 * first so that AppController.apiInterface already points at that test's server when the activity
 * sends its request.
 */
package org.tensorflow.lite.examples.detection

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.runBlocking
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
import org.tensorflow.lite.examples.detection.AccountTestSupport.shownSnackbar
import org.tensorflow.lite.examples.detection.AccountTestSupport.snackbar
import org.tensorflow.lite.examples.detection.activities.Home
import org.tensorflow.lite.examples.detection.activities.LoginScreen
import org.tensorflow.lite.examples.detection.activities.TutorialScreen

/** Logging in through LoginScreen against the stub server. */
@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {

    @get:Rule
    val api = StubApiRule()

    private val email = "login.user@example.com"
    private val password = "secret123"

    /**
     * Builds a fresh activity through setup(), fills both fields and taps login; it returns
     * straight after the click, without waiting for any request the click starts.
     */
    private fun logIn(email: String, password: String): LoginScreen {
        val screen = Robolectric.buildActivity(LoginScreen::class.java).setup().get()
        screen.findViewById<EditText>(R.id.emailE).setText(email)
        screen.findViewById<EditText>(R.id.passwordE).setText(password)
        screen.findViewById<View>(R.id.login).performClick()
        return screen
    }

    @Test
    fun rightCredentialsAreStoredAndOpenTheTutorialFirstThenHome() {
        // The id the server assigns at registration is kept so it can be compared with the user id
        // the screen stores after login.
        val id = register(email, password)

        val first = logIn(email, password)
        assertEquals(TutorialScreen::class.java.name, openedScreen(first))
        assertTrue(first.isFinishing)
        val prefs = AppController.prefManagerI
        assertTrue(prefs.isLogin)
        assertEquals(email, prefs.userEmail)
        assertEquals(id, prefs.userId)
        // The stored access token must be accepted by the server on an authenticated call.
        assertTrue(runBlocking { AppController.apiInterface!!.privacyLink(prefs.accessToken).isSuccessful })

        // The same account logging in again is expected to go straight to Home instead of the
        // tutorial.
        assertEquals(Home::class.java.name, openedScreen(logIn(email, password)))
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        register(email, password)
        val screen = logIn(email, "wrong-password")
        // The snackbar shows the server's own wording, no screen is started and the login flag
        // stays false.
        assertEquals("Invalid email or password.", shownSnackbar(screen))
        assertNull(shadowOf(screen).nextStartedActivity)
        assertFalse(AppController.prefManagerI.isLogin)
    }

    @Test
    fun emptyOrMalformedEmailShowsTheFieldErrorAndSendsNothing() {
        // Pairs of typed email and the field error it should give: an empty field, and an address
        // with nothing after the @.
        for ((typed, error) in listOf("" to "Email Required", "login.user@" to "Email Invalid")) {
            val screen = logIn(typed, password)
            assertEquals(error, screen.findViewById<TextInputLayout>(R.id.emailT).error)
            // Nothing is in flight, so the input was refused before any request was sent.
            assertFalse(busy())
            // Runs the main looper once so that a snackbar posted by the click would already be
            // attached when it is checked.
            waitUntil { true }
            assertNull(snackbar(screen))
            assertNull(shadowOf(screen).nextStartedActivity)
        }
    }

    @Test
    fun keyboardNextIsPassedOnAndDoneSubmits() {
        val screen = Robolectric.buildActivity(LoginScreen::class.java).setup().get()
        val password = screen.findViewById<EditText>(R.id.passwordE)
        // A Next action with no key event does not submit, so no validation runs and the email
        // error stays null; Done then submits and validates the empty email.
        password.onEditorAction(EditorInfo.IME_ACTION_NEXT) // comes with no key event
        assertNull(screen.findViewById<TextInputLayout>(R.id.emailT).error)
        password.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("Email Required", screen.findViewById<TextInputLayout>(R.id.emailT).error)
    }
}
