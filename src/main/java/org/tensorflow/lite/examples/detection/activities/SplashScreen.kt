/*
 * Shows a splash layout, then after 3000 ms opens Home if PrefManager reports a login, otherwise
 * LoginScreen, and finishes itself so Back does not return here. The companion init loads the
 * OpenCV native libraries once, when the class is first initialized, and only logs the result. The
 * delayed navigation is posted in onResume and cancelled in onPause.
 */
package org.tensorflow.lite.examples.detection.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import org.opencv.android.OpenCVLoader
import org.tensorflow.lite.examples.detection.AppController
import org.tensorflow.lite.examples.detection.R

class SplashScreen : AppCompatActivity() {
    companion object {
        init {
            if (OpenCVLoader.initDebug()) {
                Log.i("test", "openCv successfully loaded")
            } else {
                Log.i("test", "openCv cannot be loaded")
            }
        }
    }

    var handler: Handler? = null
    var runnable: Runnable = object : Runnable {
        override fun run() {
            if (AppController.prefManagerI.getIsLogin()) {
                startActivity(Intent(this@SplashScreen, Home::class.java))
            } else {
                startActivity(Intent(this@SplashScreen, LoginScreen::class.java))
            }
            finish()
        }


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)
        inits()
    }

    private fun inits() {
        // The no-argument Handler binds to the looper of the calling thread, here the main thread,
        // so the runnable can start activities.
        handler = Handler()
    }

    override fun onResume() {
        super.onResume()
        // Removing before posting keeps a single pending runnable, and each return to the
        // foreground restarts the full 3-second wait.
        handler?.removeCallbacks(runnable)
        handler?.postDelayed(runnable, 3000)
    }

    override fun onPause() {
        super.onPause()
        // Leaving during the delay (back, or another app) opens nothing; onResume posts it again.
        handler?.removeCallbacks(runnable)
    }
}
