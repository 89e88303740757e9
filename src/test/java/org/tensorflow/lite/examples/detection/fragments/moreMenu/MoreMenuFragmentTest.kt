/*
 * Tests open Home's More tab as a logged-in user and drive MoreMenuFragment's panels: changing the
 * password and the email, the regulations and privacy texts, signing out, notifications and
 * subscription, and the unread badge. openMoreMenu must run first in each test because it sets the
 * lateinit controller, home and menu that every helper reads. fill, click and errors type into the
 * form, submit it with the main looper idled and read back each field's error. Successful changes
 * end in signedOutToLogin, which checks that LoginScreen was opened and that the stored login and
 * token were cleared.
 */
package org.tensorflow.lite.examples.detection.fragments.moreMenu

import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.tensorflow.lite.examples.detection.AccountTestSupport
import org.tensorflow.lite.examples.detection.AppController
import org.tensorflow.lite.examples.detection.HomeScreens
import org.tensorflow.lite.examples.detection.R
import org.tensorflow.lite.examples.detection.StubApiRule
import org.tensorflow.lite.examples.detection.activities.Home
import org.tensorflow.lite.examples.detection.activities.LoginScreen
import org.tensorflow.lite.examples.detection.fragments.NotificationFragment
import org.tensorflow.lite.examples.detection.fragments.subscription.SubscriptionFragment
import org.tensorflow.lite.examples.detection.waitUntil

@RunWith(RobolectricTestRunner::class)
class MoreMenuFragmentTest {

    /**
     * The password test relies on the stubbed server accepting a login with the changed password
     * and refusing the old one.
     */
    @get:Rule
    val api = StubApiRule()

    /**
     * The same address logs in, serves as the correct old email in the email form and is checked
     * against the server afterwards.
     */
    private val email = "home.user@example.com"
    private lateinit var controller: ActivityController<Home>
    private lateinit var home: Home
    private lateinit var menu: MoreMenuFragment

    /** A logged-in user on Home taps the More tab. */
    private fun openMoreMenu(): String {
        // logIn returns the access token, which the badge test passes to the API directly.
        val token = HomeScreens.logIn(email, "secret123")
        controller = Robolectric.buildActivity(Home::class.java).setup()
        home = controller.get()
        home.findViewById<View>(R.id.navigationMoreMenu).performClick()
        // Idling lets the tab's fragment transaction commit before MoreMenuFragment is looked up
        // by its tag.
        ShadowLooper.idleMainLooper()
        menu = home.supportFragmentManager.findFragmentByTag("MoreMenuFragment") as MoreMenuFragment
        return token
    }

    private fun view(id: Int): View = menu.requireView().findViewById(id)
    private fun click(id: Int) = view(id).performClick().also { ShadowLooper.idleMainLooper() }
    /**
     * Exactly one of the four panels is expected to be visible, so the tests compare the result
     * with a one-item list.
     */
    private fun shownScreen() = listOf(R.id.screen1, R.id.screen2, R.id.screen3, R.id.screen4)
        .filter { view(it).visibility == View.VISIBLE }
    /**
     * Gives one entry per layout, null where that layout shows no error.
     */
    private fun errors(vararg layouts: Int) = layouts.map { (view(it) as TextInputLayout).error?.toString() }

    /**
     * Only the given fields are overwritten, and the others keep their earlier text, which later
     * submissions rely on.
     */
    private fun fill(vararg fields: Pair<Int, String>, submit: Int) {
        fields.forEach { (id, text) -> (view(id) as EditText).setText(text) }
        click(submit)
    }

    private fun signedOutToLogin() {
        assertEquals(LoginScreen::class.java.name, AccountTestSupport.openedScreen(home))
        assertFalse(AppController.prefManagerI.isLogin)
        // A sign-out stores the access token as an empty string.
        assertEquals("", AppController.prefManagerI.accessToken)
    }

