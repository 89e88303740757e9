/*
 * Implements a settings-style menu fragment that swaps between four ScrollView panels in one
 * layout: a menu (screen1), a password form (screen2), an email form (screen3) and a text panel
 * (screen4) for privacy or regulations HTML. The panel switches set exactly one of the four
 * visible, and backButtonLogic returns to the menu while clearing the panel it leaves. Network
 * work runs in GlobalScope coroutines; the privacy fetch and the onResume request are children of
 * netWorkJob, which onPause cancels and onResume replaces. A validated password or email change
 * ends by clearing the stored login and starting LoginScreen. The subscription and notification
 * screens open as fragments added to the host Home activity's container.
 */
package org.tensorflow.lite.examples.detection.fragments.moreMenu

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.tensorflow.lite.examples.detection.AppController
import org.tensorflow.lite.examples.detection.R
import org.tensorflow.lite.examples.detection.activities.Home
import org.tensorflow.lite.examples.detection.activities.LoginScreen
import org.tensorflow.lite.examples.detection.dialogueFragments.SignOutConfirmDialogue
import org.tensorflow.lite.examples.detection.fragments.NotificationFragment
import org.tensorflow.lite.examples.detection.fragments.news.NewsViewModel
import org.tensorflow.lite.examples.detection.fragments.subscription.SubscriptionFragment
import org.tensorflow.lite.examples.detection.rest.models.privacy.ModelPrivacy
import org.tensorflow.lite.examples.detection.rest.models.resetEmail.ModelResetEmail
import org.tensorflow.lite.examples.detection.rest.models.savePassword.ModelSavePassword
import org.tensorflow.lite.examples.detection.utils.Utility

/**
 * Which panel is open is kept only in view visibility, not in a field, so every method reads or
 * writes the visibility of screen1 to screen4 directly.
 */
class MoreMenuFragment : Fragment() {
    private var moreMenuViewModel: NewsViewModel? = null
    /**
     * Host context captured in onAttach; openSubscriptionScreenLogic, loadNotificationsLogic and
     * backButtonLogic cast it to Home to reach its fragment manager or back handling.
     */
    var contextt: Context? = null
    /**
     * Cached privacy response, filled by the prefetch in inits or by the first open of the policy
     * or regulations panel, and reused afterwards so later opens skip the network.
     */
    var modelPrivacy: ModelPrivacy? = null
    /**
     * Parent for lifecycle-bound requests: onPause cancels it, which cancels the onResume request
     * and any privacy fetch still running. A cancelled Job cannot be restarted, so onResume builds
     * a new one. Password and email updates are not launched under it.
     */
    var netWorkJob: Job = Job()

