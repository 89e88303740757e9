/*
 * Shows a picture from the gallery, runs two TFLite models over it to find nails, and paints the
 * chosen pattern onto each nail found. When the view is created, the image path from the arguments
 * is decoded and handed to a background runnable. initTflite builds the tracker, both detectors,
 * the crop bitmap and the overlay callback; processImage then scales the frame into croppedBitmap
 * and posts detection to the "inference" handler thread, which onResume creates and onPause tears
 * down. The detections are kept so that changePattern can repaint on that same thread when a
 * pattern is tapped in the list, which a network request fills. Picking a new image goes through
 * the system chooser and a UCrop step, then replaces this screen with a fresh instance; colour,
 * name and brand travel between screens in companion fields.
 */
package org.tensorflow.lite.examples.detection.fragments.galleryCam

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.hardware.Camera
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.Image
import android.media.ImageReader
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Trace
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.yalantis.ucrop.UCrop

import java.io.File
import java.io.FileInputStream
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.tensorflow.lite.examples.detection.AppController
import org.tensorflow.lite.examples.detection.CameraConnectionFragment
import org.tensorflow.lite.examples.detection.Constants
import org.tensorflow.lite.examples.detection.DetectorActivityNew
import org.tensorflow.lite.examples.detection.LegacyCameraConnectionFragment
import org.tensorflow.lite.examples.detection.R
import org.tensorflow.lite.examples.detection.adapters.NailPatternListAdapter
import org.tensorflow.lite.examples.detection.customview.OverlayView
import org.tensorflow.lite.examples.detection.enums.NailPattern
import org.tensorflow.lite.examples.detection.env.ImageUtils
import org.tensorflow.lite.examples.detection.env.Logger
import org.tensorflow.lite.examples.detection.rest.models.nailPattern.ModelNailPattern
import org.tensorflow.lite.examples.detection.rest.models.nailPattern.ModelPatternApi
import org.tensorflow.lite.examples.detection.rest.models.nailPattern.PatternListItem
import org.tensorflow.lite.examples.detection.tflite.Classifier
import org.tensorflow.lite.examples.detection.tflite.TFLiteObjectDetectionAPIModel
import org.tensorflow.lite.examples.detection.tracking.MultiBoxTracker
import org.tensorflow.lite.examples.detection.utils.NailPatternResult

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The camera callbacks below share isProcessingFrame, imageConverter and postInferenceCallback. A
 * frame is accepted only while the flag is clear, and the flag is cleared again only when
 * postInferenceCallback runs, so at most one frame is in flight.
 */
