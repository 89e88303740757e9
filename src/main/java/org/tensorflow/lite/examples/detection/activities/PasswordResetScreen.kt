/*
 * Runs a three-step password reset inside one activity, where screen1, screen2 and screen3 are
 * layouts toggled by visibility. resetPinLogic checks the email and calls forgotPasswordApi, whose
 * success callback stores codePin and apiToken and reveals screen2. validatePinLogic compares the
 * typed OTP with codePin locally and reveals screen3. updatePasswordLogic checks the password
 * fields and calls updatePasswordApi, which sends apiToken and, on success, opens LoginScreen and
 * finishes. Both API methods show a progress dialog, call the server on the IO dispatcher, handle
 * the response on the main thread and hide the dialog in a finally block.
 */
package org.tensorflow.lite.examples.detection.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import `in`.aabhasjindal.otptextview.OtpTextView
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import org.tensorflow.lite.examples.detection.AppController
import org.tensorflow.lite.examples.detection.R
import org.tensorflow.lite.examples.detection.rest.models.apiErrors.ModelApiErrors
import org.tensorflow.lite.examples.detection.rest.models.resetPassword.ModelResetPassword
import org.tensorflow.lite.examples.detection.rest.models.savePassword.ModelSavePassword
import org.tensorflow.lite.examples.detection.utils.Utility
import retrofit2.Response

/**
 * Which of screen1, screen2 or screen3 is visible is the only record of the current step, and
 * backButtonLogic reads it to decide where to go.
 */
