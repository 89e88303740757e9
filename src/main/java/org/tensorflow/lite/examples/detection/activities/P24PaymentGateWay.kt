/*
 * Shows a card payment form and, once its fields pass basic checks, starts a payment request in
 * the background. onCreate loads the layout and hides the action bar, and inits wires the buttons
 * and fills the month and year spinners. Position 0 of each spinner is a placeholder, and
 * doPaymentLogic reads a selection at that position as "not chosen". When the pay button is
 * clicked, doPaymentLogic validates the fields and then calls paymentApi, whose callback shows the
 * response message in a snackbar. getPremiumStatus follows the same background pattern for a
 * status request.
 */
package org.tensorflow.lite.examples.detection.activities

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSpinner

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.tensorflow.lite.examples.detection.R
import org.tensorflow.lite.examples.detection.rest.models.subscription.ModelSubscription
import org.tensorflow.lite.examples.detection.rest.models.subscriptionStatus.ModelSubscriptionStatus
import org.tensorflow.lite.examples.detection.utils.Utility

class P24PaymentGateWay : AppCompatActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_p24_payment_gate_way)
    supportActionBar?.hide()
    inits()
  }

  /**
   * Wires the back and pay buttons and fills both spinners; onCreate calls it after
   * setContentView, so the views it looks up exist.
   */
  private fun inits() {
    findViewById<ImageView>(R.id.backButton).setOnClickListener {
      super.onBackPressed()
    }
    findViewById<Button>(R.id.doPayment).setOnClickListener {
      doPaymentLogic()
    }

    val monthSpinner = findViewById<AppCompatSpinner>(R.id.monthSpinner)
    // First entry is the placeholder shown before a month is chosen
    val months = arrayOf("MM", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12")
    val adapter = ArrayAdapter(this, R.layout.item_year_spinner, months)
    monthSpinner.adapter = adapter

    yearSpinnerLogic()
  }

  private fun yearSpinnerLogic() {
    val yearList: MutableList<String> = ArrayList()
    // Placeholder entry, followed by the current year and the next ten
    yearList.add("RR")

    // The "yyyy" pattern keeps only the year. The loop runs for i from 0 to 10 and adds a year
    // each pass, so for a current year Y the list is "RR", Y, …, Y+10: 12 entries, with the
    // placeholder at position 0.
    val dateFormat = SimpleDateFormat("yyyy")
    val date = Date()
    val calendar = Calendar.getInstance()
    calendar.time = date
    for (i in 0..10) {
      val year = dateFormat.format(calendar.time)
      yearList.add(year)
      calendar.add(Calendar.YEAR, 1)
    }

    val adapter = ArrayAdapter(this, R.layout.item_year_spinner, yearList)
    findViewById<AppCompatSpinner>(R.id.yearSpinner).adapter = adapter

    findViewById<AppCompatSpinner>(R.id.yearSpinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
      override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
      }

      override fun onNothingSelected(parent: AdapterView<*>?) {
      }
    }
  }

  /**
   * Clears every error first, so a field that is now filled does not keep an old message. The
   * checks then run in a fixed order and return at the first failure, so only one error shows at a
   * time.
   */
  private fun doPaymentLogic() {
    findViewById<TextInputLayout>(R.id.cardNumberText).error = null
    findViewById<TextInputLayout>(R.id.nameText).error = null
    findViewById<TextInputLayout>(R.id.cvvText).error = null
    findViewById<TextView>(R.id.monthSpinnerError).error = null
    findViewById<TextView>(R.id.yearSpinnerError).error = null

    val cardNumber = findViewById<TextInputEditText>(R.id.cardNumberEdit)
    // Only emptiness is checked, so any non-empty text passes, even a single character.
    val cardNumberLength = cardNumber.text.toString().length
    if (cardNumberLength == 0) {
      findViewById<TextInputLayout>(R.id.cardNumberText).error = "Numer karty nie może być pusty"
      return
    }

    // Position 0 is the "MM" placeholder.
    if (findViewById<AppCompatSpinner>(R.id.monthSpinner).selectedItemPosition == 0) {
      findViewById<TextView>(R.id.monthSpinnerError).error = "Wybierz miesiąc"
      return
    }

    if (findViewById<AppCompatSpinner>(R.id.yearSpinner).selectedItemPosition == 0) {
      findViewById<TextView>(R.id.yearSpinnerError).error = "Wybierz rok"
      return
    }

    val name = findViewById<TextInputEditText>(R.id.nameEdit)
    val nameLength = name.text.toString().length
    if (nameLength == 0) {
      findViewById<TextInputLayout>(R.id.nameText).error = "Nazwa nie może być pusta"
      return
    }

    val cvv = findViewById<TextInputEditText>(R.id.cvvEdit)
    val cvvLength = cvv.text.toString().length
    if (cvvLength == 0) {
      findViewById<TextInputLayout>(R.id.cvvText).error = "Cvv nie może być puste"
      return
    }

    // The snackbar shows only when both meta and its message are non-null; otherwise nothing is
    // shown.
    paymentApi {
      it.meta?.message?.let { message ->
        Utility.showSnackBar(message, findViewById(android.R.id.content), this)
      }
    }
  }

  /**
   * Calls hideProgressD and then showProgressD on the main thread, then runs paymentApiRequest on
   * the IO dispatcher, passing this activity and the callback.
   */
  private fun paymentApi(callBack: (model: ModelSubscription)-> Unit) {
    Utility.hideProgressD(this)
    Utility.showProgressD(this)
    GlobalScope.launch(Dispatchers.IO) {
      paymentApiRequest(this@P24PaymentGateWay, callBack)
    }
  }

  /**
   * Same pattern as paymentApi, but it only calls hideProgressD and never shows a progress dialog.
   * It is public, and paymentApiRequest takes its arguments in the opposite order.
   */
  fun getPremiumStatus(callBack: (model: ModelSubscriptionStatus) -> Unit) {
    Utility.hideProgressD(this)
    GlobalScope.launch(Dispatchers.IO) {
      getPremiumStatusRequest(callBack, this@P24PaymentGateWay)
    }
  }
}
