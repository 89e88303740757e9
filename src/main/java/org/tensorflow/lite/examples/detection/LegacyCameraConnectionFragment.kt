package org.tensorflow.lite.examples.detection

import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Bundle
import android.util.Size
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import java.io.IOException
import org.tensorflow.lite.examples.detection.customview.AutoFitTextureView
import org.tensorflow.lite.examples.detection.env.ImageUtils
import org.tensorflow.lite.examples.detection.env.Logger

/**
 * android.hardware.Camera preview: opens the back camera while resumed, at the offered preview
 * size nearest the desired one, and hands each NV21 frame to the preview callback through one
 * reused buffer (the callback gives it back with addCallbackBuffer). The preview shows on the
 * layout's `texture` view once its surface exists.
 */
class LegacyCameraConnectionFragment : Fragment() {
    private var camera: Camera? = null
    private var imageListener: Camera.PreviewCallback? = null
    private var textureView: AutoFitTextureView? = null

    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
            startPreview(texture)
        }

        override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}

        override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean = true

        override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(requireArguments().getInt(ARG_LAYOUT), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        textureView = view.findViewById(R.id.texture)
    }

    override fun onResume() {
        super.onResume()
        openCamera()
        val view = textureView
        if (view != null && view.isAvailable) {
            startPreview(view.surfaceTexture!!)
        } else {
            view?.surfaceTextureListener = surfaceTextureListener
        }
    }

    override fun onPause() {
        stopCamera()
        super.onPause()
    }

    /**
     * Opens the camera and sets it up to deliver frames: preview size, portrait orientation, the
     * callback and its buffer. Frames flow once the preview starts.
     */
    private fun openCamera() {
        val opened = Camera.open(getCameraId())
        camera = opened
        val parameters = opened.parameters
        val focusModes = parameters.supportedFocusModes
        if (focusModes != null &&
            focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
        ) {
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
        }
        val desiredSize = requireArguments().getSize(ARG_DESIRED_SIZE)!!
        val sizes = parameters.supportedPreviewSizes.map { Size(it.width, it.height) }
        val previewSize = CameraConnectionFragment.chooseOptimalSize(
            sizes.toTypedArray(),
            desiredSize.width,
            desiredSize.height
        )
        parameters.setPreviewSize(previewSize.width, previewSize.height)
        opened.setDisplayOrientation(90)
        opened.parameters = parameters

        opened.setPreviewCallbackWithBuffer(imageListener)
        val size = opened.parameters.previewSize
        opened.addCallbackBuffer(ByteArray(ImageUtils.getYUVByteSize(size.height, size.width)))
        // Shown in portrait, so the view's ratio is height:width.
        textureView?.setAspectRatio(size.height, size.width)
    }

    private fun startPreview(texture: SurfaceTexture) {
        val opened = camera ?: return
        try {
            opened.setPreviewTexture(texture)
        } catch (e: IOException) {
            LOGGER.e(e, "Exception!")
            return
        }
        opened.startPreview()
    }

    private fun stopCamera() {
        camera?.let {
            it.stopPreview()
            it.setPreviewCallback(null)
            it.release()
        }
        camera = null
    }

    /** The first back-facing camera, else camera 0. */
    private fun getCameraId(): Int {
        val info = Camera.CameraInfo()
        for (i in 0 until Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(i, info)
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) return i
        }
        return 0
    }

    companion object {
        private val LOGGER = Logger()
        private const val ARG_LAYOUT = "layout"
        private const val ARG_DESIRED_SIZE = "desiredSize"

        /**
         * [imageListener] gets the frames; [layout] is the layout to show, with a `texture`
         * AutoFitTextureView; [desiredSize] the preview size wanted.
         */
        @JvmStatic
        fun newInstance(
            imageListener: Camera.PreviewCallback,
            layout: Int,
            desiredSize: Size
        ): LegacyCameraConnectionFragment {
            val fragment = LegacyCameraConnectionFragment()
            fragment.imageListener = imageListener
            fragment.arguments = Bundle().apply {
                putInt(ARG_LAYOUT, layout)
                putSize(ARG_DESIRED_SIZE, desiredSize)
            }
            return fragment
        }
    }
}
