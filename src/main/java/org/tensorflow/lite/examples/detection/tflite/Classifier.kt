package org.tensorflow.lite.examples.detection.tflite

import android.graphics.Bitmap
import android.graphics.RectF

/**
 * A loaded nail model. The detection model finds nails in a frame crop; the segmentation model
 * gives the nail mask of one nail's crop. Each instance wraps one model, so a caller uses only the
 * call that fits it.
 */
interface Classifier {
    /** Nails found in [bitmap] (input size x input size), with boxes in that bitmap's pixels. */
    fun detectNailDetect(bitmap: Bitmap): List<Recognition>

    /**
     * Nail mask of [bitmap] (input size x input size) as [row][column][channel]; channel 0 is the
     * nail score from 0 to 1.
     */
    fun detectNailSeg(bitmap: Bitmap): Array<Array<FloatArray>>

    fun setNumThreads(numThreads: Int)

    fun setUseNNAPI(isChecked: Boolean)

    /** One detection: its score from 0 to 1 and its box. */
    class Recognition(
        val confidence: Float,
        val location: RectF
    )
}
