/*
 * Runs the nail-color camera screen, attaching either a Camera2 or a legacy child camera fragment
 * for the first usable rear camera, and filling a horizontal list of nail patterns fetched from
 * the server. Camera frames arrive through onImageAvailable or onPreviewFrame, and each frame is
 * stored only as raw YUV plus two runnables. imageConverter turns the frame into ARGB when
 * getRgbBytes is called, and postInferenceCallback releases the frame when readyForNextImage is
 * called. isProcessingFrame keeps exactly one frame in flight between those steps. Values in the
 * companion object come in from the caller and are handed on to LiveCameraScreen567Fragment.
 */
package org.tensorflow.lite.examples.detection.fragments.liveCamera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.Camera
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.Image
import android.media.ImageReader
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
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.tensorflow.lite.examples.detection.AppController
import org.tensorflow.lite.examples.detection.CameraConnectionFragment
import org.tensorflow.lite.examples.detection.DetectorActivityNew
import org.tensorflow.lite.examples.detection.LegacyCameraConnectionFragment
import org.tensorflow.lite.examples.detection.R
import org.tensorflow.lite.examples.detection.adapters.NailPatternListAdapter
import org.tensorflow.lite.examples.detection.enums.NailPattern
import org.tensorflow.lite.examples.detection.env.ImageUtils
import org.tensorflow.lite.examples.detection.env.Logger
import org.tensorflow.lite.examples.detection.rest.models.apiErrors.ModelApiErrors
import org.tensorflow.lite.examples.detection.rest.models.nailPattern.ModelNailPattern
import org.tensorflow.lite.examples.detection.rest.models.nailPattern.ModelPatternApi
import org.tensorflow.lite.examples.detection.tracking.MultiBoxTracker
import org.tensorflow.lite.examples.detection.utils.Utility

import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Implements both the ImageReader and the legacy Camera preview listener, so the same object can
 * be passed to whichever child camera fragment setFragment creates. The checkbox listener only
 * forwards its state to setUseNNAPI.
 */
