/*
 * Tests P24PaymentGateWay's card form. The first test checks the month and year spinner contents.
 * It then submits repeatedly, each time expecting exactly one field error and then filling that
 * field, which pins down the order of validation. After the server rejects the first card number,
 * a valid one registers an order, and the stored fields are compared. The second test passes
 * PaymentApiResponseBlock a successful HTTP reply whose meta errCode is 402 and expects the
 * server's message, with the callback never running. snackbars walks the view tree to collect
 * snackbar texts.
 */
package org.tensorflow.lite.examples.detection.activities

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import com.google.android.material.textfield.TextInputLayout
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.tensorflow.lite.examples.detection.HomeScreens
import org.tensorflow.lite.examples.detection.R
import org.tensorflow.lite.examples.detection.StubApiRule
import org.tensorflow.lite.examples.detection.waitUntil
import retrofit2.Response
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class P24PaymentGateWayTest {

    @get:Rule
    val api = StubApiRule()

    @Test
    fun eachMissingFieldShowsItsErrorAndAFilledFormRegistersThePayment() {
        HomeScreens.logIn()
        val form = Robolectric.buildActivity(P24PaymentGateWay::class.java).setup().get()
        val month = form.findViewById<AppCompatSpinner>(R.id.monthSpinner)
        val year = form.findViewById<AppCompatSpinner>(R.id.yearSpinner)
        val thisYear = Calendar.getInstance().get(Calendar.YEAR)
        // The month spinner holds "MM" then "01" to "12", 13 entries. The year spinner holds "RR"
        // then the current year and the ten after it, 12 entries.
        assertEquals(listOf("MM") + (1..12).map { "%02d".format(it) }, (0 until month.count).map { month.getItemAtPosition(it) })
        assertEquals(listOf("RR") + (thisYear..thisYear + 10).map { "$it" }, (0 until year.count).map { year.getItemAtPosition(it) })

        // Collects errors from the three text layouts and the two spinner error views;
        // singleOrNull gives null unless exactly one is set, so several errors at once fail the
        // comparison.
        fun error(): String? = (listOf(R.id.cardNumberText, R.id.nameText, R.id.cvvText)
            .mapNotNull { form.findViewById<TextInputLayout>(it).error } +
            listOf(R.id.monthSpinnerError, R.id.yearSpinnerError).mapNotNull { form.findViewById<TextView>(it).error })
            .singleOrNull()?.toString()
        fun pay() = form.findViewById<TextView>(R.id.doPayment).performClick()
        // Each pair is the error expected before its fill, then the fill that clears it. Month
        // position 12 is "12", and year position 2 is the year after the current one, which gives
        // the expected date of the order.
        val steps = listOf<Pair<String, () -> Unit>>(
            "Numer karty nie może być pusty" to { form.findViewById<EditText>(R.id.cardNumberEdit).setText("4111111111111112") },
            "Wybierz miesiąc" to { month.setSelection(12) },
            "Wybierz rok" to { year.setSelection(2) },
            "Nazwa nie może być pusta" to { form.findViewById<EditText>(R.id.nameEdit).setText("Jan Kowalski") },
            "Cvv nie może być puste" to { form.findViewById<EditText>(R.id.cvvEdit).setText("123") }
        )
        for ((expected, fillIt) in steps) {
            pay()
            assertEquals(expected, error())
            fillIt()
        }
        // No order reaches the server while any field is missing.
        assertEquals(0, api.server.orders().size)

        // The server refuses this card number with its own message, shown in a snackbar.
        pay()
        waitUntil { "The card_no is not a valid card number." in snackbars(form.window.decorView) }
        form.findViewById<EditText>(R.id.cardNumberEdit).setText("4111111111111111")
        pay()
        waitUntil { snackbars(form.window.decorView).any { it.startsWith("Payment registered as order 1.") } }
        // The order keeps only the last four card digits. Its date is month 12 over the last two
        // digits of next year; % 100 does not pad, so a year ending in 05 would give "12/5".
        val order = api.server.orders().single()
        assertEquals(listOf("**** 1111", "12/${(thisYear + 1) % 100}", "Jan Kowalski"),
            listOf(order["card_no"], order["date"], order["name"]))
    }

    @Test
    fun aSuccessfulReplyWithAnotherErrCodeShowsTheServersMessage() {
        val form = Robolectric.buildActivity(P24PaymentGateWay::class.java).setup().get()
        val reply = ResponseBody.create(MediaType.get("application/json"),
            """{"meta": {"errCode": 402, "message": "Card declined."}}""")
        var registered = false
        // Builds the block with the form, a callback that records being called and a successful
        // reply, then invokes it at once.
        PaymentApiResponseBlock(form, { registered = true }, Response.success(reply))()
        waitUntil { "Card declined." in snackbars(form.window.decorView) }
        assertFalse(registered)
    }

    /**
     * Recurses through every child and keeps the text of each view with Material's snackbar_text
     * id.
     */
    private fun snackbars(view: View): List<String> = when {
        view.id == com.google.android.material.R.id.snackbar_text -> listOf((view as TextView).text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { snackbars(view.getChildAt(it)) }
        else -> emptyList()
    }
}
