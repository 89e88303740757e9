/*
 * Shows the stores that carry the brand in brandID, for a nail color chosen elsewhere, and lets
 * the user move between a list, a map and one store's details. inits wires the views, then
 * getStoreData fetches every store off the main thread, parses the reply on the main thread and
 * passes it to a callback that keeps the matching stores for the adapter. The panes screen1,
 * screen2, screen3 and the noDataAvailable text are switched by hand, and isBackButtonConsumed
 * steps back through them. modelStore holds the last tapped store and feeds the web and maps
 * buttons.
 */
package org.tensorflow.lite.examples.detection.fragments.liveCamera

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

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.tensorflow.lite.examples.detection.AppController
import org.tensorflow.lite.examples.detection.MapsFragment
import org.tensorflow.lite.examples.detection.R
import org.tensorflow.lite.examples.detection.adapters.ShopListAdapter
import org.tensorflow.lite.examples.detection.rest.models.apiErrors.ModelApiErrors
import org.tensorflow.lite.examples.detection.rest.models.stores.ModelStore
import org.tensorflow.lite.examples.detection.utils.Utility

class LiveCameraScreen567Fragment : Fragment() {

    /**
     * These fields are shared by every instance and must be set before onViewCreated runs, because
     * inits reads them once. brandID is compared as text against each brand id after it goes
     * through toInt().toString(), so it must hold that plain integer form.
     */
    companion object {
        var nailColorSelected = ""
        var nailColorName = ""
        var brandID = ""
        /**
         * The Bundle is empty; nothing is passed through arguments, and all input comes from the
         * companion fields.
         */
        fun newInstance() = LiveCameraScreen567Fragment().apply {
            arguments = Bundle()
        }
    }
    /**
     * Filled in inits. shopListAdapter starts with an empty list and gets data only when the store
     * request succeeds.
     */
    var shopListAdapter: ShopListAdapter? = null
    /**
     * The store last tapped in the list. It stays null until a row is tapped, and the web and maps
     * buttons read it.
     */
    var modelStore: ModelStore? = null
    /**
     * Holds only the stores whose brands include brandID. It is shared by the adapter refresh, the
     * empty check in showOnMapLogic and the MapsFragment.
     */
    var stores: MutableList<ModelStore>? = null
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
                R.layout.fragment_live_camera_screen_567,
                container,
                false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        inits()
    }

    /**
     * Builds the adapter and its tap callback, sets the starting pane state, colors the header,
     * then starts the request. The request is last, so its result always lands on views that are
     * already configured.
     */
    private fun inits() {
        stores = arrayListOf()
        shopListAdapter = ShopListAdapter(requireActivity(), mutableListOf(), object :
                ShopListAdapter.ShopListCallBack {
            // A tap switches to the details pane (screen3) and drops any map, so only one of the
            // three panes is visible at a time.
            override fun shopListCallBack(store: ModelStore) {
                requireView().findViewById<TextView>(R.id.noDataAvailable).visibility = View.GONE

                requireView().findViewById<Button>(R.id.showOnMap).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.topLayout).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.screen1).visibility = View.GONE
                requireView().findViewById<FrameLayout>(R.id.screen2).visibility = View.GONE
                requireView().findViewById<ScrollView>(R.id.screen3).visibility = View.VISIBLE

                removeMapFragment()
                val selected = store.brand.firstOrNull {
                    it.brandId.toInt().toString() == brandID
                }
                var websiteUrl=   store.webPage
                websiteUrl=websiteUrl.replace("https://","")
                websiteUrl=websiteUrl.replace("http://","")
                if(!websiteUrl.contains("www.",true))websiteUrl="www.$websiteUrl"

                requireView().findViewById<TextView>(R.id.storeDetails).text ="${
                    store.storeName}\n${store.place}\nTel: ${
                    store.phone}\nE-mail: ${store.email}\n$websiteUrl"
                requireView().findViewById<TextView>(R.id.storeDescription).text ="${store.des

                }"
                // Set last, so the buttons in the details pane act on the store whose text was
                // just shown.
                modelStore = store
            }
        })
        requireView().findViewById<RecyclerView>(R.id.shopsList).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.shopsList).layoutManager =
                LinearLayoutManager(requireActivity(),LinearLayoutManager.VERTICAL,false)
        requireView().findViewById<RecyclerView>(R.id.shopsList).adapter = shopListAdapter

        // Starting state: list pane and map button visible; map, details and no-data views hidden.
        requireView().findViewById<LinearLayout>(R.id.topLayout).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.showOnMap).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.screen1).visibility = View.VISIBLE
        requireView().findViewById<FrameLayout>(R.id.screen2).visibility = View.GONE
        requireView().findViewById<ScrollView>(R.id.screen3).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.noDataAvailable).visibility = View.GONE

        requireView().findViewById<Button>(R.id.showOnMap).setOnClickListener {
            showOnMapLogic()
        }




        // parseColor throws on text it cannot read, such as an empty string. That case falls back
        // to a transparent background instead of crashing, while a value like #FF0000 is drawn as
        // red.
        requireView().findViewById<ImageView>(R.id.colorNailSelected)
                .setBackgroundColor(
                        try {
                            Color.parseColor(nailColorSelected)
                        } catch (e: Exception) {
                            Color.TRANSPARENT
                        }
                )
        requireView().findViewById<TextView>(R.id.brandName).text =
               nailColorName

        // The callback runs on the main thread, and only after a successful response that parsed.
        // On failure the list stays empty and no screen change happens. A reply that comes after
        // this view was destroyed has no screen to fill and is dropped.
        val storesView = requireView()
        getStoreData { allStores ->
            if (view !== storesView) return@getStoreData

            // Every matching store overwrites the brand caption and logo, so the last store in the
            // reply that carries the brand decides what is shown.
            allStores.forEach {
                val selected = it.brand.firstOrNull {
                    it.brandId.toInt().toString() == brandID
                }
                if (selected != null) {
                    requireView().findViewById<TextView>(R.id.brandName).text =
                      nailColorName    +" / ${selected.brandName}"

                    Glide.with(requireView().findViewById<ImageView>(R.id.brandImage))
                            .load(it.logo)
                            .error(R.drawable.landscape_image_)
                            .into(requireView().findViewById(R.id.brandImage))
                }
            }
            // Builds the filtered list by adding to stores without clearing it first. The list
            // starts empty only because inits creates it anew just before this request.
            allStores.forEach { item ->
                val hasId=item.brand.any {
                    it.brandId.toInt().toString() == brandID
                }
                if(!hasId)return@forEach
                stores?.add(item)
            }
            Log.i("test","brandID  "+ brandID)

            // A copy is handed over, so the adapter's list is separate from stores.
            shopListAdapter?.updateData(stores?.toMutableList())
            // With no matching store, the list pane is swapped for the no-data text.
            // showOnMapLogic then also refuses to open the map.
            if(stores?.isEmpty() == true){
                requireView().findViewById<LinearLayout>(R.id.screen1).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.noDataAvailable).visibility = View.VISIBLE
                return@getStoreData
            }
            requireView().findViewById<LinearLayout>(R.id.screen1).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.noDataAvailable).visibility = View.GONE

        }


        requireView().findViewById<Button>(R.id.openWebUrl).setOnClickListener{
            openWebUrlLogic()
        }
        requireView().findViewById<Button>(R.id.openStoreLocation).setOnClickListener{
            openStoreLocationLogic()

        }





    }

    /**
     * Opens turn-by-turn directions to modelStore's coordinates. Locale.ENGLISH keeps a decimal
     * point in %f, where some locales would write a comma that breaks the coordinates.
     */
    private fun openStoreLocationLogic() {
        try {
            val latitude  = modelStore?.latitude?.toFloat()
            val longitude  = modelStore?.longitude?.toFloat()
            val uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%f,%f ", latitude, longitude )
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            // Limits the intent to the Google Maps app. If the app is missing, startActivity
            // throws, and the empty catch ignores it, as it does a failed conversion to float.
            intent.setPackage("com.google.android.apps.maps")
            startActivity(intent)
        } catch (e: Exception) {
        }
    }
    private fun openWebUrlLogic() {
        var url= modelStore?.webPage?:"http://www.google.com"
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://$url"
        }
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        } catch (e: Exception) {

        }
    }



    /**
     * callBack is invoked at most once, on the main thread, and only for a successful, parsed
     * reply. Errors show a snackbar instead. The activity is captured at the start, so the
     * snackbar and progress calls use it even after the view is gone.
     */
    private fun getStoreData(callBack: (List<ModelStore>) -> Unit) {
        val context = requireActivity()
        // The progress dialog is hidden before it is shown. The finally block hides it again on
        // the main thread, whether the request succeeded, failed or threw.
        Utility.hideProgressD(context)
        Utility.showProgressD(context)

        // GlobalScope is not tied to this fragment's lifecycle, so the request keeps running after
        // the user leaves. The guard inside the callback in inits covers that case.
        GlobalScope.launch(Dispatchers.IO) {
            try {

                // Runs on Dispatchers.IO. If apiInterface is null, res is null and the code falls
                // into the error branch below.
                val res = AppController.apiInterface?.storeList(
                        AppController.prefManagerI.accessToken
                )
                withContext(Dispatchers.Main) {
                    if (res?.isSuccessful == true) {
                        try {
                            // The body is read as a raw string and parsed with a TypeToken so Gson
                            // keeps the element type ModelStore. A body that fails to parse lands
                            // in the catch and shows the server error.
                            val jsonResponse: String? = res.body()?.string();
                            val type: Type =
                                    object : TypeToken<ArrayList<ModelStore>>() {}.type
                            val parsed: List<ModelStore> =
                                    Gson().fromJson<ArrayList<ModelStore>>(jsonResponse, type)

                            callBack(parsed)


                        } catch (e: java.lang.Exception) {
                            Log.i("test", " e " + e)
                            Utility.showSnackBar(
                                    "Server Error",
                                    context.findViewById(android.R.id.content),
                                    context
                            );
                        }

                    } else {
                        try {

                            // Joins the server's messages with line breaks and no trailing break.
                            // For example, the messages a and b become "a\nb", and an empty list
                            // gives an empty snackbar text.
                            val errorResponse: ModelApiErrors =
                                    Gson().fromJson(res?.errorBody()?.string(), ModelApiErrors::class.java);
                            var err = "";
                            for ((i, element) in errorResponse.meta?.message.orEmpty()
                                    .withIndex()) {
                                if ((errorResponse.meta?.message?.size) !! - 1 == i)
                                    err += element;
                                else
                                    err += element + "\n";
                            }
                            Utility.showSnackBar(
                                    err,
                                    context.findViewById(android.R.id.content),
                                    context
                            );
                        } catch (e: java.lang.Exception) {
                            Log.i("test", " e " + e)
                            Utility.showSnackBar(
                                    "Server Error",
                                    context.findViewById(android.R.id.content),
                                    context
                            );
                        }


                    }

                }
            } catch (e: Exception) {
                Log.i("test", " e " + e)
                withContext(Dispatchers.Main) {
                    // Network failures are told apart by exception type: unknown host, timeout,
                    // and all others each get a fixed message.
                    when (e) {
                        is UnknownHostException -> {
                            Utility.showSnackBar(
                                    "Sprawdź połączenie internetowe",
                                    context.findViewById(android.R.id.content),
                                    context
                            );
                        }
                        is SocketTimeoutException -> {
                            Utility.showSnackBar(
                                    "Connection time out, please try again",
                                    context.findViewById(android.R.id.content),
                                    context
                            );
                        }
                        else -> {
                            Utility.showSnackBar(
                                    "Oops other error we are checking",
                                    context.findViewById(android.R.id.content),
                                    context
                            );
                        }
                    }
                }
            } finally {
                withContext(Dispatchers.Main) {
                    Utility.hideProgressD(context)
                }
            }

        }
    }

    /**
     * Opens the map only when stores holds data, so tapping before the request returns, or when
     * nothing matched, shows a snackbar instead.
     */
    private fun showOnMapLogic() {

        if(stores?.isEmpty() == true){
            Utility.showSnackBar(
                    "No stores available",
                    requireActivity().findViewById(android.R.id.content),
                    requireActivity()
            );
            return
        }
        requireView().findViewById<Button>(R.id.showOnMap).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.topLayout).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.screen1).visibility = View.GONE
        requireView().findViewById<FrameLayout>(R.id.screen2).visibility = View.VISIBLE
        requireView().findViewById<ScrollView>(R.id.screen3).visibility = View.GONE
        val fm: FragmentManager = childFragmentManager
        var ft = fm.beginTransaction()
        // Any earlier MapsFragment is removed synchronously with commitNow before the new one is
        // added, so the tag never refers to two fragments.
        var prev: Fragment? = fm.findFragmentByTag("MapsFragment")
        if (prev != null) {
            childFragmentManager.beginTransaction().remove(prev).commitNow()
        }
        val frag = MapsFragment.newInstance()
        // Each store's latitude and longitude are converted to doubles and stored through
        // setPosition before the list reference is handed to the map fragment.
        stores?.forEach {
            it.setPosition(it.latitude.toDouble(),
                    it.longitude.toDouble())
        }
        frag.stores = stores
        ft.replace(com.nailsroom.app.R.id.screen2, frag, "MapsFragment").commitNow()
    }
    /**
     * Removes the map fragment if one is attached. It is called whenever the map pane stops being
     * shown.
     */
    private fun removeMapFragment() {
        val fm: FragmentManager = childFragmentManager
        var ft = fm.beginTransaction()
        var prev: Fragment? = fm.findFragmentByTag("MapsFragment")
        if (prev != null) {
            childFragmentManager.beginTransaction().remove(prev).commitNow()
        }
    }

    /**
     * Returns false when the list pane is visible or no known pane matches, so the caller handles
     * back itself. Otherwise it restores the list state and returns true. The checks run in the
     * order map, details, no-data, so the first visible pane decides.
     */
    fun isBackButtonConsumed(): Boolean {
        if (requireView().findViewById<LinearLayout>(R.id.screen1).visibility == View.VISIBLE)
            return false
        if (requireView().findViewById<FrameLayout>(R.id.screen2).visibility == View.VISIBLE) {

            requireView().findViewById<Button>(R.id.showOnMap).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.topLayout).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.screen1).visibility = View.VISIBLE
            requireView().findViewById<FrameLayout>(R.id.screen2).visibility = View.GONE
            requireView().findViewById<ScrollView>(R.id.screen3).visibility =
                    View.GONE
            requireView().findViewById<TextView>(R.id.noDataAvailable).visibility =
                    View.GONE
            removeMapFragment()
            return true
        }
        if (requireView().findViewById<ScrollView>(R.id.screen3).visibility == View.VISIBLE) {
            requireView().findViewById<Button>(R.id.showOnMap).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.topLayout).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.screen1).visibility = View.VISIBLE
            requireView().findViewById<FrameLayout>(R.id.screen2).visibility = View.GONE
            requireView().findViewById<ScrollView>(R.id.screen3).visibility =
                    View.GONE
            requireView().findViewById<TextView>(R.id.noDataAvailable).visibility =
                    View.GONE
            return true
        }
        if (requireView().findViewById<TextView>(R.id.noDataAvailable).visibility == View.VISIBLE) {
            requireView().findViewById<Button>(R.id.showOnMap).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.topLayout).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.screen1).visibility = View.VISIBLE
            requireView().findViewById<FrameLayout>(R.id.screen2).visibility = View.GONE
            requireView().findViewById<ScrollView>(R.id.screen3).visibility =
                    View.GONE
            requireView().findViewById<TextView>(R.id.noDataAvailable).visibility =
                    View.GONE
            removeMapFragment()
            return true
        }
        return false
    }


}
