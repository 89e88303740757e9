/*
 * Tests reach screen 567 by pressing buy on screen 34 after a full gallery try-on, which
 * storesOfBrand repeats for a given brand index. The first test checks the store list, the brand
 * header and logo, the detail panel with its web and directions intents, the map child fragment
 * with the stores handed to it, and back navigation through each panel. The second makes the
 * server carry the brand nowhere and checks the empty state. The third holds the stores reply
 * until the user has left and checks that its late arrival raises no error snackbar.
 */
package org.tensorflow.lite.examples.detection.fragments.galleryCam

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.tensorflow.lite.examples.detection.HomeScreens
import org.tensorflow.lite.examples.detection.MapsFragment
import org.tensorflow.lite.examples.detection.R
import org.tensorflow.lite.examples.detection.StubApiRule
import org.tensorflow.lite.examples.detection.activities.Home
import org.tensorflow.lite.examples.detection.fragments.galleryCam.GalleryTestSupport.choose
import org.tensorflow.lite.examples.detection.fragments.galleryCam.GalleryTestSupport.homeOfLoggedInUser
import org.tensorflow.lite.examples.detection.fragments.galleryCam.GalleryTestSupport.openGallery
import org.tensorflow.lite.examples.detection.fragments.galleryCam.GalleryTestSupport.screen
import org.tensorflow.lite.examples.detection.fragments.galleryCam.GalleryTestSupport.tryOn
import org.tensorflow.lite.examples.detection.holdRepliesTo
import org.tensorflow.lite.examples.detection.waitUntil
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The stores that carry the chosen brand, reached by "buy" on the gallery try-on's screen 34.
 * The map is Google's SupportMapFragment: without Play services its onMapReady never runs here, so
 * what is checked is that it is shown with the stores (and their positions) handed to it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StoresTest {
    /**
     * The second test reaches the stubbed server through this rule to change which stores carry a
     * brand.
     */
    @get:Rule val api = StubApiRule()

    @Test
    fun buyListsTheBrandsStoresWithDetailsMapAndLinks() {
        // storesOfBrand returns once the list has a first row or the empty view shows, so the rows
        // can be read at once.
        val home = storesOfBrand(1) // Fiolet Studio (id 2): stores 1 and 3 of the five carry it
        val stores = screen<GalleryCamScreen567Fragment>(home)!!
        val view = stores.requireView()
        val list = view.findViewById<RecyclerView>(R.id.shopsList)
        // Titles are read in adapter order, so the order of the stores matters as well as which
        // ones appear.
        assertEquals(listOf("Salon Różany", "Studio Fiolet"), (0 until list.adapter!!.itemCount).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.title).text.toString()
        })
        assertEquals("Śliwka / Fiolet Studio", view.findViewById<TextView>(R.id.brandName).text.toString())
        // The logo loads asynchronously; until then the ImageView holds a drawable that is not a
        // BitmapDrawable.
        waitUntil { view.findViewById<ImageView>(R.id.brandImage).drawable is BitmapDrawable }
        val logo = (view.findViewById<ImageView>(R.id.brandImage).drawable as BitmapDrawable).bitmap
        assertEquals(Color.parseColor("#A1887F"), logo.getPixel(logo.width / 2, logo.height / 2)) // the server's, not the placeholder
        assertEquals(View.GONE, view.findViewById<View>(R.id.noDataAvailable).visibility)

        // Position 1 is the second store in the list above.
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.root_).performClick()
        // screen3 is the detail panel that a row tap opens.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.screen3).visibility)
        assertEquals("Studio Fiolet\n80-001 Gdańsk\nTel: +48 58 000 00 03\nE-mail: studio@fiolet.example\nwww.fiolet.example",
            view.findViewById<TextView>(R.id.storeDetails).text.toString())
        view.findViewById<View>(R.id.openWebUrl).performClick()
        val web = shadowOf(home).nextStartedActivity
        // The web intent's data is an http address rather than the text shown in the details.
        assertEquals(listOf(Intent.ACTION_VIEW, "http://fiolet.example"), listOf(web.action, web.dataString))
        view.findViewById<View>(R.id.openStoreLocation).performClick()
        val directions = shadowOf(home).nextStartedActivity
        // The directions intent is aimed at the maps app's package, and its data points at the
        // maps host.
        assertEquals(listOf(Intent.ACTION_VIEW, "com.google.android.apps.maps", "maps.google.com"),
            listOf(directions.action, directions.`package`, directions.data!!.host))
        // The data string is trimmed before parsing, and daddr holds "lat,lng", which is split on
        // the comma and read as two doubles.
        val (lat, lng) = Uri.parse(directions.dataString!!.trim()).getQueryParameter("daddr")!!.split(",").map { it.toDouble() }
        // These are the second store's coordinates, which also appear second in the map's store
        // list below.
        assertEquals(54.352, lat, 1e-5)
        assertEquals(18.6466, lng, 1e-5)
        // Back from the detail panel returns to the list panel, screen1.
        home.onBackPressed()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.screen1).visibility)

        view.findViewById<View>(R.id.showOnMap).performClick()
        // Without Play services the map never becomes ready, so the check is that the fragment
        // exists, has a view and holds the stores.
        val map = stores.childFragmentManager.findFragmentByTag("MapsFragment") as MapsFragment
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.screen2).visibility)
        assertNotNull(map.view)
        // The stores reach the map in list order, and each one is compared by its position.
        assertEquals(listOf(LatLng(52.2297, 21.0122), LatLng(54.352, 18.6466)), map.stores!!.map { it.position })
        home.onBackPressed()
        // Idling runs the back stack pop that removes MapsFragment.
        ShadowLooper.idleMainLooper()
        assertNull(stores.childFragmentManager.findFragmentByTag("MapsFragment"))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.screen1).visibility)
        // The second back leaves screen 567 altogether and shows screen 34 again.
        home.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertNotNull(screen<GalleryCamScreen34Fragment>(home))
    }

    @Test
    fun brandNoStoreCarriesShowsNoStores() {
        // Brand index 1 is server id 2, as the first test's comment states, so no store carries
        // the chosen brand.
        api.server.stopSelling(2)
        val home = storesOfBrand(1)
        val view = screen<GalleryCamScreen567Fragment>(home)!!.requireView()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.noDataAvailable).visibility)
        // With no stores the list panel is hidden and the empty view is shown instead.
        assertEquals(View.GONE, view.findViewById<View>(R.id.screen1).visibility)

        // Only the map's snackbar is then listed, so the equality check below can be exact.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS) // the colour's snackbar has gone
        view.findViewById<View>(R.id.showOnMap).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("No stores available"), HomeScreens.snackbars(home))
        // The map panel stays hidden when there is nothing to show on it.
        assertEquals(View.GONE, view.findViewById<View>(R.id.screen2).visibility)
    }

    @Test
    fun storesThatComeAfterTheUserLeftShowNoError() {
        val leftStores = CountDownLatch(1)
        // Replies to paths containing /stores/ are held until the latch counts down, so the
        // request is still open when the user presses back.
        holdRepliesTo("/stores/", leftStores)
        val home = homeOfLoggedInUser()
        val screen12 = openGallery(home.get())
        choose(screen12, 1)
        tryOn(home, screen12).requireView().findViewById<View>(R.id.buyNailCover).performClick()
        waitUntil { screen<GalleryCamScreen567Fragment>(home.get())?.view != null }
        home.get().onBackPressed()
        waitUntil { screen<GalleryCamScreen34Fragment>(home.get())?.view != null }

        // The held reply is released only after screen 34 is shown again, and the test then waits
        // for any progress dialog to close.
        leftStores.countDown()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing != true }
        assertFalse("Server Error" in HomeScreens.snackbars(home.get()))
    }

    /** Home showing screen 567 for the brand at [brand] once its stores have come. */
    private fun storesOfBrand(brand: Int): Home {
        val home = homeOfLoggedInUser()
        val screen12 = openGallery(home.get())
        choose(screen12, brand)
        tryOn(home, screen12).requireView().findViewById<View>(R.id.buyNailCover).performClick()
        // Either condition ends the wait, so the helper serves both the test with stores and the
        // test with an empty list.
        waitUntil {
            val view = screen<GalleryCamScreen567Fragment>(home.get())?.view
            view?.findViewById<RecyclerView>(R.id.shopsList)?.findViewHolderForAdapterPosition(0) != null ||
                view?.findViewById<View>(R.id.noDataAvailable)?.visibility == View.VISIBLE
        }
        return home.get()
    }
}
