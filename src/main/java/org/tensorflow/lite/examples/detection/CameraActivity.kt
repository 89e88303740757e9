package org.tensorflow.lite.examples.detection

/**
 * Holds the red, green and blue values of the camera screen's colour, shared process-wide.
 * MultiBoxTracker logs them while it builds its colour list. They start at 0.
 */
object CameraActivity {
    @JvmField
    var r: Int = 0

    @JvmField
    var g: Int = 0

    @JvmField
    var b: Int = 0
}
