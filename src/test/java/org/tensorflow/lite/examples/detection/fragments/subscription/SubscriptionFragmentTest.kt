package org.tensorflow.lite.examples.detection.fragments.subscription

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.After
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
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.tensorflow.lite.examples.detection.AppController
import org.tensorflow.lite.examples.detection.HomeScreens
import org.tensorflow.lite.examples.detection.R
import org.tensorflow.lite.examples.detection.StubApiRule
import org.tensorflow.lite.examples.detection.activities.Home
import org.tensorflow.lite.examples.detection.waitUntil
import pl.przelewy24.p24lib.transfer.TransferActivity
import java.text.SimpleDateFormat
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class SubscriptionFragmentTest {

    @get:Rule
    val api = StubApiRule()

    private lateinit var home: Home
    private lateinit var screen: SubscriptionFragment

    /**
     * The stub's answerPaid is static, so a test that sets it to paid would otherwise make the
     * next test's transfer succeed too.
     */
    @After
    fun answerUnpaidAgain() = TransferActivity.setAnswerPaidForTests(false)

    /** A logged-in user on Home, once Home's own status load has run, taps More, then "subscription". */
    private fun openSubscription() {
        // Set to true first so that the wait below ends only after Home's own status load has
        // written false.
        AppController.prefManagerI.isPremium = true
        home = HomeScreens.startHome()
        waitUntil { !AppController.prefManagerI.isPremium }
        home.findViewById<View>(R.id.navigationMoreMenu).performClick()
        // Runs the posted fragment transaction, so MoreMenuFragment exists before it is looked up
        // by tag.
        ShadowLooper.idleMainLooper()
        reopenSubscription()
    }

    private fun reopenSubscription() {
        home.supportFragmentManager.findFragmentByTag("MoreMenuFragment")!!.requireView()
            .findViewById<View>(R.id.openSubscriptionScreen).performClick()
        ShadowLooper.idleMainLooper()
        screen = home.supportFragmentManager.findFragmentByTag("SubscriptionFragment") as SubscriptionFragment
        // The buy button shows the price only once it has loaded, and every test waits for that
        // before tapping anything.
        waitUntil { text(R.id.toSettingsScreen) == "Kup subskrypcję - 19PLN/30 dni" }
    }

    private fun view(id: Int): View = screen.requireView().findViewById(id)
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    /**
     * Lists every visible panel, so a one-item list also proves that the other two are hidden.
     */
    private fun shownScreen() = listOf(R.id.screen1, R.id.screen2, R.id.screen3).filter { view(it).visibility == View.VISIBLE }
    /**
     * getDeclaredField searches only the object's own class, so a field declared in a superclass
     * is not found and this throws NoSuchFieldException.
     */
    private fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    /** Taps "buy" with the terms ticked and lets the Przelewy24 screen answer; its transaction. */
    private fun buy(): Any {
        (view(R.id.acceptCheck) as CheckBox).isChecked = true
        view(R.id.toSettingsScreen).performClick()
        // The fragment's tap starts the transfer for a result, and this takes that pending request
        // from Home's shadow.
        val request = shadowOf(home).nextStartedActivityForResult.intent
        assertEquals(TransferActivity::class.java.name, request.component!!.className)
        // setup() runs the stub's onCreate, which sets its result and finishes at once without
        // showing anything.
        val transfer = Robolectric.buildActivity(TransferActivity::class.java, request).setup().get()
        shadowOf(home).receiveResult(request, shadowOf(transfer).resultCode, shadowOf(transfer).resultIntent)
        ShadowLooper.idleMainLooper()
        // single() requires the request to carry exactly one extra, the transfer parameters, and
        // throws if there are none or several.
        val params = request.extras!!.keySet().map { request.extras!!.get(it) }.single()!!
        return params.field("transactionParams")!!
    }

    @Test
    fun showsThePriceAndAnUnpaidTransferLeavesTheUserNotPremium() {
        HomeScreens.logIn()
        openSubscription()
        assertTrue(text(R.id.subscriptionText).startsWith("Premium daje dostęp do materiałów Premium w wiadomościach."))
        assertEquals(listOf(R.id.screen1), shownScreen())

        view(R.id.toSettingsScreen).performClick()
        // While the terms box is unticked, the tap only flags the checkbox and starts no activity.
        assertEquals("*", (view(R.id.acceptCheck) as CheckBox).error?.toString())
        assertNull(shadowOf(home).nextStartedActivity)

        // Without the price details (not come yet) there is no transaction to hand to Przelewy24.
        val details = screen.subscriptionDetails
        screen.subscriptionDetails = null
        (view(R.id.acceptCheck) as CheckBox).isChecked = true
        view(R.id.toSettingsScreen).performClick()
        assertNull(shadowOf(home).nextStartedActivity)
        // Restored so that the purchase below has its price details again.
        screen.subscriptionDetails = details

        val transaction = buy()
        // 1900 is the 19 PLN price in grosze, the smallest unit of the currency.
        assertEquals(listOf(1900, "PLN", 100000, "0000000000000000"),
            listOf("amount", "currency", "merchantId", "crc").map { transaction.field(it) })
        // By default the stub answers RESULT_CANCELED, so the user stays non-premium on the first
        // panel.
        assertEquals("Transfer canceled", ShadowToast.getTextOfLatestToast())
        assertFalse(AppController.prefManagerI.isPremium)
        assertEquals(listOf(R.id.screen1), shownScreen())
    }

    @Test
    fun paidUserSeesPremiumThenTheValidUntilDateAndCanCancel() {
        val token = HomeScreens.logIn()
        val userId = AppController.prefManagerI.userId.toString()
        val paymentDate = runBlocking {
            val api = AppController.apiInterface!!
            // This gives a two-digit year one after the current one for the card expiry: in 2025,
            // 25 + 1 gives "12/26".
            val nextYear = Calendar.getInstance().get(Calendar.YEAR) % 100 + 1
            api.doSubscription(token, userId, "4111111111111111", "12/$nextYear", "Jan Kowalski", "123")
            val status = api.getPremiumStatus(token, userId).body()!!.string()
            JsonParser.parseString(status).asJsonObject.getAsJsonObject("data").get("payment_date").asString
        }
        // The period ends one month after the payment date. Calendar clamps the day to the month's
        // end, so 2024-01-31 gives 29-Feb-2024. The month abbreviation follows the default locale.
        val validUntil = Calendar.getInstance().apply {
            time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(paymentDate)!!
            add(Calendar.MONTH, 1)
        }.let { SimpleDateFormat("dd-MMM-yyyy").format(it.time) }
        openSubscription()

        // Makes the stub answer RESULT_OK with a successful result, so buy() reports a paid
        // transfer.
        TransferActivity.setAnswerPaidForTests(true)
        buy()
        assertEquals("Transaction Success", ShadowToast.getTextOfLatestToast())
        assertTrue(AppController.prefManagerI.isPremium)
        assertEquals(listOf(R.id.screen2), shownScreen())

        // Leaves the screen and opens it again, so the screen reads the premium status afresh.
        view(R.id.backButton).performClick()
        ShadowLooper.idleMainLooper()
        reopenSubscription()
        assertEquals(listOf(R.id.screen3), shownScreen())
        waitUntil { text(R.id.validDateSubscription) == validUntil }
        // Before cancelling, the cancelled notice is hidden.
        assertEquals(View.GONE, view(R.id.subscriptionCancel).visibility)

        view(R.id.cancelSubscription).performClick()
        // Cancelling completes asynchronously, so this waits until the button hides before
        // checking the notices and the snackbar.
        waitUntil { view(R.id.cancelSubscription).visibility == View.GONE }
        assertEquals(View.VISIBLE, view(R.id.subscriptionCancel).visibility)
        assertEquals(View.VISIBLE, view(R.id.subscriptionCancelSubText).visibility)
        waitUntil { "Subscription cancelled. It will not be renewed." in HomeScreens.snackbars(home) }
        assertTrue(AppController.prefManagerI.isSubscriptionCanceled)
    }
}
