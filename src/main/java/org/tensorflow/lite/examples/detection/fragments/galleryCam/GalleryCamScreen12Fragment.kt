/*
 * Runs a two-panel screen where the user picks a brand, a collection and a nail colour, then picks
 * a gallery image that is cropped with UCrop and handed to GalleryCamScreen34Fragment. Brands are
 * fetched from apiInterface on every resume and fill the brand spinner. Picking a brand fills the
 * collection spinner, picking a collection fills the NailsListAdapter colour strip, and tapping a
 * colour writes nailColorSelected and nailColorName on AppController's companion. Those companion
 * values, with brandID and nailShapeType, are the state shared across this screen;
 * onActivityResult copies them into GalleryCamScreen34Fragment. The camera button checks
 * permission and every selection before opening the picker; the picker result starts the crop, and
 * the crop result swaps fragments.
 */
package org.tensorflow.lite.examples.detection.fragments.galleryCam

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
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
import android.widget.Toast

import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.yalantis.ucrop.UCrop

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.tensorflow.lite.examples.detection.AppController
import org.tensorflow.lite.examples.detection.AppController.Companion.apiInterface
import org.tensorflow.lite.examples.detection.AppController.Companion.brandID
import org.tensorflow.lite.examples.detection.AppController.Companion.nailColorName
import org.tensorflow.lite.examples.detection.AppController.Companion.nailColorSelected
import org.tensorflow.lite.examples.detection.AppController.Companion.nailPattern
import org.tensorflow.lite.examples.detection.AppController.Companion.nailShapeType
import org.tensorflow.lite.examples.detection.AppController.Companion.resetShapeVariables
import org.tensorflow.lite.examples.detection.R
import org.tensorflow.lite.examples.detection.adapters.NailsListAdapter
import org.tensorflow.lite.examples.detection.enums.NailShapeType
import org.tensorflow.lite.examples.detection.rest.models.apiErrors.ModelApiErrors
import org.tensorflow.lite.examples.detection.rest.models.brands.CollectionItem
import org.tensorflow.lite.examples.detection.rest.models.brands.ColorsItem
import org.tensorflow.lite.examples.detection.rest.models.brands.DataItem
import org.tensorflow.lite.examples.detection.rest.models.brands.ModelBrands
import org.tensorflow.lite.examples.detection.utils.Utility

class GalleryCamScreen12Fragment : Fragment() {

    /**
     * Created empty in inits. The collection listener fills it, the colour callback reacts to its
     * taps, and cameraButtonLogic asks it whether a colour row is selected.
     */
    var nailsListAdapter: NailsListAdapter? = null
    var modelBrands: ModelBrands? = null
    /**
     * The selected brand's collections copied into a mutable list; this list backs the collection
     * spinner's adapter.
     */
    var collectionData: MutableList<CollectionItem?>? = null
    /**
     * Starts true, but onResume recomputes it before each brand load. The brand listener clears it
     * after skipping one event.
     */
    private var skipSpinnerItem = true

    companion object {
        /**
         * Builds the fragment with an empty arguments bundle, so it takes no input values.
         */
        fun newInstance(): GalleryCamScreen12Fragment {
            val args = Bundle()

            val fragment = GalleryCamScreen12Fragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_gallery_cam_screen_12, container, false)
    }

    /**
     * All wiring is done in inits, after the view exists, because inits calls requireView(), which
     * throws while there is no view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        inits()
    }

    /**
     * Sets colour saturation to zero and image alpha to 128 of 255, so the image looks grey and
     * half transparent. It changes only the look: the click listener set in inits stays attached.
     */
    fun setLocked(v: ImageView) {
        val matrix = ColorMatrix()
        matrix.setSaturation(0f)
        v.colorFilter = ColorMatrixColorFilter(matrix)
        v.imageAlpha = 128
    }

