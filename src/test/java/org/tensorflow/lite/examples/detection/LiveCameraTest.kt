/*
 * Robolectric tests of the live camera try-on inside Home. They cover screen 12's finger, brand,
 * collection and colour choices, the camera button's refusals, and screen 34. On screen 34 a
 * made-up NV21 frame goes through ShadowCamera's preview callback, and the tracking overlay is
 * drawn into a bitmap to check pixels. openLiveTab() sets the camera permission, logs in, starts
 * Home and waits for screen 12; choose() must come after it, and sendFrame() needs screen 34 with
 * its CamFragment attached. Screens are found by tag in LiveCameraFragment's child manager.
 * Choices are read back from AppController fields, which the screens share.
 */
package org.tensorflow.lite.examples.detection

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.hardware.Camera
import android.os.HandlerThread
import android.view.View
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.tensorflow.lite.examples.detection.activities.Home
import org.tensorflow.lite.examples.detection.adapters.NailPatternListAdapter
import org.tensorflow.lite.examples.detection.adapters.NailsListAdapter
import org.tensorflow.lite.examples.detection.customview.OverlayView
import org.tensorflow.lite.examples.detection.enums.NailShapeType
import org.tensorflow.lite.examples.detection.fragments.liveCamera.LiveCameraFragment
import org.tensorflow.lite.examples.detection.fragments.liveCamera.LiveCameraScreen34Fragment
import org.tensorflow.lite.examples.detection.fragments.news.NewsFragment
import org.tensorflow.lite.examples.detection.rest.models.brands.CollectionItem
import org.tensorflow.lite.examples.detection.rest.models.brands.ColorsItem
import org.tensorflow.lite.examples.detection.rest.models.brands.DataItem
import java.util.concurrent.CountDownLatch
import kotlin.math.abs