class LiveCameraScreen34Fragment : DetectorActivityNew(), ImageReader.OnImageAvailableListener,
    Camera.PreviewCallback, CompoundButton.OnCheckedChangeListener {
    private var tracker: MultiBoxTracker? = null
    private val LOGGER = Logger()
    private val PERMISSIONS_REQUEST = 1
    private val PERMISSION_CAMERA = Manifest.permission.CAMERA
    /**
     * ARGB output buffer holding previewWidth * previewHeight ints, allocated once and reused for
     * every frame. For example, a 640x480 preview gives 307200 ints.
     */
    private var rgbBytes: IntArray? = null
    /**
     * Bytes per luminance row. On the legacy path this is the preview width; on the Camera2 path
     * it is taken from plane 0 of each frame.
     */
    private var yRowStride = 0
    private var handlerThread: HandlerThread? = null
    private var useCamera2API = false
    /**
     * Set when a frame is taken and cleared only by postInferenceCallback. Frames that arrive in
     * between are closed (Camera2) or ignored (legacy).
     */
    private var isProcessingFrame = false
    /**
     * Copies of the Y, U and V planes, allocated on first use and reused afterwards. On the legacy
     * path only index 0 is set, and it holds the whole preview byte array.
     */
    private val yuvBytes = arrayOfNulls<ByteArray>(3)
    private var handler: Handler? = null
    private var imageConverter: Runnable? = null
    private var previewWidth = 0
    private var previewHeight = 0
    var showCameraIV: ImageView? = null
    var handImageView: ImageView? = null
    var showMeTV: TextView? = null
    var barsTV: TextView? = null
    var framesInfo: TextView? = null
    var ivCapture: ImageView? = null
    var ivGallery: ImageView? = null
    /**
     * Releases the current frame and clears isProcessingFrame. It is replaced on every accepted
     * frame and run by readyForNextImage.
     */
    private var postInferenceCallback: Runnable? = null
    /**
     * Values returned by getR, getG and getB, set by the color swatch taps. They start at 0, 0, 0,
     * the same triple the red swatch sets.
     */
    private var r = 0
    private var g = 0
    private var b = 0
    var greenColor: ImageView? = null
    var purpleColor: ImageView? = null
    var grayColor: ImageView? = null
    var yellowColor: ImageView? = null
    var pinkColor: ImageView? = null
    var redColor: ImageView? = null
    var blackColor: ImageView? = null
    /**
     * Parent job of the pattern request, made anew in onResume. Cancelling it in onPause also
     * cancels a request still in flight.
     */
    var netWorkJob: Job = Job()
    /**
     * Name of the last tapped swatch. The default "red" agrees with the initial r, g, b values.
     */
    var color: String = "red"

    companion object {
        /**
         * Shared by all instances and kept after this screen is gone. The caller sets these fields
         * before newInstance; inits reads them, and buyNailCoverLogic copies them on.
         */
        var nailColorSelected: String = ""
        var nailColorName: String = ""
        var brandID: String = ""
        /**
         * The arguments bundle stays empty, because the screen's inputs travel through the
         * companion fields instead.
         */
        fun newInstance(): LiveCameraScreen34Fragment {
            val fragment = LiveCameraScreen34Fragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
        /**
         * Overwritten on every onAttach, so it holds whichever context attached last.
         */
        var contextt : Context? = null
    }

    /**
     * Backing for the base class's preview size accessors. These values are written by the Camera2
     * size callback and by the first legacy preview frame.
     */
    override fun setPreviewWidth(width: Int) {
        previewWidth = width
    }

    override fun getPreviewWidth(): Int {
        return previewWidth
    }

    override fun setPreviewHeight(height: Int) {
        previewHeight = height
    }

    override fun getPreviewHeight(): Int {
        return previewHeight
    }

    /**
     * Created empty in inits and filled only by the pattern request started in onResume.
     */
    var nailDesignListAdapter: NailPatternListAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_live_camera_screen_34, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // inits uses requireView, so it has to run here, after the view exists, and not in
        // onCreateView.
        inits(view)
    }

    private fun inits(view: View) {
        // The screen opens on the color details. nailDesignBtnLogic and showNailDetailsLogic swap
        // these two panels back and forth.
        requireView().findViewById<LinearLayout>(R.id.nailsPatternHelper).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.colorDetailLayout).visibility = View.VISIBLE
        // With permission already granted, the camera attaches at once. Otherwise it attaches from
        // onRequestPermissionsResult after the user grants it.
        if (hasPermission()) {
            setFragment()
        } else {
            requestPermission()
        }
        framesInfo = view.findViewById(R.id.framesInfo)
        ivCapture = view.findViewById(R.id.ivCapture)
        showMeTV = view.findViewById(R.id.showmeYourHandTV)
        handImageView = view.findViewById(R.id.ivResult)
        showCameraIV = view.findViewById(R.id.showCamera)
        barsTV = view.findViewById(R.id.barsTV)
        ivGallery = view.findViewById(R.id.ivGallery)
        redColor = view.findViewById<ImageView>(R.id.redColor)
        blackColor = view.findViewById<ImageView>(R.id.blackColor)
        greenColor = view.findViewById(R.id.greenColor)
        purpleColor = view.findViewById(R.id.purpleColor)
        grayColor = view.findViewById(R.id.grayColor)
        yellowColor = view.findViewById(R.id.yellowColor)
        // Each swatch sets a name and an r, g, b triple that getR, getG and getB return. For
        // example, after tapping black those getters give 1, 4 and 4.
        redColor?.setOnClickListener {

            color = "red"
            r = 0
            g = 0
            b = 0

        }

        // Both this view and yellowColor set the name "yellow", but with different triples: (6, 0,
        // 0) here and (5, 255, 0) below.
        requireView().findViewById<ImageView>(R.id.yellowColor_).setOnClickListener {

            color = "yellow"
            r = 6
            g = 0
            b = 0

        }

        blackColor?.setOnClickListener {
            Log.i("test", "colorFinding black button clicked")
            color = "black"
            r = 1
            g = 4
            b = 4

        }

        greenColor?.setOnClickListener {

            color = "green"
            r = 2
            g = 255
            b = 0

        }

        purpleColor?.setOnClickListener {

            color = "purple"
            r = 3
            g = 255
            b = 0

        }

        grayColor?.setOnClickListener {

            color = "gray"
            r = 4
            g = 255
            b = 0

        }

        yellowColor?.setOnClickListener {

            color = "yellow"
            r = 5
            g = 255
            b = 0

        }

        // The capture tap shows a toast and hides the hint views. It takes no frame itself.
        ivCapture?.setOnClickListener() {
            Toast.makeText(requireContext(), "Capture button Clicked", Toast.LENGTH_SHORT).show()
            Log.d("logger", "Capture button Clicked")
            hideComponents()

        }

        requireView().findViewById<Button>(R.id.nailDesignBtn).setOnClickListener {
            nailDesignBtnLogic()
        }
        requireView().findViewById<Button>(R.id.buyNailCover).setOnClickListener {
            buyNailCoverLogic()
        }
        // Tapping an item stores it in AppController.nailPattern through NailPatternItemCallBack.
        nailDesignListAdapter =
            NailPatternListAdapter(
                requireContext(),
                mutableListOf(),
                NailPatternItemCallBack()
            )
        requireView().findViewById<RecyclerView>(R.id.nailDesignsList).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.nailDesignsList).layoutManager =
            LinearLayoutManager(
                requireContext(),
                LinearLayoutManager.HORIZONTAL,
                false
            )
        requireView().findViewById<RecyclerView>(R.id.nailDesignsList).adapter =
            nailDesignListAdapter
        requireView().findViewById<TextView>(R.id.colorTitle).text = nailColorName
        // Color.parseColor throws on an empty or unknown string, so an unset color gives a
        // transparent swatch instead of a crash.
        requireView().findViewById<ImageView>(R.id.colorNailSelected).setBackgroundColor(
            try {
                Color.parseColor(nailColorSelected)
            } catch (e: Exception) {
                Color.TRANSPARENT
            }
        )
        requireView().findViewById<ImageView>(R.id.showNailDetails).setOnClickListener {
            showNailDetailsLogic()
        }
    }

    /**
     * Requests the patterns for brandID on the IO dispatcher under netWorkJob, then handles the
     * reply on the main thread. callBack runs only when the HTTP call succeeds and meta.errCode is
     * 200; any other errCode is ignored without a message. Failures become snackbars.
     */
    private fun getNailPatterns(callBack: (ModelPatternApi) -> Unit) {
        val ctx = requireContext()
        Log.i("test", "brandID  : ${brandID}")
        // ctx is read before the launch because requireContext would throw once the fragment is
        // detached. Adding netWorkJob lets onPause cancel the request.
        GlobalScope.launch(Dispatchers.IO + netWorkJob) {
            try {
                val response = AppController.apiInterface?.getPatternDetails(
                    AppController.prefManagerI.accessToken,
                    brandID
                )
                // Switching to Main under the same job means a cancel that lands after the network
                // call still skips the UI updates.
                withContext(Dispatchers.Main + netWorkJob) {

                    if (response != null && response.isSuccessful) {
                        try {
                            // The body is read as a raw string and parsed with Gson. A body that
                            // does not parse ends in the catch below and shows "Server Error".
                            val patterns = Gson().fromJson(response.body()?.string(), ModelPatternApi::class.java)
                            when (patterns?.meta?.errCode) {
                                200 -> {
                                    //success
                                    patterns?.let {
                                        Log.i("test", "brandID pattern list size  : ${it.data?.size}")
                                        callBack(it)
                                    }
                                }
                                else -> {
                                }
                            }
                        } catch (e: Exception) {
                            Log.i("test", " e ${e}")
                            val rootView: View =
                                requireActivity().findViewById<View>(android.R.id.content)
                            Utility.showSnackBar("Server Error", rootView, ctx)
                        }
                    } else {
                        // Covers an unsuccessful HTTP status or a null response. The error body is
                        // parsed for messages, and if that fails the generic "Server Error"
                        // snackbar is used.
                        try {
                            val apiErrors: ModelApiErrors = Gson().fromJson(
                                response?.errorBody()?.string(),
                                ModelApiErrors::class.java
                            )
                            var errorMsg = ""
                            // Joins the messages with newlines, with none after the last one. For
                            // example, ["a", "b"] gives "a\nb".
                            apiErrors.meta?.message?.forEachIndexed { i, s ->
                                errorMsg += when (apiErrors.meta?.message?.size?.minus(1)) {
                                    i -> {
                                        s
                                    }
                                    else -> {
                                        "$s\n"
                                    }
                                }

                            }

                            val rootView: View =
                                requireActivity().findViewById<View>(android.R.id.content)
                            Utility.showSnackBar(errorMsg, rootView, ctx)
                        } catch (e: Exception) {
                            Log.i("test", " e ${e}")
                            val rootView: View =
                                requireActivity().findViewById<View>(android.R.id.content)
                            Utility.showSnackBar("Server Error", rootView, ctx)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.i("test", " e ${e}")
                // Maps exceptions from the request itself to messages: an unknown host gets a
                // connection hint, a timeout gets a retry hint, and anything else gets a generic
                // text.
                withContext(Dispatchers.Main) {
                    val rootView: View = requireActivity().findViewById<View>(android.R.id.content)
                    when (e) {
                        is UnknownHostException -> {
                            Utility.showSnackBar(
                                "Sprawdź połączenie internetowe", rootView, ctx
                            )
                        }
                        is SocketTimeoutException -> {
                            Utility.showSnackBar(
                                "Connection time out, please try again",
                                rootView,
                                ctx
                            )
                        }
                        else -> {
                            Utility.showSnackBar("Oops other error we are checking", rootView, ctx)

                        }
                    }
                }
            } finally {
                withContext(Dispatchers.Main) {
                }
            }
        }
    }

    private fun showNailDetailsLogic() {
        requireView().findViewById<LinearLayout>(R.id.nailsPatternHelper).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.colorDetailLayout).visibility = View.VISIBLE
    }

    /**
     * Builds a fixed local list of 14 pattern and drawable pairs, in enum order.
     */
    private fun getPatternsData(): List<ModelNailPattern> {
        val list = mutableListOf<ModelNailPattern>()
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
     * Moves to LiveCameraScreen567Fragment. It records that screen as the current one, removes any
     * existing instance by tag, copies the companion values onto it (its newInstance takes no
     * arguments), and replaces the container.
     */
    private fun buyNailCoverLogic() {
        LiveCameraFragment.currentFragment =
            LiveCameraFragment.Companion.CurrentFragment.LiveCameraScreen567Fragment
        val fr = parentFragmentManager.beginTransaction()
        parentFragmentManager.findFragmentByTag("LiveCameraScreen567Fragment")?.let { fragment ->
            parentFragmentManager.beginTransaction().remove(fragment).commit()
        }
        LiveCameraScreen567Fragment.nailColorSelected = nailColorSelected
        LiveCameraScreen567Fragment.nailColorName = nailColorName
        LiveCameraScreen567Fragment.brandID = brandID
        fr.replace(
            R.id.container,
            LiveCameraScreen567Fragment.newInstance(),
            "LiveCameraScreen567Fragment"
        ).commit()
    }

    private fun nailDesignBtnLogic() {
        requireView().findViewById<LinearLayout>(R.id.nailsPatternHelper).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.colorDetailLayout).visibility = View.GONE
    }

    /**
     * Hides the hint and result views. Nothing in this class shows them again.
     */
    private fun hideComponents() {
        handImageView?.visibility = View.GONE
        showCameraIV?.visibility = View.GONE
        barsTV?.visibility = View.GONE
        showMeTV?.visibility = View.GONE
        ivGallery?.visibility = View.GONE
    }

    @Synchronized
    override fun onResume() {
        LOGGER.d("onResume $this")
        super.onResume()
        // The inference thread is made on every resume and torn down in onPause. runInBackground
        // posts only while it exists.
        handlerThread = HandlerThread("inference")
        handlerThread?.start()
        handler = Handler(handlerThread?.looper)
        // The patterns are asked for on every resume under a new job, since onPause cancels the
        // last one (a permission dialog pauses this screen, too).
        netWorkJob = Job()
        // The callback runs on the main thread. Null data leaves the list as it is, while an empty
        // list shows the "no pattern" text in place of the list.
        getNailPatterns {
            it.data?.let {
                if (it.isEmpty()) {
                    requireView().findViewById<TextView>(R.id.noPatternAvailable).visibility = View.VISIBLE
                    requireView().findViewById<RecyclerView>(R.id.nailDesignsList).visibility =
                        View.GONE
                } else {
                    requireView().findViewById<TextView>(R.id.noPatternAvailable).visibility = View.GONE
                    requireView().findViewById<RecyclerView>(R.id.nailDesignsList).visibility =
                        View.VISIBLE
                }
                nailDesignListAdapter?.updateData(it.toMutableList())
            }
        }
    }

    @Synchronized
    override fun onPause() {
        // quitSafely lets already queued messages finish, and join waits for the thread to end.
        // The fields are nulled only when join returns without interruption.
        handlerThread?.quitSafely()
        try {
            handlerThread?.join()
            handlerThread = null
            handler = null
        } catch (e: InterruptedException) {
            LOGGER.e(e, "Exception!")
        }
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

    @Synchronized
    override fun runInBackground(r: Runnable?) {
        // Between onPause and the next onResume the handler is null, so the runnable is dropped
        // instead of posted.
        if (handler != null) {
            handler?.post(r)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        // A refusal asks again only while the system would still show the dialog; after "don't
        // ask again" it would be refused at once, over and over.
        if (requestCode == PERMISSIONS_REQUEST) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setFragment()
            } else if (shouldShowRequestPermissionRationale(PERMISSION_CAMERA)) {
                requestPermission()
            }
        }
    }

    private fun hasPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ContextCompat.checkSelfPermission(
                requireContext(),
                PERMISSION_CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            // Below Android M, permissions are granted at install time, so none is checked.
            true
        }
    }

    /**
     * Below Android M nothing is requested. On M and later a toast explains the need first, if the
     * user has refused before.
     */
    private fun requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (shouldShowRequestPermissionRationale(PERMISSION_CAMERA)) {
                Toast.makeText(
                    requireContext(),
                    "Camera permission is required for this demo",
                    Toast.LENGTH_LONG
                )
                    .show()
            }
            requestPermissions(arrayOf(PERMISSION_CAMERA), PERMISSIONS_REQUEST)
        }
    }

    // Returns true if the device supports the required hardware level, or better.
    private fun isHardwareLevelSupported(
        characteristics: CameraCharacteristics, requiredLevel: Int
    ): Boolean {
        val deviceLevel =
            characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)!!
        // LEGACY's constant does not fit the numeric order of the other levels, so it must match
        // exactly. For example, a FULL device (1) meets a LIMITED requirement (0), because 0 <= 1.
        return if (deviceLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
            requiredLevel == deviceLevel
        } else requiredLevel <= deviceLevel
        // deviceLevel is not LEGACY, can use numerical sort
    }

    /**
     * Returns the first camera that is not front-facing and has a stream configuration map. It
     * also sets useCamera2API as a side effect, and returns null when no camera qualifies or
     * access is refused.
     */
    private fun chooseCamera(): String? {
        Log.d("", "chooseCamera: Present in chooseCamera()")
        val manager = requireActivity().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            for (cameraId in manager.cameraIdList) {
                val characteristics = manager.getCameraCharacteristics(cameraId)

                val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
                if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    continue
                }
                val map =
                    characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                        ?: continue

                useCamera2API = facing == 9 || isHardwareLevelSupported(
                    characteristics, 9
                )
                return cameraId
            }
        } catch (e: CameraAccessException) {
            LOGGER.e(e, "Not allowed to access camera")
        }
        return null
    }

    protected fun setFragment() {
        // chooseCamera must run before the branch below, because it is what sets useCamera2API.
        val cameraId = chooseCamera()
        val fragment: Fragment
        val fragmentTransaction = childFragmentManager.beginTransaction()
        // commitNow removes any earlier camera fragment at once, so attaching again after a
        // permission grant does not stack two cameras.
        childFragmentManager.findFragmentByTag("CamFragment")?.let { fragmentTransaction.remove(it).commitNow() }

        if (useCamera2API) {
            val camera2Fragment = CameraConnectionFragment.newInstance(
                object : CameraConnectionFragment.ConnectionCallback {
                    // Stores the chosen size here before the base class handles it, so the frame
                    // code sees a non-zero preview size.
                    override fun onPreviewSizeChosen(size: Size, rotation: Int) {
                        previewHeight = size.height
                        previewWidth = size.width
                        this@LiveCameraScreen34Fragment.onPreviewSizeChosen(size, rotation)
                    }
                },
                this,
                layoutId,
                desiredPreviewFrameSize
            )
            camera2Fragment.setCamera(cameraId)
            fragment = camera2Fragment
        } else {
            fragment = LegacyCameraConnectionFragment.newInstance(
                this, layoutId, desiredPreviewFrameSize
            )
        }
        childFragmentManager.beginTransaction()
            .replace(R.id.container, fragment, "CamFragment")
            .commit()
    }

    protected fun fillBytes(planes: Array<Image.Plane>, yuvBytes: Array<ByteArray?>) {
        // Because of the variable row stride it's not possible to know in
        // advance the actual necessary dimensions of the yuv planes.
        for (i in planes.indices) {
            val buffer = planes[i].buffer
            if (yuvBytes[i] == null) {
                yuvBytes[i] = ByteArray(buffer.capacity())
            }
            // ByteBuffer.get(ByteArray) bulk-copies as many bytes as the array holds from the
            // buffer.
            buffer[yuvBytes[i]]
        }
    }

    /**
     * Must follow each processed frame; otherwise isProcessingFrame stays true and every later
     * frame is dropped.
     */
    override fun readyForNextImage() {
        if (postInferenceCallback != null) {
            postInferenceCallback?.run()
        }
    }

    /**
     * Turns the Surface rotation constant into degrees. For example, ROTATION_90 gives 90, and
     * anything unmatched gives 0.
     */
    override fun getScreenOrientation(): Int {
        return when (requireActivity().getWindowManager().getDefaultDisplay().getRotation()) {
            Surface.ROTATION_270 -> 270
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_90 -> 90
            else -> 0
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        setUseNNAPI(isChecked)
    }

    /**
     * Frame details are only logged, and crop and inference details are ignored.
     */
    override fun showFrameInfo(frameInfo: String?) {
        Log.d("secondLayout", "onClick: Present in showFrameInfo method")
    }

    override fun showCropInfo(cropInfo: String?) {
    }

    override fun showInference(inferenceTime: String?) {
    }

    override fun onPreviewFrame(bytes: ByteArray?, camera: Camera) {
        if (isProcessingFrame) {
            return
        }
        try {
            // Initialize the storage bitmaps once when the resolution is known.
            if (rgbBytes == null) {
                val previewSize = camera.parameters.previewSize
                previewHeight = previewSize.height
                previewWidth = previewSize.width
                rgbBytes = IntArray(previewWidth * previewHeight)
                // The legacy path always reports a rotation of 90 for its preview size.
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
            ImageUtils.convertYUV420SPToARGB8888(
                bytes,
                previewWidth,
                previewHeight,
                rgbBytes
            )
        }
        postInferenceCallback = Runnable {
            // Hands the byte array back to the camera as a callback buffer so it can be filled
            // again.
            camera.addCallbackBuffer(bytes)
            isProcessingFrame = false
        }
        processImage()
    }


    override fun onImageAvailable(reader: ImageReader) {
        // We need wait until we have some size from onPreviewSizeChosen
        Log.d("", "onImageAvailable: funcion present")

        val displayMetrics = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)
        val displayHeight = displayMetrics.heightPixels
        val displayWidth = displayMetrics.widthPixels

        // Frames that arrive before a preview size is known are left unacquired.
        if (previewWidth == 0 || previewHeight == 0) {
            Log.d("", "onImageAvailable: Present in previewWidth == 0 || previewHeight == 0")
            return
        }
        if (rgbBytes == null) {
            rgbBytes = IntArray(previewWidth * previewHeight)
        }
        // The frame being worked on, so that a failure can still close it.
        var takenImage: Image? = null
        try {
            // acquireLatestImage drops older queued frames and returns null when none is ready.
            val image = reader.acquireLatestImage()
            if (image == null) {
                Log.d("", "onImageAvailable: Yes image == null")
                return
            }
            if (isProcessingFrame) {
                Log.i("test", "onImageAvailable: Present in isProcessingFrame condition")
                image.close()
                return
            }
            isProcessingFrame = true
            takenImage = image
            Trace.beginSection("imageAvailable")
            val planes = image.planes
            fillBytes(planes, yuvBytes)
            // The strides of plane 1 are used for both chroma planes during conversion.
            yRowStride = planes[0].rowStride
            val uvRowStride = planes[1].rowStride
            val uvPixelStride = planes[1].pixelStride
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
                // The Image stays open until inference is done, since yuvBytes were copied from it
                // for this frame.
                image.close()
                isProcessingFrame = false
            }
            processImage()
        } catch (e: Exception) {
            LOGGER.e(e, "Exception!")
            // A frame that failed once taken is closed and lets the next frame through.
            takenImage?.close()
            if (takenImage != null) isProcessingFrame = false
            Trace.endSection()
            return
        }
        Trace.endSection()
    }

    /**
     * Runs the pending conversion on every call, so it re-converts the latest yuvBytes each time
     * and returns the same shared array.
     */
    override fun getRgbBytes(): IntArray? {
        imageConverter?.run()
        return rgbBytes
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        contextt = context
    }
    /**
     * Return the triple set by the last swatch tap, or 0, 0, 0 if none has been tapped.
     */
    override fun getR(): Int {
        return r
    }

    override fun getG(): Int {
        return g
    }

    override fun getB(): Int {
        return b
    }

    /**
     * Always reports the back press as not handled here.
     */
    fun isBackButtonConsumed(): Boolean {
        return false
    }
}
