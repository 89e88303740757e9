/*
 * Drives the app's new-user path once under Robolectric, against a stub server started before any
 * activity. Robolectric only records the intents an activity starts and does not launch them, so
 * each step clicks a control and then next() builds the activity that the previous screen started.
 * The companion must set the base URL property before the first screen sends a request. show()
 * idles the main looper, prints the visible texts that texts() gathers and writes a PNG drawn from
 * the decor view. next() waits until a background request has ended in a started intent.
 */
package org.tensorflow.lite.examples.detection

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.nailsroom.stub.ApiStubServer
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.tensorflow.lite.examples.detection.activities.SplashScreen
import org.tensorflow.lite.examples.detection.rest.ApiClient
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The app's start on this machine, where Robolectric is the host: starts the stub API server,
 * launches SplashScreen and goes the way a new user does (register, log in, the tutorial, Home),
 * printing each screen's texts and saving a picture of it under target/screens/. Not a test
 * (surefire's default includes skip the name); the README gives the command that runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {

    companion object {
        private const val EMAIL = "new.user@example.com"
        private const val PASSWORD = "secret123"
        private lateinit var server: ApiStubServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Port 0 lets the server take a free port, so the URL can only be read from baseUrl()
            // after start, and the property is set only then.
            server = ApiStubServer.start(0)
            System.setProperty(ApiClient.BASE_URL_SETTING, server.baseUrl())
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()
    }

    @Test
    fun launch() {
        val splash = show(Robolectric.buildActivity(SplashScreen::class.java).setup().get())
        // Advances the main looper's clock by three seconds, so that delayed work SplashScreen
        // posted within that time runs before next() looks for the intent it starts.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        val login = show(next(splash))

        login.findViewById<View>(R.id.register).performClick()
        val register = next(login)
        register.findViewById<EditText>(R.id.emailE).setText(EMAIL)
        register.findViewById<EditText>(R.id.passwordE).setText(PASSWORD)
        // The form is filled and the box checked before show(), so the saved picture shows the
        // filled register form.
        register.findViewById<CheckBox>(R.id.acceptCheck).isChecked = true
        show(register)
        register.findViewById<View>(R.id.register_).performClick()
        val loginAgain = next(register)

        loginAgain.findViewById<EditText>(R.id.emailE).setText(EMAIL)
        loginAgain.findViewById<EditText>(R.id.passwordE).setText(PASSWORD)
        // An explicit name keeps this picture apart from the one named after the class, which the
        // first login screen wrote.
        show(loginAgain, "LoginScreen-filled")
        loginAgain.findViewById<View>(R.id.login).performClick()
        val tutorial = next(loginAgain)
        val pager = tutorial.findViewById<ViewPager2>(R.id.introPager)
        // There are four tutorial pages: pages 1 to 3 move on with their nextScreen view and page
        // 4's next view leaves the tutorial. Idling one second before each picture lets the pager
        // settle on the new page.
        for (page in 1..4) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            show(tutorial, "TutorialScreen-$page")
            // ViewPager2 keeps its pages in a RecyclerView that is its first child, so the shown
            // page's view is found by the pager's current position.
            val pageView = (pager.getChildAt(0) as RecyclerView)
                .findViewHolderForAdapterPosition(pager.currentItem)!!.itemView
            pageView.findViewById<View>(if (page < 4) R.id.nextScreen else R.id.next).performClick()
        }
        val home = next(tutorial)
        // Home fills news1Count only once its request has answered, so the test waits for the text
        // to keep the picture from showing an empty count.
        waitUntil { home.findViewById<TextView>(R.id.news1Count).text.isNotEmpty() }
        show(home)
    }

    /** The screen that [from] opened, once the app's background call (if any) has opened it. */
    private fun next(from: Activity): Activity {
        var started: Intent? = null
        // nextStartedActivity removes the intent it returns, so the intent is kept in started the
        // first time it appears; until then waitUntil keeps polling while background calls finish.
        waitUntil { shadowOf(from).nextStartedActivity?.also { started = it } != null }
        val intent = started!!
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // Building with the started intent hands its extras to the new screen, and setup() takes
        // the screen through create, start and resume.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun show(activity: Activity, name: String = activity.javaClass.simpleName): Activity {
        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        println("== $name")
        texts(root).forEach { println("   $it") }
        // A decor view that has not been laid out has width or height 0, which createBitmap
        // refuses, so each side is at least 1 pixel.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png")
        // Creates target/screens on the first run. A file of the same name is overwritten.
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   picture: ${file.path}")
        return activity
    }

    private fun texts(view: View): List<String> = when {
        // A hidden view, or one with no visible area, gives no text, so the printed texts match
        // what the picture shows.
        !view.isShown || !view.getGlobalVisibleRect(Rect()) -> emptyList()
        // A blank text falls back to the hint in brackets, such as "[Email]". A view with neither
        // gives nothing, because listOfNotNull drops the null.
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() }
            ?: view.hint?.let { "[$it]" })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
