/*
 * Runs the first step of a live-camera flow. The user picks a brand and a collection from two
 * spinners filled by a brands request, then picks a nail colour from a horizontal list, and the
 * choice is passed on to LiveCameraScreen34Fragment. onViewCreated calls inits, which wires the
 * finger images, the colour adapter, the spinners and the buttons. onResume fetches brands on an
 * IO coroutine and fills the brand spinner on the main thread. Choosing a brand fills the
 * collection spinner, and choosing a collection fills the colour list; each choice also resets
 * state through AppController.resetShapeVariables. The chosen colour, colour name and brand id
 * live in AppController fields, which cameraButtonLogic checks and copies before it replaces this
 * fragment.
 */
package org.tensorflow.lite.examples.detection.fragments.liveCamera

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import org.tensorflow.lite.examples.detection.AppController
import org.tensorflow.lite.examples.detection.R
import org.tensorflow.lite.examples.detection.adapters.NailsListAdapter
import org.tensorflow.lite.examples.detection.enums.NailShapeType
import org.tensorflow.lite.examples.detection.rest.models.apiErrors.ModelApiErrors
import org.tensorflow.lite.examples.detection.rest.models.brands.CollectionItem
import org.tensorflow.lite.examples.detection.rest.models.brands.ColorsItem
import org.tensorflow.lite.examples.detection.rest.models.brands.DataItem
import org.tensorflow.lite.examples.detection.rest.models.brands.ModelBrands
import org.tensorflow.lite.examples.detection.utils.Utility
import retrofit2.Response
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class LiveCameraScreen12Fragment : Fragment(){

    /**
     * Created in inits and null before it runs, so every ?. call on it does nothing until the view
     * exists; it starts with an empty list and gets colours through updateData.
     */
    var nailsListAdapter: NailsListAdapter? = null
    /**
     * Holds the collections of the brand picked last and is replaced on each brand selection; it
     * is the list behind the collection spinner's adapter.
     */
    var collectionData: MutableList<CollectionItem?>? = null
    /**
     * Holds the last parsed brands response passed to the callback in onResume.
     */
    var modelBrands: ModelBrands? = null
    /**
     * All six finger images share this listener. Before the when, it clears every foreground, sets
     * the shape type to TopFinger1 and highlights tFinger1, so after any tap the highlight and
     * shape type are on the first top finger.
     */
    var fingersListeners: View.OnClickListener = View.OnClickListener {
        requireView().findViewById<ImageView>(R.id.tFinger1).foreground = null
        requireView().findViewById<ImageView>(R.id.tFinger2).foreground = null
        requireView().findViewById<ImageView>(R.id.tFinger3).foreground = null
        requireView().findViewById<ImageView>(R.id.bFinger1).foreground = null
        requireView().findViewById<ImageView>(R.id.bFinger2).foreground = null
        requireView().findViewById<ImageView>(R.id.bFinger3).foreground = null
        AppController.nailShapeType = NailShapeType.TopFinger1

        requireView().findViewById<ImageView>(R.id.tFinger1).foreground =
            ContextCompat.getDrawable(requireContext(),R.drawable.round_light_blue)
        // Only the first top finger is available; the others show a notice
        when (it?.id) {
            com.nailsroom.app.R.id.tFinger1 -> {
                AppController.nailShapeType = NailShapeType.TopFinger1
                requireView().findViewById<ImageView>(R.id.tFinger1).foreground =
                    ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.round_light_blue
                    )
            }
            com.nailsroom.app.R.id.tFinger2 -> {
                modal(context)
            }
            com.nailsroom.app.R.id.tFinger3 -> {
                modal(context)
            }
            com.nailsroom.app.R.id.bFinger1 -> {
                modal(context)
            }
            com.nailsroom.app.R.id.bFinger2 -> {
                modal(context)
            }
            com.nailsroom.app.R.id.bFinger3 -> {
                modal(context)
            }

        }

    }
    /**
     * Inflates with attachToRoot false because the FragmentManager attaches the returned view
     * itself.
     */
    override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle? ): View? {
        return inflater.inflate(R.layout.fragment_live_camera_screen_12, container, false) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // inits needs the inflated view, because every lookup in it goes through requireView,
        // which throws while the fragment has no view.
        inits()
    }
     /**
      * Greys out a finger image: saturation 0 removes its colour and an imageAlpha of 128 out of
      * 255 draws it at about half opacity. Its click listener stays attached, so taps still reach
      * fingersListeners.
      */
     fun setLocked( v :ImageView) {
        val matrix = ColorMatrix()
        matrix.setSaturation(0F)
        v.colorFilter = ColorMatrixColorFilter(matrix)
        v.imageAlpha = 128
    }
    private fun inits() {
        // Starts on the first top finger, the only one that setLocked leaves in colour.
        AppController.nailShapeType = NailShapeType.TopFinger1
        requireView().findViewById<ImageView>(R.id.tFinger1)?.setOnClickListener(fingersListeners)
        requireView().findViewById<ImageView>(R.id.tFinger2)?.setOnClickListener(fingersListeners)
        requireView().findViewById<ImageView>(R.id.tFinger3)?.setOnClickListener(fingersListeners)
        requireView().findViewById<ImageView>(R.id.bFinger1)?.setOnClickListener(fingersListeners)
        requireView().findViewById<ImageView>(R.id.bFinger2)?.setOnClickListener(fingersListeners)
        requireView().findViewById<ImageView>(R.id.bFinger3)?.setOnClickListener(fingersListeners)

        // The callback accepts a colour only if Color.parseColor can read its code. For example,
        // "#FF0000" passes, while a five-digit "#12345" throws, shows the invalid message and
        // returns before AppController is touched.
        nailsListAdapter = NailsListAdapter(requireActivity(), ArrayList(),object : NailsListAdapter.CallBack{
            override fun callBack(colorsItem: ColorsItem) {
                try {
                    // The parsed value is discarded; the call only checks that the code is valid.
                    Color.parseColor(colorsItem.code)
                }catch (e:Exception){
                    Utility.showSnackBar("Invalid kolor został wybrany", requireActivity().findViewById(android.R.id.content),requireActivity() )
                    return
                }
                     AppController.nailColorSelected=  colorsItem.code.toString()
                     AppController.nailColorName=  colorsItem.name.toString()
                    Utility.showSnackBar("${colorsItem.name} kolor został wybrany", requireActivity().findViewById(android.R.id.content),requireActivity() )
            }
        })
        // Tells the RecyclerView that its own size does not change with the adapter's contents.
        requireView().findViewById<RecyclerView>(R.id.nailsList).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.nailsList).layoutManager =
            LinearLayoutManager(requireActivity(),LinearLayoutManager.HORIZONTAL,false)
        requireView().findViewById<RecyclerView>(R.id.nailsList).adapter = nailsListAdapter

        // screen1 and screen2 work as two sub-pages. nextScreen switches to screen2, and
        // isBackButtonConsumed reads their visibility to switch back.
        requireView().findViewById<ScrollView>(R.id.screen1).visibility=View.VISIBLE
        requireView().findViewById<RelativeLayout>(R.id.screen2).visibility=View.GONE

        requireView().findViewById<Button>(R.id.nextScreen).setOnClickListener {
            requireView().findViewById<ScrollView>(R.id.screen1).visibility=View.GONE
            requireView().findViewById<RelativeLayout>(R.id.screen2).visibility=View.VISIBLE
        }

        requireView().findViewById<ImageView>(R.id.cameraButton).setOnClickListener {
            cameraButtonLogic()
        }
        // The listeners are set before onResume gives the brand spinner an adapter, so the
        // selection events that follow loading reach them.
        spinnerListeners()

        requireView().findViewById<ImageView>(R.id.showNextColor).setOnClickListener {
            // Converts 40 dp to whole pixels; at a density of 2.75 this gives 110 px, and toInt
            // drops any fraction.
            val pixel  = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 40F, this@LiveCameraScreen12Fragment.resources.displayMetrics).toInt()
            requireView().findViewById<RecyclerView>(R.id.nailsList).smoothScrollBy(pixel,0)
        }

        // Greys out the five fingers that fingersListeners answers with the dialog.
        setLocked(requireView().findViewById(R.id.tFinger2))
        setLocked(requireView().findViewById(R.id.tFinger3))
        setLocked(requireView().findViewById(R.id.bFinger1))
        setLocked(requireView().findViewById(R.id.bFinger2))
        setLocked(requireView().findViewById(R.id.bFinger3))

    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back to the fragment reloads the brands and replaces the
        // brand spinner's adapter.
        getBrandsData(callBack = { brands ->
            modelBrands = brands
           activity?.runOnUiThread {
             context?.let {
                 // ArrayAdapter labels each row with the item's toString.
                 var adapter =   ArrayAdapter(it,R.layout.item_spinner, brands.data )
                 requireView().findViewById<AppCompatSpinner>(R.id.brandSpinner).adapter= adapter
                 adapter.notifyDataSetChanged()
             }
           }

        })
    }

    private fun spinnerListeners() {

        requireView().findViewById<AppCompatSpinner>(R.id.brandSpinner).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Called with true here and with false in the collection listener, and the
                    // colour list is emptied before the new brand is read.
                    AppController.resetShapeVariables(true)
                    nailsListAdapter?.updateData(ArrayList<ColorsItem>())
                    // selectedItem is null when nothing is selected, and null also fails this is
                    // check, so the cast on the next line cannot throw.
                    if (requireView().findViewById<AppCompatSpinner>(R.id.brandSpinner)?.selectedItem !is DataItem) return
                    val selectedBrand = requireView().findViewById<AppCompatSpinner>(R.id.brandSpinner)?.selectedItem as DataItem
                    // If the brand has no collection list, collectionData becomes null and the
                    // collection spinner's adapter is not changed.
                    collectionData = selectedBrand?.collection?.toMutableList()
                    if (collectionData != null) {
                        var adapter =   ArrayAdapter(requireContext(),R.layout.item_spinner, collectionData!! )
                        requireView().findViewById<AppCompatSpinner>(R.id.collectionSpinner)?.adapter= adapter
                        adapter.notifyDataSetChanged()
                    }

                    AppController.brandID = selectedBrand.brandId.toString()
                }
                override fun onNothingSelected(p0: AdapterView<*>?) {
                }
            }

        requireView().findViewById<AppCompatSpinner>(R.id.collectionSpinner).onItemSelectedListener =
            object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Clears the list first, so colours from the previous collection do not stay
                    // visible while the new one is checked.
                    nailsListAdapter?.updateData(ArrayList<ColorsItem>())
                    AppController.resetShapeVariables(false)
                    if (requireView().findViewById<AppCompatSpinner>(R.id.collectionSpinner)?.selectedItem !is CollectionItem) return

                    val selectedCollection = requireView().findViewById<AppCompatSpinner>(R.id.collectionSpinner)?.selectedItem as CollectionItem

                    // Three outcomes: a non-empty colour list shows the RecyclerView; an empty
                    // list or a null list shows noColorsAvailable instead.
                    if(selectedCollection?.colors!=null) {
                        if(selectedCollection?.colors?.isNotEmpty() == true) {
                            requireView().findViewById<TextView>(R.id.noColorsAvailable).visibility = View.GONE
                            requireView().findViewById<RecyclerView>(R.id.nailsList)?.visibility = View.VISIBLE
                        }else{
                            requireView().findViewById<TextView>(R.id.noColorsAvailable).visibility = View.VISIBLE
                            requireView().findViewById<RecyclerView>(R.id.nailsList)?.visibility = View.GONE
                        }
                        // Also called with an empty list, so the adapter is always left matching
                        // the current collection.
                        nailsListAdapter?.updateData(selectedCollection.colors)
                    }else{
                        requireView().findViewById<TextView>(R.id.noColorsAvailable).visibility = View.VISIBLE
                        requireView().findViewById<RecyclerView>(R.id.nailsList)?.visibility = View.GONE
                    }
                }
                override fun onNothingSelected(p0: AdapterView<*>?) {
                }

            }
    }
    /**
     * Fetches brands on Dispatchers.IO and handles the result on Dispatchers.Main. callBack is
     * reached only on the success path described below; every failure ends in a snackbar, and the
     * finally block hides the progress dialog in every case.
     */
    private fun getBrandsData(callBack: (ModelBrands) -> Unit) {
        // requireActivity would throw once the fragment is detached, so the method returns before
        // showing any progress.
        if (!isAdded) return
        val context = requireActivity()
        Utility.hideProgressD(context)
        Utility.showProgressD(context)
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // If apiInterface is null, brandsResponse is null and the code takes the error
                // branch below.
                val brandsResponse: Response<ResponseBody>? =
                    AppController.apiInterface?.getBrands(AppController.prefManagerI.accessToken)

                withContext(Dispatchers.Main) {
                    if (brandsResponse?.isSuccessful == true) {
                        try {
                            val gson = Gson()
                            val data: ModelBrands =
                                gson.fromJson(brandsResponse?.body()?.string(), ModelBrands::class.java)
                            // callBack runs only for a successful HTTP response whose meta.errCode
                            // is 200; any other errCode shows the server's message.
                            if (data?.meta?.errCode != null && data?.meta?.errCode == 200) {
                                callBack.invoke(data)
                            } else {
                                Utility.showSnackBar(
                                    data?.meta?.message ?: "",
                                    context.findViewById(android.R.id.content),
                                    context
                                )
                            }
                        } catch (e: Exception) {
                            // A malformed body or a Gson failure ends here with a generic message.
                            Log.i("test", " e " + e)
                            Utility.showSnackBar(
                                "Server Error",
                                context.findViewById(android.R.id.content),
                                context
                            )
                        }
                    } else {
                        try {
                            val gson = Gson()
                            // Gson returns null for a null error body. data?.meta then gives
                            // nothing to join, and finalError is shown as an empty message.
                            val data: ModelApiErrors = gson.fromJson(
                                brandsResponse?.errorBody()?.string(),
                                ModelApiErrors::class.java
                            )
                            var finalError = ""
                            // Joins the server messages with newlines and adds none after the last
                            // one; ["a","b"] becomes "a\nb".
                            data?.meta?.message?.forEachIndexed { index, s ->
                                if (data.meta?.message?.size?.minus(1) == index) {
                                    finalError += "" + s
                                } else {
                                    finalError += "" + s + "\n"
                                }
                            }
                            Utility.showSnackBar(
                                finalError,
                                context.findViewById(android.R.id.content),
                                context
                            )
                        } catch (e: Exception) {
                            Utility.showSnackBar(
                                "Server Error",
                                context.findViewById(android.R.id.content),
                                context
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                // Network failures are told apart by type: UnknownHostException when the host
                // cannot be resolved, SocketTimeoutException on a timeout, and one generic message
                // for anything else.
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
                // Runs after success, after server errors and after exceptions, so the dialog
                // shown at the start is always hidden.
                withContext(Dispatchers.Main) {
                    Utility.hideProgressD(context)
                }
            }
        }
    }

    /**
     * Checks run in order and only the first failure is reported. INVALID_ROW_ID means the spinner
     * has no selection, for example when its adapter is empty. A colour must both be stored in
     * AppController and be reported as selected by the adapter before navigation proceeds.
     */
    private fun cameraButtonLogic(){
        if(requireView().findViewById<AppCompatSpinner>(R.id.brandSpinner)?.selectedItemId == AdapterView.INVALID_ROW_ID) {
          Utility.showSnackBar("Marka nie została wybrana", requireActivity().findViewById(android.R.id.content),requireActivity() )
        }else if(requireView().findViewById<AppCompatSpinner>(R.id.collectionSpinner)?.selectedItemId == AdapterView.INVALID_ROW_ID) {
            Utility.showSnackBar("Kolekcja nie została wybrana", requireActivity().findViewById(android.R.id.content),requireActivity() )
        }else if(requireView().findViewById<AppCompatSpinner>(R.id.brandSpinner)?.selectedItem !is DataItem) {
            Utility.showSnackBar("Marka nie została wybrana", requireActivity().findViewById(android.R.id.content),requireActivity() )
        }else if(requireView().findViewById<AppCompatSpinner>(R.id.collectionSpinner)?.selectedItem !is CollectionItem) {
            Utility.showSnackBar("Kolekcja nie została wybrana", requireActivity().findViewById(android.R.id.content),requireActivity() )
        }else if(AppController.nailColorSelected.isEmpty()) {
            Utility.showSnackBar("Proszę wybrać kolor", requireActivity().findViewById(android.R.id.content),requireActivity() )
        }else if(nailsListAdapter?.ifAnyItemSelected() != true) {
            Utility.showSnackBar("Proszę wybrać kolor", requireActivity().findViewById(android.R.id.content),requireActivity() )
        }
        else {
            try {
                // The stored code is checked once more right before it is handed to the next
                // screen.
                Color.parseColor(AppController.nailColorSelected)
            }catch (e:Exception){
                Utility.showSnackBar("Invalid Color", requireActivity().findViewById(android.R.id.content),requireActivity() )
                return
            }
            // currentFragment is updated before the transaction, so code that reads it sees the
            // new screen as soon as the replace is committed.
            LiveCameraFragment.currentFragment = LiveCameraFragment.Companion.CurrentFragment.LiveCameraScreen34Fragment
            val fm: FragmentManager = parentFragmentManager
            val ft: FragmentTransaction = fm.beginTransaction()
            val prev =  fm.findFragmentByTag("LiveCameraScreen34Fragment")
            // Any old LiveCameraScreen34Fragment is removed in its own transaction, so the replace
            // below adds a fresh instance under the same tag.
            if(prev!=null) getParentFragmentManager().beginTransaction().remove(prev).commit()
            // The selection goes to LiveCameraScreen34Fragment through its static fields, not
            // through arguments, so these must be set before newInstance is added.
            LiveCameraScreen34Fragment.nailColorSelected = AppController.nailColorSelected
            LiveCameraScreen34Fragment.nailColorName = AppController.nailColorName
            LiveCameraScreen34Fragment.brandID = AppController.brandID
            // Clears any pattern left from an earlier pass through the flow.
            AppController.nailPattern = null
            ft.replace(R.id.container, LiveCameraScreen34Fragment.newInstance(),"LiveCameraScreen34Fragment").commit()
        }
    }
    /**
     * Returns true only when screen2 was showing and has been switched back to screen1. false
     * tells the caller to handle back itself, either because screen1 is already showing or because
     * neither screen is visible.
     */
    fun isBackButtonConsumed(): Boolean {
        if (requireView().findViewById<ScrollView>(R.id.screen1).visibility==View.VISIBLE) {
            return false
        }else if (requireView().findViewById<RelativeLayout>(R.id.screen2).visibility==View.VISIBLE) {
            requireView().findViewById<ScrollView>(R.id.screen1).visibility=View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.screen2).visibility=View.GONE
            return true
        }
        return false
    }

    /**
     * Shows a dialog with a title and a message but no buttons; with AlertDialog's default
     * cancelable setting, it closes on back or on a tap outside it.
     */
    fun modal(context: Context?){
        val builder = AlertDialog.Builder(context)

        builder.setTitle("Uwaga")//set title

        builder.setMessage("Funkcja wyboru kształtu paznokcia dostępna niebawem.")//set content

        builder.show() //finally display alert dialog
    }
    companion object {

        /**
         * Creates the fragment with an empty arguments Bundle; the data the screen needs comes
         * from AppController and the brands request, not from arguments.
         */
        fun newInstance(
        ) = LiveCameraScreen12Fragment().apply {
            arguments = Bundle().apply {

            }
        }
    }
}
