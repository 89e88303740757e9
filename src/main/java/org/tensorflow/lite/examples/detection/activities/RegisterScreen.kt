/*
 * Collects an email and password, checks them on the device, and sends them to a registration
 * endpoint, opening the login screen once the server accepts them. The register button and the
 * keyboard's done or Enter action both call registerLogic. registerLogic clears old errors, shows
 * at most one new one, and only then calls userRegistration. userRegistration shows a progress
 * dialog and sends the request on the IO dispatcher. It then switches to the main dispatcher to
 * read the result and show snackbars, and hides the dialog in a finally block on every path.
 */
package org.tensorflow.lite.examples.detection.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.tensorflow.lite.examples.detection.AppController
import org.tensorflow.lite.examples.detection.R
import org.tensorflow.lite.examples.detection.rest.models.apiErrors.ModelApiErrors
import org.tensorflow.lite.examples.detection.rest.models.userRegistration.ModelUserRegistration
import org.tensorflow.lite.examples.detection.utils.Utility

class RegisterScreen : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_screen)
        supportActionBar?.hide()
        inits()
    }

    private fun inits() {
        findViewById<ImageView>(R.id.backButton).setOnClickListener {
            // Uses the superclass back handling directly, not any override this class might add
            // later.
            super.onBackPressed()
        }
        findViewById<Button>(R.id.register_).setOnClickListener {
            registerLogic()
        }
        // Submit on the keyboard's "done" action or a hardware Enter key press
        findViewById<TextInputEditText>(R.id.passwordE).setOnEditorActionListener { textView, i, keyEvent ->
            if (i == EditorInfo.IME_ACTION_DONE ||
                    keyEvent != null && keyEvent.keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.action == KeyEvent.ACTION_DOWN) {
                registerLogic()
                // Returning true consumes the action so nothing else handles it; every other
                // action returns false and passes through.
                return@setOnEditorActionListener true
            }
            false
        }
    }
    /**
     * Checks fields in a fixed order and stops at the first failure, so only one error shows at a
     * time; for example, an empty email gives "Email Required" and the password is not checked.
     * Clearing all three errors first removes messages left from an earlier attempt.
     */
    private fun registerLogic() {
        findViewById<TextInputLayout>(R.id.emailT).error = null
        findViewById<TextInputLayout>(R.id.passwordT).error = null
        findViewById<CheckBox>(R.id.acceptCheck).error = null
        when {
            findViewById<TextInputEditText>(R.id.emailE).text.toString().isEmpty() ->{
                findViewById<TextInputLayout>(R.id.emailT).error = "Email Required"
            }
            // Reached only for a non-empty email, so this message marks a malformed address, not a
            // missing one.
            !Utility.isValidEmail(findViewById<TextInputEditText>(R.id.emailE).text.toString()) ->{
                findViewById<TextInputLayout>(R.id.emailT).error = "Email Invalid"
            }
            findViewById<TextInputEditText>(R.id.passwordE).text.toString().isEmpty() ->{
                findViewById<TextInputLayout>(R.id.passwordT).error = "Hasło Required"
            }
            !findViewById<CheckBox>(R.id.acceptCheck).isChecked ->{
                findViewById<CheckBox>(R.id.acceptCheck).error = "*"
            }
            else ->{
                // The lambda runs only after a successful HTTP response whose meta error code is
                // 200. Finishing after starting the login screen means back does not return to
                // this form.
                userRegistration(){
                    Utility.showSnackBar("User register successfully", findViewById(android.R.id.content), this)
                    startActivity(Intent(this, LoginScreen::class.java))
                    finish()
                }
            }
        }
    }
    /**
     * Passes the parsed registration model to callBack only on full success; every failure is
     * reported here as a snackbar instead.
     */
    private fun userRegistration(callBack: (ModelUserRegistration) -> Unit) {
        Utility.showProgressD(this)
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // The field values are read when the request is sent. If apiInterface is null,
                // call is null and the else branch runs: Gson returns null for a null string,
                // reading meta then throws, and the user sees "Server Error".
                val call = AppController.apiInterface
                    ?.userRegister(findViewById<TextInputEditText>(R.id.emailE).text.toString(),
                        findViewById<TextInputEditText>(R.id.passwordE).text.toString())
                withContext(Dispatchers.Main) {
                    if (call != null && call.isSuccessful) {
                        try {
                            // The body can only be read once, so keep its text for both parses
                            val bodyString = call.body()?.string()
                            val res = Gson().fromJson(bodyString, ModelUserRegistration::class.java)
                            // A successful HTTP response may still carry an error code in its meta block
                            if (res.meta?.errCode != 200) {
                                val errors = Gson().fromJson(bodyString, ModelApiErrors::class.java)
                                var errorMessage = ""
                                if (errors.meta?.message != null) {
                                    // Joins the messages with newlines and no trailing one, so
                                    // ["a","b"] becomes "a\nb"; a null message list leaves the
                                    // snackbar text empty.
                                    for ((index, message) in errors.meta.message.withIndex()) {
                                        errorMessage += if (index == errors.meta.message.size - 1) {
                                            message
                                        } else {
                                            message + "\n"
                                        }
                                    }
                                }
                                Utility.showSnackBar(errorMessage, findViewById(android.R.id.content), this@RegisterScreen)
                            } else {
                                callBack(res)
                            }
                        } catch (e: Exception) {
                            // Any failure while reading or parsing the body, including a null
                            // body, falls back to this generic message.
                            Utility.showSnackBar("Server Error", findViewById(android.R.id.content), this@RegisterScreen)
                        }
                    } else {
                        try {
                            // Non-2xx responses carry their details in the error body, which is
                            // expected to use the same meta/message shape.
                            val errors = Gson().fromJson(call?.errorBody()?.string(), ModelApiErrors::class.java)
                            var errorMessage = ""
                            if (errors.meta?.message != null) {
                                for ((index, message) in errors.meta.message.withIndex()) {
                                    errorMessage += if (errors.meta.message.size - 1 == index) {
                                        message
                                    } else {
                                        message + "\n"
                                    }
                                }
                            }
                            Utility.showSnackBar(errorMessage, findViewById(android.R.id.content), this@RegisterScreen)
                        } catch (e: java.lang.Exception) {
                            Utility.showSnackBar("Server Error", findViewById(android.R.id.content), this@RegisterScreen)
                        }
                    }
                }
            } catch (e: Exception) {
                // Only failures of the request itself reach here; parse errors are already caught
                // inside the main-thread block.
                Log.i("test", " e " + e)
                withContext(Dispatchers.Main) {
                    // An unknown host usually means there is no network, a timeout gets its own
                    // retry message, and every other exception gets a generic message.
                    if (e is UnknownHostException) {
                        Utility.showSnackBar("Sprawdź połączenie internetowe", findViewById(android.R.id.content), this@RegisterScreen)
                    } else if (e is SocketTimeoutException) {
                        Utility.showSnackBar("Connection time out, please try again", findViewById(android.R.id.content), this@RegisterScreen)
                    } else {
                        Utility.showSnackBar("Oops other error we are checking", findViewById(android.R.id.content), this@RegisterScreen)
                    }
                }
            } finally {
                // Runs after success, a handled error or a caught exception alike, so the dialog
                // shown before launch is always closed.
                withContext(Dispatchers.Main) {
                    Utility.hideProgressD(this@RegisterScreen)
                }
            }
        }
    }
}
