/*
 * Tests drive Home's Gallery tab end to end under Robolectric with native graphics, using
 * GalleryTestSupport to log in, open screen 12, make the brand and colour choices and answer the
 * picture chooser and the crop as the framework would. The first test follows a picked picture
 * through the crop to screen 34, then checks where the overlay lays the colour and where a pattern
 * repaints it. The second opens screen 34 directly on a file that does not decode and checks that
 * its inference thread survives a pattern tap. The last two check the camera button's storage
 * request and choice check, then the cancelled pick and the failed crop.
 */
package org.tensorflow.lite.examples.detection.fragments.galleryCam

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.HandlerThread
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.tensorflow.lite.examples.detection.AppController
import org.tensorflow.lite.examples.detection.HomeScreens
import org.tensorflow.lite.examples.detection.R
import org.tensorflow.lite.examples.detection.StubApiRule
import org.tensorflow.lite.examples.detection.fragments.galleryCam.GalleryTestSupport.choose
import org.tensorflow.lite.examples.detection.fragments.galleryCam.GalleryTestSupport.grantStorage
import org.tensorflow.lite.examples.detection.fragments.galleryCam.GalleryTestSupport.homeOfLoggedInUser
import org.tensorflow.lite.examples.detection.fragments.galleryCam.GalleryTestSupport.openGallery
import org.tensorflow.lite.examples.detection.fragments.galleryCam.GalleryTestSupport.overlay
import org.tensorflow.lite.examples.detection.fragments.galleryCam.GalleryTestSupport.returnWith
import org.tensorflow.lite.examples.detection.fragments.galleryCam.GalleryTestSupport.runCrop
import org.tensorflow.lite.examples.detection.fragments.galleryCam.GalleryTestSupport.screen
import org.tensorflow.lite.examples.detection.fragments.galleryCam.GalleryTestSupport.tryOn
import org.tensorflow.lite.examples.detection.waitUntil
import java.io.File

