/*
 * Shows the premium subscription screen and sells the plan through a Przelewy24 direct transfer.
 * The screen has three scrolling panels, the server's description and price, the renewal date and
 * a cancel control. inits wires up the view once it exists and starts two background requests,
 * whose callbacks fill in the text and store the cancel flag in AppController.prefManagerI.
 * netWorkJob is the parent job for most of these coroutines: onPause cancels it and onResume
 * replaces it. A purchase goes from the acceptance checkbox through getPaymentBuilder, which turns
 * subscriptionDetails into transaction parameters, to TransferActivity, whose result comes back in
 * onActivityResult and switches the panel.
 */
package org.tensorflow.lite.examples.detection.fragments.subscription

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.tensorflow.lite.examples.detection.AppController
import org.tensorflow.lite.examples.detection.R
import org.tensorflow.lite.examples.detection.activities.Home
import org.tensorflow.lite.examples.detection.fragments.NotificationFragment
import org.tensorflow.lite.examples.detection.fragments.news.NewsViewModel
import org.tensorflow.lite.examples.detection.rest.models.cancelSubscription.ModelCancelSubscription
import org.tensorflow.lite.examples.detection.rest.models.subscriptionDetails.ModelSubscriptionDetails
import org.tensorflow.lite.examples.detection.rest.models.subscriptionStatus.ModelSubscriptionStatus
import org.tensorflow.lite.examples.detection.utils.Utility

import pl.przelewy24.p24lib.transfer.TransferActivity
import pl.przelewy24.p24lib.transfer.direct.TransactionParams
import pl.przelewy24.p24lib.transfer.direct.TrnDirectParams

class SubscriptionFragment : Fragment() {

    /**
     * Created in onCreateView from this fragment's own ViewModelProvider; nothing else in this
     * class reads it.
     */
    private lateinit var moreMenuViewModel: NewsViewModel
    /**
     * Host context stored by onAttach; navigation casts it to Home.
     */
    var contextt: Context? = null

    /**
     * Parent job for the coroutines of onResume, getPremiumDetails and cancelSubscription, so
     * cancelling it in onPause stops all three; getPremiumStatus is launched without it.
     */
    var netWorkJob: Job = Job()
    /**
     * Read by getPaymentBuilder; only the first element of its data list is ever used.
     */
    var subscriptionDetails: ModelSubscriptionDetails? = null
    /**
     * Last builder made by getPaymentBuilder, kept so that a later call without price or merchant
     * returns this earlier builder instead of null.
     */
    private var testPaymentBuilder: TransactionParams.Builder? = null


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Requires the fragment to be attached; the layout is inflated without attaching it to the
        // container, as Fragment.onCreateView expects.
        moreMenuViewModel = ViewModelProvider(this).get(NewsViewModel::class.java)
        return inflater.inflate(R.layout.fragment_subscription, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs after inflation because inits calls requireView, which throws before a view exists.
        inits()
    }

    override fun onResume() {
        super.onResume()
        // onPause cancels the job, so a fresh one is needed after returning
        if (netWorkJob.isCancelled) {
            netWorkJob = Job()
        }
        // Runs on the main thread as a child of netWorkJob, so the next onPause cancels it.
        GlobalScope.launch(Dispatchers.Main + netWorkJob) {
            onResumeTask(this@SubscriptionFragment)
        }
    }

    override fun onPause() {
        super.onPause()
        netWorkJob.cancel()
    }

    private fun inits() {
        // Panel 1 is the default; panel 3 replaces it when prefManagerI already marks the user
        // premium, and panel 2 is only shown after a successful transfer in onTransferResult.
        requireView().findViewById<ScrollView>(R.id.screen1).visibility = View.VISIBLE
        requireView().findViewById<ScrollView>(R.id.screen2).visibility = View.GONE
        requireView().findViewById<ScrollView>(R.id.screen3).visibility = View.GONE


        if (AppController.prefManagerI.isPremium) {
            requireView().findViewById<ScrollView>(R.id.screen1).visibility = View.GONE
            requireView().findViewById<ScrollView>(R.id.screen2).visibility = View.GONE
            requireView().findViewById<ScrollView>(R.id.screen3).visibility = View.VISIBLE
        }
        Log.i("test", "cancelled  " + AppController.prefManagerI.isSubscriptionCanceled)
        // Sets the first state from the stored flag so the screen is right before the status
        // request below refreshes that flag.
        if (AppController.prefManagerI.isSubscriptionCanceled) {
            requireView().findViewById<TextView>(R.id.subscriptionCancel).visibility =
                View.VISIBLE
            requireView().findViewById<TextView>(R.id.subscriptionCancelSubText).visibility =
                View.VISIBLE
            requireView().findViewById<Button>(R.id.cancelSubscription).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.subscriptionCancel).visibility =
                View.GONE
            requireView().findViewById<TextView>(R.id.subscriptionCancelSubText).visibility =
                View.GONE
            requireView().findViewById<Button>(R.id.cancelSubscription).visibility = View.VISIBLE
        }

