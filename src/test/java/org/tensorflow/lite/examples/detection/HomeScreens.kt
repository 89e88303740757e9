package org.tensorflow.lite.examples.detection

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.tensorflow.lite.examples.detection.activities.Home

/**
 * Test support for the Home, News and Notifications tests: a user registered and logged in through
 * the stub server and stored as LoginScreen stores it, Home started for it, and the snackbar texts
 * on a screen.
 */
object HomeScreens {

    /** Registers and logs in [email] on the server, stores the login in PrefManager; the token. */
    fun logIn(email: String = "home.user@example.com", password: String = "secret123"): String = runBlocking {
        val api = AppController.apiInterface!!
        api.userRegister(email, password)
        val body = api.userLogin(email, password).body()!!.string()
        val data = JsonParser.parseString(body).asJsonObject.getAsJsonObject("data")
        AppController.prefManagerI.accessToken = data.get("api_token").asString
        AppController.prefManagerI.userEmail = data.get("email").asString
        AppController.prefManagerI.userId = data.get("id").asInt
        AppController.prefManagerI.isLogin = true
        data.get("api_token").asString
    }

    /** Home started and resumed, with [noti] as its `noti` extra when given. */
    fun startHome(noti: String? = null): Home {
        val intent = Intent(RuntimeEnvironment.getApplication(), Home::class.java)
        noti?.let { intent.putExtra("noti", it) }
        return Robolectric.buildActivity(Home::class.java, intent).setup().get()
    }

    /** The texts of the snackbars now in [home]'s window. */
    fun snackbars(home: Home): List<String> = texts(home.window.decorView)

    private fun texts(view: View): List<String> = when {
        view.id == com.google.android.material.R.id.snackbar_text -> listOf((view as TextView).text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
