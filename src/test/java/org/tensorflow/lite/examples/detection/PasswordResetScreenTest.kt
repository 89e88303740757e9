/*
 * Tests the three-step password reset on PasswordResetScreen against the stub server. askForCode
 * registers an account, requests a PIN and reads the code the server issued. enterPin and
 * enterPasswords then drive the second and third steps. Each step is its own pane (screen1 email,
 * screen2 PIN, screen3 new password), so pane visibility shows how far the flow got. At the end,
 * serverAccepts is checked for both the new and the old password.
 */
package org.tensorflow.lite.examples.detection

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import `in`.aabhasjindal.otptextview.OtpTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.tensorflow.lite.examples.detection.AccountTestSupport.busy
import org.tensorflow.lite.examples.detection.AccountTestSupport.openedScreen
import org.tensorflow.lite.examples.detection.AccountTestSupport.register
import org.tensorflow.lite.examples.detection.AccountTestSupport.serverAccepts
import org.tensorflow.lite.examples.detection.AccountTestSupport.shownSnackbar
import org.tensorflow.lite.examples.detection.activities.LoginScreen
import org.tensorflow.lite.examples.detection.activities.PasswordResetScreen

/** Resetting the password through PasswordResetScreen (email, PIN, new password) against the stub server. */
@RunWith(RobolectricTestRunner::class)
class PasswordResetScreenTest {

    /**
     * askForCode reads api.server for the issued code, so the rule must have started the server
     * before the test body runs.
     */
    @get:Rule
    val api = StubApiRule()

    private val email = "forgetful@example.com"
    private val oldPassword = "secret123"
    private val newPassword = "brandnew1"

    /** Opens the screen and asks for a code; returns it once the PIN step shows. */
    private fun askForCode(): Pair<PasswordResetScreen, Int> {
        register(email, oldPassword)
        val screen = Robolectric.buildActivity(PasswordResetScreen::class.java).setup().get()
        screen.findViewById<EditText>(R.id.emailE).setText(email)
        screen.findViewById<EditText>(R.id.emailE).onEditorAction(EditorInfo.IME_ACTION_NEXT) // no key event: passed on
        // The Next action did not submit: the email pane is still shown.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.screen1).visibility)
        screen.findViewById<View>(R.id.resetPin).performClick()
        // Waits until the request has finished and the PIN pane has replaced the email pane.
        waitUntil { !busy() && screen.findViewById<View>(R.id.screen2).visibility == View.VISIBLE }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.screen1).visibility)
        // The code comes from the server's record for this email; the !! fails the test if no code
        // was issued.
        return screen to api.server.lastResetCode(email)!!
    }

    private fun PasswordResetScreen.enterPin(pin: String) {
        // Fills the PIN widget, then taps the button that checks it.
        findViewById<OtpTextView>(R.id.otpView).setOTP(pin)
        findViewById<View>(R.id.validatePin).performClick()
    }

    /**
     * Fills both password fields; the Next action on the confirm field does not submit, so only
     * the update button sends the form.
     */
    private fun PasswordResetScreen.enterPasswords(password: String, confirm: String) {
        findViewById<EditText>(R.id.passwordE).setText(password)
        findViewById<EditText>(R.id.confirmPasswordE).setText(confirm)
        findViewById<EditText>(R.id.confirmPasswordE).onEditorAction(EditorInfo.IME_ACTION_NEXT) // no key event: passed on
        findViewById<View>(R.id.updatePassword).performClick()
    }

    @Test
    fun issuedCodeLetsTheUserSetANewPassword() {
        val (screen, code) = askForCode()
        screen.enterPin(code.toString())
        // A correct PIN opens the new-password pane.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.screen3).visibility)

        screen.enterPasswords(newPassword, newPassword)
        // A successful update opens LoginScreen.
        assertEquals(LoginScreen::class.java.name, openedScreen(screen))
        assertTrue(serverAccepts(email, newPassword))
        assertFalse(serverAccepts(email, oldPassword))
    }

    @Test
    fun wrongCodeAndMismatchedPasswordsAreRefused() {
        val (screen, code) = askForCode()
        // code + 1 always differs from the issued code (for example 4821 becomes 4822), so the PIN
        // is refused.
        screen.enterPin((code + 1).toString())
        assertEquals("Invalid Pin", shownSnackbar(screen))
        // A refused PIN keeps the password pane hidden.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.screen3).visibility)

        screen.enterPin(code.toString())
        screen.enterPasswords(newPassword, "$newPassword-x")
        // The mismatch is caught on the screen: the error sits on the confirm field, nothing is in
        // flight, and the old password still works.
        assertEquals("Password Mismatch", screen.findViewById<TextInputLayout>(R.id.confirmPasswordT).error)
        assertFalse(busy())
        assertTrue(serverAccepts(email, oldPassword))
        assertFalse(serverAccepts(email, newPassword))
    }
}
