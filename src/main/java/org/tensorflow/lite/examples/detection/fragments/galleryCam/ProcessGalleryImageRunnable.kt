/*
 * Shows a gallery bitmap in the fragment's image view and then prepares the fragment's detection
 * pipeline for that bitmap. run() moves to the UI thread, puts the bitmap into imageGallery, and
 * registers a one-shot layout listener that later resizes the tracking overlay to the image view's
 * measured size. In the same UI pass it writes the rotation, three transform matrices and the
 * preview size into fragment fields, then calls initTflite followed by processImage, so those
 * fields are set before both calls. A null bitmap leads to no work at all.
 */
package org.tensorflow.lite.examples.detection.fragments.galleryCam

import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Build
import android.util.DisplayMetrics
import android.util.Size
import android.view.ViewTreeObserver
import android.widget.ImageView
import org.tensorflow.lite.examples.detection.R
import org.tensorflow.lite.examples.detection.customview.OverlayView
import org.tensorflow.lite.examples.detection.env.ImageUtils

/**
 * The fragment must still be attached when run() executes, because requireActivity throws
 * otherwise.
 */
internal class ProcessGalleryImageRunnable(
    private val fragment: GalleryCamScreen34Fragment,
    private val bitmap: Bitmap?
) : Runnable {
    override fun run() {
        // Work is posted to the UI thread so this runnable can be started from a background thread
        // while views are touched only on the main thread.
        fragment.requireActivity().runOnUiThread(object : Runnable {
            override fun run() {
                // With a null bitmap the posted block does nothing, so no transforms are set and
                // no detection runs.
                if (bitmap != null) {
                    val displayMetrics = DisplayMetrics()
                    if (fragment.activity != null) {
                        val windowManager =
                            fragment.activity!!.windowManager
                        if (windowManager != null) {
                            val defaultDisplay =
                                windowManager.defaultDisplay
                            defaultDisplay?.getMetrics(displayMetrics)
                        }
                    }
                    val screenHeight = displayMetrics.heightPixels
                    val screenWidth = displayMetrics.widthPixels
                    fragment.requireView()
                        .findViewById<ImageView>(R.id.imageGallery)
                        .setImageBitmap(bitmap)
                    val imageView =
                        fragment.requireView()
                            .findViewById<ImageView>(R.id.imageGallery)
                    val vto = imageView.viewTreeObserver
                    // Once the image is laid out, size the tracking overlay to match it
                    vto.addOnGlobalLayoutListener(object :
                        ViewTreeObserver.OnGlobalLayoutListener {
                        // Runs after the image view has been laid out, when measuredHeight and
                        // measuredWidth reflect the size the bitmap is shown at.
                        override fun onGlobalLayout() {
                            // If the fragment was detached before layout finished, requireView
                            // would throw, so the callback quits early.
                            if (!fragment.isAdded) {
                                return
                            }
                            // Removing itself on the first call makes the resize happen once
                            // instead of on every later layout pass; the older removal method is
                            // used below API 16.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                fragment.requireView()
                                    .findViewById<ImageView>(R.id.imageGallery)
                                    .viewTreeObserver
                                    .removeOnGlobalLayoutListener(this)
                            } else {
                                fragment.requireView()
                                    .findViewById<ImageView>(R.id.imageGallery)
                                    .viewTreeObserver
                                    .removeGlobalOnLayoutListener(this)
                            }
                            val finalHeight = fragment.requireView()
                                .findViewById<ImageView>(R.id.imageGallery)
                                .measuredHeight
                            val finalWidth = fragment.requireView()
                                .findViewById<ImageView>(R.id.imageGallery)
                                .measuredWidth
                            val oldLayoutParams =
                                fragment.requireView()
                                    .findViewById<OverlayView>(R.id.tracking_overlay)
                                    .layoutParams
                            // Copies the image view's measured size into the overlay's existing
                            // params, e.g. an image view measured at 1080x810 gives a 1080x810
                            // overlay; reassigning the params makes the overlay take the new size.
                            oldLayoutParams.height = finalHeight
                            oldLayoutParams.width = finalWidth
                            fragment.requireView()
                                .findViewById<OverlayView>(R.id.tracking_overlay)
                                .layoutParams =
                                oldLayoutParams
                        }
                    })
                    fragment.sensorOrientation = 360
                    // Maps the full bitmap into a square of TF_OD_API_NAIL_DETECT_INPUT_SIZE on
                    // each side, using sensorOrientation and MAINTAIN_ASPECT.
                    fragment.frameToCropTransform =
                        ImageUtils.getTransformationMatrix(
                            bitmap.width, bitmap.height,
                            fragment.TF_OD_API_NAIL_DETECT_INPUT_SIZE, fragment.TF_OD_API_NAIL_DETECT_INPUT_SIZE,
                            fragment.sensorOrientation!!, fragment.MAINTAIN_ASPECT
                        )
                    // Destination width and height are swapped and aspect is not kept, so a
                    // 1920x1080 bitmap maps onto a 1080x1920 frame.
                    fragment.frameToRotateTransform =
                        ImageUtils.getTransformationMatrix(
                            bitmap.width,
                            bitmap.height,
                            bitmap.height,
                            bitmap.width,
                            fragment.sensorOrientation!!,
                            false
                        )
                    // The inverse of frameToCropTransform maps points from the model input square
                    // back to bitmap coordinates; a fresh Matrix serves as the target of invert.
                    fragment.cropToFrameTransform = Matrix()
                    fragment.frameToCropTransform?.invert(fragment.cropToFrameTransform)
                    // Preview size and dimensions are the bitmap's own, e.g. 1920x1080, so later
                    // code treats the still image as a preview frame of that size.
                    fragment.DESIRED_PREVIEW_SIZE = Size(bitmap.width, bitmap.height)
                    fragment.previewWidth = bitmap.width
                    fragment.previewHeight = bitmap.height
                    // initTflite gets the size just stored, and processImage runs right after on
                    // the same bitmap, which can be before the overlay resize above has happened.
                    fragment.initTflite(fragment.DESIRED_PREVIEW_SIZE!!, 0)
                    fragment.processImage(bitmap)
                }
            }
        })
    }
}
