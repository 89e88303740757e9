/*
 * Shows the stores that carry one brand, picked by the companion's brandID, and switches between a
 * list, a map and one store's details inside a single layout. inits wires the adapter and buttons,
 * then getStoreData fetches all stores on an IO coroutine, parses them on the main thread and
 * passes them to a callback that keeps only matching stores. The list, map and details are sibling
 * views toggled by visibility; only the map is a child MapsFragment, tagged "MapsFragment".
 * modelStore holds the last tapped store for the web and directions buttons, and
 * isBackButtonConsumed walks back to the list.
 */
package org.tensorflow.lite.examples.detection.fragments.galleryCam

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.ResponseBody

import org.tensorflow.lite.examples.detection.AppController
import org.tensorflow.lite.examples.detection.MapsFragment
import org.tensorflow.lite.examples.detection.R
import org.tensorflow.lite.examples.detection.adapters.ShopListAdapter
import org.tensorflow.lite.examples.detection.rest.models.apiErrors.ModelApiErrors
import org.tensorflow.lite.examples.detection.rest.models.stores.ModelStore
import org.tensorflow.lite.examples.detection.utils.Utility

import retrofit2.Response

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

class GalleryCamScreen567Fragment : Fragment() {

    /**
     * Stores whose brand list matches brandID. They are appended once, when the fetch returns. The
     * adapter gets a copy, but MapsFragment gets this same list.
     */
    var stores: MutableList<ModelStore>? = null

    /**
     * The store last tapped in the list. It stays null until a tap, and both openWebUrlLogic and
     * openStoreLocationLogic read it.
     */
    var modelStore: ModelStore? = null
    var shopListAdapter: ShopListAdapter? = null

    /**
     * These values are read in inits, and being companion fields they are shared by every instance
     * of this fragment rather than kept per screen.
     */
    companion object {
        var nailColorSelected: String = ""
        var nailColorName: String = ""

        var brandID: String = ""

        /**
         * The arguments Bundle is empty; the brand and colour travel through the companion fields
         * instead.
         */
        fun newInstance(): GalleryCamScreen567Fragment {
            val args = Bundle()
            val fragment = GalleryCamScreen567Fragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Only inflates; view lookups wait for onViewCreated, because requireView would throw
        // before this view is returned.
        return inflater.inflate(R.layout.fragment_live_camera_screen_567, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        inits()
    }

    private fun inits() {
        // Reset here so each new view starts from an empty list, since the fetch callback only
        // appends.
        stores = ArrayList()
        // The adapter starts empty and is filled by updateData once the fetch returns.
        shopListAdapter = ShopListAdapter(
            contextt = requireActivity(), data = ArrayList<ModelStore>(),
            object : ShopListAdapter.ShopListCallBack {
                // Tapping a store switches to the details screen. It hides the list, map and empty
                // message, and removes any attached map fragment so nothing lingers behind the
                // details.
                override fun shopListCallBack(store: ModelStore) {
                    requireView().findViewById<TextView>(R.id.noDataAvailable).visibility = View.GONE
                    requireView().findViewById<Button>(R.id.showOnMap).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.topLayout).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.screen1).visibility = View.GONE
                    requireView().findViewById<FrameLayout>(R.id.screen2).visibility = View.GONE
                    requireView().findViewById<ScrollView>(R.id.screen3).visibility = View.VISIBLE
                    removeMapFragment()
                    val filter = store.brand.find { it.brandId.toInt().toString() == brandID }

                    var websiteUrl = store.webPage
                    websiteUrl = websiteUrl.replace("https://", "").replace("http://", "")
                    if (!websiteUrl.contains("www.", true)) {
                        websiteUrl = "www.$websiteUrl"
                    }

                    // The result is name, place, "Tel: phone", "E-mail: email" and the address,
                    // each on its own line.
                    requireView().findViewById<TextView>(R.id.storeDetails).text =
                        store.storeName + "\n" + store.place
                            .plus("\nTel: ").plus(store.phone).plus("\nE-mail: ")
                            .plus(store.email) + "\n" + websiteUrl

                    requireView().findViewById<TextView>(R.id.storeDescription).text = ""+store.des

                    modelStore = store
                }

            })

        requireView().findViewById<RecyclerView>(R.id.shopsList).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.shopsList).layoutManager = LinearLayoutManager(
            requireActivity(), RecyclerView.VERTICAL, false
        )
        requireView().findViewById<RecyclerView>(R.id.shopsList).adapter = shopListAdapter

