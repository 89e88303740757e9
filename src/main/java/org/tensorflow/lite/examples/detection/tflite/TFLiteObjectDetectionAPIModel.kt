package org.tensorflow.lite.examples.detection.tflite

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.RectF
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.min
import org.tensorflow.lite.Interpreter

/**
 * Runs one TensorFlow Lite nail model from the app's assets. The detection model follows the
 * TF Object Detection API outputs (boxes, classes, scores, count); the segmentation model gives
 * one nail score per input pixel. Input is the RGB bitmap, normalised to -1..1 for a float model
 * or as raw bytes for a quantized one.
 */
class TFLiteObjectDetectionAPIModel private constructor(
    private val modelBuffer: ByteBuffer,
    private val inputSize: Int,
    private val isModelQuantized: Boolean
) : Classifier {
    private val intValues = IntArray(inputSize * inputSize)
    private val imgData: ByteBuffer =
        ByteBuffer.allocateDirect(inputSize * inputSize * 3 * if (isModelQuantized) 1 else 4)
            .order(ByteOrder.nativeOrder())
    private val tfliteOptions = Interpreter.Options()
    private var tfLite: Interpreter = Interpreter(modelBuffer, tfliteOptions)

    override fun detectNailDetect(bitmap: Bitmap): List<Classifier.Recognition> {
        fillInput(bitmap)
        // Boxes as [top, left, bottom, right] in 0..1 of the input.
        val outputLocations = Array(1) { Array(NUM_DETECTIONS) { FloatArray(4) } }
        val outputClasses = Array(1) { FloatArray(NUM_DETECTIONS) }
        val outputScores = Array(1) { FloatArray(NUM_DETECTIONS) }
        val numDetections = FloatArray(1)
        val outputMap: MutableMap<Int, Any> = HashMap()
        outputMap[0] = outputLocations
        outputMap[1] = outputClasses
        outputMap[2] = outputScores
        outputMap[3] = numDetections
        tfLite.runForMultipleInputsOutputs(arrayOf<Any>(imgData), outputMap)

        val count = min(NUM_DETECTIONS, numDetections[0].toInt())
        val recognitions = ArrayList<Classifier.Recognition>(count)
        for (i in 0 until count) {
            val detection = RectF(
                outputLocations[0][i][1] * inputSize,
                outputLocations[0][i][0] * inputSize,
                outputLocations[0][i][3] * inputSize,
                outputLocations[0][i][2] * inputSize
            )
            recognitions.add(Classifier.Recognition(outputScores[0][i], detection))
        }
        return recognitions
    }

    override fun detectNailSeg(bitmap: Bitmap): Array<Array<FloatArray>> {
        fillInput(bitmap)
        val mask = Array(1) { Array(inputSize) { Array(inputSize) { FloatArray(1) } } }
        tfLite.run(imgData, mask)
        return mask[0]
    }

    override fun setNumThreads(numThreads: Int) {
        tfliteOptions.setNumThreads(numThreads)
        recreateInterpreter()
    }

    override fun setUseNNAPI(isChecked: Boolean) {
        tfliteOptions.setUseNNAPI(isChecked)
        recreateInterpreter()
    }

    private fun recreateInterpreter() {
        tfLite.close()
        tfLite = Interpreter(modelBuffer, tfliteOptions)
    }

    /** Writes the bitmap's top-left inputSize x inputSize pixels, row by row, as R, G, B. */
    private fun fillInput(bitmap: Bitmap) {
        bitmap.getPixels(intValues, 0, inputSize, 0, 0, inputSize, inputSize)
        imgData.rewind()
        for (pixel in intValues) {
            val r = pixel shr 16 and 0xFF
            val g = pixel shr 8 and 0xFF
            val b = pixel and 0xFF
            if (isModelQuantized) {
                imgData.put(r.toByte())
                imgData.put(g.toByte())
                imgData.put(b.toByte())
            } else {
                imgData.putFloat((r - IMAGE_MEAN) / IMAGE_STD)
                imgData.putFloat((g - IMAGE_MEAN) / IMAGE_STD)
                imgData.putFloat((b - IMAGE_MEAN) / IMAGE_STD)
            }
        }
        imgData.rewind()
    }

    companion object {
        /** Detections the detection model reports at most. */
        private const val NUM_DETECTIONS = 10
        private const val IMAGE_MEAN = 127.5f
        private const val IMAGE_STD = 127.5f

        /**
         * Loads [modelFilename] from [assetManager] into a direct buffer and opens an interpreter
         * on it; [inputSize] is the side of the square input image.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun create(
            assetManager: AssetManager,
            modelFilename: String,
            inputSize: Int,
            isQuantized: Boolean
        ): Classifier {
            return TFLiteObjectDetectionAPIModel(
                loadModelFile(assetManager, modelFilename),
                inputSize,
                isQuantized
            )
        }

        @Throws(IOException::class)
        private fun loadModelFile(assets: AssetManager, modelFilename: String): ByteBuffer {
            val bytes = assets.open(modelFilename).use { it.readBytes() }
            val buffer = ByteBuffer.allocateDirect(bytes.size).order(ByteOrder.nativeOrder())
            buffer.put(bytes)
            buffer.rewind()
            return buffer
        }
    }
}