class PasswordResetScreen : AppCompatActivity() {
    /**
     * Null until a reset request succeeds; validatePinLogic compares its string form, so while
     * null the expected text is "null".
     */
    var codePin: Int? = null
    /**
     * Filled by the same successful reset request as codePin, and later passed as a string to
     * resetPassword by updatePasswordApi.
     */
    var apiToken: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_reset_screen)
        supportActionBar?.hide()
       // Must run after setContentView, because every findViewById call in inits needs the
       // inflated layout.
       inits()
    }

    /**
     * Puts the flow on step one and wires buttons and keyboard actions; the hardware back key is
     * not routed here, only the on-screen backButton.
     */
    private fun inits(){
        findViewById<LinearLayout>(R.id.screen1).visibility= View.VISIBLE
        findViewById<LinearLayout>(R.id.screen2).visibility= View.GONE
        findViewById<LinearLayout>(R.id.screen3).visibility= View.GONE
        findViewById<ImageView>(R.id.backButton).setOnClickListener { backButtonLogic() }
        findViewById<Button>(R.id.resetPin).setOnClickListener { resetPinLogic() }
        // Pressing Done or Enter in the email field goes through the same validation as the
        // resetPin button.
        findViewById<TextInputEditText>(R.id.emailE).setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                    (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)) {
                // the user is done typing.
                resetPinLogic()

                return@OnEditorActionListener true // consume.
            }
            false // pass on to other listeners.
        })
        // Done or Enter in the confirm field submits the new password, the same as the
        // updatePassword button.
        findViewById<TextInputEditText>(R.id.confirmPasswordE).setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                    (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)) {
                // the user is done typing.
                updatePasswordLogic()

                return@OnEditorActionListener true // consume.
            }
            false // pass on to other listeners.
        })
        findViewById<Button>(R.id.validatePin).setOnClickListener { validatePinLogic() }
        findViewById<Button>(R.id.updatePassword).setOnClickListener { updatePasswordLogic() }
        // Only the layout is hidden; updatePasswordApi still reads oldPasswordE and sends its
        // text, which the back-button clears leave empty.
        findViewById<TextInputLayout>(R.id.oldPasswordT).visibility= View.GONE
    }

    /**
     * Clears all three error messages first so a message from an earlier attempt does not stay on
     * a field that is now valid.
     */
    private fun updatePasswordLogic() {

        findViewById<TextInputLayout>(R.id.passwordT).error= null
        findViewById<TextInputLayout>(R.id.confirmPasswordT).error=null
        findViewById<TextInputLayout>(R.id.oldPasswordT).error=null
        // The checks run in order and only the first failing one is shown; for example, a
        // 5-character password sets the passwordT error and the confirm field is not checked.
        if (findViewById<TextInputEditText>(R.id.passwordE).text.toString().length==0){
            findViewById<TextInputLayout>(R.id.passwordT).error="Password Required"
        }else if (findViewById<TextInputEditText>(R.id.passwordE).text.toString().length<6){
            // Length counts characters of the text, so "abc123" passes the 6-character minimum.
            findViewById<TextInputLayout>(R.id.passwordT).error="Password should be at least 6 words"
        }else if(findViewById<TextInputEditText>(R.id.confirmPasswordE).text.toString().length==0){
            findViewById<TextInputLayout>(R.id.confirmPasswordT).error="Confirm Password Required"
        }else if (findViewById<TextInputEditText>(R.id.confirmPasswordE).text.toString().length<6){
            findViewById<TextInputLayout>(R.id.confirmPasswordT).error="Password should be at least 6 words"
        }else if (!findViewById<TextInputEditText>(R.id.confirmPasswordE).text.toString().equals(findViewById<TextInputEditText>(R.id.passwordE).text.toString())){
            // Both fields get the error so the user sees which pair disagrees.
            findViewById<TextInputLayout>(R.id.confirmPasswordT).error="Password Mismatch"
            findViewById<TextInputLayout>(R.id.passwordT).error="Password Mismatch"
        }else{
            // The callback runs on the main thread, and only when the server reply has
            // meta.errCode 200.
            updatePasswordApi() {
                Utility.showSnackBar("Password Reset Success,Please Login to continue", findViewById(android.R.id.content), this)
                startActivity(Intent(this, LoginScreen::class.java))
                // Finishing removes this screen from the back stack, so back from LoginScreen does
                // not return to the reset steps.
                finish()
            }
        }

    }

    /**
     * Checks the PIN on the device with no network call: codePin 4821 becomes "4821" and matches
     * only an OTP entry of exactly "4821".
     */
    private fun validatePinLogic() {
        if (codePin.toString().equals(findViewById<OtpTextView>(R.id.otpView).getOTP().toString())){
            findViewById<LinearLayout>(R.id.screen1).visibility= View.GONE
            findViewById<LinearLayout>(R.id.screen2).visibility= View.GONE
            findViewById<LinearLayout>(R.id.screen3).visibility= View.VISIBLE
        }else{
            // A wrong PIN keeps the user on screen2 with whatever they entered.
            Utility.showSnackBar("Invalid Pin",findViewById(android.R.id.content),this)
        }
    }

    /**
     * Moves back one step: screen1 leaves the activity, screen2 returns to the email step, and
     * screen3 returns to the PIN step.
     */
    private fun backButtonLogic() {
        if (findViewById<LinearLayout>(R.id.screen1).visibility==View.VISIBLE){
            // Uses the default back behaviour, which ends this activity.
            super.onBackPressed()
        }else if (findViewById<LinearLayout>(R.id.screen2).visibility==View.VISIBLE){
            // Leaving the PIN step wipes the password fields and the OTP, so a later pass starts
            // from empty inputs.
            findViewById<TextInputEditText>(R.id.passwordE).text?.clear()
            findViewById<TextInputEditText>(R.id.confirmPasswordE).text?.clear()
            findViewById<TextInputEditText>(R.id.oldPasswordE).text?.clear()
            findViewById<OtpTextView>(R.id.otpView)?.setOTP("")
            findViewById<LinearLayout>(R.id.screen1).visibility= View.VISIBLE
            findViewById<LinearLayout>(R.id.screen2).visibility= View.GONE
            findViewById<LinearLayout>(R.id.screen3).visibility= View.GONE
        }else if(findViewById<LinearLayout>(R.id.screen3).visibility==View.VISIBLE){
            findViewById<LinearLayout>(R.id.screen1).visibility= View.GONE
            findViewById<LinearLayout>(R.id.screen2).visibility= View.VISIBLE
            findViewById<LinearLayout>(R.id.screen3).visibility= View.GONE
            // Going back from the password step also clears the OTP, so the PIN must be typed
            // again before screen3 can reopen.
            findViewById<TextInputEditText>(R.id.passwordE).text?.clear()
            findViewById<TextInputEditText>(R.id.confirmPasswordE).text?.clear()
            findViewById<TextInputEditText>(R.id.oldPasswordE).text?.clear()
            findViewById<OtpTextView>(R.id.otpView)?.setOTP("")
        }
    }

    /**
     * Resets the email error before checking, and tests for empty text before format so an empty
     * field reads "Email Required" instead of "Email Invalid".
     */
    private fun resetPinLogic() {
        findViewById<TextInputLayout>(R.id.emailT).error= null
        if (findViewById<TextInputEditText>(R.id.emailE).text.toString().length==0){
            findViewById<TextInputLayout>(R.id.emailT).error="Email Required"
        }else if (!Utility.isValidEmail(findViewById<TextInputEditText>(R.id.emailE).text.toString())){
            findViewById<TextInputLayout>(R.id.emailT).error="Email Invalid"
        }else{
            // The code and token are stored before screen2 is shown, so validatePinLogic and
            // updatePasswordApi can read them.
            forgotPasswordApi(){
                codePin=it.data?.code
                apiToken=it.data?.apiToken
                findViewById<LinearLayout>(R.id.screen1).visibility= View.GONE
                findViewById<LinearLayout>(R.id.screen2).visibility= View.VISIBLE
                findViewById<LinearLayout>(R.id.screen3).visibility= View.GONE
                // Clears any animation on the OTP view and forces a fresh layout and redraw now
                // that its parent has become visible.
                findViewById<OtpTextView>(R.id.otpView).animation=null
                findViewById<OtpTextView>(R.id.otpView).requestLayout()
                findViewById<OtpTextView>(R.id.otpView).invalidate()
            }
        }
    }

    /**
     * Shows the progress dialog before launching, and the finally block below hides it whether the
     * call succeeds, fails or throws.
     */
    private fun forgotPasswordApi(callBack: (ModelResetPassword) -> Unit) {
        // Collects server messages joined by newlines; for example, ["Email not found", "Try
        // again"] becomes "Email not found\nTry again".
        var error: String=""
        Utility.showProgressD(this)
        // The network call runs on the IO dispatcher so it does not block the main thread.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                var response: Response<ResponseBody>? =null
                try {
                    // If apiInterface is null, response stays null and handling falls to the
                    // non-success branch below.
                    AppController.apiInterface.let { apiInterface ->
                        response =    apiInterface?.forgotPassword(findViewById<TextInputEditText>(R.id.emailE).text.toString())
                    }
                    // Parsing results and showing snackbars happen on the main thread.
                    withContext(Dispatchers.Main){
                        if (response!=null&& response!!.isSuccessful){
                            try {
                                // the body can be read only once, so keep its text for both parses
                                val responseBody = response!!.body()?.string()
                                val responseModel: ModelResetPassword = Gson().fromJson(responseBody,ModelResetPassword::class.java)
                                // An HTTP success is still treated as failure unless meta.errCode
                                // is 200; a missing meta gives null, which also fails this test.
                                if (responseModel.meta?.errCode != 200){
                                    val responseModel: ModelApiErrors = Gson().fromJson(responseBody,ModelApiErrors::class.java)
                                    // The last message gets no trailing newline, so a single
                                    // message is shown unchanged.
                                    responseModel.meta?.message?.forEachIndexed { i,s ->
                                        if (responseModel.meta.message.size-1==i)
                                            error+=s
                                        else
                                            error+=s+"\n"
                                    }
                                    Utility.showSnackBar(error,findViewById(android.R.id.content),this@PasswordResetScreen)
                                }else{
                                    callBack(responseModel)
                                }
                            }catch (e:Exception){
                                // Any exception while reading or parsing the body is reported only
                                // as "Server Error".
                                Utility.showSnackBar("Server Error",findViewById(android.R.id.content),this@PasswordResetScreen)
                            }
                        }else{
                            try {
                                // A non-2xx reply is expected to carry the same ModelApiErrors
                                // shape in its error body.
                                val responseModel: ModelApiErrors = Gson().fromJson(response?.errorBody()?.string(),ModelApiErrors::class.java)
                                responseModel.meta?.message?.forEachIndexed { i,s ->
                                    if (responseModel.meta.message.size-1==i)
                                        error+=s
                                    else
                                        error+=s+"\n"
                                }
                                Utility.showSnackBar(error,findViewById(android.R.id.content),this@PasswordResetScreen)
                            }catch (e:Exception){
                                Utility.showSnackBar("Server Error",findViewById(android.R.id.content),this@PasswordResetScreen)
                            }
                        }

                    }
                }catch (e:Exception){
                    Log.i("test"," e "+e)
                    withContext(Dispatchers.Main){
                        if (e is UnknownHostException) {
                            Utility.showSnackBar("Sprawdź połączenie internetowe",findViewById(android.R.id.content),this@PasswordResetScreen)
                        }else if (e is SocketTimeoutException){
                            Utility.showSnackBar("Connection time out, please try again",findViewById(android.R.id.content),this@PasswordResetScreen)
                        }else{
                            Utility.showSnackBar("Oops other error we are checking",findViewById(android.R.id.content),this@PasswordResetScreen)
                        }
                    }
                }
            } finally {
                // Hiding runs on the main thread after every outcome, so the dialog does not stay
                // up after an error.
                withContext(Dispatchers.Main){
                    Utility.hideProgressD(this@PasswordResetScreen)
                }
            }
        }
    }

    /**
     * Follows the same response handling as forgotPasswordApi but posts the password change, and
     * its callback receives a ModelSavePassword.
     */
    private fun updatePasswordApi(callBack: (ModelSavePassword) -> Unit) {
        var error: String=""
        Utility.showProgressD(this)
        GlobalScope.launch(Dispatchers.IO) {
            try {
                var response: Response<ResponseBody>? =null
                try {
                    // Arguments are, in order, the old password text, the new password and
                    // apiToken as a string.
                    AppController.apiInterface.let { apiInterface ->
                        response =    apiInterface?.resetPassword(findViewById<TextInputEditText>(R.id.oldPasswordE).text.toString(),findViewById<TextInputEditText>(R.id.passwordE).text.toString(),apiToken.toString())
                    }
                    withContext(Dispatchers.Main){
                        if (response!=null&& response!!.isSuccessful){
                            try {
                                // the body can be read only once, so keep its text for both parses
                                val responseBody = response!!.body()?.string()
                                val responseModel: ModelSavePassword = Gson().fromJson(responseBody,ModelSavePassword::class.java)
                                // Same rule as the reset request: an HTTP 2xx reply with
                                // meta.errCode other than 200 shows the server messages instead of
                                // calling the callback.
                                if (responseModel.meta?.errCode != 200){
                                    val responseModel: ModelApiErrors = Gson().fromJson(responseBody,ModelApiErrors::class.java)
                                    responseModel.meta?.message?.forEachIndexed { i,s ->
                                        if (responseModel.meta.message.size-1==i)
                                            error+=s
                                        else
                                            error+=s+"\n"
                                    }
                                    Utility.showSnackBar(error,findViewById(android.R.id.content),this@PasswordResetScreen)
                                }else{
                                    callBack(responseModel)
                                }
                            }catch (e:Exception){
                                    Utility.showSnackBar("Server Error",findViewById(android.R.id.content),this@PasswordResetScreen)
                            }
                        }else{
                            try {
                                // The error body is parsed as ModelApiErrors; a parse failure ends
                                // in the "Server Error" snackbar below.
                                val responseModel: ModelApiErrors = Gson().fromJson(response?.errorBody()?.string(),ModelApiErrors::class.java)
                                responseModel.meta?.message?.forEachIndexed { i,s ->
                                    if (responseModel.meta.message.size-1==i)
                                        error+=s
                                    else
                                        error+=s+"\n"
                                }
                                Utility.showSnackBar(error,findViewById(android.R.id.content),this@PasswordResetScreen)
                            }catch (e:Exception){
                                Utility.showSnackBar("Server Error",findViewById(android.R.id.content),this@PasswordResetScreen)
                            }
                        }

                    }
                }catch (e:Exception){
                    // Network failures here get the same messages as in forgotPasswordApi, so both
                    // steps report connection problems the same way.
                    Log.i("test"," e "+e)
                    withContext(Dispatchers.Main){
                        if (e is UnknownHostException) {
                            Utility.showSnackBar("Sprawdź połączenie internetowe",findViewById(android.R.id.content),this@PasswordResetScreen)
                        }else if (e is SocketTimeoutException){
                            Utility.showSnackBar("Connection time out, please try again",findViewById(android.R.id.content),this@PasswordResetScreen)
                        }else{
                            Utility.showSnackBar("Oops other error we are checking",findViewById(android.R.id.content),this@PasswordResetScreen)
                        }
                    }
                }
            } finally {
                withContext(Dispatchers.Main){
                    Utility.hideProgressD(this@PasswordResetScreen)
                }
            }
        }
    }

}