    companion object {
        // Builds the fragment with an empty argument bundle; no arguments are read back.
        fun newInstance(): MoreMenuFragment {
            val parameters = Bundle()
            val fragment = MoreMenuFragment()
            fragment.arguments = parameters
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // ViewModelProviders.of(this) scopes the view model to this fragment rather than to the
        // activity.
        moreMenuViewModel = ViewModelProviders.of(this).get(NewsViewModel::class.java)
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_more_menu, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listeners need the inflated view, so setup waits until onViewCreated, where
        // requireView() no longer throws.
        inits()
    }

    override fun onResume() {
        super.onResume()
        // onPause cancels the job, so a fresh one is needed after returning
        if (netWorkJob.isCancelled) netWorkJob = Job()

        // Runs on the main dispatcher as a child of netWorkJob, so the next onPause cancels it.
        GlobalScope.launch(Dispatchers.Main + netWorkJob) {
            onResumeRequest(this@MoreMenuFragment)
        }
    }

    override fun onPause() {
        super.onPause()
        // Cancels every child launched with netWorkJob; the job then stays cancelled until
        // onResume replaces it.
        netWorkJob.cancel()
    }

    private fun inits() {
        // Starts on the menu panel; every panel switch below keeps exactly one of screen1 to
        // screen4 visible.
        requireView().findViewById<ScrollView>(R.id.screen1).visibility = ScrollView.VISIBLE
        requireView().findViewById<ScrollView>(R.id.screen2).visibility = ScrollView.GONE
        requireView().findViewById<ScrollView>(R.id.screen3).visibility = ScrollView.GONE
        requireView().findViewById<ScrollView>(R.id.screen4).visibility = ScrollView.GONE

        requireView().findViewById<Button>(R.id.savePassword).setOnClickListener {
            savePasswordLogic()
        }
        // Lets the keyboard submit the form: IME Done or a hardware Enter key-down runs the same
        // save as the button. Returning true consumes the event, while false, including for an
        // Enter key-up, leaves it to default handling.
        requireView().findViewById<TextInputEditText>(R.id.newPasswordConfirmE)
            .setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    savePasswordLogic()
                    true
                } else if ((event?.keyCode == KeyEvent.KEYCODE_ENTER) && (event.action == KeyEvent.ACTION_DOWN)) {
                    savePasswordLogic()
                    true
                } else false
            })

        requireView().findViewById<Button>(R.id.saveEmail).setOnClickListener {
            saveEmailLogic()
        }
        // Same keyboard submit handling as the password confirm field, applied to the email form.
        requireView().findViewById<TextInputEditText>(R.id.newEmailConfirmE)
            .setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveEmailLogic()
                    true
                } else if ((event?.keyCode == KeyEvent.KEYCODE_ENTER) && (event.action == KeyEvent.ACTION_DOWN)) {
                    saveEmailLogic()
                    true
                } else false
            })
        // back button
        requireView().findViewById<ImageView>(R.id.backButton).setOnClickListener {
            backButtonLogic()
        }

        //change password
        requireView().findViewById<TextView>(R.id.changePassword).setOnClickListener {
            changePasswordLogic()
        }

        //change email
        requireView().findViewById<TextView>(R.id.changeEmail).setOnClickListener {
            changeEmailLogic()
        }

        //regulations
        requireView().findViewById<TextView>(R.id.regulations).setOnClickListener {
            regulationsLogic()
        }

        // policy
        requireView().findViewById<TextView>(R.id.policy).setOnClickListener {
            policyLogic()
        }

        // sign out
        requireView().findViewById<TextView>(R.id.logout).setOnClickListener {
            logoutLogic()
        }

        // notifications
        requireView().findViewById<ImageView>(R.id.loadNotifications).setOnClickListener {
            loadNotificationsLogic()
        }

        // get privacy data
        getPrivacyData {
            if (!isAdded) return@getPrivacyData
            modelPrivacy = it
        }

        // SubScription screen
        requireView().findViewById<TextView>(R.id.openSubscriptionScreen)
            .setOnClickListener {
                openSubscriptionScreenLogic()
            }

    }

    private fun openSubscriptionScreenLogic() {
        // Navigation needs Home's fragment manager and its currentFragment marker, so with any
        // other host the tap does nothing.
        if (contextt !is Home) return
        Home.currentFragment = Home.Companion.CurrentFragment.SubscriptionFragment
        val fm = ((contextt as Home)
            .supportFragmentManager)
        val ft = fm.beginTransaction()
        val prev = fm.findFragmentByTag("SubscriptionFragment")
        // Any earlier copy found by its tag is removed in its own transaction, committed before
        // the add below, so the add follows the removal.
        if (prev != null) ((contextt as Home)
            .supportFragmentManager
            .beginTransaction()
            .remove(prev).commit())
        // The back-stack entry lets a back press undo this add.
        ft.addToBackStack("SubscriptionFragment")
        ft.add(
            R.id.container,
            SubscriptionFragment.newInstance(),
            "SubscriptionFragment"
        ).commit()
    }

    private fun logoutLogic() {
        val ft = childFragmentManager.beginTransaction()
        val frag = childFragmentManager.findFragmentByTag("SignOutConfirmDialogue")
        // A leftover confirmation dialog with the same tag is removed first; this commit comes
        // before the one made by show, so repeated taps end with one fresh dialog.
        if (frag != null) childFragmentManager.beginTransaction().remove(frag).commit()
        ft.addToBackStack(null)
        SignOutConfirmDialogue.newInstance().show(childFragmentManager, "SignOutConfirmDialogue")
    }

    private fun policyLogic() {
        // Policy text shares the screen4 panel and the screenText view with regulations; only the
        // field read from modelPrivacy differs.
        requireView().findViewById<ScrollView>(R.id.screen1).visibility = ScrollView.GONE
        requireView().findViewById<ScrollView>(R.id.screen2).visibility = ScrollView.GONE
        requireView().findViewById<ScrollView>(R.id.screen3).visibility = ScrollView.GONE
        requireView().findViewById<ScrollView>(R.id.screen4).visibility = ScrollView.VISIBLE

        // With no cached response the text is rendered in the fetch callback; otherwise it is
        // rendered at once from the cache.
        if (modelPrivacy == null) {
            getPrivacyData {
                modelPrivacy = it
                // The Html.fromHtml(String, Int) overload exists from API 24 (N), so older devices
                // use the one-argument form. Appending "" turns the nullable field into a String,
                // so a missing value renders as the word null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    requireView().findViewById<TextView>(R.id.screenText).text =
                        Html.fromHtml(modelPrivacy?.data?.privacy + "", Html.FROM_HTML_MODE_COMPACT)
                } else {
                    requireView().findViewById<TextView>(R.id.screenText).text =
                        Html.fromHtml(modelPrivacy?.data?.privacy + "")
                }

            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                requireView().findViewById<TextView>(R.id.screenText).text =
                    Html.fromHtml(modelPrivacy?.data?.privacy + "", Html.FROM_HTML_MODE_COMPACT)
            } else {
                requireView().findViewById<TextView>(R.id.screenText).text =
                    Html.fromHtml(modelPrivacy?.data?.privacy + "")
            }
        }
    }

    private fun regulationsLogic() {
        requireView().findViewById<ScrollView>(R.id.screen1).visibility = ScrollView.GONE
        requireView().findViewById<ScrollView>(R.id.screen2).visibility = ScrollView.GONE
        requireView().findViewById<ScrollView>(R.id.screen3).visibility = ScrollView.GONE
        requireView().findViewById<ScrollView>(R.id.screen4).visibility = ScrollView.VISIBLE

        // Same fetch-or-cache flow as policyLogic, rendering data.regulations instead.
        if (modelPrivacy == null) {
            getPrivacyData {
                modelPrivacy = it
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    requireView().findViewById<TextView>(R.id.screenText).text =
                        Html.fromHtml(modelPrivacy?.data?.regulations + "", Html.FROM_HTML_MODE_COMPACT)
                } else {
                    requireView().findViewById<TextView>(R.id.screenText).text =
                        Html.fromHtml(modelPrivacy?.data?.regulations + "")
                }

            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                requireView().findViewById<TextView>(R.id.screenText).text =
                    Html.fromHtml(modelPrivacy?.data?.regulations + "", Html.FROM_HTML_MODE_COMPACT)
            } else {
                requireView().findViewById<TextView>(R.id.screenText).text =
                    Html.fromHtml(modelPrivacy?.data?.regulations + "")
            }
        }
    }

    /**
     * Shows only the email form; its fields keep any earlier text until backButtonLogic clears
     * them.
     */
    private fun changeEmailLogic() {
        requireView().findViewById<ScrollView>(R.id.screen1).visibility = ScrollView.GONE
        requireView().findViewById<ScrollView>(R.id.screen2).visibility = ScrollView.GONE
        requireView().findViewById<ScrollView>(R.id.screen3).visibility = ScrollView.VISIBLE
        requireView().findViewById<ScrollView>(R.id.screen4).visibility = ScrollView.GONE
    }

    /**
     * Shows only the password form; its fields are cleared only when back leaves this panel.
     */
    private fun changePasswordLogic() {
        requireView().findViewById<ScrollView>(R.id.screen1).visibility = ScrollView.GONE
        requireView().findViewById<ScrollView>(R.id.screen2).visibility = ScrollView.VISIBLE
        requireView().findViewById<ScrollView>(R.id.screen3).visibility = ScrollView.GONE
        requireView().findViewById<ScrollView>(R.id.screen4).visibility = ScrollView.GONE
    }

    private fun loadNotificationsLogic() {
        // The cast requires a Home host; with any other host it throws ClassCastException before
        // any navigation happens.
        Home.currentFragment = Home.Companion.CurrentFragment.NotificationFragment
        val fm = ((contextt as Home)
            .supportFragmentManager)
        val ft = fm.beginTransaction()
        val prev = fm.findFragmentByTag("NotificationFragment")
        if (prev != null) ((contextt as Home)
            .supportFragmentManager
            .beginTransaction()
            .remove(prev).commit())
        ft.addToBackStack("NotificationFragment")
        // The notification fragment receives the screen it was opened from and the result of
        // loadNotificationsRefresh(this), which is evaluated here before the transaction commits.
        ft.add(
            R.id.container,
            NotificationFragment.newInstance(
                NotificationFragment.Companion.PreviousFragment.MoreMenuFragment,
                loadNotificationsRefresh(this)
            ),
            "NotificationFragment"
        ).commit()
    }

    /**
     * Returns true when an open sub-panel was closed back to the menu, and false when the menu was
     * already showing or no panel is visible. Example: with screen2 open it shows screen1, clears
     * the three password fields and returns true.
     */
    private fun backButtonLogic(): Boolean {
        if (requireView().findViewById<ScrollView>(R.id.screen1).visibility == ScrollView.VISIBLE) {
            // Back from the menu is handed to Home; the false result reports that no panel was
            // closed.
            if (contextt is Home) (contextt as Home).triggerBackPress()
            return false
        } else if (requireView().findViewById<ScrollView>(R.id.screen2).visibility == ScrollView.VISIBLE) {
            requireView().findViewById<ScrollView>(R.id.screen1).visibility = ScrollView.VISIBLE
            requireView().findViewById<ScrollView>(R.id.screen2).visibility = ScrollView.GONE
            requireView().findViewById<ScrollView>(R.id.screen3).visibility = ScrollView.GONE
            requireView().findViewById<ScrollView>(R.id.screen4).visibility = ScrollView.GONE
            // Clearing the fields means the password form opens empty next time. Error hints stay
            // set until savePasswordLogic resets them on its next run.
            requireView().findViewById<TextInputEditText>(R.id.oldPasswordE).text?.clear()
            requireView().findViewById<TextInputEditText>(R.id.newPasswordE).text?.clear()
            requireView().findViewById<TextInputEditText>(R.id.newPasswordConfirmE).text?.clear()
        } else if (requireView().findViewById<ScrollView>(R.id.screen3).visibility == ScrollView.VISIBLE) {
            requireView().findViewById<ScrollView>(R.id.screen1).visibility = ScrollView.VISIBLE
            requireView().findViewById<ScrollView>(R.id.screen2).visibility = ScrollView.GONE
            requireView().findViewById<ScrollView>(R.id.screen3).visibility = ScrollView.GONE
            requireView().findViewById<ScrollView>(R.id.screen4).visibility = ScrollView.GONE

            requireView().findViewById<TextInputEditText>(R.id.oldEmailE).text?.clear()
            requireView().findViewById<TextInputEditText>(R.id.newEmailE).text?.clear()
            requireView().findViewById<TextInputEditText>(R.id.newEmailConfirmE).text?.clear()
        }else if (requireView().findViewById<ScrollView>(R.id.screen4).visibility == ScrollView.VISIBLE) {
            requireView().findViewById<ScrollView>(R.id.screen1).visibility = ScrollView.VISIBLE
            requireView().findViewById<ScrollView>(R.id.screen2).visibility = ScrollView.GONE
            requireView().findViewById<ScrollView>(R.id.screen3).visibility = ScrollView.GONE
            requireView().findViewById<ScrollView>(R.id.screen4).visibility = ScrollView.GONE
            // Empties the shared text view, so a later open that waits on a fetch shows an empty
            // panel rather than the other document's text.
            requireView().findViewById<TextView>(R.id.screenText).text =""
        }else {
            return false
        }
        return true
    }

    private fun saveEmailLogic() {
        requireView().findViewById<TextInputLayout>(R.id.oldEmailT).error = null
        requireView().findViewById<TextInputLayout>(R.id.newEmailT).error = null
        requireView().findViewById<TextInputLayout>(R.id.newEmailConfirmT).error = null
        if (requireView().findViewById<TextInputEditText>(R.id.oldEmailE)
                .text.toString().isEmpty()
        ) {
            requireView().findViewById<TextInputLayout>(R.id.oldEmailT).error =
                "Old email required"

        } else if (!Utility.isValidEmail(requireView().findViewById<TextInputEditText>(R.id.oldEmailE).text.toString())) {
            requireView().findViewById<TextInputLayout>(R.id.oldEmailT).error =
                "Email Invalid"

        } else if (requireView().findViewById<TextInputEditText>(R.id.newEmailE)
                .text.toString().isEmpty()
        ) {
            requireView().findViewById<TextInputLayout>(R.id.newEmailT).error =
                "Hasto Required"

        } else if (!Utility.isValidEmail(requireView().findViewById<TextInputEditText>(R.id.newEmailE).text.toString())) {
            requireView().findViewById<TextInputLayout>(R.id.newEmailT).error =
                "Email Invalid"

        } else if (requireView().findViewById<TextInputEditText>(R.id.newEmailConfirmE)
                .text.toString().isEmpty()
        ) {
            requireView().findViewById<TextInputLayout>(R.id.newEmailConfirmT).error =
                "Hasto Required"

        } else if (!Utility.isValidEmail(requireView().findViewById<TextInputEditText>(R.id.newEmailConfirmE).text.toString())) {
            requireView().findViewById<TextInputEditText>(R.id.newEmailConfirmE).error =
                "Email Invalid"

        } else if (requireView().findViewById<TextInputEditText>(R.id.newEmailConfirmE)
                .text.toString() != requireView().findViewById<TextInputEditText>(R.id.newEmailE).text.toString()
        ) {
            requireView().findViewById<TextInputLayout>(R.id.newEmailConfirmT).error =
                "Mismatch"
            requireView().findViewById<TextInputLayout>(R.id.newEmailT).error =
                "Mismatch"
        } else {
            // The callback runs only after a request passes validation. It clears the stored login
            // flag and token, starts LoginScreen and finishes the host activity, so back cannot
            // return to it.
            updateEmailApi {
                AppController.prefManagerI.apply {
                    isLogin = false
                    accessToken = ""
                }
                startActivity(Intent(context, LoginScreen::class.java))
                (context as Activity).finish()
            }

        }
    }

    /**
     * Uses the same first-failure validation as the email form. Emptiness is checked before
     * length, so an empty field gets the required message. The length check counts characters:
     * "abc12" (5) fails and "abc123" (6) passes.
     */
    private fun savePasswordLogic() {
        requireView().findViewById<TextInputLayout>(R.id.oldPasswordT).error = null
        requireView().findViewById<TextInputLayout>(R.id.newPasswordT).error = null
        requireView().findViewById<TextInputLayout>(R.id.newPasswordConfirmT).error = null
        if (requireView().findViewById<TextInputEditText>(R.id.oldPasswordE)
                .text.toString().isEmpty()
        ) {
            requireView().findViewById<TextInputLayout>(R.id.oldPasswordT).error =
                "Obecne hasło Required"

        } else if (requireView().findViewById<TextInputEditText>(R.id.newPasswordE)
                .text.toString().isEmpty()
        ) {
            requireView().findViewById<TextInputLayout>(R.id.newPasswordT).error =
                "Hasto Required"

        } else if (requireView().findViewById<TextInputEditText>(R.id.newPasswordE)
                .text.toString().length < 6
        ) {
            requireView().findViewById<TextInputLayout>(R.id.newPasswordT).error =
                "Minimum length Required is 6"
        } else if (requireView().findViewById<TextInputEditText>(R.id.newPasswordConfirmE)
                .text.toString().isEmpty()
        ) {
            requireView().findViewById<TextInputLayout>(R.id.newPasswordConfirmT).error =
                "Hasto Required"

        } else if (requireView().findViewById<TextInputEditText>(R.id.newPasswordConfirmE)
                .text.toString().length < 6
        ) {
            // Both new fields pass the length check before they are compared, so a mismatch error
            // appears only once each has at least 6 characters.
            requireView().findViewById<TextInputLayout>(R.id.newPasswordConfirmT).error =
                "Minimum length Required is 6"
        } else if (requireView().findViewById<TextInputEditText>(R.id.newPasswordConfirmE)
                .text.toString() != requireView().findViewById<TextInputEditText>(R.id.newPasswordE).text.toString()
        ) {
            requireView().findViewById<TextInputLayout>(R.id.newPasswordConfirmT).error =
                "Mismatch"
            requireView().findViewById<TextInputLayout>(R.id.newPasswordT).error =
                "Mismatch"
        } else {
            // A successful change ends the session the same way as an email change: login flag
            // off, token emptied, LoginScreen started.
            updatePasswordApi {
                AppController.prefManagerI.apply {
                    isLogin = false
                    accessToken = ""
                }
                startActivity(Intent(context, LoginScreen::class.java))
                (context as Activity).finish()
            }

        }
    }

    /**
     * Calls Utility.showProgressD on the caller's thread, then hands the request, callback and
     * activity to updatePasswordRequest on the IO dispatcher. It is not a child of netWorkJob, so
     * pausing does not cancel it.
     */
    private fun updatePasswordApi(callBack: (ModelSavePassword) -> Unit) {
        // requireActivity() throws if the fragment is detached, so this must run while it is
        // attached; the activity is captured before the coroutine starts.
        val context = requireActivity()
        Utility.showProgressD(context)
        GlobalScope.launch(Dispatchers.IO) { updatePasswordRequest(this@MoreMenuFragment,callBack,context) }
    }

    private fun updateEmailApi(callBack: (ModelResetEmail) -> Unit) {
        val context = requireActivity()
        Utility.showProgressD(context)
        // Same pattern as updatePasswordApi, delegating to updateEmailRequest and likewise outside
        // netWorkJob.
        GlobalScope.launch(Dispatchers.IO) { updateEmailRequest(this@MoreMenuFragment,callBack,context) }
    }

    private fun getPrivacyData(callBack: (ModelPrivacy) -> Unit) {
        val context = requireActivity()
        Utility.hideProgressD(context)
        // Launched on the IO dispatcher under netWorkJob, so onPause cancels an unfinished fetch;
        // the callback is passed through to getPrivacyRequest unchanged.
        GlobalScope.launch(Dispatchers.IO+netWorkJob) {
            getPrivacyRequest(this@MoreMenuFragment, callBack, context)
        }
    }

    /**
     * Entry point for the host's back handling. On the menu it returns false without calling
     * backButtonLogic, so Home.triggerBackPress is not invoked from here. Otherwise it returns
     * backButtonLogic's result, which is true whenever a sub-panel was open.
     */
    fun isBackButtonConsumed(): Boolean {
        return if (requireView().findViewById<ScrollView>(R.id.screen1).visibility == ScrollView.VISIBLE) {
            false
        }else{
            backButtonLogic()
        }
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Stored for the Home casts above. onAttach runs before onCreateView, so the click
        // handlers always see it set.
        contextt = context
    }

}