/**
 * The live camera try-on: Home's Live camera tab, screen 12 (finger, brand, collection, colour),
 * screen 34 (camera frames painted on the overlay, patterns) and the way back.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiveCameraTest {
    @get:Rule
    val api = StubApiRule()

    /**
     * Set by openLiveTab(), or directly by a test, before any view() lookup. Every helper reads
     * Home's views through it.
     */
    private lateinit var home: Home

    @Test
    fun chosenColourIsPaintedOverTheNailInTheCameraFrame() {
        openLiveTab()
        choose(brand = 0, collection = 0, colour = 0)
        waitUntil { "Czerwień kolor został wybrany" in HomeScreens.snackbars(home) }
        // The camera button opens screen 34 only once a brand, a collection and a colour are
        // chosen.
        view<View>(R.id.cameraButton).performClick()
        waitUntil { screen34()?.view != null }
        assertEquals("Czerwień", view<TextView>(R.id.colorTitle).text.toString())
        assertTrue(screen34()!!.childFragmentManager.findFragmentByTag("CamFragment") is LegacyCameraConnectionFragment)

        // The detected patch is painted in the chosen colour on the overlay.
        val overlay = sendFrame()
        // Frame (x, y) shows at overlay (480 - y, x): the frame is turned a quarter to portrait.
        val shaded = blend(Color.parseColor("#C62828"), Color.WHITE, 214 / 2)
        // The patch covers frame x 400 to 479 and y 100 to 179. Its centre (440, 140) maps to
        // overlay (480 - 140, 440) = (340, 440), where white lies at alpha 214 / 2 = 107 over the
        // chosen red.
        assertColour(shaded, overlay.getPixel(480 - 140, 440))        // patch centre
        // Overlay x 290 is frame y 190, ten rows past the patch's last row 179, so only the grey
        // background shows there.
        assertColour(BACKGROUND, overlay.getPixel(480 - 190, 500))    // next to the patch
        // Overlay (100, 100) is frame (100, 380), far from the patch on both axes.
        assertColour(BACKGROUND, overlay.getPixel(100, 100))

        // The NNAPI switch, then a frame that fails in the background (a stored colour that does
        // not parse): detection goes on, and the next frame is painted again.
        screen34()!!.onCheckedChanged(null, true)
        // Written straight into AppController, because the colour list does not store a code that
        // Color.parseColor refuses.
        AppController.nailColorSelected = "rose"
        sendFrame()
        AppController.nailColorSelected = "#C62828"
        // The same pixel gets the same shade as before the failed frame.
        assertColour(shaded, sendFrame().getPixel(480 - 140, 440))
    }

    @Test
    fun screen12ChoicesAndTheCameraButtonRefusals() {
        // Brands refused by the server (a stale token): its message, and no brand to go on with.
        val token = HomeScreens.logIn("live@example.com")
        // Home starts with the valid token, and the token is swapped before the tab is tapped, so
        // the brands request is the one refused.
        home = HomeScreens.startHome()
        AppController.prefManagerI.accessToken = "expired"
        tapLiveTab()
        waitUntil { "Invalid api_token, please log in again." in HomeScreens.snackbars(home) }
        // nextScreen moves on to the brand step. With the brands refused, the spinner never gets
        // an adapter.
        view<View>(R.id.nextScreen).performClick()
        assertNull(view<AppCompatSpinner>(R.id.brandSpinner).adapter)
        // With no brand chosen, the camera button shows this message.
        cameraButtonSays("Marka nie została wybrana")

        // The valid token is put back, and tapping the tab again loads the brands once more.
        AppController.prefManagerI.accessToken = token
        tapLiveTab()
        // Only the first finger is selectable; the others show the notice.
        val before = ShadowAlertDialog.getLatestAlertDialog()
        view<View>(R.id.tFinger1).performClick()
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog())
        view<View>(R.id.bFinger2).performClick()
        assertEquals("Funkcja wyboru kształtu paznokcia dostępna niebawem.",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).message)
        // The shape stays TopFinger1 after another finger is tapped, and that finger gets no
        // foreground.
        assertEquals(NailShapeType.TopFinger1, AppController.nailShapeType)
        assertNull(view<View>(R.id.bFinger2).foreground)

        // A null colour stops after the collection, so the button's colour refusal can be seen
        // next.
        choose(brand = 1, collection = 1, colour = null)
        // The spinner rows show each item's toString(), in the order the stub server sends them.
        assertEquals(listOf("Róża Lakiery", "Fiolet Studio", "Morska Manufaktura"), spinnerRows(R.id.brandSpinner))
        assertEquals(listOf("Wieczór", "Pastele"), spinnerRows(R.id.collectionSpinner))
        // The colours listed are those of the chosen second collection.
        assertEquals(listOf("#B39DDB", "#90CAF9", "#FFF59D"), nails().data.map { it.code })
        cameraButtonSays("Proszę wybrać kolor")
        // Position 1 is "#90CAF9", which becomes the stored colour.
        tapColour(1)
        assertEquals("#90CAF9", AppController.nailColorSelected)

        // A colour code Color.parseColor refuses is not stored; the earlier choice stays.
        nails().updateData(listOf(ColorsItem(code = "rose", name = "Rose")))
        // The replaced list has a single entry, "rose", at position 0.
        tapColour(0)
        waitUntil { "Invalid kolor został wybrany" in HomeScreens.snackbars(home) }
        assertEquals("#90CAF9", AppController.nailColorSelected)

        // A collection without colours, and a brand without collections.
        select(R.id.collectionSpinner, CollectionItem(1, "Pusta", emptyList()))
        // The screen's selection listener takes the one row. An empty colour list shows the notice
        // and hides nailsList.
        waitUntil { view<View>(R.id.noColorsAvailable).visibility == View.VISIBLE }
        assertEquals(View.GONE, view<View>(R.id.nailsList).visibility)
        // The brand id 9 is stored as the string "9".
        select(R.id.brandSpinner, DataItem("Bez kolekcji", emptyList(), 9))
        waitUntil { AppController.brandID == "9" }
        // A brand without collections leaves the collection spinner empty. The button then refuses
        // at the collection step, and screen 34 is never added.
        assertEquals(0, view<AppCompatSpinner>(R.id.collectionSpinner).adapter.count)
        cameraButtonSays("Kolekcja nie została wybrana")
        assertNull(screen34())
    }

    @Test
    fun patternsOfTheChosenBrandAreListedAndThePickedOneIsDrawn() {
        openLiveTab()
        choose(brand = 1, collection = 0, colour = 2)
        view<View>(R.id.cameraButton).performClick()
        waitUntil { screen34()?.view != null }
        val patterns = view<RecyclerView>(R.id.nailDesignsList)
        waitUntil { patterns.adapter!!.itemCount > 0 }
        // Brand 1's patterns on the stub server have ids 4 and 5.
        assertEquals(listOf(4, 5), (patterns.adapter as NailPatternListAdapter).data.map { it.id })
        // The colour at the patch centre before any pattern is chosen, used as the reference.
        val plain = sendFrame().getPixel(480 - 140, 440)

        view<View>(R.id.nailDesignBtn).performClick()
        waitUntil { patterns.findViewHolderForAdapterPosition(0) != null }
        patterns.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.colorNailPattern).performClick()
        // A longer limit than the other waits, for the pattern choice to finish in the background.
        waitUntil(30_000) { AppController.nailPattern?.id == 4 }
        assertEquals(96, AppController.patternBitmap!!.width)
        val overlay = sendFrame()
        // Samples every fourth pixel of overlay x 300 to 379 and y 400 to 479. This is frame x 400
        // to 479 and y 101 to 180, almost exactly the patch.
        val patch = (300 until 380 step 4).flatMap { x -> (400 until 480 step 4).map { y -> overlay.getPixel(x, y) } }
        // At least one sample must differ from the plain shade by more than 30 in some channel.
        assertTrue("pattern drawn over the nail", patch.maxOf { distance(plain, it) } > 30)
        // (299, 399) is frame (399, 181), just outside the patch on both axes. (380, 480) below is
        // frame (480, 100), just past its x range.
        assertColour(BACKGROUND, overlay.getPixel(299, 399))
        assertColour(BACKGROUND, overlay.getPixel(380, 480))
    }

    @Test
    fun withoutCameraPermissionNoCameraIsAttachedAndBackStepsToNews() {
        // The stores are answered only once the user has left their screen.
        val leftStores = CountDownLatch(1)
        // The latch is counted down only after back() below, so the stores reply reaches the app
        // after its screen is gone. The test then checks that no "Server Error" snackbar shows.
        holdRepliesTo("/stores/", leftStores)
        // With the camera denied, screen 34 opens without a CamFragment and asks for the
        // permission.
        openLiveTab(cameraAllowed = false)
        choose(brand = 0, collection = 1, colour = 1)
        view<View>(R.id.cameraButton).performClick()
        waitUntil { screen34()?.view != null }
        assertNull(screen34()!!.childFragmentManager.findFragmentByTag("CamFragment"))
        val asked = shadowOf(home).lastRequestedPermission
        assertTrue(Manifest.permission.CAMERA in asked.requestedPermissions)
        // Refused after "don't ask again" (no rationale to show): not asked once more.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // The same request object means no second request followed the denial.
        assertSame(asked, shadowOf(home).lastRequestedPermission)

        // buyNailCover opens screen 567, whose stores request is held.
        view<View>(R.id.buyNailCover).performClick()
        waitUntil { live("LiveCameraScreen567Fragment")?.view != null }
        back()
        leftStores.countDown()
        // Waits for the progress dialog to close once the held reply has landed.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing != true }
        assertFalse("Server Error" in HomeScreens.snackbars(home))
        // The live tab records screen 34 as its current screen again.
        assertEquals(LiveCameraFragment.Companion.CurrentFragment.LiveCameraScreen34Fragment, LiveCameraFragment.currentFragment)
        assertNotNull(screen34()?.view)
        back()
        assertNotNull(screen12()?.view)
        // nextScreen and then back return to the finger step, screen1.
        view<View>(R.id.nextScreen).performClick()
        back()
        assertEquals(View.VISIBLE, view<View>(R.id.screen1).visibility)
        // Still on the live tab, so the next back goes to News.
        assertEquals(Home.Companion.CurrentFragment.LiveCameraFragment, Home.currentFragment)
        back()
        assertEquals(Home.Companion.CurrentFragment.NewsFragment, Home.currentFragment)
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.container) is NewsFragment)
    }

    @Test
    fun patternsAreListedAfterTheCameraPermissionIsGranted() {
        // The pattern request is answered only once the permission dialog has paused Home, as on a device.
        val dialogShown = CountDownLatch(1)
        // Holding /getPatterns until after pause() makes the reply reach a paused Home. The
        // patterns must still be listed once the permission is granted.
        holdRepliesTo("/getPatterns", dialogShown)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        app.denyPermissions(Manifest.permission.CAMERA)
        HomeScreens.logIn("live@example.com")
        // The controller is kept so the test can pause and resume Home, as the system permission
        // dialog does.
        val controller = Robolectric.buildActivity(Home::class.java).setup()
        home = controller.get()
        tapLiveTab()
        choose(brand = 2, collection = 0, colour = 0)
        view<View>(R.id.cameraButton).performClick()
        waitUntil { screen34()?.view != null }
        val asked = shadowOf(home).lastRequestedPermission

        // The steps run in a device's order: pause, release the reply, grant, resume, then deliver
        // the permission result.
        controller.pause()
        dialogShown.countDown()
        app.grantPermissions(Manifest.permission.CAMERA)
        controller.resume()
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitUntil { screen34()!!.childFragmentManager.findFragmentByTag("CamFragment") is LegacyCameraConnectionFragment }
        val patterns = view<RecyclerView>(R.id.nailDesignsList)
        waitUntil { patterns.adapter!!.itemCount > 0 }
        // Brand 2's patterns on the stub server have ids 6 and 7.
        assertEquals(listOf(6, 7), (patterns.adapter as NailPatternListAdapter).data.map { it.id })
    }

    /** Logs a new user in through the stub server, starts Home and taps the Live camera tab. */
    private fun openLiveTab(cameraAllowed: Boolean = true) {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // The permission is set before Home starts, so screen 34 finds it as set when it checks.
        if (cameraAllowed) app.grantPermissions(Manifest.permission.CAMERA) else app.denyPermissions(Manifest.permission.CAMERA)
        HomeScreens.logIn("live@example.com")
        home = HomeScreens.startHome()
        tapLiveTab()
    }

    private fun tapLiveTab() {
        view<View>(R.id.navigationLiveCamera).performClick()
        waitUntil { screen12()?.view != null }
    }

    /**
     * Screens 12 and 34 are child fragments of LiveCameraFragment. The cast throws if the live tab
     * fragment has not been added.
     */
    private fun live(tag: String) = (home.supportFragmentManager.findFragmentByTag("LiveCameraFragment") as
            LiveCameraFragment).childFragmentManager.findFragmentByTag(tag)
    private fun screen12() = live("LiveCameraScreen12Fragment")
    private fun screen34() = live("LiveCameraScreen34Fragment") as LiveCameraScreen34Fragment?
    private fun <T : View> view(id: Int): T = home.findViewById(id)
    private fun back() = home.onBackPressed().also { waitUntil { true } }

    /** Goes on to the brand step and picks rows and a colour chip (null: none) as a user does. */
    private fun choose(brand: Int, collection: Int, colour: Int?) {
        // nextScreen moves from the finger step on to the brand step.
        view<View>(R.id.nextScreen).performClick()
        val brands = view<AppCompatSpinner>(R.id.brandSpinner)
        val collections = view<AppCompatSpinner>(R.id.collectionSpinner)
        waitUntil { brands.adapter != null }
        brands.setSelection(brand)
        // Picking a brand makes the screen store its id and load its collections. The test waits
        // until the stored id matches the selected row.
        waitUntil { AppController.brandID == (brands.selectedItem as DataItem).brandId.toString() }
        collections.setSelection(collection)
        // Waits until the colour list equals the selected collection's colours, so tapColour()
        // finds the right chips.
        waitUntil { nails().data == (collections.selectedItem as CollectionItem).colors }
        colour?.let { tapColour(it) }
    }

    private fun nails() = view<RecyclerView>(R.id.nailsList).adapter as NailsListAdapter
    private fun tapColour(position: Int) {
        val list = view<RecyclerView>(R.id.nailsList)
        // A view holder exists only once its row is laid out, so the test waits for that position.
        waitUntil { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.colorNail).performClick()
    }

    /** Puts one row in the spinner, as when the server sends such data; the screen's listener takes it. */
    private fun select(spinner: Int, row: Any) {
        // Uses the app's item_spinner row layout, so the row is shown as the screen's own rows
        // are.
        view<AppCompatSpinner>(spinner).adapter = ArrayAdapter(home, R.layout.item_spinner, listOf(row))
    }

    private fun spinnerRows(id: Int) = view<AppCompatSpinner>(id).adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }
    private fun cameraButtonSays(message: String) {
        view<View>(R.id.cameraButton).performClick()
        waitUntil { message in HomeScreens.snackbars(home) }
    }

    /** Delivers [frame] through the camera's preview callback and returns the overlay as then drawn. */
    private fun sendFrame(): Bitmap {
        val camFragment = screen34()!!.childFragmentManager.findFragmentByTag("CamFragment")!!
        // Reflection reads the fragment's private camera field, whose shadow holds the preview
        // callback the fragment set.
        val camera = camFragment.javaClass.getDeclaredField("camera").apply { isAccessible = true }
            .get(camFragment) as Camera
        // Hands the bytes to that callback, as a real preview frame would be.
        Shadow.extract<ShadowCamera>(camera).invokePreviewCallback(frame())
        // Frames are processed on screen 34's handlerThread. Idling its looper runs the queued
        // detection before the overlay is drawn.
        val inference = LiveCameraScreen34Fragment::class.java.getDeclaredField("handlerThread")
            .apply { isAccessible = true }.get(screen34()) as HandlerThread
        shadowOf(inference.looper).idle()
        waitUntil { true }
        // 480 x 640 is the portrait size of a 640 x 480 frame turned a quarter.
        val bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)
        // Draws the overlay view straight into the bitmap, whatever its layout size.
        camFragment.requireView().findViewById<OverlayView>(R.id.tracking_overlay).draw(Canvas(bitmap))
        return bitmap
    }

    /** A 640x480 NV21 frame: plain grey (Y 60) with a brighter (Y 200) 80x80 patch at (400, 100). */
    private fun frame() = ByteArray(640 * 480 * 3 / 2) { 128.toByte() }.also { bytes ->
        for (y in 0 until 480) for (x in 0 until 640) {
            // Only the Y plane, rows 0 to 479, is written. The remaining 640 * 480 / 2 chroma
            // bytes stay 128, which is neutral, so the frame is grey.
            bytes[y * 640 + x] = (if (x in 400 until 480 && y in 100 until 180) 200 else 60).toByte()
        }
    }

    /** [over] laid at [alpha] (0..255) over [under]. */
    private fun blend(under: Int, over: Int, alpha: Int) =
        CHANNELS.map { (it(under) * (255 - alpha) + it(over) * alpha) / 255 }.let { (r, g, b) -> Color.rgb(r, g, b) }
    /**
     * The largest difference in any one RGB channel, from 0 to 255. Alpha is ignored.
     */
    private fun distance(a: Int, b: Int) = CHANNELS.maxOf { abs(it(a) - it(b)) }
    /**
     * A tolerance of 3 per channel allows for rounding in conversion and blending. The message
     * prints RGB hex with alpha masked off. For example, white at alpha 107 over #C62828 gives a
     * red channel of (198 * 148 + 255 * 107) / 255 = 221.
     */
    private fun assertColour(expected: Int, actual: Int) =
        assertTrue("expected #%06X, was #%06X".format(expected and 0xFFFFFF, actual and 0xFFFFFF), distance(expected, actual) <= 3)

    private companion object {
        /** Y 60 of the frame's background, as ImageUtils converts it. */
        val BACKGROUND = Color.rgb(51, 51, 51)
        // Color::red, Color::green and Color::blue read the channels, so blend() and distance()
        // treat all three alike. blend() destructures its results as r, g, b in this order.
        val CHANNELS = listOf<(Int) -> Int>(Color::red, Color::green, Color::blue)
    }
}
