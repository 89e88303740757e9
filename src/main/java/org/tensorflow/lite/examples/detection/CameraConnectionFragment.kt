/*
 * Builds the Camera2 pipeline in stages, with each stage triggered by the one before it. onResume
 * starts the background thread and waits for the texture surface. openCamera chooses previewSize
 * and asks CameraManager to open the device, and stateCallback.onOpened then builds the capture
 * session. That session feeds both the on-screen surface and previewReader. cameraDevice,
 * previewSize and backgroundHandler are shared fields linking these steps, and onPause tears them
 * down in reverse order.
 */
package org.tensorflow.lite.examples.detection

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import org.tensorflow.lite.examples.detection.customview.AutoFitTextureView
import org.tensorflow.lite.examples.detection.env.Logger

/**
 * Camera2 preview: shows the camera set with [setCamera] on the layout's `texture` view and sends
 * each YUV_420_888 frame to the image listener. Before opening the camera it picks the preview
 * size nearest the desired one and reports it, with the sensor orientation, to the connection
 * callback.
 */
class CameraConnectionFragment : Fragment() {
    /**
     * Set only by newInstance; while null, nobody is told which preview size was chosen.
     */
    private var cameraConnectionCallback: ConnectionCallback? = null
    private var imageListener: ImageReader.OnImageAvailableListener? = null
    /**
     * Stays null until setCamera is called, and openCamera does nothing while it is null.
     */
    private var cameraId: String? = null
    private var textureView: AutoFitTextureView? = null
    /**
     * Written by openCamera before the device is opened, and read by createCameraPreviewSession
     * once the device is open.
     */
    private var previewSize: Size? = null
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    /**
     * Recreated for every session; it is closed and cleared in onPause together with the session
     * and the device.
     */
    private var previewReader: ImageReader? = null
    private var backgroundThread: HandlerThread? = null
    /**
     * Camera state callbacks, the image listener and the repeating request all run on this
     * thread's looper rather than the main thread.
     */
    private var backgroundHandler: Handler? = null

    /** Told the preview size and the sensor orientation once they are chosen. */
    interface ConnectionCallback {
        fun onPreviewSizeChosen(size: Size, rotation: Int)
    }