    private fun inits() {
        // Each new view starts on the first top finger shape, the only one fingersListeners can
        // keep selected.
        nailShapeType = NailShapeType.TopFinger1
        // All six finger images share one listener, which tells them apart by view id.
        requireView().findViewById<ImageView>(R.id.tFinger1).setOnClickListener(fingersListeners)
        requireView().findViewById<ImageView>(R.id.tFinger2).setOnClickListener(fingersListeners)
        requireView().findViewById<ImageView>(R.id.tFinger3).setOnClickListener(fingersListeners)
        requireView().findViewById<ImageView>(R.id.bFinger1).setOnClickListener(fingersListeners)
        requireView().findViewById<ImageView>(R.id.bFinger2).setOnClickListener(fingersListeners)
        requireView().findViewById<ImageView>(R.id.bFinger3).setOnClickListener(fingersListeners)

        // Starts with no colours; it is filled only when the collection spinner reports a
        // selection.
        nailsListAdapter = NailsListAdapter(
            requireActivity(),
            mutableListOf(),
            object : NailsListAdapter.CallBack {
                // Runs when a colour row is tapped. Color.parseColor throws for a code it cannot
                // read, including null, so a bad code shows a snackbar and leaves
                // nailColorSelected as it was.
                override fun callBack(colorsItem: ColorsItem) {
                    try {
                        Color.parseColor(colorsItem.code)
                    } catch (e: Exception) {
                        Utility.showSnackBar(
                            "Invalid kolor został wybrany",
                            requireActivity().findViewById(android.R.id.content),
                            requireActivity()
                        )
                        return
                    }
                    // Stored on AppController's companion so that the empty check in
                    // cameraButtonLogic and the copy in onActivityResult both read it.
                    nailColorSelected = colorsItem.code.toString()
                    nailColorName = colorsItem.name.toString()
                    Utility.showSnackBar(
                        "${colorsItem.name} kolor został wybrany",
                        requireActivity().findViewById(android.R.id.content),
                        requireActivity()
                    )
                }
            }
        )
        requireView().findViewById<RecyclerView>(R.id.nailsList).setHasFixedSize(true)
        // Colours scroll sideways in one row, which is what the showNextColor button scrolls.
        requireView().findViewById<RecyclerView>(R.id.nailsList).layoutManager =
            LinearLayoutManager(requireActivity(), LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.nailsList).adapter = nailsListAdapter

        // Each new view opens on screen1. nextScreen moves to screen2, and isBackButtonConsumed
        // moves back.
        requireView().findViewById<ScrollView>(R.id.screen1).visibility = View.VISIBLE
        requireView().findViewById<RelativeLayout>(R.id.screen2).visibility = View.GONE
        requireView().findViewById<Button>(R.id.nextScreen).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                requireView().findViewById<ScrollView>(R.id.screen1).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.screen2).visibility = View.VISIBLE
            }
        })

        requireView().findViewById<ImageView>(R.id.cameraButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                cameraButtonLogic()
            }
        })

        // Attached in onViewCreated, so the listeners are already in place when onResume later
        // sets the brand adapter.
        spinnerListeners()

        requireView().findViewById<ImageView>(R.id.showNextColor).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Converts 40dp to pixels for this display; at density 3.0 that gives 120 px. Each
                // tap scrolls the colour strip right by that amount.
                val px = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 40F,
                    resources.displayMetrics
                ).toInt()
                requireView().findViewById<RecyclerView>(R.id.nailsList).smoothScrollBy(px, 0)
            }
        })

        // Every finger except tFinger1 is greyed. Taps on the greyed ones open the modal in
        // fingersListeners.
        setLocked(requireView().findViewById(R.id.tFinger2))
        setLocked(requireView().findViewById(R.id.tFinger3))
        setLocked(requireView().findViewById(R.id.bFinger1))
        setLocked(requireView().findViewById(R.id.bFinger2))
        setLocked(requireView().findViewById(R.id.bFinger3))
    }

    override fun onResume() {
        super.onResume()

        // Arms the skip in the brand spinner listener when the new brand adapter attached below
        // replaces one this view already shows; a new view has no choice to keep.
        skipSpinnerItem = requireView().findViewById<AppCompatSpinner>(R.id.brandSpinner)?.adapter != null
        // getBrandsData calls back on the main thread, so runOnUiThread runs the block at once.
        // The activity and context null checks skip it if the fragment was detached while the
        // request ran.
        getBrandsData { data ->
            modelBrands = data
            activity?.runOnUiThread {
                context?.let {
                    // Each DataItem is drawn by item_spinner through its toString(). Attaching
                    // this adapter is what leads the brand listener to receive a selection.
                    val adapter = ArrayAdapter(it, R.layout.item_spinner,
                        data.data
                    )
                    requireView().findViewById<AppCompatSpinner>(R.id.brandSpinner)?.adapter = adapter
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Chains the two spinners. A brand selection rebuilds the collection spinner, and a collection
     * selection, including one that follows a new collection adapter, refills the colour strip.
     */
    private fun spinnerListeners() {
        requireView().findViewById<AppCompatSpinner>(R.id.brandSpinner)?.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // The brand list is reloaded on every resume; when it replaces the list this
                    // view already showed, the first selection event after that is ignored so it
                    // does not clear the chosen colour, shape and collection (see onResume).
                    if (skipSpinnerItem) {
                        skipSpinnerItem = false
                        return
                    }

                    // Clears the shared selection state with the flag true, where a collection
                    // change passes false. It then empties the colour strip before any new
                    // collection loads.
                    resetShapeVariables(true)
                    nailsListAdapter?.updateData(mutableListOf())
                    // If the selected item is missing or is not a DataItem, the listener returns
                    // here after the clearing above, and the collection spinner keeps its old
                    // adapter.
                    val dataItem: DataItem? =
                        requireView().findViewById<AppCompatSpinner>(R.id.brandSpinner)?.selectedItem as? DataItem ?: return
                    collectionData = dataItem?.collection?.toMutableList()
                    // A brand whose collection is null skips the adapter swap, so the previous
                    // collections stay listed.
                    collectionData?.let { data ->
                        val adapter = ArrayAdapter(
                            context,
                            R.layout.item_spinner,
                            data
                        )
                        requireView().findViewById<AppCompatSpinner>(R.id.collectionSpinner)?.adapter =
                            adapter
                        adapter.notifyDataSetChanged()
                    }
                    // Stored as text; a null brandId becomes the string "null". onActivityResult
                    // later copies it to GalleryCamScreen34Fragment.
                    brandID = dataItem?.brandId.toString()
                    Log.i("test", "brandID app  $brandID")
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }

        requireView().findViewById<AppCompatSpinner>(R.id.collectionSpinner)?.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Every collection event empties the strip and resets shared state before
                    // loading new colours, so nothing from the previous collection stays shown.
                    nailsListAdapter?.updateData(mutableListOf())
                    resetShapeVariables(false)
                    val item: CollectionItem? =
                        requireView().findViewById<AppCompatSpinner>(R.id.collectionSpinner)?.selectedItem as? CollectionItem
                            ?: return
                    // An empty colours list and a null one both show noColorsAvailable and hide
                    // the strip. Only the empty list is still passed to the adapter.
                    item?.colors?.let { data ->
                        if (data.isEmpty()) {
                            requireView().findViewById<TextView>(R.id.noColorsAvailable).visibility = View.VISIBLE
                            requireView().findViewById<RecyclerView>(R.id.nailsList).visibility = View.GONE
                        } else {
                            requireView().findViewById<TextView>(R.id.noColorsAvailable).visibility = View.GONE
                            requireView().findViewById<RecyclerView>(R.id.nailsList).visibility = View.VISIBLE
                        }
                        nailsListAdapter?.updateData(data)
                    } ?: kotlin.run {
                        requireView().findViewById<TextView>(R.id.noColorsAvailable).visibility = View.VISIBLE
                        requireView().findViewById<RecyclerView>(R.id.nailsList).visibility = View.GONE
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
    }

    /**
     * Fetches the brand list on the IO dispatcher and passes the parsed ModelBrands to callBack on
     * the main thread. Every failure path ends in a snackbar instead. hideProgressD runs before
     * showProgressD and again in the finally block, whatever the outcome.
     */
    private fun getBrandsData(
        callBack: (data: ModelBrands) -> Unit
    ) {
        // Returns without a request when the fragment is not attached, since requireActivity would
        // throw.
        if (!isAdded) {
            return
        }
        // The activity is captured once here, so later snackbars and the final hideProgressD use
        // it even if this fragment detaches during the request.
        val context = requireActivity()
        Utility.hideProgressD(context)
        Utility.showProgressD(context)
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // If apiInterface is null, brandsResponse is null and control goes to the else
                // branch below. There the null error body makes Gson return null, and reading its
                // meta ends in the "Server Error" snackbar.
                val brandsResponse = apiInterface?.getBrands(AppController.prefManagerI.accessToken)
                withContext(Dispatchers.Main) {
                    if (brandsResponse?.isSuccessful == true) {
                        try {
                            val gson = Gson()
                            // string() consumes the body. A null body makes fromJson return null,
                            // and reading meta from that throws into the catch below.
                            val brands = gson.fromJson(
                                brandsResponse.body()?.string(),
                                ModelBrands::class.java
                            )
                            // Only a body whose meta.errCode is 200 reaches the callback. Any
                            // other code leaves the spinner as it was and shows the server's
                            // message.
                            if (brands.meta?.errCode == 200) {
                                callBack.invoke(brands)
                            } else {
                                Utility.showSnackBar(
                                    brands.meta?.message ?: "",
                                    context.findViewById(android.R.id.content),
                                    context
                                )
                            }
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
                            val gson = Gson()
                            val modelApiErrors = gson.fromJson(
                                brandsResponse?.errorBody()?.string(),
                                ModelApiErrors::class.java
                            )
                            var errorString = ""
                            // Joins the server's message list with newlines and no trailing
                            // newline. For example, ["a", "b", "c"] gives "a\nb\nc"; an empty or
                            // null list leaves an empty string.
                            modelApiErrors.meta?.message?.forEachIndexed { index, s ->
                                errorString = if (modelApiErrors.meta?.message?.size?.minus(1) == index) {
                                    "$errorString$s"
                                } else {
                                    "$errorString$s\n"
                                }
                            }
                            Utility.showSnackBar(
                                errorString,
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
                // Reached when the call itself throws. The exception type picks the message: an
                // unknown host, a socket timeout, or anything else.
                Log.i("test", " e " + e)
                withContext(Dispatchers.Main) {
                    when (e) {
                        is UnknownHostException -> {
                            Utility.showSnackBar(
                                "Sprawdź połączenie internetowe",
                                context.findViewById(android.R.id.content),
                                context
                            )
                        }
                        is SocketTimeoutException -> {
                            Utility.showSnackBar(
                                "Connection time out, please try again",
                                context.findViewById(android.R.id.content),
                                context
                            )
                        }
                        else -> {
                            Utility.showSnackBar(
                                "Oops other error we are checking",
                                context.findViewById(android.R.id.content),
                                context
                            )
                        }
                    }
                }
            } finally {
                // Runs after success and after every error path, so the progress shown above is
                // always asked to hide.
                withContext(Dispatchers.Main) {
                    Utility.hideProgressD(context)
                }
            }
        }
    }

    /**
     * Request code for the gallery picker. The crop result comes back under UCrop.REQUEST_CROP
     * instead.
     */
    val PICK_IMAGE = 1

    /**
     * Handles two results in turn. A picked image starts a 3:4 UCrop into a fixed file, and
     * UCrop.start with this fragment sends the finished crop back here, where it swaps in
     * GalleryCamScreen34Fragment with that file's path.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i("test", "requestCode $requestCode")

        if (resultCode == Activity.RESULT_OK
            && requestCode == PICK_IMAGE
        ) {
            // Every crop uses the same path, filesDir/abc/abc.jpg, and the REQUEST_CROP branch
            // reads that same path back. mkdir and createNewFile return false without error when
            // the folder or file already exists.
            val temp = File(context?.filesDir, "abc")
            temp.mkdir()
            val tempFile = File(temp, "abc.jpg")
            tempFile.createNewFile()

            // Caps the crop output at the screen's pixel size; on a 1080x2340 screen it is at most
            // 1080 wide and 2340 high.
            val displayMetrics = DisplayMetrics()
            activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
            val height = displayMetrics.heightPixels
            val width = displayMetrics.widthPixels

            // A successful pick must carry a content Uri; the !! throws if data or its Uri is
            // null.
            val imageURI = data?.data!!
            UCrop.of(imageURI, Uri.fromFile(tempFile))
                .withAspectRatio(3f, 4f)
                .withMaxResultSize(width, height)
                .start(requireActivity(), this)

        } else if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            Log.i("test", "test test test " + data)
            data?.let {
                val temp = File(context?.filesDir, "abc")
                val tempFile = File(temp, "abc.jpg")

                // Records which child screen is current before the transaction that shows it.
                GalleryCamFragment.currentFragment =
                    GalleryCamFragment.Companion.CurrentFragment.GalleryCamScreen34Fragment
                val fragmentManager = parentFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()

                // Any earlier GalleryCamScreen34Fragment under this tag is removed in its own
                // transaction before the replace below adds a fresh instance.
                fragmentManager.findFragmentByTag("GalleryCamScreen34Fragment")?.let {
                    parentFragmentManager.beginTransaction().remove(it).commit()
                }
                // The values are copied into GalleryCamScreen34Fragment's companion at this
                // moment. Later reassignments here do not reach it.
                GalleryCamScreen34Fragment.nailColorSelected = nailColorSelected
                GalleryCamScreen34Fragment.nailColorName = nailColorName
                GalleryCamScreen34Fragment.brandID = brandID
                nailPattern = null

                fragmentTransaction.replace(
                    R.id.container, GalleryCamScreen34Fragment.newInstance(
                        tempFile.absolutePath
                    ), "GalleryCamScreen34Fragment"
                )
                fragmentTransaction.commit()
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            Log.i("test", "data  " + data)
            data?.let {
                val throwable = UCrop.getError(data)
                Log.i("test", "cropError  " + throwable?.message)
                Log.i("test", "cropError  " + throwable?.localizedMessage)
            }
        } else {
            // Any other outcome, such as a cancelled picker or crop, or an unmatched request code,
            // shows this toast.
            Toast.makeText(requireContext(), "Failed to fetch file", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Copies in 4 KB chunks until read returns -1. The use blocks close both streams even if a
     * write throws. If every read fills the buffer, a 10,000-byte stream takes reads of 4096, 4096
     * and 1808 bytes.
     */
    fun copyStreamToFile(inputStream: InputStream, outputFile: File) {
        inputStream.use { input ->
            val outputStream = FileOutputStream(outputFile)
            outputStream.use { output ->
                val buffer = ByteArray(4 * 1024) // buffer size
                while (true) {
                    val byteCount = input.read(buffer)
                    if (byteCount < 0) break
                    output.write(buffer, 0, byteCount)
                }
                output.flush()
            }
        }
    }

    /**
     * Checks run in order and stop at the first failure with a snackbar. The order is: permission,
     * a row selected in each spinner, the right item types, a stored colour, and a row selected in
     * the adapter. If permission is missing, the method returns silently, and
     * onRequestPermissionsResult calls it again once access is granted.
     */
    private fun cameraButtonLogic() {
        if (checkStoragePermissions()) {
            // INVALID_ROW_ID means no row is selected, for example before any adapter is attached
            // or while it is empty.
            if (requireView().findViewById<AppCompatSpinner>(R.id.brandSpinner)?.selectedItemId == AppCompatSpinner.INVALID_ROW_ID) {
                Utility.showSnackBar(
                    "Marka nie została wybrana",
                    requireActivity().findViewById(android.R.id.content),
                    requireActivity()
                )
                return
            }
            if (requireView().findViewById<AppCompatSpinner>(R.id.collectionSpinner)?.selectedItemId == AppCompatSpinner.INVALID_ROW_ID) {
                Utility.showSnackBar(
                    "Kolekcja nie została wybrana",
                    requireActivity().findViewById(android.R.id.content),
                    requireActivity()
                )
                return
            }
            // The type checks also reject a selection that is not a DataItem or a CollectionItem,
            // which the row id checks above would accept.
            if (!(requireView().findViewById<AppCompatSpinner>(R.id.brandSpinner)?.selectedItem is DataItem)) {
                Utility.showSnackBar(
                    "Marka nie została wybrana",
                    requireActivity().findViewById(android.R.id.content),
                    requireActivity()
                )
                return
            }
            if (!(requireView().findViewById<AppCompatSpinner>(R.id.collectionSpinner)?.selectedItem is CollectionItem)) {
                Utility.showSnackBar(
                    "Kolekcja nie została wybrana",
                    requireActivity().findViewById(android.R.id.content),
                    requireActivity()
                )
                return
            }
            // Both the shared colour string and the adapter's own row selection must be set before
            // the picker opens.
            if (nailColorSelected.isEmpty()) {
                Utility.showSnackBar(
                    "Proszę wybrać kolor",
                    requireActivity().findViewById(android.R.id.content),
                    requireActivity()
                )
                return
            }
            if (nailsListAdapter?.ifAnyItemSelected() != true) {
                Utility.showSnackBar(
                    "Proszę wybrać kolor",
                    requireActivity().findViewById(android.R.id.content),
                    requireActivity()
                )
                return
            }

            // Asks for any image through a chooser. The result returns to onActivityResult under
            // PICK_IMAGE.
            val intent = Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent,"Select Picture"),PICK_IMAGE);

        }
    }

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to this fragment's storage
     * request.
     */
    var REQUEST_STORAGE = 111
    /**
     * Returns true unless both write and read access are denied. When both are denied, it requests
     * them and returns false, so the caller stops.
     */
    private fun checkStoragePermissions(): Boolean {
        if (ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Asked through this fragment, so that the answer comes to its onRequestPermissionsResult.
            requestPermissions(
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ),
                REQUEST_STORAGE
            )
            return false
        }
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the first result is checked, which is WRITE_EXTERNAL_STORAGE because it is first in
        // the request array. On a grant, the button logic runs again as if tapped.
        if (requestCode == REQUEST_STORAGE && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            cameraButtonLogic()
        }
    }

    /**
     * Returns false on screen1 so the caller handles back itself. On screen2 it shows screen1
     * again and returns true, so the tap is consumed. It returns false if neither screen is
     * visible.
     */
    fun isBackButtonConsumed(): Boolean {
        if (requireView().findViewById<ScrollView>(R.id.screen1).visibility == View.VISIBLE) {
            return false
        } else if (requireView().findViewById<RelativeLayout>(R.id.screen2).visibility == View.VISIBLE) {
            requireView().findViewById<ScrollView>(R.id.screen1).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.screen2).visibility = View.GONE
            return true
        }
        return false
    }

    /**
     * Each tap first clears all six highlights and re-selects tFinger1 with TopFinger1. The other
     * five ids only open the modal on top of that, so tFinger1 is the only shape that can end up
     * chosen.
     */
    var fingersListeners: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View?) {
            requireView().findViewById<ImageView>(R.id.tFinger1).foreground = null
            requireView().findViewById<ImageView>(R.id.tFinger2).foreground = null
            requireView().findViewById<ImageView>(R.id.tFinger3).foreground = null
            requireView().findViewById<ImageView>(R.id.bFinger1).foreground = null
            requireView().findViewById<ImageView>(R.id.bFinger2).foreground = null
            requireView().findViewById<ImageView>(R.id.bFinger3).foreground = null
            nailShapeType = NailShapeType.TopFinger1
            requireView().findViewById<ImageView>(R.id.tFinger1).foreground =
                ContextCompat.getDrawable(requireContext(), R.drawable.round_light_blue)

            when (view?.id) {
                R.id.tFinger1 -> {
                    nailShapeType = NailShapeType.TopFinger1
                    requireView().findViewById<ImageView>(R.id.tFinger1).foreground =
                        ContextCompat.getDrawable(requireContext(), R.drawable.round_light_blue)
                }
                R.id.tFinger2 -> {
                    modal(context)
                }
                R.id.tFinger3 -> {
                    modal(context)
                }
                R.id.bFinger1 -> {
                    modal(context)
                }
                R.id.bFinger2 -> {
                    modal(context)
                }
                R.id.bFinger3 -> {
                    modal(context)
                }
            }
        }
    }

    /**
     * Shows a titled dialog with a message and no buttons, built on whatever context is passed in.
     */
    fun modal(context: Context?) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Uwaga")
        builder.setMessage("Funkcja wyboru kształtu paznokcia dostępna niebawem.")
        builder.show()
    }

    var contextt: Context? = null

    /**
     * Keeps the attached context in contextt, alongside the normal super call.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        contextt = context
    }
}