        requireView().findViewById<ImageView>(R.id.backButton).setOnClickListener {
            backButtonLogic()
        }
        requireView().findViewById<ImageView>(R.id.loadNotifications).setOnClickListener {
            loadNotificationsLogic()
        }

        // The buy button and the extend button lead to the same checkbox-gated payment flow.
        requireView().findViewById<Button>(R.id.toSettingsScreen).setOnClickListener {
            toSettingsScreenLogic()
        }
        requireView().findViewById<Button>(R.id.extendSubscription).setOnClickListener {
            toSettingsScreenLogic()
        }

        // The callback falls back to the stored prefManagerI.subscriptionDetail when the server
        // sends no first element or no description; on API 24 and newer it uses the compact HTML
        // mode, and below that the older single-argument overload.
        getPremiumDetails {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                requireView().findViewById<TextView>(R.id.subscriptionText).text = Html.fromHtml(
                    it.data?.getOrNull(0)?.subscriptionDescription
                        ?: AppController.prefManagerI.subscriptionDetail, Html.FROM_HTML_MODE_COMPACT
                )
            } else {

                requireView().findViewById<TextView>(R.id.subscriptionText).text = Html.fromHtml(
                    it.data?.getOrNull(0)?.subscriptionDescription
                        ?: AppController.prefManagerI.subscriptionDetail
                )
            }
            // With price 49, currency PLN and 30 days, the label reads "Kup subskrypcję -
            // 49PLN/30"; an empty or missing data list leaves just "Kup subskrypcję".
            requireView().findViewById<Button>(R.id.toSettingsScreen).text =
                "Kup subskrypcję" + if ((it.data?.size ?: 0) > 0) {
                    " - " + it.data?.getOrNull(0)?.price + it.data?.getOrNull(0)?.currency +
                            "/" + it.data?.getOrNull(0)?.subscriptionDays
                } else {
                    ""
                }

        }

        requireView().findViewById<Button>(R.id.cancelSubscription).setOnClickListener {
            cancelSubscriptionLogic()
        }
        // The server sends the cancel flag as a number, and only the value 1 counts as cancelled;
        // null or any other value stores false.
        getPremiumStatus() {
            AppController.prefManagerI.isSubscriptionCanceled =
                (it.data?.isSubscriptionCanceled ?: 0) == 1

            if (AppController.prefManagerI.isSubscriptionCanceled) {
                // Both branches work out the renewal date the same way: the payment date is
                // parsed, Calendar.add moves it one month forward (so a payment on the 31st before
                // a 30-day month lands on the 30th), and the result is shown as day, short month
                // name and year in the default locale. A missing or malformed paymentDate throws,
                // and the error is shown in a toast.
                val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                try {


                    val calendar = Calendar.getInstance()
                    calendar.time =
                        simpleDateFormat.parse(
                            it.data?.paymentDate
                        )
                    calendar.add(Calendar.MONTH, 1)

                    val validDateFormat = SimpleDateFormat("dd-MMM-yyyy")
                    requireView().findViewById<TextView>(R.id.validDateSubscription).text =
                        validDateFormat.format(calendar.time)

                    // Only the cancelled branch shows the cancel notice again; the other branch
                    // leaves its visibility as inits set it.
                    requireView().findViewById<TextView>(R.id.subscriptionCancel).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.subscriptionCancelSubText).visibility =
                        View.VISIBLE
                } catch (e: Exception) {
                    Toast.makeText(requireContext(), "ee $e", Toast.LENGTH_SHORT).show()
                }
            } else {
                val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                try {


                    val calendar = Calendar.getInstance()
                    calendar.time =
                        simpleDateFormat.parse(
                            it.data?.paymentDate
                        )
                    calendar.add(Calendar.MONTH, 1)

                    val validDateFormat = SimpleDateFormat("dd-MMM-yyyy")
                    requireView().findViewById<TextView>(R.id.validDateSubscription).text =
                        validDateFormat.format(calendar.time)

                } catch (e: Exception) {
                    Toast.makeText(requireContext(), "ee $e", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * The context is taken on the main thread before the launch, because requireContext throws
     * once the fragment is detached; the request runs on the IO dispatcher.
     */
    fun getPremiumStatus(callBack: (ModelSubscriptionStatus) -> Unit) {
        val context = requireContext()
        Utility.hideProgressD(context)
        GlobalScope.launch(Dispatchers.IO) {
            getPremiumStatusTask(this@SubscriptionFragment, callBack, context)
        }
    }

    private fun cancelSubscriptionLogic() {
        // After a cancel reply the local flag becomes true, the notice is shown, the cancel button
        // is hidden, and the server's message, or an empty string, appears in a snackbar on the
        // activity's content view.
        cancelSubscription {
            AppController.prefManagerI.isSubscriptionCanceled = true
            if (AppController.prefManagerI.isSubscriptionCanceled) {

                requireView().findViewById<TextView>(R.id.subscriptionCancel).visibility =
                    View.VISIBLE
                requireView().findViewById<TextView>(R.id.subscriptionCancelSubText).visibility =
                    View.VISIBLE
            }
            requireView().findViewById<Button>(R.id.cancelSubscription).visibility = View.GONE
            Utility.showSnackBar(
                it.meta?.message ?: "",
                requireActivity().findViewById(android.R.id.content),
                requireContext()
            )
        }
    }

    /**
     * Passed to setSandbox for every transfer and used by getTestCrc to pick a CRC constant.
     */
    var switchSandbox = true

    private fun getPremiumDetails(callBack: (ModelSubscriptionDetails) -> Unit) {
        val context = requireContext()
        Utility.hideProgressD(context)
        // Same pattern as getPremiumStatus, but tied to netWorkJob, so pausing cancels a request
        // that is still running.
        GlobalScope.launch(Dispatchers.IO + netWorkJob) {
            getPremiumDetailsTask(this@SubscriptionFragment, callBack, context)
        }
    }

    fun cancelSubscription(callBack: (ModelCancelSubscription) -> Unit) {
        val context = requireContext()
        Utility.hideProgressD(context)
        GlobalScope.launch(Dispatchers.IO + netWorkJob) {
            cancelSubscriptionTask(this@SubscriptionFragment, callBack, context)
        }
    }


    private fun toSettingsScreenLogic() {
        // Payment only starts once the terms checkbox is ticked; otherwise the checkbox gets an
        // error marker.
        if (!requireView().findViewById<CheckBox>(R.id.acceptCheck).isChecked) {
            requireView().findViewById<CheckBox>(R.id.acceptCheck).error = "*"
        } else {
            startTransferTrnDirect()
        }
    }

    private fun startTransferTrnDirect() {
        // Each getTestPayment call builds new parameters with a new session ID, so the amount
        // logged here comes from a different build than the one sent below.
        Log.i("test", "testPayment.amount  " + getTestPayment()?.amount)

        // Before the price details have come there is no transaction, and nothing is started.
        val params = TrnDirectParams
            .create(getTestPayment() ?: return)
            .setSandbox(switchSandbox)
        val intent = TransferActivity.getIntentForTrnDirect(requireContext(), params)
        // The result comes back through onActivityResult under TRANSFER_REQUEST_CODE.
        startActivityForResult(intent, TRANSFER_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only transfer results are handled; any other request code is ignored.
        when (requestCode) {
            TRANSFER_REQUEST_CODE -> onTransferResult(resultCode, data)
        }
    }


    /**
     * RESULT_OK with a successful parse marks the user premium and shows panel 2. RESULT_OK with a
     * failed parse changes nothing and shows nothing. Any other result code shows "Transfer
     * canceled".
     */
    private fun onTransferResult(resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            val parseResult = TransferActivity.parseResult(data)

            if (parseResult.isSuccess) {
                AppController.prefManagerI.isPremium = true
                Toast.makeText(requireContext(), "Transaction Success", Toast.LENGTH_SHORT).show()
                requireView().findViewById<ScrollView>(R.id.screen1).visibility = View.GONE
                requireView().findViewById<ScrollView>(R.id.screen2).visibility = View.VISIBLE
                requireView().findViewById<ScrollView>(R.id.screen3).visibility = View.GONE
            }
        } else {
            Toast.makeText(requireContext(), "Transfer canceled", Toast.LENGTH_SHORT).show()
        }
    }

    private fun getTestPayment(): TransactionParams? {
        return getPaymentBuilder()?.build()
    }

    /**
     * Needs both price and merchant; when either is missing, no new builder is made and the last
     * stored one, or null, is returned. The amount is sent in hundredths of the price unit, so a
     * price of 49 becomes 4900. The email, client and address fields all carry the stored user
     * email, and the status URL ends with the user ID so the callback can name the account.
     */
    fun getPaymentBuilder(): TransactionParams.Builder? {
        val currency = subscriptionDetails?.data?.getOrNull(0)?.currency
        val price = subscriptionDetails?.data?.getOrNull(0)?.price
        val crc = subscriptionDetails?.data?.getOrNull(0)?.crc
        val description = subscriptionDetails?.data?.getOrNull(0)?.description
        val country = subscriptionDetails?.data?.getOrNull(0)?.country
        val merchant = subscriptionDetails?.data?.getOrNull(0)?.merchant?.toIntOrNull()
        Log.i("test", "merchant : $merchant")
        if (price != null && merchant != null) {
            testPaymentBuilder = TransactionParams.Builder()
                .merchantId(merchant)
                .crc(crc)
                .sessionId(generateSessionId())
                .amount(price * 100)
                .currency(currency)
                .description(description)
                .transferLabel(description)
                .email(AppController.prefManagerI.userEmail)
                .country(country)
                .client(AppController.prefManagerI.userEmail)
                .address(AppController.prefManagerI.userEmail)
                .language("pl")
                .channel(2)
                .urlStatus("http://panel.example/api/checkStatus?id=" + AppController.prefManagerI.userId)
        }
        return testPaymentBuilder
    }

    /**
     * Returns the receiver itself, typed as a nullable Int.
     */
    fun Int.toIntOrNull(): Int? {
        return try {
            this
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A new random UUID on every call, so every built transaction has its own session ID.
     */
    private fun generateSessionId(): String {
        return UUID.randomUUID().toString()
    }

    fun getTestCrc(): String {
        // Follows switchSandbox, the same flag that getPaymentBuilder's caller passes to
        // setSandbox.
        return if (switchSandbox) {
            TEST_CRC_SANDBOX
        } else {
            TEST_CRC_SECURE
        }
    }

    companion object {
        private const val CARD_REGISTER_REQUEST_CODE = 26
        private const val GOOGLE_PAY_REQUEST_CODE = 29
        private const val TEST_CRC_SANDBOX = "YOUR_SANDBOX_CRC"
        private const val TEST_CRC_SECURE = "YOUR_SECURE_CRC"
        private const val TEST_MERCHANT_ID = 0
        /**
         * Matched in onActivityResult to route the payment result.
         */
        private const val TRANSFER_REQUEST_CODE = 28

        fun newInstance(): SubscriptionFragment {
            // Arguments are set to an empty Bundle; nothing in this class reads them.
            val args = Bundle()
            val fragment = SubscriptionFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private fun loadNotificationsLogic() {
        // Casting contextt to Home throws when the host is not Home or onAttach has not run yet.
        // Any NotificationFragment already under the tag is removed in its own transaction. A new
        // one is then added over R.id.container and put on the back stack under the same tag, so
        // there is only one such fragment in the container.
        Home.currentFragment = Home.Companion.CurrentFragment.NotificationFragment
        val fm: FragmentManager = (contextt as Home).supportFragmentManager
        val transaction = fm.beginTransaction()
        val notificationFragment =
            fm.findFragmentByTag("NotificationFragment")
        if (notificationFragment != null) {
            (contextt as Home).supportFragmentManager.beginTransaction().remove(notificationFragment).commit()
        }
        transaction.addToBackStack("NotificationFragment")
        transaction.add(
            R.id.container,
            NotificationFragment.newInstance(
                NotificationFragment.Companion.PreviousFragment.MoreMenuFragment,
                NotificationRefreshListener(this)
            ), "NotificationFragment"
        ).commit()
    }


    /**
     * Every visible panel leads to the host's triggerBackPress when the host is Home. The result
     * is always false.
     */
    private fun backButtonLogic(): Boolean {
        if (requireView().findViewById<ScrollView>(R.id.screen1).visibility == View.VISIBLE) {
            if (contextt is Home) {
                (contextt as Home).triggerBackPress()
            }
        } else if (requireView().findViewById<ScrollView>(R.id.screen2).visibility == View.VISIBLE) {
            if (contextt is Home) {
                (contextt as Home).triggerBackPress()
            }
        } else if (requireView().findViewById<ScrollView>(R.id.screen3).visibility == View.VISIBLE) {
            if (contextt is Home) {
                (contextt as Home).triggerBackPress()
            }
        }
        return false
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Stored here so that loadNotificationsLogic and backButtonLogic can reach the Home host.
        contextt = context
    }

    /**
     * Always false.
     */
    fun isBackButtonConsumed(): Boolean {
        return false
    }
}
