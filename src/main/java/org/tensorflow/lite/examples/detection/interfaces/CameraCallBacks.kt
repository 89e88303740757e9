package org.tensorflow.lite.examples.detection.interfaces

import android.util.Size

/**
 * Hooks the camera host relies on: layout, preview size, frame processing and inference settings.
 */
interface CameraCallBacks {
    fun processImage()
    fun onPreviewSizeChosen(size: Size?, rotation: Int)
    fun getLayoutId(): Int
    fun getDesiredPreviewFrameSize(): Size
    fun setNumThreads(numThreads: Int)
    fun setUseNNAPI(isChecked: Boolean)
}
