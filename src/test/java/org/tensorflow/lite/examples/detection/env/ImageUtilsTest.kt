package org.tensorflow.lite.examples.detection.env

import android.graphics.Color
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.abs

/** The camera frame conversions of ImageUtils: NV21 to ARGB, and the frame-to-crop matrix. */
@RunWith(RobolectricTestRunner::class)
class ImageUtilsTest {

    @Test
    fun nv21FrameConvertsPerPixelLumaAndPerBlockChroma() {
        // 4x2 frame: the left 2x2 block is red (Y 81, V 240, U 90); the right one is grey
        // (U = V = 128) with a black top row (Y 16) and a white bottom row (Y 235).
        val frame = byteArrayOf(
            81, 81, 16, 16,
            81, 81, 235.toByte(), 235.toByte(),
            240.toByte(), 90, 128.toByte(), 128.toByte())
        val argb = IntArray(8)
        ImageUtils.convertYUV420SPToARGB8888(frame, 4, 2, argb)

        val red = bt601(81, 90, 240)
        val (black, white) = bt601(16, 128, 128) to bt601(235, 128, 128)
        listOf(red, red, black, black, red, red, white, white).zip(argb.toList()).forEach { (want, got) ->
            assertEquals(0xFF, Color.alpha(got))
            assertTrue("want ${Integer.toHexString(want)} got ${Integer.toHexString(got)}",
                listOf(Color::red, Color::green, Color::blue).all { abs(it(want) - it(got)) <= 2 })
        }
        assertTrue(Color.red(argb[0]) > 250 && Color.green(argb[0]) < 3 && Color.blue(argb[0]) < 3)
    }

    @Test
    fun transformationMatrixTurnsAndScalesTheFrame() {
        // Landscape 640x480 preview onto a 320x320 crop, turned 90 degrees: frame (x, y) lands on
        // ((480 - y) * 320 / 480, x * 320 / 640).
        val toCrop = ImageUtils.getTransformationMatrix(640, 480, 320, 320, 90, false)
        val points = floatArrayOf(0f, 0f, 640f, 480f, 440f, 140f)
        toCrop.mapPoints(points)
        assertArrayEquals(floatArrayOf(320f, 0f, 0f, 320f, 226.67f, 220f), points, 0.01f)

        // Kept aspect: the larger factor (320 / 480) for both axes, no turn.
        val kept = ImageUtils.getTransformationMatrix(640, 480, 320, 320, 0, true)
        val corner = floatArrayOf(640f, 480f)
        kept.mapPoints(corner)
        assertArrayEquals(floatArrayOf(426.67f, 320f), corner, 0.01f)
    }

    /** BT.601 video-range YUV to RGB, in floating point. */
    private fun bt601(y: Int, u: Int, v: Int): Int {
        val c = 1.164 * (y - 16)
        fun clamp(x: Double) = x.coerceIn(0.0, 255.0).toInt()
        return Color.rgb(clamp(c + 1.596 * (v - 128)), clamp(c - 0.813 * (v - 128) - 0.391 * (u - 128)),
            clamp(c + 2.018 * (u - 128)))
    }
}
