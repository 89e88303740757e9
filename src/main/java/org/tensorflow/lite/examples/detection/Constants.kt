package org.tensorflow.lite.examples.detection

/**
 * App-wide settings: the model files the detectors load from assets, and the testing switch that
 * lets LoginScreen skip the login request.
 */
object Constants {
    /** Model behind DetectorActivityNew's general detector (TF_OD_API_MODEL_FILE). */
    const val ModelFileName = "detect.tflite"

    /** Nail segmentation model: 64x64 crop of one nail in, per-pixel nail mask out. */
    const val nailsegModelFileName = "nailseg.tflite"

    /** Nail detection model: 320x320 frame in, nail boxes and scores out. */
    const val naildetectModelFileName = "naildetect.tflite"

    /** When true, LoginScreen opens the detector without logging in. Off by default. */
    var isTestingEnable = false
}
