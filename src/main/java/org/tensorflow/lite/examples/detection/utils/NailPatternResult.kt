package org.tensorflow.lite.examples.detection.utils

import android.graphics.Bitmap
import android.graphics.Rect

/**
 * One detected nail: its square region in frame pixels, the 64x64 crop of that region fed to the
 * segmentation model, and the model's mask for it ([row][column][channel], channel 0 = nail).
 */
class NailPatternResult {
    @JvmField
    var nailRec: Rect? = null

    @JvmField
    var nailBmp: Bitmap? = null

    @JvmField
    var nailMask: Array<Array<FloatArray>>? = null
}