class GalleryCamScreen34Fragment : DetectorActivityNew(), ImageReader.OnImageAvailableListener,
    Camera.PreviewCallback, CompoundButton.OnCheckedChangeListener {

    /**
     * Always returns false, so this screen never claims a back press.
     */
    fun isBackButtonConsumed(): Boolean {
        return false
    }

    /**
     * Has no initializer; the init block sets it to false before anything reads it. It is passed
     * to ImageUtils.getTransformationMatrix in processGalleryImage.
     */
    var MAINTAIN_ASPECT:Boolean
    var DESIRED_PREVIEW_SIZE: Size =  Size(640, 480)
    /**
     * Set in initTflite and later read with !! in tracker.setFrameConfiguration, so initTflite
     * must run before that call.
     */
    var sensorOrientation: Int? = null
    private var TF_OD_API_IS_QUANTIZED: Boolean = false
    private var useCamera2API= false

    /**
     * Created in onResume and cleared in onPause. While it is null, runInBackground drops whatever
     * is posted, so nothing queued during a pause runs later.
     */
    private var handler: Handler? = null
    private var handlerThread: HandlerThread? = null

    /**
     * A square bitmap of cropSize pixels, allocated in initTflite. processImage draws into it, so
     * initTflite must have run first.
     */
    private var croppedBitmap: Bitmap? = null

    private var tracker: MultiBoxTracker? = null

    var handImageView: ImageView? = null
    var trackingOverlay: OverlayView? = null

    var nailDesignListAdapter: NailPatternListAdapter? = null

    /**
     * The camera callbacks call processImage() only while this is true; cameraButtonLogic sets it
     * to true again after opening the picker.
     */
    var captureResult = true

    /**
     * Records which camera fragment setFragment attached.
     */
    enum class CameraFragment {
        Camera2,
        Camera1
    }

    var cameraFragment: CameraFragment = CameraFragment.Camera1

    private val LOGGER = Logger()

    private val PERMISSIONS_REQUEST = 1

    private val PERMISSION_CAMERA = Manifest.permission.CAMERA

    /**
     * Written by initTflite, by the camera callbacks and by the overridden setters.
     * onImageAvailable returns early while either value is still 0.
     */
    internal var previewWidth = 0
    internal var previewHeight = 0
    /**
     * Holds one ARGB int per pixel and is sized on the first frame; for example, 640x480 gives
     * 307200 entries. It is filled only when getRgbBytes runs imageConverter.
     */
    private var rgbBytes: IntArray? = null
    private var yRowStride = 0

    /**
     * Holds one buffer per YUV plane and is reused across frames; fillBytes allocates each slot
     * once.
     */
    private val yuvBytes: Array<ByteArray?> = arrayOfNulls(3)
    private var rgbFrameBitmap: Bitmap? = null

    /**
     * Set when a frame is accepted and cleared only inside postInferenceCallback, which
     * readyForNextImage runs.
     */
    private var isProcessingFrame = false
    private var postInferenceCallback: Runnable? = null
    private var imageConverter: Runnable? = null
    var framesInfo: TextView? = null

    /**
     * The starting cropSize in initTflite; it is replaced by TF_OD_API_NAIL_DETECT_INPUT_SIZE once
     * both models load.
     */
    private val inputSize: Int = 224

    /**
     * Replaced as a whole by processImage and read by changePattern. Both run as runnables on the
     * single inference HandlerThread, so their accesses happen one after the other.
     */
    private var nailPatternResults: ArrayList<NailPatternResult> = ArrayList()

    private var nailSegDetector: Classifier? = null
    private var nailDetectDetector: Classifier? = null
    /**
     * frameToCropTransform maps the full frame into the square crop; cropToFrameTransform is its
     * inverse. Both are passed to getRecognition along with the crop.
     */
    var frameToCropTransform: Matrix? = null
    var cropToFrameTransform: Matrix? = null
    var frameToRotateTransform: Matrix? = null
    private var computingDetection = false

    private val NAILSEG_MODEL_FILE = Constants.nailsegModelFileName
    private val NAILDETECT_MODEL_FILE = Constants.naildetectModelFileName

    /**
     * Input edge of the segmentation model. The detection model's edge below is also the side of
     * croppedBitmap.
     */
    private val TF_OD_API_NAIL_SEG_INPUT_SIZE = 64
    internal val TF_OD_API_NAIL_DETECT_INPUT_SIZE = 320


    /**
     * Returned by getR, getG and getB, and passed to tracker.draw on every overlay redraw.
     */
    private var red: Int = 0
    private var green : Int = 0
    private var blue : Int = 0
    /**
     * Request code for the gallery chooser. It has the same value as PERMISSIONS_REQUEST, but the
     * two arrive through different callbacks.
     */
    val PICK_IMAGE = 1
    /**
     * Parent job for the pattern request; onPause cancels it.
     */
    var netWorkJob: Job = Job()
    var color = "red"


    /**
     * These fields are shared by every instance. The caller sets the colour and brand fields
     * before newInstance, inits reads them, and onCreateView overwrites imagePath from the
     * arguments.
     */
    companion object {
        var nailColorSelected: String = ""
        var nailColorName: String = ""
        var brandID: String = ""
        var imagePath: String? = ""

        /**
         * The context of the most recently attached instance; onDetach clears it only if it still
         * refers to that instance's context.
         */
        var contextt: Context? = null
        /**
         * The path goes into the arguments bundle, which the fragment manager keeps when it
         * recreates the fragment, so onCreateView can read it back.
         */
        fun newInstance(imagePath:String): GalleryCamScreen34Fragment {
                val args = Bundle()
                args.putString("imagePath",imagePath)

                val fragment = GalleryCamScreen34Fragment()
                fragment.arguments = args

                return fragment
        }
    }

    init {
                MAINTAIN_ASPECT = false
    }

    /**
     * These overrides let the superclass read and write the preview size held in this class's
     * fields.
     */
    override fun setPreviewWidth(width: Int) {
        this.previewWidth = width
    }
    override fun getPreviewWidth(): Int {
        return this.previewWidth
    }

    override fun setPreviewHeight(height: Int) {
        previewHeight = height
    }
    override fun getPreviewHeight(): Int {
        return this.previewHeight
    }

    /**
     * Only logs; no frame info is shown on this screen.
     */
    override fun showFrameInfo(frameInfo: String?) {
        Log.d("secondLayout", "onClick: Present in showFrameInfo method")
    }

    override fun showCropInfo(cropInfo: String?) {}

    override fun showInference(inferenceTime: String?) {}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        var view = inflater.inflate(R.layout.fragment_gallery_cam_screen_34, container, false)
        // Copied into the companion field, which inits reads when it starts decoding.
        imagePath = arguments?.getString("imagePath")
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        inits(view)
    }

    /**
     * Starts with the pattern helper hidden and the colour details shown; nailDesignBtnLogic and
     * showNailDetailsLogic swap the two.
     */
    private fun inits(view: View) {

        requireView().findViewById<LinearLayout>(R.id.nailsPatternHelper).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.colorDetailLayout).visibility = View.VISIBLE

        framesInfo = view.findViewById(R.id.framesInfo)
        handImageView = view.findViewById(R.id.ivResult)

        requireView().findViewById<Button>(R.id.nailDesignBtn).setOnClickListener {
            nailDesignBtnLogic()
        }

        requireView().findViewById<Button>(R.id.buyNailCover).setOnClickListener {
            buyNailCoverLogic()
        }

        // Starts empty and is filled by getNailPatterns. A tap stores the item in
        // AppController.nailPattern, then changePattern repaints using the stored detections.
        nailDesignListAdapter = NailPatternListAdapter(requireContext(), ArrayList(),
            object : NailPatternListAdapter.NailPatternListAdapterCallBack {
                override fun nailPatternListAdapterCallBack(dataItem: PatternListItem) {
                    AppController.nailPattern = dataItem
                    changePattern()
                }
            })
        requireView().findViewById<RecyclerView>(R.id.nailDesignsList).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.nailDesignsList).layoutManager =  LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.nailDesignsList).adapter = nailDesignListAdapter

        requireView().findViewById<ImageView>(R.id.cameraButton).setOnClickListener {
            cameraButtonLogic()
        }

        // getBitmap runs here, on the calling thread; only the runnable runs on the new thread. A
        // bitmap that could not be decoded is passed on as null.
        Thread(ProcessGalleryImageRunnable(this, getBitmap(imagePath))).start()

        requireView().findViewById<TextView>(R.id.colorTitle).text = nailColorName
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse; in that
        // case the swatch falls back to transparent.
        requireView().findViewById<ImageView>(R.id.colorNailSelected).setBackgroundColor(try {
            Color.parseColor(nailColorSelected)
        }catch (e: Exception){
            Color.TRANSPARENT
        })

        requireView().findViewById<ImageView>(R.id.showNailDetails).setOnClickListener {
            showNailDetailsLogic()
        }

        // If data is null, the list and its visibility stay as they were. If data is empty, the
        // no-pattern message is shown instead of the list.
        getNailPatterns {patterns->
            patterns.data?.let{
                if (it.isEmpty()){
                    requireView().findViewById<TextView>(R.id.noPatternAvailable).visibility = View.VISIBLE
                    requireView().findViewById<RecyclerView>(R.id.nailDesignsList).visibility = View.GONE
                }else{
                    requireView().findViewById<TextView>(R.id.noPatternAvailable).visibility = View.GONE
                    requireView().findViewById<RecyclerView>(R.id.nailDesignsList).visibility = View.VISIBLE
                }
                nailDesignListAdapter?.updateData(it.toMutableList())
            }
        }
    }

    /**
     * Runs in GlobalScope, so netWorkJob is the only link to this screen's lifecycle. The callback
     * is invoked only for a non-null result.
     */
    private fun getNailPatterns(callBack:(ModelPatternApi) -> Unit) {
        Log.i("test", "brandID  : $brandID" )
        GlobalScope.launch(Dispatchers.IO+netWorkJob) {
            // The request, its parsing and its messages are in the getNailPatterns extension.
            getNailPatterns(requireContext()) { patterns -> patterns?.let(callBack) }
        }
    }

    /**
     * Reads the EXIF orientation tag, which defaults to NORMAL when absent. Tag values not listed
     * below, such as TRANSPOSE, return the bitmap unchanged. For example, ROTATE_90 applied to a
     * 480x640 bitmap yields a new 640x480 bitmap.
     */
    @Throws(IOException::class)
    fun modifyOrientation(bitmap: Bitmap, image_absolute_path: String): Bitmap {
        val orientation = ExifInterface(image_absolute_path)
            .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        return when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> flip(bitmap, true, false)
            ExifInterface.ORIENTATION_ROTATE_180 -> rotate(bitmap, 180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> flip(bitmap, false, true)
            ExifInterface.ORIENTATION_ROTATE_90 -> rotate(bitmap, 90f)
            ExifInterface.ORIENTATION_ROTATE_270 -> rotate(bitmap, 270f)
            else -> bitmap
        }
    }

    /**
     * With a rotation matrix, createBitmap returns a new bitmap sized to the rotated bounds,
     * filtered because the last argument is true; the input bitmap is left as it is.
     */
    fun rotate(bitmap: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degrees)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * A scale of -1 mirrors that axis. createBitmap shifts the result back into view, so the width
     * and height stay the same.
     */
    fun flip(bitmap: Bitmap, horizontal: Boolean, vertical: Boolean): Bitmap {
        val matrix = Matrix()
        matrix.preScale(if (horizontal) -1f else 1f, if (vertical) -1f else 1f)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Builds a fixed local list of 14 patterns, each pairing an enum value with its drawable.
     */
    private fun getPatternsData(): List<ModelNailPattern> {
        val list = ArrayList<ModelNailPattern>()
        list.add(ModelNailPattern(NailPattern.Pattern1, R.drawable.nail_pattern))
        list.add(ModelNailPattern(NailPattern.Pattern2, R.drawable.nail_pattern_2))
        list.add(ModelNailPattern(NailPattern.Pattern3, R.drawable.nail_pattern_3))
        list.add(ModelNailPattern(NailPattern.Pattern4, R.drawable.nail_pattern_4))
        list.add(ModelNailPattern(NailPattern.Pattern5, R.drawable.nail_pattern_5))
        list.add(ModelNailPattern(NailPattern.Pattern6, R.drawable.nail_pattern_6))
        list.add(ModelNailPattern(NailPattern.Pattern7, R.drawable.nail_pattern_7))
        list.add(ModelNailPattern(NailPattern.Pattern8, R.drawable.nail_pattern_8))
        list.add(ModelNailPattern(NailPattern.Pattern9, R.drawable.nail_pattern_9))
        list.add(ModelNailPattern(NailPattern.Pattern10, R.drawable.nail_pattern_10))
        list.add(ModelNailPattern(NailPattern.Pattern11, R.drawable.nail_pattern_11))
        list.add(ModelNailPattern(NailPattern.Pattern12, R.drawable.nail_pattern_12))
        list.add(ModelNailPattern(NailPattern.Pattern13, R.drawable.nail_pattern_13))
        list.add(ModelNailPattern(NailPattern.Pattern14, R.drawable.nail_pattern_14))
        return list
    }

    /**
     * A null path makes the File constructor throw, and a missing file makes the stream throw.
     * Both are caught and give null, as does a stream BitmapFactory cannot decode. use closes the
     * stream in every case.
     */
    fun getBitmap(path : String?): Bitmap? {
        var bitmap : Bitmap? = null
        try {
            var f = File(path)
            var options = BitmapFactory.Options()
            options.inPreferredConfig = Bitmap.Config.ARGB_8888
            bitmap = FileInputStream(f).use { BitmapFactory.decodeStream(it, null, options) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return bitmap
    }

    /**
     * Decodes on the calling thread, then moves the work onto the UI thread; if the fragment has
     * no activity, nothing happens. initTflite must come first because it creates the tracker and
     * croppedBitmap. The transform is then built, and its inverse is computed, before processImage
     * uses both.
     */
    private fun processGalleryImage(){
        val galleryBitmap = getBitmap(imagePath)
        Thread {
            if (galleryBitmap != null) {
                activity?.runOnUiThread {
                    initTflite(Size(galleryBitmap.width, galleryBitmap.height), 0)
                    frameToCropTransform = ImageUtils.getTransformationMatrix(
                        galleryBitmap.width, galleryBitmap.height,
                        TF_OD_API_NAIL_DETECT_INPUT_SIZE, TF_OD_API_NAIL_DETECT_INPUT_SIZE,
                        0, MAINTAIN_ASPECT)
                    cropToFrameTransform = Matrix()
                    frameToCropTransform!!.invert(cropToFrameTransform)
                    processImage(galleryBitmap)
                }
            }
        }.start()
    }

    /**
     * Accepts any image type. The choice comes back through onActivityResult with PICK_IMAGE.
     */
    private fun cameraButtonLogic() {
        val intent: Intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT

        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE)
        captureResult = true
    }

    /**
     * Works in two stages. PICK_IMAGE sends the chosen URI to UCrop, which reports back here with
     * REQUEST_CROP. The crop result replaces this screen with a new instance for the cropped file.
     * RESULT_ERROR is matched whatever the request code, and any other outcome, such as a
     * cancelled picker, shows a toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i("test", "requestCode $requestCode" )
        if (resultCode == Activity.RESULT_OK && requestCode == PICK_IMAGE) {
            // The same file is reused on every pick, so each crop overwrites the previous one.
            // mkdir and createNewFile return false and do nothing when the directory or file
            // already exists.
            var file = File(context?.filesDir,"abc")
            file.mkdir()
            file = File(file, "abc.jpg")
            file.createNewFile()
            var destinationUri = Uri.fromFile(file)
            // Throws if the picker returned no URI. The crop is held to a 3:4 ratio and at most
            // 480x640.
            UCrop.of(data?.data!!, destinationUri)
                .withAspectRatio(3f, 4f)
                .withMaxResultSize(480, 640)
                .start(requireActivity(), this)
        }else if(resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP){
            if (data != null) {
                var file = File(context?.filesDir,"abc")
                file = File(file, "abc.jpg")
                GalleryCamFragment.currentFragment = GalleryCamFragment.Companion.CurrentFragment.GalleryCamScreen34Fragment
                val fragmentManager: FragmentManager = getParentFragmentManager()
                val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
                // Any fragment already under this tag is removed in its own transaction, which is
                // committed before the replace below. Both commits are queued and run in that
                // order.
                fragmentManager.findFragmentByTag("GalleryCamScreen34Fragment")?.let {
                    val transaction = getParentFragmentManager().beginTransaction()
                    transaction.remove(it).commit()
                }
                // The companion fields are refreshed from AppController before newInstance, so the
                // new screen's inits reads the current colour and brand.
                nailColorSelected = AppController.nailColorSelected
                nailColorName = AppController.nailColorName
                brandID = AppController.brandID
                fragmentTransaction.replace(
                    R.id.container, newInstance(file.absolutePath), "GalleryCamScreen34Fragment"
                ).commit()
            }
        } else if(resultCode == UCrop.RESULT_ERROR){
            Log.i("test", "data  ${data}" )
            data?.let{
                val cropError: Throwable? = UCrop.getError(data)
                Log.i("test", "cropError  ${cropError?.message}" )
                Log.i("test", "cropError  ${cropError?.localizedMessage}" )
            }
        }else{
            requireContext().also {
                Toast.makeText(it, "Failed to fetch file", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Copies colour, name and brand into the next screen's companion fields before creating it,
     * then swaps it into the same container after removing any old instance under its tag.
     */
    private fun buyNailCoverLogic() {
        GalleryCamFragment.currentFragment = GalleryCamFragment.Companion.CurrentFragment.GalleryCamScreen567Fragment
        val fragmentManager: FragmentManager = getParentFragmentManager()
        val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
        fragmentManager.findFragmentByTag("GalleryCamScreen567Fragment")?.let {
            val transaction = getParentFragmentManager().beginTransaction()
            transaction.remove(it).commit()
        }

        GalleryCamScreen567Fragment.nailColorSelected = nailColorSelected
        GalleryCamScreen567Fragment.nailColorName = nailColorName
        GalleryCamScreen567Fragment.brandID = brandID
        fragmentTransaction.replace(
            R.id.container, GalleryCamScreen567Fragment.newInstance(), "GalleryCamScreen567Fragment"
        ).commit()
    }

    private fun nailDesignBtnLogic() {
        requireView().findViewById<LinearLayout>(R.id.nailsPatternHelper).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.colorDetailLayout).visibility = View.GONE
    }

    private fun showNailDetailsLogic() {
        requireView().findViewById<LinearLayout>(R.id.nailsPatternHelper).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.colorDetailLayout).visibility = View.VISIBLE
    }

    /**
     * A new inference thread is started on every resume. onResume, onPause and runInBackground
     * synchronize on this instance, so the handler cannot be swapped while a runnable is being
     * posted.
     */
    @Synchronized
    override fun onResume() {
        LOGGER.d("onResume $this")
        super.onResume()
        handlerThread = HandlerThread("inference")
        handlerThread!!.start()
        handler = Handler(handlerThread!!.looper)
    }

    /**
     * quitSafely lets messages that are already due finish, and join waits for the thread to end,
     * so no inference runs once the pause completes. If join is interrupted, the handler fields
     * stay set.
     */
    @Synchronized
    override fun onPause() {
        if (handlerThread != null)
            handlerThread!!.quitSafely()

        try {
            if (handlerThread != null) {
                handlerThread!!.join()
            }

            handlerThread = null
            handler = null
        } catch (e: InterruptedException) {
            LOGGER.e(e, "Exception!")
        }
        // Cancels the pattern request launched under this job.
        netWorkJob.cancel()
        super.onPause()
    }

    @Synchronized
    override fun onStop() {
        LOGGER.d("onStop $this")
        super.onStop()
    }

    @Synchronized
    override fun onDestroy() {
        LOGGER.d("onDestroy $this")
        super.onDestroy()
    }

    /**
     * Posts r to the inference thread; when there is no handler, r is discarded and never runs.
     */
    @Synchronized
    protected override fun runInBackground(r: Runnable) {
        if (handler != null) {
            handler!!.post(r)
        }
    }

    /**
     * When the camera permission is granted, the camera fragment is attached. When it is denied
     * and the system offers no rationale, nothing more happens.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        if (requestCode == PERMISSIONS_REQUEST) {
            if (grantResults.isNotEmpty()
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setFragment()
            } else if (shouldShowRequestPermissionRationale(PERMISSION_CAMERA)) {
                // Not after "don't ask again", which would refuse at once, over and over.
                requestPermission()
            }
        }
    }

    /**
     * Below API 23, permissions are granted at install, so the check passes without asking.
     */
    private fun hasPermission(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
            ContextCompat.checkSelfPermission(requireContext(), PERMISSION_CAMERA) ==
            PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (shouldShowRequestPermissionRationale(PERMISSION_CAMERA)) {
                Toast.makeText(requireContext(),
                    "Camera permission is required for this demo", Toast.LENGTH_LONG).show()
            }
            requestPermissions(arrayOf(PERMISSION_CAMERA), PERMISSIONS_REQUEST)
        }
    }

    /**
     * LEGACY is handled separately because its constant sits numerically above FULL. For example,
     * a LEGACY device (2) asked for FULL (1) returns false here, while a FULL device (1) asked for
     * LIMITED (0) returns true. deviceLevel!! throws if the characteristic is missing.
     */
    private fun isHardwareLevelSupported(
        characteristics: CameraCharacteristics,
        requiredLevel: Int
    ): Boolean {
        val deviceLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)

        if (deviceLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
            return requiredLevel == deviceLevel
        }

        return requiredLevel <= deviceLevel!!
    }

    /**
     * Returns the first camera that does not face the front and has a stream configuration map,
     * and sets useCamera2API along the way. It returns null when no camera qualifies or when
     * camera access fails.
     */
    private fun chooseCamera(): String? {
        Log.d("", "chooseCamera: Present in chooseCamera()")
        val manager = requireActivity().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            for (cameraId in manager.cameraIdList) {
                val characteristics = manager.getCameraCharacteristics(cameraId)
                val facing = characteristics.get(CameraCharacteristics.LENS_FACING)

                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {

                    continue
                }

                val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                if (map == null) {
                    continue
                }

                useCamera2API = facing == 9 || isHardwareLevelSupported(characteristics, 9)
                return cameraId
            }
        } catch (e: CameraAccessException) {
            LOGGER.e(e, "Not allowed to access camera")
        }
        return null
    }

    /**
     * Relies on chooseCamera having set useCamera2API. Camera2 reports the preview size through
     * the callback, which stores it here before forwarding; the legacy fragment receives this
     * instance directly.
     */
    protected fun setFragment() {
        val cameraId = chooseCamera()

        val fragment: Fragment
        if (useCamera2API) {
            val camera2Fragment = CameraConnectionFragment.newInstance(
                object : CameraConnectionFragment.ConnectionCallback {
                    override fun onPreviewSizeChosen(size: Size, rotation: Int) {
                        previewHeight = size.height
                        previewWidth = size.width
                        this@GalleryCamScreen34Fragment.onPreviewSizeChosen(size, rotation)
                    }
                },
                this, layoutId, desiredPreviewFrameSize)
            camera2Fragment.setCamera(cameraId)
            fragment = camera2Fragment
            cameraFragment = CameraFragment.Camera2
        } else {
            fragment =
                LegacyCameraConnectionFragment.newInstance(this, layoutId, desiredPreviewFrameSize)
            cameraFragment = CameraFragment.Camera1
        }
        childFragmentManager
            .beginTransaction()
            .replace(R.id.container, fragment)
                .commit()
    }

    /**
     * Each slot is sized once from its plane's capacity. ByteBuffer.get copies exactly that many
     * bytes and throws if fewer remain, so plane sizes must stay the same across frames.
     */
    protected fun fillBytes(planes: Array<Image.Plane>, yuvBytes: Array<ByteArray?>) {
        for (i in planes.indices) {
            val buffer = planes[i].buffer

            if (yuvBytes[i] == null) {
                yuvBytes[i] = ByteArray(buffer.capacity())
            }
            buffer.get(yuvBytes[i]!!)
        }
    }

    /**
     * Returns the camera buffer or closes the image, and clears isProcessingFrame. Until this
     * runs, every later frame is dropped.
     */
    override fun readyForNextImage() {
        if (postInferenceCallback != null) {
            postInferenceCallback!!.run()
        }
    }

    /**
     * Converts the display's Surface rotation constant into degrees.
     */
    override fun getScreenOrientation(): Int {
        when (requireActivity().windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_270 -> return 270
            Surface.ROTATION_180 -> return 180
            Surface.ROTATION_90 -> return 90
            else -> return 0
        }
    }

    /**
     * The input must not be null. A mutable ARGB_8888 copy becomes the unpainted frame and is
     * drawn into croppedBitmap through frameToCropTransform. Detection and painting are then
     * posted to the inference thread; if there is no handler, nothing is drawn.
     */
    public fun processImage(bitmap: Bitmap?) {
        rgbFrameBitmap = Bitmap.createBitmap(bitmap!!.width, bitmap.height, Bitmap.Config.ARGB_8888)
        rgbFrameBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)

        val canvas = Canvas(croppedBitmap)
        canvas.drawBitmap(rgbFrameBitmap, frameToCropTransform!!, null)

        runInBackground(
            Runnable {
                // The detections are kept in nailPatternResults so that changePattern can repaint a
                // new pattern without running either model again.
                this.nailPatternResults = DetectorActivityNew.getRecognition(croppedBitmap, rgbFrameBitmap, cropToFrameTransform, nailDetectDetector, nailSegDetector)
                // Painting starts from a fresh copy each time, so rgbFrameBitmap stays clean and
                // patterns from earlier runs do not pile up.
                var fillPaint = rgbFrameBitmap!!.copy(Bitmap.Config.ARGB_8888, true)
                for (i in 0 until nailPatternResults.size) {
                    fillPaint = ModifyBmp(fillPaint, nailPatternResults[i], 0)
                }
                // postInvalidate is used because this runs off the UI thread.
                tracker!!.trackResults(null, 0, fillPaint)
                trackingOverlay!!.postInvalidate()
                computingDetection = false
            }
        )
    }

    public fun changePattern(){
        // Until a picture has been decoded and processed there is nothing to repaint; the chosen
        // pattern is drawn when it is.
        if (rgbFrameBitmap == null) return
        runInBackground(
            Runnable {
                var fillPaint = rgbFrameBitmap!!.copy(Bitmap.Config.ARGB_8888, true)
                for (i in 0 until nailPatternResults.size) {
                    fillPaint =  ModifyBmp(fillPaint, nailPatternResults[i], 0)
                }
                tracker!!.trackResults(null, 0, fillPaint)
                trackingOverlay!!.postInvalidate()
                computingDetection = false
            }
        )
    }

    /**
     * Creates the tracker first, then both models. croppedBitmap is sized to the detection input
     * only if both models load. An IOException finishes the activity, but the rest of the setup
     * still runs with the 224 size.
     */
    fun initTflite(size: Size, rotation: Int){
        tracker = MultiBoxTracker(requireContext())
        var cropSize = inputSize
        try {
            nailSegDetector = TFLiteObjectDetectionAPIModel.create(
                requireContext().assets,
                NAILSEG_MODEL_FILE,
                TF_OD_API_NAIL_SEG_INPUT_SIZE,
                TF_OD_API_IS_QUANTIZED)

            nailDetectDetector = TFLiteObjectDetectionAPIModel.create(
                requireContext().assets,
                NAILDETECT_MODEL_FILE,
                TF_OD_API_NAIL_DETECT_INPUT_SIZE,
                TF_OD_API_IS_QUANTIZED)
            cropSize = TF_OD_API_NAIL_DETECT_INPUT_SIZE

        } catch (e: IOException) {
            e.printStackTrace()
            LOGGER.e(e, "Exception initializing classifier!")
            Toast.makeText(requireContext().applicationContext, "Classifier could not be initialized",
                Toast.LENGTH_SHORT).show()
            requireActivity().finish()
        }

        previewWidth = size.width
        previewHeight = size.height

        sensorOrientation = 360
        Log.i("test", "Camera orientation relative to screen canvas: $sensorOrientation")

        LOGGER.i("Initializing at size %dx%d", previewWidth, previewHeight)
        Log.i("test", "Initializing at size width" + previewWidth + " height " + previewHeight)

        croppedBitmap = Bitmap.createBitmap(cropSize, cropSize, Bitmap.Config.ARGB_8888)

        // view may be null at this point, in which case trackingOverlay stays null and no draw
        // callback is added.
        trackingOverlay = view?.findViewById<OverlayView?>(com.nailsroom.app.R.id.tracking_overlay)
        trackingOverlay?.addCallback(
            object : OverlayView.DrawCallback {
                // Runs on each overlay redraw, drawing the tracker's latest painted frame with the
                // current getR, getG and getB values.
                override fun drawCallback(canvas: Canvas?) {
                    tracker?.draw(canvas!!, this@GalleryCamScreen34Fragment.getR(), this@GalleryCamScreen34Fragment.getG(), this@GalleryCamScreen34Fragment.getB())
                }
            })

        tracker?.setFrameConfiguration(previewWidth, previewHeight, sensorOrientation!!)
    }

    /**
     * Legacy camera path. The first frame sizes rgbBytes and reports the preview size with
     * rotation 90. Conversion is deferred into imageConverter, and postInferenceCallback returns
     * the buffer to the camera for reuse.
     */
    override fun onPreviewFrame(bytes: ByteArray?, camera: Camera) {
        if (isProcessingFrame) {
            return
        }

        try {
            if (rgbBytes == null) {
                val previewSize = camera.parameters.previewSize
                previewHeight = previewSize.height
                previewWidth = previewSize.width
                rgbBytes = IntArray(previewWidth * previewHeight)
                onPreviewSizeChosen(Size(previewSize.width, previewSize.height), 90)
            }
        } catch (e: Exception) {
            LOGGER.e(e, "Exception!")
            return
        }

        isProcessingFrame = true
        yuvBytes[0] = bytes
        yRowStride = previewWidth

        imageConverter = Runnable {
            ImageUtils.convertYUV420SPToARGB8888(bytes, previewWidth, previewHeight, rgbBytes)
        }

        postInferenceCallback = Runnable {
            camera.addCallbackBuffer(bytes)
            isProcessingFrame = false
        }
        if (captureResult) {
            processImage()
        }
    }

    override fun getR(): Int{
        return this.red
    }

    override fun getG(): Int{
        return this.green
    }

    override fun getB(): Int{
        return this.blue
    }

    /**
     * Camera2 path. acquireLatestImage skips older frames, and an image that arrives while busy is
     * closed at once so the reader does not run out of buffers. Every path that reaches
     * beginSection also reaches endSection.
     */
    override fun onImageAvailable(reader: ImageReader) {
        Log.d("", "onImageAvailable: funcion present")
        var displayMetrics : DisplayMetrics = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)
        var height : Int  = displayMetrics.heightPixels
        var width : Int = displayMetrics.widthPixels

        if (previewWidth == 0 || previewHeight == 0) {
            Log.i("test", "onImageAvailable: Present in previewWidth == 0 || previewHeight == 0" )
            return
        }
        if (rgbBytes == null) {
            rgbBytes = IntArray(previewWidth * previewHeight)
        }
        try {
            val image: Image? = reader.acquireLatestImage()
            if (image == null) {
                Log.d("", "onImageAvailable: Yes image == null")
                return
            }
            if (isProcessingFrame) {
                Log.i("test", "onImageAvailable: Present in isProcessingFrame condition" )
                image.close()
                return
            }
            isProcessingFrame = true
            Trace.beginSection("imageAvailable")
            val planes: Array<Image.Plane> = image.planes
            fillBytes(planes, yuvBytes)
            // The Y row stride and the UV row and pixel strides are needed because plane rows can
            // carry padding and the chroma samples can be interleaved, for example with a pixel
            // stride of 2.
            yRowStride = planes[0].getRowStride()
            val uvRowStride: Int = planes[1].getRowStride()
            val uvPixelStride: Int = planes[1].getPixelStride()
            imageConverter = Runnable {
                ImageUtils.convertYUV420ToARGB8888(
                    yuvBytes[0],
                    yuvBytes[1],
                    yuvBytes[2],
                    previewWidth,
                    previewHeight,
                    yRowStride,
                    uvRowStride,
                    uvPixelStride,
                    rgbBytes
                )
            }

            postInferenceCallback = Runnable {
                image.close()
                isProcessingFrame = false
            }

            if (captureResult){
                processImage()
            }

        } catch (e: java.lang.Exception) {
            LOGGER.e(e, "Exception!")
            Trace.endSection()
            return
        }
        Trace.endSection()
    }

    /**
     * Runs the pending conversion on each call, so the array reflects the current frame only after
     * this is called.
     */
    override fun getRgbBytes(): IntArray? {
        imageConverter?.run()
        return rgbBytes
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // The toggle switches NNAPI use through the superclass's setUseNNAPI.
        setUseNNAPI(isChecked)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        contextt = context
    }

    override fun onDetach() {
        super.onDetach()
        // Lets the activity go; a screen 34 attached meanwhile keeps its own.
        if (contextt === context) contextt = null
    }

}