/** The gallery try-on, from the Gallery tab's choices to the painted picture. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GalleryCamTest {
    /**
     * JUnit applies the rule around each test; nothing here reads the field, so it is kept only
     * for that effect.
     */
    @get:Rule val api = StubApiRule()

    @Test
    fun pickedPictureIsCroppedThenItsNailPaintedAndRepaintedWithAPattern() {
        // The controller, not just the activity, is kept because tryOn has to pause, stop and
        // restart Home while the chooser and the crop are on top.
        val home = homeOfLoggedInUser()
        val screen12 = openGallery(home.get())
        // Brand 0 is already selected, so choose leaves the spinner alone and only taps the first
        // colour.
        choose(screen12, brand = 0) // the brand shown first, as it is: Róża Lakiery, Klasyka, Czerwień #C62828

        val screen34 = tryOn(home, screen12)

        val picture = (screen34.requireView().findViewById<ImageView>(R.id.imageGallery).drawable as BitmapDrawable).bitmap
        assertEquals(listOf(300, 400), listOf(picture.width, picture.height)) // 3:4 from the middle of 400 x 400
        // overlay returns null until the centre pixel has some alpha; tryOn has already waited for
        // a non-null result, so the non-null assertion holds here.
        val painted = overlay(screen34)!!
        // (150, 200) is the centre of the 300 x 400 crop. The 3:4 crop keeps x 50..350 of the
        // 400-wide picture, so the test picture's bright block at x 170..230, y 160..240 lands at
        // x 120..180, y 160..240, which contains this point.
        val nail = hsv(painted.getPixel(150, 200))
        // Hue is circular, so distance to red is min(h, 360 - h): a hue of 355 gives 5, which is
        // within the tolerance of 10.
        assertEquals(0f, minOf(nail[0], 360f - nail[0]), 10f) // in Czerwień's hue (shaded lighter by the nail's own brightness)
        // Saturation above 0.2 shows the pixel was really coloured and not just a light grey.
        assertTrue(nail[1] > 0.2f)
        // colorToHSV gives saturation 0 both for grey and for a fully transparent pixel, so this
        // only shows that no colour was laid at (20, 20).
        assertEquals(0f, hsv(painted.getPixel(20, 20))[1], 0.05f) // the rest of the picture still grey

        screen34.requireView().findViewById<View>(R.id.nailDesignBtn).performClick()
        val patterns = screen34.requireView().findViewById<RecyclerView>(R.id.nailDesignsList)
        // The pattern list fills asynchronously, so the first row is waited for before it is
        // counted or tapped.
        waitUntil { patterns.findViewHolderForAdapterPosition(0) != null }
        assertEquals(3, patterns.adapter!!.itemCount) // Róża Lakiery's patterns
        patterns.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.colorNailPattern).performClick()
        var repainted: Bitmap? = null
        // sameAs compares every pixel, so the wait ends at the first redrawn overlay that differs
        // from the plain-colour one; that overlay is kept in repainted.
        waitUntil { overlay(screen34)!!.also { repainted = it }.sameAs(painted).not() }
        // Every coordinate of the 300 x 400 overlay, 120,000 pairs, is checked for a difference.
        val changed = (0 until 300).flatMap { x -> (0 until 400).map { y -> x to y } }
            .filter { (x, y) -> repainted!!.getPixel(x, y) != painted.getPixel(x, y) }
        assertTrue(changed.isNotEmpty())
        // These bounds are the cropped block's position worked out above: x 120..180, y 160..240.
        assertTrue(changed.all { (x, y) -> x in 120 until 180 && y in 160 until 240 }) // on the detected nail only
    }

    @Test
    fun aPatternTappedWithNoPictureToPaintIsTakenWithoutAFailure() {
        val home = homeOfLoggedInUser()
        choose(openGallery(home.get()), brand = 0)
        // Screen 34 as the crop's answer opens it, for a file that does not decode as a picture.
        val notAPicture = File(RuntimeEnvironment.getApplication().cacheDir, "notes.txt").apply { writeText("not a picture") }
        // The screen is created by hand here and not through the crop's answer, so its static
        // brandID is filled from AppController before it is made.
        GalleryCamScreen34Fragment.brandID = AppController.brandID
        // commitNow makes the view exist before the next lines look it up, and the tag keeps the
        // screen reachable through GalleryTestSupport.screen.
        home.get().supportFragmentManager.findFragmentByTag("GalleryCamFragment")!!.childFragmentManager.beginTransaction()
            .replace(R.id.container, GalleryCamScreen34Fragment.newInstance(notAPicture.path), "GalleryCamScreen34Fragment").commitNow()
        val screen34 = screen<GalleryCamScreen34Fragment>(home.get())!!
        screen34.requireView().findViewById<View>(R.id.nailDesignBtn).performClick()
        val patterns = screen34.requireView().findViewById<RecyclerView>(R.id.nailDesignsList)
        waitUntil { patterns.findViewHolderForAdapterPosition(0) != null }
        // Reflection reads the fragment's private handlerThread so that the test can drive its
        // looper and later check that the thread is still alive.
        val inference = (GalleryCamScreen34Fragment::class.java.getDeclaredField("handlerThread")
            .apply { isAccessible = true }.get(screen34) as HandlerThread).looper
        patterns.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.colorNailPattern).performClick()
        // The tap counts as handled once AppController.nailPattern is set, which may take up to 30
        // seconds.
        waitUntil(30_000) { AppController.nailPattern != null }
        shadowOf(inference).idle() // throws once the thread has died of a failure
        // If the pattern tap had ended the thread with a failure, it would no longer be alive
        // after its queue was idled.
        assertTrue(inference.thread.isAlive)
    }

    @Test
    fun cameraButtonAsksForStorageAndThenChecksTheChoices() {
        val home = homeOfLoggedInUser()
        val screen12 = openGallery(home.get())
        // No colour is chosen, so once storage is granted the button has a missing choice to
        // report.
        choose(screen12, brand = 1, colour = false)

        screen12.requireView().findViewById<View>(R.id.cameraButton).performClick()
        val asked = shadowOf(home.get()).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        // Before the grant the button only asks for storage, so no snackbar appears yet.
        assertEquals(emptyList<String>(), HomeScreens.snackbars(home.get()))
        assertFalse(choosers(home.get()))

        grantStorage()
        // The permission result is delivered to Home by hand, with one PERMISSION_GRANTED entry
        // for each permission that was asked for.
        home.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // Idling the main looper lets the snackbar be posted before it is read.
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("Proszę wybrać kolor"), HomeScreens.snackbars(home.get()))
        // Even with storage granted, the missing colour keeps the chooser from being sent.
        assertFalse(choosers(home.get()))
    }

    @Test
    fun cancelledPickShowsFailedToFetchAndCropErrorStaysOnTheChoices() {
        val home = homeOfLoggedInUser()
        val screen12 = openGallery(home.get())
        choose(screen12, brand = 1)
        // Storage is granted in advance, so each camera tap goes straight to the chooser.
        grantStorage()
        val camera = screen12.requireView().findViewById<View>(R.id.cameraButton)

        camera.performClick()
        // returnWith takes the chooser request, cycles Home through stop and restart, and delivers
        // RESULT_CANCELED with no data.
        returnWith(home, Activity.RESULT_CANCELED, null)
        assertEquals("Failed to fetch file", ShadowToast.getTextOfLatestToast())

        // The toast is reset so that the null check below sees only toasts raised after the crop.
        ShadowToast.reset()
        camera.performClick()
        val notAPicture = File(RuntimeEnvironment.getApplication().cacheDir, "notes.txt").apply { writeText("not a picture") }
        returnWith(home, Activity.RESULT_OK, Intent().setData(Uri.fromFile(notAPicture)))
        // runCrop runs the crop activity on the request Home started and feeds its result code and
        // intent back to Home.
        runCrop(home)
        assertNull(ShadowToast.getLatestToast()) // the code only logs uCrop's error
        assertNotNull(screen<GalleryCamScreen12Fragment>(home.get()))
        // Both the shown fragment and the static currentFragment must still point at screen 12.
        assertEquals(GalleryCamFragment.Companion.CurrentFragment.GalleryCamScreen12Fragment, GalleryCamFragment.currentFragment)
    }

    /** Whether [activity] has sent the picture chooser since the last look. */
    private fun choosers(activity: Activity) = generateSequence { shadowOf(activity).nextStartedActivity }
        .toList().any { it.action == Intent.ACTION_CHOOSER }

    /**
     * Gives hue in 0..360 and saturation and value in 0..1.
     */
    private fun hsv(color: Int) = FloatArray(3).also { Color.colorToHSV(color, it) }
}
