/*
 * Runs a sign-in screen. Buttons and the password field's keyboard action lead to loginLogic,
 * which checks the email and password fields and then calls userLogin, unless a testing flag opens
 * DetectorActivityNew straight away. userLogin shows a progress dialog and sends the request on an
 * IO coroutine. It then moves to the main thread to either pass the parsed ModelLogin to a
 * callback or show a snackbar built from the server's message lines. The callback saves the
 * session in AppController.prefManagerI, opens the tutorial or Home screen and finishes this
 * activity.
 */
package org.tensorflow.lite.examples.detection.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.tensorflow.lite.examples.detection.AppController
import org.tensorflow.lite.examples.detection.Constants
import org.tensorflow.lite.examples.detection.DetectorActivityNew
import org.tensorflow.lite.examples.detection.R
import org.tensorflow.lite.examples.detection.rest.models.apiErrors.ModelApiErrors
import org.tensorflow.lite.examples.detection.rest.models.login.ModelLogin
import org.tensorflow.lite.examples.detection.utils.Utility
import retrofit2.Response

class LoginScreen : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_screen)
        supportActionBar?.hide()
        // Must run after setContentView, because every findViewById inside inits needs the
        // inflated layout.
        inits()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun inits() {
          findViewById<Button>(R.id.login).setOnClickListener {loginLogic()  }
          findViewById<Button>(R.id.register).setOnClickListener { registerLogic() }
          findViewById<MaterialButton>(R.id.resetPin).setOnClickListener { resetPinLogic() }
          Utility.hideKeyboard(this@LoginScreen)
          findViewById<ImageView>(R.id.backButton).setOnClickListener { onBackPressed() }
          // Submit on the IME "done" action or a hardware Enter key press
          findViewById<TextInputEditText>(R.id.passwordE).setOnEditorActionListener { _, i, event ->
              if (i == EditorInfo.IME_ACTION_DONE || (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)){
                  loginLogic()
                 // Returning true marks the action as handled, while other keys return false and
                 // keep their normal behaviour.
                 true
              }else false
          }
    }

    private fun resetPinLogic() {
        startActivity(Intent(this,PasswordResetScreen::class.java))
    }

    private fun registerLogic() {
        startActivity(Intent(this,RegisterScreen::class.java))
    }

    private fun loginLogic() {
          // Errors from an earlier attempt are cleared first, so a field that is now correct stops
          // showing its old message.
          findViewById<TextInputLayout>(R.id.emailT).error =null
          findViewById<TextInputLayout>(R.id.passwordT).error =null
         // The branches are checked in order and only the first failing one sets an error. For
         // example, an empty email shows "Email Required", and the password is not checked until
         // the email passes both checks.
         when{
             findViewById<TextInputEditText>(R.id.emailE)!!.text.toString().isEmpty()-> findViewById<TextInputLayout>(R.id.emailT).error = "Email Required"
             !Utility.isValidEmail(findViewById<TextInputEditText>(R.id.emailE)!!.text.toString())-> findViewById<TextInputLayout>(R.id.emailT).error = "Email Invalid"
             findViewById<TextInputEditText>(R.id.passwordE)!!.text.toString().isEmpty()-> findViewById<TextInputLayout>(R.id.passwordT).error = "Hasło Required"
             else-> {
                     // With this flag set, no request is sent and nothing is written to
                     // prefManagerI before the detector screen opens.
                     if (Constants.isTestingEnable){
                         startActivity(Intent(this, DetectorActivityNew::class.java))
                     }else{
                         // The lambda runs only when userLogin sees meta.errCode of 200. It runs
                         // on the main thread, so it may start activities directly.
                         userLogin { loginData ->
                             AppController.prefManagerI.accessToken =loginData.data?.apiToken
                             // apiToken and email are written even when data is null, which stores
                             // null; the id below is written only when present, so a missing id
                             // keeps the earlier stored value.
                             AppController.prefManagerI.userEmail =loginData.data?.email
                             AppController.prefManagerI.isLogin =true
                             loginData.data?.id?.let {
                                 AppController.prefManagerI.userId = it
                             }
                             // The flag is set before the tutorial opens, so the tutorial is shown
                             // only once and later logins go to Home.
                             if (!AppController.prefManagerI.isIntroShown) {
                                 AppController.prefManagerI.isIntroShown = true
                                 startActivity(Intent(this@LoginScreen, TutorialScreen::class.java))
                             } else
                                 startActivity(Intent(this@LoginScreen, Home::class.java))
                             // Finishing removes the login screen from the back stack, so pressing
                             // back on the next screen does not return here.
                             finish()

                         }
                     }

             }
         }

    }

    /**
     * callBack is called only for a 2xx HTTP response whose body reports errCode 200. Every other
     * outcome ends in a snackbar message.
     */
    private fun userLogin(callBack: (ModelLogin) -> Unit) {
        Utility.showProgressD(this@LoginScreen)
            GlobalScope.launch(Dispatchers.IO){
                try {
                    // Stays null when AppController.apiInterface is null, because the apply block
                    // is then skipped. The null response then takes the error branch below.
                    var response: Response<*>? = null
                    try {
                        AppController.apiInterface?.apply {
                            // Inside apply the receiver is apiInterface, so this two-String
                            // userLogin is the API call and not this activity's callback method.
                            response =
                                userLogin(
                                    findViewById<TextInputEditText>(R.id.emailE)!!.text.toString(),
                                    findViewById<TextInputEditText>(R.id.passwordE)!!.text.toString()
                                )
                        }
                        // The callback, snackbars and findViewById all touch views or start
                        // activities, so this work is moved back to the main thread.
                        withContext(Dispatchers.Main) {
                            // isSuccessful only means an HTTP 2xx status. The server can still
                            // report a failed login in the body's meta.
                            if (response != null && response!!.isSuccessful) {
                                try {
                                    val responseBody = response!!.body() as ResponseBody?
                                    // The body can only be read once, so keep its text for the error parse too
                                    val bodyString = responseBody?.string()
                                    val responseJ = Gson().fromJson(
                                        bodyString,
                                        ModelLogin::class.java
                                    )

                                    // Any errCode other than 200 makes the same saved text get
                                    // parsed a second time as ModelApiErrors to read the messages.
                                    if (responseJ.meta?.errCode == 200) {
                                        callBack(responseJ)
                                    } else {
                                        val error = Gson().fromJson(
                                            bodyString,
                                            ModelApiErrors::class.java
                                        )
                                        var singleMessage = ""
                                        // Lines are joined with a newline between them and none
                                        // after the last. For example, ["a","b"] becomes "a\nb". A
                                        // null or empty list leaves an empty message.
                                        error.meta?.message?.forEachIndexed { index, messageLine ->
                                            singleMessage += if (error.meta.message?.size?.minus(1) == index) messageLine else messageLine + "\n"

                                        }
                                        Utility.showSnackBar(
                                            singleMessage,
                                            findViewById(android.R.id.content),
                                            this@LoginScreen
                                        )
                                    }
                                } catch (e: Exception) {
                                    // Reached when the body cannot be read or parsed, or when a
                                    // parsed field used here is null.
                                    Utility.showSnackBar(
                                        "Server Error",
                                        findViewById(android.R.id.content),
                                        this@LoginScreen
                                    )

                                }
                            } else {
                                // For a non-2xx status, the message lines come from errorBody
                                // instead of body.
                                try {
                                    val responseJ = Gson().fromJson(
                                        response?.errorBody()?.string(),
                                        ModelApiErrors::class.java
                                    )
                                    // Built the same way as the success-branch message: a newline
                                    // between lines and none after the last.
                                    var singleMessage = ""
                                    responseJ.meta?.message?.forEachIndexed { index, messageLine ->
                                        singleMessage += if (responseJ.meta.message?.size?.minus(1) == index) messageLine else messageLine + "\n"
                                    }
                                    Utility.showSnackBar(
                                        singleMessage,
                                        findViewById(android.R.id.content),
                                        this@LoginScreen
                                    )
                                } catch (e: Exception) {
                                    Utility.showSnackBar(
                                        "Server Error",
                                        findViewById(android.R.id.content),
                                        this@LoginScreen
                                    )
                                }
                            }
                        }
                    } catch (ex: Exception) {
                        // Catches exceptions thrown by the request itself, such as a host that
                        // cannot be resolved or a socket timeout, and shows a matching snackbar.
                        Log.i("test", " e " + ex)
                        withContext(Dispatchers.Main) {
                            when (ex) {
                                is UnknownHostException -> Utility.showSnackBar("Sprawdź połączenie internetowe", findViewById(android.R.id.content), this@LoginScreen)
                                is SocketTimeoutException -> Utility.showSnackBar("Connection time out, please try again", findViewById(android.R.id.content), this@LoginScreen)
                                else -> Utility.showSnackBar("Oops other error we are checking", findViewById(android.R.id.content), this@LoginScreen)
                            }
                        }

                    }
                } finally {
                    // Being in finally, this hides the progress dialog on the main thread whether
                    // the request succeeds, fails or throws.
                    withContext(Dispatchers.Main){
                        Utility.hideProgressD(this@LoginScreen)
                    }
                }
        }
    }

}