    /**
     * Installed only when onResume finds the surface not ready yet; the first available surface
     * then opens the camera.
     */
    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
            openCamera()
        }

        override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}

        // Returning true lets the TextureView release the SurfaceTexture itself.
        override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean = true

        override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
    }

    private val stateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            cameraDevice = camera
            createCameraPreviewSession()
        }

        override fun onDisconnected(camera: CameraDevice) {
            // Clearing cameraDevice makes a later onConfigured drop its session instead of
            // starting a request on a closed device.
            camera.close()
            cameraDevice = null
        }

        override fun onError(camera: CameraDevice, error: Int) {
            LOGGER.e(IllegalStateException("Camera error $error"), "Camera %s failed", camera.id)
            camera.close()
            cameraDevice = null
        }
    }

    fun setCamera(cameraId: String?) {
        this.cameraId = cameraId
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // requireArguments throws unless the fragment has arguments, which newInstance supplies.
        return inflater.inflate(requireArguments().getInt(ARG_LAYOUT), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        textureView = view.findViewById(R.id.texture)
    }

    override fun onResume() {
        super.onResume()
        // The thread must exist before openCamera, because manager.openCamera and the reader both
        // take backgroundHandler.
        backgroundThread = HandlerThread("ImageListener").also { it.start() }
        backgroundHandler = Handler(backgroundThread!!.looper)
        // The camera opens once the preview surface exists.
        if (textureView?.isAvailable == true) {
            openCamera()
        } else {
            textureView?.surfaceTextureListener = surfaceTextureListener
        }
    }

    override fun onPause() {
        // Session, then device, then reader are closed first, so no new frames arrive before the
        // thread is stopped.
        captureSession?.close()
        captureSession = null
        cameraDevice?.close()
        cameraDevice = null
        previewReader?.close()
        previewReader = null
        // quitSafely lets already-due messages finish, and join blocks until the thread ends
        // before the handler is dropped.
        backgroundThread?.quitSafely()
        try {
            backgroundThread?.join()
            backgroundThread = null
            backgroundHandler = null
        } catch (e: InterruptedException) {
            LOGGER.e(e, "Exception!")
        }
        super.onPause()
    }

    private fun openCamera() {
        // With no id, or no stream map below, nothing opens and the view stays empty.
        val id = cameraId ?: return
        val manager = requireActivity().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            val characteristics = manager.getCameraCharacteristics(id)
            val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?: return
            val sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
            // Throws if the inputSize argument is missing.
            val desiredSize = requireArguments().getSize(ARG_INPUT_SIZE)!!
            val size = chooseOptimalSize(
                map.getOutputSizes(SurfaceTexture::class.java),
                desiredSize.width,
                desiredSize.height
            )
            previewSize = size
            // The preview is shown in portrait, so the view's ratio is height:width.
            textureView?.setAspectRatio(size.height, size.width)
            // Called synchronously, before the device is opened, with the raw sensor orientation
            // (0 if the key is absent).
            cameraConnectionCallback?.onPreviewSizeChosen(size, sensorOrientation)
            // Opening is asynchronous; the result arrives on stateCallback through
            // backgroundHandler.
            manager.openCamera(id, stateCallback, backgroundHandler)
        } catch (e: CameraAccessException) {
            LOGGER.e(e, "Exception!")
        }
    }

    private fun createCameraPreviewSession() {
        val device = cameraDevice ?: return
        val size = previewSize ?: return
        val texture = textureView?.surfaceTexture ?: return
        try {
            // The texture buffer and the reader use the same size, so screen and listener see
            // identical frames.
            texture.setDefaultBufferSize(size.width, size.height)
            val surface = Surface(texture)
            // At most two images can be held at once, so the listener must close each Image it
            // acquires before more frames can be delivered.
            val reader = ImageReader.newInstance(size.width, size.height, ImageFormat.YUV_420_888, 2)
            reader.setOnImageAvailableListener(imageListener, backgroundHandler)
            previewReader = reader

            val requestBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            // Both surfaces are targets and also appear in the session's surface list; each
            // repeating frame goes to the screen and to the reader.
            requestBuilder.addTarget(surface)
            requestBuilder.addTarget(reader.surface)
            device.createCaptureSession(
                listOf(surface, reader.surface),
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        // The session can finish configuring after onPause has closed the device.
                        if (cameraDevice == null) return
                        captureSession = session
                        // Continuous-picture autofocus is added to the builder just before it is
                        // built into the repeating request.
                        requestBuilder.set(
                            CaptureRequest.CONTROL_AF_MODE,
                            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                        )
                        try {
                            session.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler)
                        } catch (e: CameraAccessException) {
                            LOGGER.e(e, "Exception!")
                        }
                    }

                    // Only logged; no request starts and the preview stays blank.
                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        LOGGER.e(IllegalStateException("Configure failed"), "Camera session failed")
                    }
                },
                null
            )
        } catch (e: CameraAccessException) {
            LOGGER.e(e, "Exception!")
        }
    }

    companion object {
        private val LOGGER = Logger()
        private const val ARG_LAYOUT = "layout"
        private const val ARG_INPUT_SIZE = "inputSize"

        /** Smallest side a preview may have, so small desired sizes still give a usable frame. */
        private const val MINIMUM_PREVIEW_SIZE = 320

        /**
         * [layout] is the layout to show, with a `texture` AutoFitTextureView; [inputSize] the
         * preview size wanted.
         */
        @JvmStatic
        fun newInstance(
            callback: ConnectionCallback,
            imageListener: ImageReader.OnImageAvailableListener,
            layout: Int,
            inputSize: Size
        ): CameraConnectionFragment {
            // The callback and the listener are kept in fields, not in the arguments Bundle.
            val fragment = CameraConnectionFragment()
            fragment.cameraConnectionCallback = callback
            fragment.imageListener = imageListener
            fragment.arguments = Bundle().apply {
                putInt(ARG_LAYOUT, layout)
                putSize(ARG_INPUT_SIZE, inputSize)
            }
            return fragment
        }

        /**
         * The exact [width]x[height] when offered; otherwise the smallest offered size whose both
         * sides reach the smaller of them (at least 320); otherwise the first one offered.
         */
        @JvmStatic
        fun chooseOptimalSize(choices: Array<Size>, width: Int, height: Int): Size {
            // Example: a desired 640x480 gives minSize = max(480, 320) = 480. If 640x480 is not
            // offered, then from 1280x720, 800x600 and 320x240 the filter keeps the first two, and
            // the smaller area, 800x600 (480000 vs 921600), wins.
            val minSize = maxOf(minOf(width, height), MINIMUM_PREVIEW_SIZE)
            choices.firstOrNull { it.width == width && it.height == height }?.let { return it }
            // If no offered size reaches minSize on both sides, choices[0] is returned; an empty
            // array throws there.
            return choices
                .filter { it.width >= minSize && it.height >= minSize }
                .minByOrNull { it.width.toLong() * it.height }
                ?: choices[0]
        }
    }
}
