package org.tensorflow.lite.examples.detection.fragments.galleryCam

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.recyclerview.widget.RecyclerView
import com.yalantis.ucrop.UCropActivity
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.tensorflow.lite.examples.detection.HomeScreens
import org.tensorflow.lite.examples.detection.R
import org.tensorflow.lite.examples.detection.activities.Home
import org.tensorflow.lite.examples.detection.waitUntil
import java.io.File

/**
 * Test support for the gallery try-on and the stores screen: a logged-in user on Home's
 * Gallery tab, the choices made there, and the picture chooser and uCrop answering as the framework
 * would (Home stopped while they are on top, the result delivered on its way back).
 */
object GalleryTestSupport {

    /** A user registered and logged in through the server (as LoginScreen keeps it) on Home. */
    fun homeOfLoggedInUser(): ActivityController<Home> {
        HomeScreens.logIn("gallery@example.com")
        return Robolectric.buildActivity(Home::class.java).setup()
    }

    /** Taps the Gallery tab; returns screen 12 once the brands are loaded, on its brand step. */
    fun openGallery(home: Home): GalleryCamScreen12Fragment {
        home.findViewById<View>(R.id.navigationGalleryCam).performClick()
        waitUntil { screen<GalleryCamScreen12Fragment>(home)?.view?.findViewById<AppCompatSpinner>(R.id.brandSpinner)?.adapter != null }
        return screen<GalleryCamScreen12Fragment>(home)!!.also {
            it.requireView().findViewById<View>(R.id.nextScreen).performClick()
        }
    }

    /** The Gallery tab's sub-screen of type [T], if it is the one shown. */
    inline fun <reified T> screen(home: Home): T? =
        home.supportFragmentManager.findFragmentByTag("GalleryCamFragment")
            ?.childFragmentManager?.findFragmentById(R.id.container) as? T

    /**
     * Chooses the brand at [brand] (the brand shown is left as it is, as a user does) and, when
     * [colour], the first colour of its first collection.
     */
    fun choose(screen: GalleryCamScreen12Fragment, brand: Int, colour: Boolean = true) {
        val brands = screen.requireView().findViewById<AppCompatSpinner>(R.id.brandSpinner)
        if (brands.selectedItemPosition != brand) brands.setSelection(brand)
        val colours = screen.requireView().findViewById<RecyclerView>(R.id.nailsList)
        waitUntil { colours.findViewHolderForAdapterPosition(0) != null }
        if (colour) colours.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.colorNail).performClick()
        ShadowLooper.idleMainLooper()
    }

    fun grantStorage() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /** A 400 x 400 PNG in the cache dir: a plain grey background with a bright 60 x 80 "nail" in the middle. */
    fun testPicture(): Uri {
        val picture = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
        picture.eraseColor(Color.rgb(60, 60, 60))
        for (x in 170 until 230) for (y in 160 until 240) picture.setPixel(x, y, Color.rgb(230, 230, 230))
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "hand.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /**
     * The activity Home started for a result finishes with [resultCode] and [data]: Home, stopped
     * meanwhile, restarts, gets the result and resumes; returns once what its screen loads on resume
     * (screen 12: the brands) has come.
     */
    fun returnWith(home: ActivityController<Home>, resultCode: Int, data: Intent?) {
        val request = shadowOf(home.get()).nextStartedActivityForResult
        home.pause().stop().restart()
        shadowOf(home.get()).receiveResult(request.intent, resultCode, data)
        home.resume()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing != true }
    }

    /** Runs the uCrop stand-in on the crop request Home started and hands its answer back. */
    fun runCrop(home: ActivityController<Home>) {
        val request = shadowOf(home.get()).peekNextStartedActivityForResult()
        val crop = Robolectric.buildActivity(UCropActivity::class.java, request.intent).setup().get()
        returnWith(home, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
    }

    /**
     * From screen 12: taps the camera button (storage granted), which must send the picture chooser,
     * picks the test picture there, crops it, and returns screen 34 once its overlay shows the painted nail.
     */
    fun tryOn(home: ActivityController<Home>, screen12: GalleryCamScreen12Fragment): GalleryCamScreen34Fragment {
        grantStorage()
        screen12.requireView().findViewById<View>(R.id.cameraButton).performClick()
        val chooser = shadowOf(home.get()).peekNextStartedActivityForResult().intent
        val pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_CHOOSER, Intent.ACTION_GET_CONTENT, "image/*"), listOf(chooser.action, pick.action, pick.type))
        returnWith(home, Activity.RESULT_OK, Intent().setData(testPicture()))
        runCrop(home)
        var screen34: GalleryCamScreen34Fragment? = null
        waitUntil { screen<GalleryCamScreen34Fragment>(home.get())?.also { screen34 = it }?.let { overlay(it) } != null }
        return screen34!!
    }

    /** What screen 34's overlay draws over its picture, once it has painted a nail (null before). */
    fun overlay(screen34: GalleryCamScreen34Fragment): Bitmap? {
        val picture = (screen34.view?.findViewById<ImageView>(R.id.imageGallery)?.drawable as? BitmapDrawable)?.bitmap ?: return null
        val drawn = Bitmap.createBitmap(picture.width, picture.height, Bitmap.Config.ARGB_8888)
        screen34.requireView().findViewById<View>(R.id.tracking_overlay).draw(Canvas(drawn))
        return drawn.takeIf { Color.alpha(it.getPixel(it.width / 2, it.height / 2)) != 0 }
    }
}