    @Test
    fun changePasswordChecksItsFieldsThenSignsOutAndTheNewPasswordLogsIn() {
        openMoreMenu()
        click(R.id.changePassword)
        assertEquals(listOf(R.id.screen2), shownScreen())
        (view(R.id.newPasswordConfirmE) as EditText).onEditorAction(EditorInfo.IME_ACTION_NEXT) // no key event: passed on
        // No field shows an error before the first submission.
        assertEquals(listOf(null, null, null), errors(R.id.oldPasswordT, R.id.newPasswordT, R.id.newPasswordConfirmT))
        // Each key gives the old, new and confirm fields, and each value gives the three errors
        // expected: one field at a time, except a mismatch, which marks both new fields.
        val cases = mapOf(
            listOf("", "newpass1", "newpass1") to listOf("Obecne hasło Required", null, null),
            listOf("secret123", "", "newpass1") to listOf(null, "Hasto Required", null),
            listOf("secret123", "short", "short") to listOf(null, "Minimum length Required is 6", null),
            listOf("secret123", "newpass1", "") to listOf(null, null, "Hasto Required"),
            listOf("secret123", "newpass1", "short") to listOf(null, null, "Minimum length Required is 6"),
            listOf("secret123", "newpass1", "newpass2") to listOf(null, "Mismatch", "Mismatch")
        )
        for ((input, expected) in cases) {
            fill(R.id.oldPasswordE to input[0], R.id.newPasswordE to input[1], R.id.newPasswordConfirmE to input[2], submit = R.id.savePassword)
            // The input list is the assertion message, so a failure shows which case broke.
            assertEquals(input.toString(), expected, errors(R.id.oldPasswordT, R.id.newPasswordT, R.id.newPasswordConfirmT))
        }
        // The form is valid, but the server rejects the current password, so a snackbar appears
        // and the user stays logged in.
        fill(R.id.oldPasswordE to "wrongpass", R.id.newPasswordE to "newpass1", R.id.newPasswordConfirmE to "newpass1", submit = R.id.savePassword)
        waitUntil { "The current password is not correct." in HomeScreens.snackbars(home) }
        assertTrue(AppController.prefManagerI.isLogin)

        // Only the old password changes; both new fields still hold the value entered just above.
        fill(R.id.oldPasswordE to "secret123", submit = R.id.savePassword)
        signedOutToLogin()
        // A fresh LoginScreen with the new password shows that the server took the change.
        val login = Robolectric.buildActivity(LoginScreen::class.java, Intent(home, LoginScreen::class.java)).setup().get()
        login.findViewById<EditText>(R.id.emailE).setText(email)
        login.findViewById<EditText>(R.id.passwordE).setText("newpass1")
        login.findViewById<View>(R.id.login).performClick()
        AccountTestSupport.openedScreen(login)
        assertTrue(AppController.prefManagerI.isLogin)
        // After the change, the old password no longer logs in.
        assertFalse(AccountTestSupport.serverAccepts(email, "secret123"))
    }

    @Test
    fun changeEmailChecksItsFieldsThenSignsOut() {
        openMoreMenu()
        click(R.id.changeEmail)
        assertEquals(listOf(R.id.screen3), shownScreen())
        (view(R.id.newEmailConfirmE) as EditText).onEditorAction(EditorInfo.IME_ACTION_NEXT) // no key event: passed on
        assertEquals(listOf(null, null, null), errors(R.id.oldEmailT, R.id.newEmailT, R.id.newEmailConfirmT))
        val newEmail = "changed@example.com"
        val cases = mapOf(
            listOf("", newEmail, newEmail) to listOf("Old email required", null, null),
            listOf("old", newEmail, newEmail) to listOf("Email Invalid", null, null),
            listOf(email, "", newEmail) to listOf(null, "Hasto Required", null),
            listOf(email, "new", newEmail) to listOf(null, "Email Invalid", null),
            listOf(email, newEmail, "") to listOf(null, null, "Hasto Required"),
            listOf(email, newEmail, "other@example.com") to listOf(null, "Mismatch", "Mismatch")
        )
        for ((input, expected) in cases) {
            fill(R.id.oldEmailE to input[0], R.id.newEmailE to input[1], R.id.newEmailConfirmE to input[2], submit = R.id.saveEmail)
            assertEquals(input.toString(), expected, errors(R.id.oldEmailT, R.id.newEmailT, R.id.newEmailConfirmT))
        }
        // Only the confirm field changes; its error is set on the EditText itself and not on its
        // TextInputLayout, so it is read from there.
        fill(R.id.newEmailConfirmE to "confirm", submit = R.id.saveEmail)
        assertEquals("Email Invalid", (view(R.id.newEmailConfirmE) as EditText).error?.toString())

        // A well-formed old email that is not this account's passes the form's checks but is
        // refused by the server.
        fill(R.id.oldEmailE to "someone@example.com", R.id.newEmailConfirmE to newEmail, submit = R.id.saveEmail)
        waitUntil { "The old email does not match this account." in HomeScreens.snackbars(home) }
        assertTrue(AppController.prefManagerI.isLogin)

        // Only the old email is corrected; both new fields still hold the address entered just
        // before.
        fill(R.id.oldEmailE to email, submit = R.id.saveEmail)
        signedOutToLogin()
        // The new address now logs in with the unchanged password.
        assertTrue(AccountTestSupport.serverAccepts(newEmail, "secret123"))
    }