        // Starting state: the list screen with the top bar and map button, and the details, map
        // and empty message hidden.
        requireView().findViewById<LinearLayout>(R.id.topLayout).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.showOnMap).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.screen1).visibility = View.VISIBLE
        requireView().findViewById<FrameLayout>(R.id.screen2).visibility = View.GONE
        requireView().findViewById<ScrollView>(R.id.screen3).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.noDataAvailable).visibility = View.GONE

        requireView().findViewById<Button>(R.id.showOnMap).setOnClickListener {
            showOnMapLogic()
        }

        // An unparsable colour string leaves the swatch transparent instead of crashing; "#FF0000"
        // would paint it red.
        requireView().findViewById<ImageView>(R.id.colorNailSelected).setBackgroundColor(
            try {
                Color.parseColor(nailColorSelected)
            } catch (e: Exception) {
                Color.TRANSPARENT
            }
        )
        // At first this shows only the colour name; the fetch callback may extend it to "colour /
        // brand".
        requireView().findViewById<TextView>(R.id.brandName).text = nailColorName

        // A reply that comes after this view was destroyed has no screen to fill and is dropped.
        val storesView = requireView()
        // This runs on the main thread, because getStoreData calls it inside
        // withContext(Dispatchers.Main).
        getStoreData { it ->
            if (view !== storesView) return@getStoreData
            // Each store whose brand matches overwrites the label and logo, so the last matching
            // store wins. If its logo fails to load, the landscape placeholder is shown.
            it.forEach { store ->
                val brandData = store.brand.find { it.brandId.toInt().toString() == brandID }
                if (brandData != null) {
                    requireView().findViewById<TextView>(R.id.brandName).text =
                        nailColorName.plus(" / ").plus(brandData.brandName)
                    Glide.with(requireView().findViewById<ImageView>(R.id.brandImage))
                        .load(store.logo)
                        .error(R.drawable.landscape_image_)
                        .into(requireView().findViewById<ImageView>(R.id.brandImage))
                }
            }

            // Matching converts brandId to an Int and back to text before comparing, so an id like
            // 12 compares as "12" against brandID.
            val filter =
                it.filter { it.brand.any { it.brandId.toInt().toString() == brandID } }

            filter.forEach { store -> stores?.add(store) }


            // The adapter receives a copy, so later changes to stores do not reach the adapter's
            // list.
            shopListAdapter?.updateData(stores?.toMutableList())

            // With no matching store, the list is swapped for the no-data message, which
            // isBackButtonConsumed also checks for.
            if (stores?.isEmpty() == true) {
                requireView().findViewById<LinearLayout>(R.id.screen1).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.noDataAvailable).visibility = View.VISIBLE
            } else {
                requireView().findViewById<LinearLayout>(R.id.screen1).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.noDataAvailable).visibility = View.GONE
            }
        }

        requireView().findViewById<Button>(R.id.openWebUrl).setOnClickListener {
            openWebUrlLogic()
        }

        requireView().findViewById<Button>(R.id.openStoreLocation).setOnClickListener {
            openStoreLocationLogic()
        }
    }

    private fun openStoreLocationLogic() {
        try {
            // Locale.ENGLISH forces a dot as decimal separator, so 52.4 and 16.9 become
            // "daddr=52.400000,16.900000 " even on locales that use commas.
            val intent =
                Intent(
                    Intent.ACTION_VIEW, Uri.parse(
                        String.format(
                            Locale.ENGLISH,
                            "http://maps.google.com/maps?daddr=%f,%f ",
                            modelStore?.latitude?.toFloat(), modelStore?.longitude?.toFloat()
                        )
                    )
                )
            // Restricting to the Google Maps package makes startActivity throw when that app is
            // absent; the catch below drops that failure silently.
            intent.setPackage("com.google.android.apps.maps")
            startActivity(intent)
        } catch (e: Exception) {

        }
    }

    private fun openWebUrlLogic() {
        val url = modelStore?.webPage
        // This is null both when the store has no web page and when no store has been tapped yet.
        if (url == null) {
            Utility.showSnackBar(
                "Brak łącza do sklepu internetowego, dodaj administratora",
                requireActivity().findViewById(android.R.id.content),
                requireContext()
            )
        } else {
            var finalUrl: String
            finalUrl = if (url.startsWith("http://") || url.startsWith("https://")) {
                url
            } else {
                "http://$url"
            }

            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl))
                startActivity(intent)
            } catch (e: Exception) {

            }
        }
    }

    private fun getStoreData(callBack: (it: List<ModelStore>) -> Unit) {

        // The activity is captured once, so the snackbars and progress calls below all go to that
        // activity's content view.
        val context = requireActivity()
        Utility.hideProgressD(context)
        // The progress indicator stays up until the finally block hides it on the main thread,
        // whether the request succeeds, returns an error or throws.
        Utility.showProgressD(context)

        // The request runs on the IO dispatcher, and every view and snackbar call below is moved
        // back onto the main thread with withContext.
        GlobalScope.launch(Dispatchers.IO) {
            var response: Response<ResponseBody>? = null
            try {
                // If apiInterface is null, response stays null. The code then takes the error
                // branch, where Gson returns null for a null string and reading error.meta throws,
                // so the user sees "Server Error".
                response = AppController.apiInterface?.storeList(
                    AppController.prefManagerI.accessToken
                )

                withContext(Dispatchers.Main) {
                    if (response?.isSuccessful == true) {
                        try {
                            val jsonResponse = response.body()?.string()
                            // The TypeToken keeps the generic element type so Gson builds
                            // ModelStore objects, not untyped maps.
                            val type = object : TypeToken<ArrayList<ModelStore>>() {}.type
                            val storeList: List<ModelStore> = Gson().fromJson(
                                jsonResponse, type
                            )
                            // The callback runs inside this try, so an exception thrown by the
                            // screen-updating code is also reported as "Server Error".
                            callBack(storeList)
                        } catch (e: Exception) {
                            Log.i("test", " e " + e)
                            Utility.showSnackBar(
                                "Server Error",
                                context.findViewById(android.R.id.content),
                                context
                            )
                        }
                    } else {
                        try {
                            val error = Gson().fromJson(
                                response?.errorBody()?.string(),
                                ModelApiErrors::class.java
                            )
                            var errorMsg = ""
                            // Joins the server messages with newlines and no trailing one, so
                            // ["a", "b"] becomes "a\nb".
                            error.meta?.message?.forEachIndexed { index, model ->
                                errorMsg +=
                                    if (error.meta.message.size - 1 == index) model else "$model\n"
                            }
                            Utility.showSnackBar(
                                errorMsg,
                                context.findViewById(android.R.id.content),
                                context
                            )
                        } catch (e: Exception) {
                            Log.i("test", " e " + e)
                            Utility.showSnackBar(
                                "Server Error",
                                context.findViewById(android.R.id.content),
                                context
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                // This catches failures of the request itself. It picks the message by exception
                // type: no network for UnknownHostException, a retry hint for
                // SocketTimeoutException, and a generic message otherwise.
                Log.i("test", " e " + e)
                withContext(Dispatchers.Main) {
                    if (e is UnknownHostException) {
                        Utility.showSnackBar(
                            "Sprawdź połączenie internetowe",
                            context.findViewById(android.R.id.content),
                            context
                        )
                    } else if (e is SocketTimeoutException) {
                        Utility.showSnackBar(
                            "Connection time out, please try again",
                            context.findViewById(android.R.id.content),
                            context
                        )
                    } else {
                        Utility.showSnackBar(
                            "Oops other error we are checking",
                            context.findViewById(android.R.id.content),
                            context
                        )
                    }
                }
            } finally {
                withContext(Dispatchers.Main) {
                    Utility.hideProgressD(context)
                }
            }
        }
    }

    private fun showOnMapLogic() {


        // When stores is null the comparison is false, so the map still opens and receives null.
        if (stores?.isEmpty() == true) {
            Utility.showSnackBar(
                "No stores available",
                requireActivity().findViewById(android.R.id.content),
                requireActivity()
            )
        } else {
            requireView().findViewById<Button>(R.id.showOnMap).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.topLayout).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.screen1).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.screen2).visibility = View.VISIBLE
            requireView().findViewById<ScrollView>(R.id.screen3).visibility = View.GONE

            // The old map is removed in its own transaction, committed right away, before this
            // transaction replaces the container, so at most one tagged map stays attached.
            val ft = childFragmentManager.beginTransaction()
            val prev = childFragmentManager.findFragmentByTag("MapsFragment")
            if (prev != null) {
                childFragmentManager.beginTransaction().remove(prev).commitNow()
            }
            val mapFragment = MapsFragment.newInstance()

            // Each store's position is set from its latitude and longitude as doubles before the
            // list is handed to the map.
            stores?.forEach {
                it.setPosition(
                    it.latitude.toDouble(), it.longitude.toDouble()
                )
            }


            mapFragment.stores = stores
            ft.replace(com.nailsroom.app.R.id.screen2, mapFragment, "MapsFragment").commitNow()
        }
    }

    /**
     * SHOPS LIST
     */

    private fun getData(): List<String> {
        val list: MutableList<String> = ArrayList()
        list.add("SEMILAC POSNANIA")
        list.add("SEMILAC POSNANIA")
        list.add("SEMILAC POSNANIA")
        list.add("SEMILAC POSNANIA")
        list.add("SEMILAC POSNANIA")
        list.add("SEMILAC POSNANIA")
        return list
    }


    /**
     * Removes the tagged map fragment synchronously if one exists. It is called when opening
     * details and when backing out of the map.
     */
    private fun removeMapFragment() {
        val ft = childFragmentManager.beginTransaction()
        val prev = childFragmentManager.findFragmentByTag("MapsFragment")
        if (prev != null) {
            childFragmentManager.beginTransaction().remove(prev).commitNow()
        }
    }

    /**
     * Returns false only when the list is showing or no known screen is visible, leaving back to
     * the caller. Otherwise it restores the list screen and returns true. The list check comes
     * first, so the later branches only run when the list is hidden.
     */
    fun isBackButtonConsumed(): Boolean {


        if (requireView().findViewById<LinearLayout>(R.id.screen1).isVisible) {
            return false

        } else if (requireView().findViewById<FrameLayout>(R.id.screen2).isVisible) {

            requireView().findViewById<Button>(R.id.showOnMap).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.topLayout).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.screen1).visibility = View.VISIBLE
            requireView().findViewById<FrameLayout>(R.id.screen2).visibility = View.GONE
            requireView().findViewById<ScrollView>(R.id.screen3).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.noDataAvailable).visibility = View.GONE
            removeMapFragment()

            return true
        } else if (requireView().findViewById<ScrollView>(R.id.screen3).isVisible) {

            requireView().findViewById<Button>(R.id.showOnMap).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.topLayout).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.screen1).visibility = View.VISIBLE
            requireView().findViewById<FrameLayout>(R.id.screen2).visibility = View.GONE
            requireView().findViewById<ScrollView>(R.id.screen3).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.noDataAvailable).visibility = View.GONE

            return true
        } else if (requireView().findViewById<TextView>(R.id.noDataAvailable).isVisible) {

            requireView().findViewById<Button>(R.id.showOnMap).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.topLayout).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.screen1).visibility = View.VISIBLE
            requireView().findViewById<FrameLayout>(R.id.screen2).visibility = View.GONE
            requireView().findViewById<ScrollView>(R.id.screen3).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.noDataAvailable).visibility = View.GONE

            removeMapFragment()
            return true
        }
        return false
    }
}
