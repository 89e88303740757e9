/*
 * Keeps process-wide state in a companion object: the application context, a PrefManager and an
 * ApiInterface, plus the user's current nail choices (pattern, bitmap, color, brand, shape,
 * account type). onCreate stores the context first, then builds both singletons eagerly and
 * subscribes to a messaging topic. The getters rebuild either object only when its field is null.
 * resetShapeVariables clears the color and pattern choices between selections.
 */
package org.tensorflow.lite.examples.detection

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import androidx.multidex.MultiDex
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import org.tensorflow.lite.examples.detection.enums.NailShapeType
import org.tensorflow.lite.examples.detection.rest.ApiClient
import org.tensorflow.lite.examples.detection.rest.ApiInterface
import org.tensorflow.lite.examples.detection.rest.models.nailPattern.PatternListItem

class AppController : Application() {

    companion object {
        var context: Context? = null
        var apiInterface: ApiInterface? = null
        var prefManager: PrefManager? = null
        var patternBitmap: Bitmap? = null
        var nailPattern: PatternListItem? = null
        var nailColorSelected = ""
        var nailColorName = ""
        var brandID = ""
        var nailShapeType: NailShapeType? = null
        var isAccountTypePersonal = true

        /**
         * Throws NullPointerException if read before onCreate has set context, because the
         * fallback PrefManager needs a non-null context.
         */
        @JvmStatic
        val prefManagerI: PrefManager
            get() {
                if (prefManager == null) {
                    prefManager = PrefManager(context!!)
                }
                return prefManager!!
            }

        /**
         * Normally returns the instance built in onCreate; it creates a new one only if the field
         * was set to null later.
         */
        @JvmStatic
        fun getApiInterfaceI(): ApiInterface {
            if (apiInterface == null) {
                apiInterface = ApiClient.client.create(ApiInterface::class.java)
            }
            return apiInterface!!
        }

        /**
         * Leaves nailShapeType and isAccountTypePersonal unchanged; brandID is cleared only when
         * asked, so a caller can keep the brand and reset just the color and pattern.
         */
        @JvmStatic
        fun resetShapeVariables(resetBrandID: Boolean) {
            nailColorSelected = ""
            nailColorName = ""
            nailPattern = null
            patternBitmap = null
            if (resetBrandID) {
                brandID = ""
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Set before PrefManager and lazy getters run, since prefManagerI dereferences context.
        context = this
        prefManager = PrefManager(this)
        apiInterface = ApiClient.client.create(ApiInterface::class.java)
        subscribeToTopic()
    }

    private fun subscribeToTopic() {
        FirebaseApp.initializeApp(this)
        // The completion listener only logs Success or Failed, so a failed subscription is not
        // retried and does not stop startup.
        FirebaseMessaging.getInstance().subscribeToTopic("news")
            .addOnCompleteListener { task ->
                var msg = "Success"
                if (!task.isSuccessful) {
                    msg = "Failed"
                }
                Log.i("test", "msg $msg")
            }
    }

    /**
     * This runs before onCreate, so MultiDex is installed before any code in secondary dex files
     * is loaded.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }
}