    @Test
    fun regulationsAndPrivacyShowTheServersTexts() {
        openMoreMenu()
        click(R.id.regulations)
        assertEquals(listOf(R.id.screen4), shownScreen())
        val text = view(R.id.screenText) as TextView
        // The text comes from the server asynchronously, so the test waits for its opening word.
        waitUntil { text.text.startsWith("Regulamin") }
        click(R.id.backButton)
        assertEquals(listOf(R.id.screen1), shownScreen())
        // Going back clears the text, so the privacy text below cannot be mistaken for a leftover.
        assertEquals("", text.text.toString())
        click(R.id.policy)
        waitUntil { text.text.startsWith("Polityka prywatności") }
    }

    @Test
    fun signOutAsksFirstAndConfirmClearsTheLogin() {
        openMoreMenu()
        fun dialog(): DialogFragment? =
            menu.childFragmentManager.findFragmentByTag("SignOutConfirmDialogue") as DialogFragment?
        click(R.id.logout)
        dialog()!!.requireView().findViewById<View>(R.id.signOutCancel).performClick()
        ShadowLooper.idleMainLooper()
        assertNull(dialog())
        assertTrue(AppController.prefManagerI.isLogin)
        // Cancelling starts no activity, so no LoginScreen is opened.
        assertNull(shadowOf(home).nextStartedActivity)

        click(R.id.logout)
        dialog()!!.requireView().findViewById<View>(R.id.signOutConfirm).performClick()
        signedOutToLogin()
        // Confirming also finishes Home, so the user cannot go back to it.
        assertTrue(home.isFinishing)
    }

    @Test
    fun bellOpensNotificationsAndSubscriptionOpensItsScreen() {
        openMoreMenu()
        click(R.id.loadNotifications)
        // Both screens replace Home's own container, not the menu's, and each one updates the
        // static Home.currentFragment.
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.container) is NotificationFragment)
        assertEquals(Home.Companion.CurrentFragment.NotificationFragment, Home.currentFragment)
        home.onBackPressed()
        ShadowLooper.idleMainLooper()
        // Back from notifications restores the More tab as the current fragment.
        assertEquals(Home.Companion.CurrentFragment.MoreMenuFragment, Home.currentFragment)
        click(R.id.openSubscriptionScreen)
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.container) is SubscriptionFragment)
        assertEquals(Home.Companion.CurrentFragment.SubscriptionFragment, Home.currentFragment)
    }

    @Test
    fun unreadBadgeReloadsAfterTheAppWasInTheBackground() {
        val token = openMoreMenu()
        val badge = view(R.id.unreadNotifications) as TextView
        // The badge shows the unread count from the server once it has loaded.
        waitUntil { badge.visibility == View.VISIBLE && badge.text.toString() == "3" }
        runBlocking {
            // Marks notification 1 as read through the API directly, outside the menu.
            AppController.apiInterface!!.readNotification(token, "1", AppController.prefManagerI.userId.toString())
        }
        // Cycling Home through the background brings the menu back on resume, which reloads the
        // count: 3 minus the one just read gives 2.
        controller.pause().stop().restart().start().resume()
        waitUntil { badge.text.toString() == "2" }
    }
}
