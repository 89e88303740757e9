/*
 * Draws each preview frame with a nail-polish effect: the camera image, a colored mask of the
 * segmented nails, a shape mask over each nail and an optional pattern on top. trackResults stores
 * the latest model output and camera bitmap. draw(canvas, red, green, blue) then thresholds the
 * output into a mask at model resolution, cleans it with OpenCV, and fits a rotated box to each
 * outer contour to place the overlays. The mask bitmap and its pixel buffer live in the companion
 * object, and draw(canvas) recycles and clears them after painting, so every frame builds a fresh
 * transparent mask. setFrameConfiguration should run before drawing so the frame sizes used for
 * scaling are non-zero.
 */
package org.tensorflow.lite.examples.detection.tracking

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.util.Log
import android.util.TypedValue
import java.util.Collections
import java.util.LinkedList
import java.util.Queue
import java.util.Random
import kotlin.math.min
import org.opencv.android.Utils
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.RotatedRect
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import org.tensorflow.lite.examples.detection.AppController
import org.tensorflow.lite.examples.detection.CameraActivity
import org.tensorflow.lite.examples.detection.R
import org.tensorflow.lite.examples.detection.enums.NailShapeType
import org.tensorflow.lite.examples.detection.utils.AppExecutors

/**
 * Draws the camera frame, the nail segmentation mask and the nail overlays on a canvas.
 */
class MultiBoxTracker(context: Context) {
    /**
     * Filled in init with every entry of COLORS, in their shuffled order.
     */
    private val availableColors: Queue<Int> = LinkedList()
    /**
     * Camera frame size in sensor pixels, set by setFrameConfiguration; both stay 0 until then.
     */
    private var frameWidth = 0
    private var frameHeight = 0
    /**
     * Only tested by draw through sensorOrientation % 180 == 90, so 90 and 270 count as rotated
     * while 0 and 180 do not.
     */
    private var sensorOrientation = 0

    private val boxPaint = Paint()

    var context: Context = context
    /**
     * TEXT_SIZE_DIP converted to pixels in init, e.g. 18 dp on a density-3 screen gives 54 px.
     */
    private val textSizePx: Float



    /**
     * Indexed as [batch][row][column][channel]; draw reads only channel 0 of batch 0 and needs at
     * least inputOutputSize rows and columns.
     */
    private var results: Array<Array<Array<FloatArray>>>? = null
    /**
     * Latest camera frame, which drawscreen stretches over the whole canvas as the bottom layer.
     */
    private var resultbmp: Bitmap? = null


    /** Input and output size of the segmentation model.  */
    var inputOutputSize: Float = 224f

    var handler = Handler()

    private val appExecutors: AppExecutors = AppExecutors()

    init {
        for (color in COLORS) {
            availableColors.add(color)

        }
        boxPaint.style = Paint.Style.FILL
        boxPaint.strokeWidth = 10.0f
        boxPaint.strokeCap = Paint.Cap.ROUND
        boxPaint.strokeJoin = Paint.Join.ROUND
        boxPaint.strokeMiter = 100f
        boxPaint.isAntiAlias = true

        // 32 scaled by screen density, e.g. 96 px at density 3.
        boxPaint.textSize = 32 * context.resources.displayMetrics.density

        textSizePx =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_DIP, context.resources.displayMetrics
            )
    }

    /**
     * Writes all three values under the instance lock that draw also holds, so a draw never sees a
     * half-updated configuration.
     */
    @Synchronized
    fun setFrameConfiguration(width: Int, height: Int, sensorOrientation: Int) {
        Log.d("", "setFrameConfiguration: ")
        frameWidth = width
        frameHeight = height
        this.sensorOrientation = sensorOrientation

    }


    /**
     * Keeps the passed references as they are, so the caller must not recycle bmp while drawscreen
     * may still draw it; null results make draw show only the camera frame.
     */
    @Synchronized
    fun trackResults(
        results: Array<Array<Array<FloatArray>>>?,
        timestamp: Long,
        bmp: Bitmap?
    ) {
        this.results = results
        resultbmp = bmp



    }

    /**
     * A BitmapDrawable that already holds a bitmap returns that same bitmap; any other drawable is
     * rendered into a new ARGB_8888 bitmap of its intrinsic size.
     */
    fun drawableToBitmap(drawable: Drawable): Bitmap? {
        if (drawable is BitmapDrawable) {
            if (drawable.bitmap != null) {
                return drawable.bitmap
            }
        }
        // Drawables with no intrinsic size, such as a ColorDrawable reporting -1, get a 1x1 bitmap
        // so createBitmap never receives a non-positive size.
        val bitmap: Bitmap = if (drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
            Bitmap.createBitmap(
                1,
                1,
                Bitmap.Config.ARGB_8888
            ) // Single color bitmap will be created of 1x1 pixel
        } else {
            Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888
            )
        }
        val canvas = Canvas(bitmap)
        // The bounds must match the bitmap, otherwise the drawable would paint only part of it or
        // nothing.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * Builds one composited frame. Layers go bottom to top: camera frame, nail shape masks,
     * segmentation mask, patterns. Colors, shape type and pattern are read from AppController on
     * every call.
     */
    @Synchronized
    fun draw(
        canvas: Canvas,
        red: Int,
        green: Int,
        blue: Int
    ) {
        // A rotated sensor delivers frames whose width runs along the screen's height, so the
        // frame dimensions are swapped below.
        val rotated = sensorOrientation % 180 == 90
        // Largest scale that still fits the frame on the canvas, e.g. a 640x480 rotated frame on a
        // 1080x1440 canvas gives min(1440/640, 1080/480) = 2.25.
        val multiplier: Float = min(
            canvas.height / (if (rotated) frameWidth else frameHeight).toFloat(),
            (canvas.width / (if (rotated) frameHeight else frameWidth).toFloat())
        )


        // Despite the names, frameHeight0 is the frame's width on the canvas and frameWidth0 its
        // height; in the example above they become 1080 and 1440.
        val frameHeight0 = ((if (rotated) frameHeight else frameWidth) * multiplier).toInt()
        val frameWidth0 = ((if (rotated) frameWidth else frameHeight) * multiplier).toInt()


        val markerColorHex = "#8D080E"
        // An unparsable color string ends the call before anything is drawn, including the camera
        // frame.
        var finalColor = try {
            Color.parseColor(AppController.nailColorSelected)
        } catch (e: Exception) {
            return
        }
        // Black is drawn in a marker color first and swapped back to black afterwards.
        var markerColor = -1;
        // A black mask would turn to 0 in the gray image below, the same as the transparent
        // background, so findContours would find no nails; a visible marker color is used for
        // detection instead.
        if (AppController.nailColorSelected == "#000000") {
            finalColor = Color.parseColor(markerColorHex);
            markerColor = finalColor
        }

        // The camera frame goes first so the mask and overlays are painted over it.
        drawscreen(canvas)

        if (results != null) {
            val x_scale = frameHeight0 / inputOutputSize
            val y_scale = frameWidth0 / inputOutputSize
            val rectF = RectF()


            val set: MutableSet<Int> = HashSet()

            // Created at model resolution, e.g. 224x224; the shared bitmap and buffer are cleared
            // after each drawing, so the new IntArray starts all zero, meaning fully transparent.
            if (bmp == null) {
                bmp = Bitmap.createBitmap(
                    inputOutputSize.toInt(),
                    inputOutputSize.toInt(),
                    Bitmap.Config.ARGB_8888
                )
            }
            if (pixels == null) {
                pixels = IntArray(bmp!!.height * bmp!!.width)
            }

            // Each cell whose channel-0 score is above 0.8 becomes one mask pixel, e.g. 0.85 is
            // painted and exactly 0.8 is not; row i, column j lands at index i * width + j, which
            // assumes width equals inputOutputSize.
            var i = 0
            while (i < inputOutputSize) {
                var j = 0
                while (j < inputOutputSize) {
                    if (results!![0][i][j].size >= 1) {
                        if (results!![0][i][j][0] > 0.8) {
                            pixels!![i * bmp!!.width + j] = finalColor
                            rectF.left = j / inputOutputSize * frameHeight0 - x_scale
                            rectF.top = i / inputOutputSize * frameWidth0 - y_scale
                            rectF.right = j / inputOutputSize * frameHeight0 + x_scale
                            rectF.bottom = i / inputOutputSize * frameWidth0 + y_scale
                        }
                    }

                    ++j
                }
                ++i
            }

            // Copies the thresholded buffer into the mask bitmap so OpenCV can read it.
            bmp?.setPixels(pixels, 0, bmp!!.width, 0, 0, bmp!!.width, bmp!!.height)
            val maskOverlays = ArrayList<Triple<Bitmap, Rect, Paint>>()
            val patternOverlays = ArrayList<Triple<Bitmap, Rect, Paint>>()
            val patternBitmap = AppController.patternBitmap

            if (bmp != null)

            {
                // Utils.bitmapToMat fills this Mat with the mask's four-channel RGBA pixels.
                val bitmap_dst: Mat = Mat(bmp!!.height, bmp!!.width, CvType.CV_8UC1)
                Utils.bitmapToMat(
                    bmp, bitmap_dst
                )

                // Elliptical kernels: the 6x6 one removes specks and the 2x2 one closes hairline
                // gaps.
                val kernel: Mat = Imgproc.getStructuringElement(
                    Imgproc.MORPH_ELLIPSE,
                    Size(6.0, 6.0)
                )
                val kernel2: Mat = Imgproc.getStructuringElement(
                    Imgproc.MORPH_ELLIPSE,
                    Size(2.0, 2.0)
                )

                // Opening erases isolated blobs smaller than the 6x6 kernel, such as single stray
                // pixels above the threshold.
                Imgproc.morphologyEx(bitmap_dst, bitmap_dst, Imgproc.MORPH_OPEN, kernel)

                // Closing then fills small holes and cracks inside the remaining nail regions.
                Imgproc.morphologyEx(
                    bitmap_dst,
                    bitmap_dst,
                    Imgproc.MORPH_CLOSE,
                    kernel2
                )

                // A 3x3 median smooths jagged edges; erosion, dilation and median all pick per
                // channel among existing values, so the mask keeps only its two colors.
                Imgproc.medianBlur(bitmap_dst, bitmap_dst, 3)

                val gray = Mat()
                // Gray is non-zero wherever the mask is painted, which findContours treats as
                // foreground.
                Imgproc.cvtColor(bitmap_dst, gray, Imgproc.COLOR_RGB2GRAY)
                val hierarchy = Mat()
                val contours: List<MatOfPoint> = ArrayList()
                // RETR_EXTERNAL returns only outer contours, so a hole left in a nail's mask does
                // not become an overlay of its own below.
                Imgproc.findContours(
                    gray,
                    contours,
                    hierarchy,
                    Imgproc.RETR_EXTERNAL,
                    Imgproc.CHAIN_APPROX_SIMPLE
                )
                // Native memory is given back now rather than whenever the collector runs.
                listOf(kernel, kernel2, gray, hierarchy).forEach { it.release() }

                // From here finalColor is the color actually shown, used for the overlay tint and
                // for replacing marker pixels.
                if (markerColor != -1) finalColor =
                    Color.BLACK // overlays are tinted black instead of the marker color



                // The shape mask bitmap is decoded from resources on every frame; a null or
                // unlisted shape type leaves it null, and then no mask overlay is queued.
                val masks = AppController.nailShapeType?.let {
                    when (it) {
                        NailShapeType.TopFinger1 -> {
                            BitmapFactory.decodeResource(
                                AppController.context?.resources,
                                R.drawable.t_finger_1_mask
                            )
                        }

                        NailShapeType.TopFinger2 -> {
                            BitmapFactory.decodeResource(
                                AppController.context?.resources,
                                R.drawable.t_finger_2_mask
                            )
                        }

                        NailShapeType.TopFinger3 -> {
                            BitmapFactory.decodeResource(
                                AppController.context?.resources,
                                R.drawable.t_finger_3_mask
                            )
                        }

                        NailShapeType.BottomFinger1 -> {
                            BitmapFactory.decodeResource(
                                AppController.context?.resources,
                                R.drawable.b_finger_1_mask
                            )
                        }

                        NailShapeType.BottomFinger2 -> {
                            BitmapFactory.decodeResource(
                                AppController.context?.resources,
                                R.drawable.b_finger_2_mask
                            )
                        }

                        NailShapeType.BottomFinger3 -> {
                            BitmapFactory.decodeResource(
                                AppController.context?.resources,
                                R.drawable.b_finger_3_mask
                            )
                        }

                        else -> null
                    }

                }


                // SRC_IN keeps the mask bitmap's alpha and replaces its color with finalColor, so
                // the shape takes the chosen polish color.
                val paint = Paint().apply {
                    colorFilter =
                        PorterDuffColorFilter(
                            finalColor,
                            PorterDuff.Mode.SRC_IN
                        )
                }


                val m = Matrix()

                // Maps model pixels to canvas pixels, e.g. 1080/224 ≈ 4.82 horizontally and
                // 1920/224 ≈ 8.57 vertically; the two can differ because the mask is stretched to
                // the canvas.
                val xScale = canvas.width.toFloat() / bmp!!.width
                val yScale = canvas.height.toFloat() / bmp!!.height





                val rng: Random = Random(12345)
                // Track the largest contour area
                var bigContour = 0.0
                val contour_array = arrayOfNulls<RotatedRect>(
                    contours.size
                )
                val minRect = arrayOfNulls<RotatedRect>(
                    contours.size
                )
                // One iteration per outer contour, i.e. per detected nail; only
                // NumberFormatException is caught here, so any other exception leaves draw.
                for (i in 0 until contours.size) {
                    try {
                        if (contours[i].empty()) continue  // Check if the contour is empty. If it is, continue to the next iteration of the loop.
                        val temp_contour = contours[i]

                        val c_mat_of_pt2f: MatOfPoint2f = MatOfPoint2f()
                        // minAreaRect needs floating-point points, so the integer contour is
                        // converted first.
                        temp_contour.convertTo(c_mat_of_pt2f, CvType.CV_32FC2)
                        val c_area: Double = Imgproc.contourArea(contours[i])
                        val rotatedRect = Imgproc.minAreaRect(c_mat_of_pt2f)
                        Imgproc.boxPoints(rotatedRect, temp_contour)

                        val rect_points = arrayOfNulls<Point>(4)
                        // Corner coordinates are in model pixels; the rectangles below scale them
                        // to the canvas.
                        rotatedRect.points(rect_points) // observe the rectangle of this specific obj and put the vertices into the array
                        val matOfPoints: MutableList<MatOfPoint> =
                            ArrayList()
                        matOfPoints.add(
                            MatOfPoint(
                                rect_points[0],
                                rect_points[1],
                                rect_points[2],
                                rect_points[3]
                            )
                        )

                        // matOfPoints holds exactly one box, so this inner loop runs once per
                        // contour.
                        var counter = 0
                        for (mat_of_pt in matOfPoints) {
                            counter++

                            // r places the nail mask, r2 the pattern, depending on the finger shape
                            var r: Rect? = null
                            var r2: Rect? = null


                            // Each shape places its overlays from corner 1 (left, and top anchor),
                            // corner 2 (right) and corner 3 (pattern bottom); offsets are whole
                            // model pixels times yScale, so they grow with canvas height.
                            when (AppController.nailShapeType) {


                                // Worked example with xScale 4.82, yScale 8.57, corner 1 at (100,
                                // 50) and corner 2 at x = 120: r is about left 479, top 334, right
                                // 583, bottom 480, i.e. 11 model rows above the corner to 6 below.
                                NailShapeType.TopFinger1 -> {
                                    r = Rect(
                                        (mat_of_pt.toList()[1].x * xScale - (0.3 * yScale.toDouble())).toInt(),
                                        (mat_of_pt.toList()[1].y.toFloat() * yScale - (11 * yScale)).toInt(),
                                        (mat_of_pt.toList()[2].x.toFloat() * xScale + (yScale.toDouble() * .6)).toInt(),
                                        (mat_of_pt.toList()[1].y.toFloat() * yScale + (6 * yScale)).toInt()
                                    )
                                    r2 = Rect(
                                        (mat_of_pt.toList()[1].x * xScale + (0.3 * yScale.toDouble())).toInt(),
                                        (mat_of_pt.toList()[1].y.toFloat() * yScale - (9 * yScale)).toInt(),
                                        (mat_of_pt.toList()[2].x.toFloat() * xScale - (0.3 * yScale.toDouble())).toInt(),
                                        (mat_of_pt.toList()[3].y.toFloat() * yScale).toInt()
                                    )
                                }

                                NailShapeType.TopFinger2 -> {
                                    r = Rect(
                                        (mat_of_pt.toList()[1].x * xScale - (0.3 * yScale.toDouble())).toInt(),
                                        (mat_of_pt.toList()[1].y.toFloat() * yScale - (11 * yScale)).toInt(),
                                        (mat_of_pt.toList()[2].x.toFloat() * xScale + (yScale.toDouble() * .6)).toInt(),
                                        (mat_of_pt.toList()[1].y.toFloat() * yScale + (7 * yScale)).toInt()
                                    )
                                    r2 = Rect(
                                        (mat_of_pt.toList()[1].x * xScale + (0.3 * yScale.toDouble())).toInt(),
                                        (mat_of_pt.toList()[1].y.toFloat() * yScale - (9 * yScale)).toInt(),
                                        (mat_of_pt.toList()[2].x.toFloat() * xScale - (0.3 * yScale.toDouble())).toInt(),
                                        (mat_of_pt.toList()[3].y.toFloat() * yScale).toInt()
                                    )
                                }

                                NailShapeType.TopFinger3 -> {
                                    r = Rect(
                                        (mat_of_pt.toList()[1].x * xScale - (0.3 * yScale.toDouble())).toInt(),
                                        (mat_of_pt.toList()[1].y.toFloat() * yScale - (6 * yScale)).toInt(),
                                        (mat_of_pt.toList()[2].x.toFloat() * xScale + (yScale.toDouble() * .6)).toInt(),
                                        (mat_of_pt.toList()[1].y.toFloat() * yScale + (8 * yScale)).toInt()
                                    )
                                    r2 = Rect(
                                        (mat_of_pt.toList()[1].x * xScale + (0.3 * yScale.toDouble())).toInt(),
                                        (mat_of_pt.toList()[1].y.toFloat() * yScale - (4 * yScale)).toInt(),
                                        (mat_of_pt.toList()[2].x.toFloat() * xScale - (0.3 * yScale.toDouble())).toInt(),
                                        (mat_of_pt.toList()[3].y.toFloat() * yScale).toInt()
                                    )
                                }

                                NailShapeType.BottomFinger1 -> {
                                    r = Rect(
                                        (mat_of_pt.toList()[1].x * xScale - (0 * yScale)).toInt(),
                                        (mat_of_pt.toList()[1].y.toFloat() * yScale - (10 * yScale)).toInt(),
                                        (mat_of_pt.toList()[2].x.toFloat() * xScale + (0 * yScale)).toInt(),
                                        (mat_of_pt.toList()[1].y.toFloat() * yScale + (8 * yScale)).toInt()
                                    )
                                    r2 = Rect(
                                        (mat_of_pt.toList()[1].x * xScale + (yScale * 0.3)).toInt(),
                                        (mat_of_pt.toList()[1].y.toFloat() * yScale - (8 * yScale)).toInt(),
                                        (mat_of_pt.toList()[2].x.toFloat() * xScale - (yScale * 0.3)).toInt(),
                                        (mat_of_pt.toList()[3].y.toFloat() * yScale).toInt()
                                    )
                                }

                                NailShapeType.BottomFinger2 -> {
                                    r = Rect(
                                        (mat_of_pt.toList()[1].x * xScale - (0 * yScale)).toInt(),
                                        (mat_of_pt.toList()[1].y.toFloat() * yScale - (11 * yScale)).toInt(),
                                        (mat_of_pt.toList()[2].x.toFloat() * xScale + (0 * yScale)).toInt(),
                                        (mat_of_pt.toList()[1].y.toFloat() * yScale + (9 * yScale)).toInt()
                                    )
                                    r2 = Rect(
                                        (mat_of_pt.toList()[1].x * xScale + (yScale * 0.8)).toInt(),
                                        (mat_of_pt.toList()[1].y.toFloat() * yScale - (7 * yScale)).toInt(),
                                        (mat_of_pt.toList()[2].x.toFloat() * xScale - (yScale * 0.8)).toInt(),
                                        (mat_of_pt.toList()[3].y.toFloat() * yScale).toInt()
                                    )
                                }

                                NailShapeType.BottomFinger3 -> {
                                    r = Rect(
                                        (mat_of_pt.toList()[1].x * xScale - (0.3 * yScale.toDouble())).toInt(),
                                        (mat_of_pt.toList()[1].y.toFloat() * yScale - (17 * yScale)).toInt(),
                                        (mat_of_pt.toList()[2].x.toFloat() * xScale + (0.6 * yScale.toDouble())).toInt(),
                                        (mat_of_pt.toList()[1].y.toFloat() * yScale + (7 * yScale)).toInt()
                                    )
                                    r2 = Rect(
                                        (mat_of_pt.toList()[1].x * xScale + (yScale * 0.8)).toInt(),
                                        (mat_of_pt.toList()[1].y.toFloat() * yScale - (12 * yScale)).toInt(),
                                        (mat_of_pt.toList()[2].x.toFloat() * xScale - (yScale * 0.8)).toInt(),
                                        (mat_of_pt.toList()[3].y.toFloat() * yScale).toInt()
                                    )
                                }

                                // No rectangles are set, so this shape adds no overlays for the
                                // contour.
                                NailShapeType.EmptyFinger -> {

                                }

                                else -> {}
                            }


                            // An overlay is queued only when both its bitmap and its rectangle
                            // exist; both lists share the same tinting paint.
                            if (masks != null && r != null)
                                maskOverlays.add(Triple(masks, r, paint))
                            if (patternBitmap != null && r2 != null)
                                patternOverlays.add(Triple(patternBitmap, r2, paint))

                        }

                        if (c_area > bigContour) {
                            bigContour = c_area
                        }
                    } catch (e: NumberFormatException) {
                        Log.i("test", "eeeeeeeee1e1e1   " + e)
                    }
                }

                // Writes the cleaned mask back into bmp, so the mask drawn later is the smoothed
                // one, not the raw threshold.
                Utils.matToBitmap(bitmap_dst, bmp)
                // When the marker color was used, swap it back to the final color
                if (markerColor != -1) {
                    // Reads the cleaned mask back into the shared buffer to swap the marker color.
                    if (bmp !== null)
                        bmp!!.getPixels(
                            pixels,
                            0,
                            bmp!!.width,
                            0,
                            0,
                            bmp!!.width,
                            bmp!!.height
                        )


                    val intArray: IntArray? =
                        pixels


                    // Replace every marker-colored pixel of the mask with the final color.

                    if (intArray != null) {
                        // Only pixels exactly equal to the marker are replaced, which works
                        // because the cleanup steps keep the mask two-valued; transparent
                        // background pixels stay untouched.
                        for (i in intArray.indices) {
                            if (markerColor == intArray[i]) {
                                intArray[i] = finalColor
                            }
                        }
                        if (bmp !== null)
                            bmp?.setPixels(
                                pixels,
                                0,
                                bmp!!.width,
                                0,
                                0,
                                bmp!!.width,
                                bmp!!.height
                            )
                    }


                }


                // Frees native memory for the image and each contour as soon as the frame is
                // processed.
                bitmap_dst.release()
                contours.forEach { it.release() }
            }
            // Shape masks go under the segmentation mask, which draw(canvas) paints next.
            for (mm in maskOverlays) {
                canvas.drawBitmap(mm.first, null, mm.second, mm.third)
            }
            // Draws the cleaned mask and then recycles it and clears the shared buffer, so this
            // must come after every read of bmp and pixels above.
            draw(canvas)
            // patternOverlays can be non-empty only when patternBitmap was non-null, which the
            // non-null assertion depends on; a plain Paint draws patterns in their own colors,
            // untinted.
            if (AppController.nailPattern != null) {
                for (pp in patternOverlays) {
                    canvas.drawBitmap(patternBitmap!!, null, pp.second, Paint())
                }
            }

        }

    }


    /**
     * Draws the shared mask once and then frees it; if pixels is already null nothing is drawn, so
     * a second call before the next frame is a no-op.
     */
    @Synchronized
    fun draw(canvas: Canvas) {
        // Also locks on the buffer itself, since bmp and pixels are shared by every instance while
        // the instance lock covers only this one.
        pixels?.let { lock ->
            synchronized(lock) {

                if (bmp != null) {
                    val matrix = Matrix()
                    // Stretches the mask to the full canvas, matching the scale used to place the
                    // overlays.
                    val xScale = canvas.width.toFloat() / bmp!!.width
                    val yScale = canvas.height.toFloat() / bmp!!.height
                    matrix.postScale(xScale, yScale)
                    matrix.postTranslate(0f, 0f)
                    canvas.drawBitmap(bmp!!, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
                    // Recycling releases the bitmap's memory right away; nulling both fields makes
                    // the next draw allocate a fresh, transparent mask.
                    bmp?.recycle();
                    bmp = null;
                    pixels = null;
                }
            }
        }
    }

    /**
     * Paints the stored camera frame as the bottom layer; with no frame stored it draws nothing.
     */
    @Synchronized
    fun drawscreen(canvas: Canvas) {
        if (resultbmp != null) {
            val scaleMatrix = Matrix()
            // Each axis is scaled on its own, so aspect ratio is not kept, e.g. a 480x640 frame on
            // a 1080x1920 canvas uses 2.25 and 3.0.
            val scaleFactorX = canvas.width.toFloat() / resultbmp!!.width
            val scaleFactorY = canvas.height.toFloat() / resultbmp!!.height
            scaleMatrix.postScale(scaleFactorX, scaleFactorY)
            scaleMatrix.postTranslate(0f, 0f)

            canvas.drawBitmap(
                resultbmp!!,
                scaleMatrix,
                Paint(Paint.FILTER_BITMAP_FLAG)
            )
        }
    }


    /**
     * Linear scan returning the position of the largest value, or -1 for an empty array.
     */
    fun getIndexOfMax(array: FloatArray): Int {
        if (array.isEmpty()) {
            return -1 // Return -1 for an empty array
        }

        var maxIndex = 0
        var maxValue = array.get(0)

        for (i in 1 until array.size) {
            // Strict comparison keeps the earliest index on ties, e.g. [0.1, 0.7, 0.7] returns 1.
            if (maxValue < array.get(i)) {
                maxValue = array.get(i)
                maxIndex = i
            }
        }
        return maxIndex
    }

    companion object {
        private const val TEXT_SIZE_DIP = 18f


        /**
         * Held in the companion, so the mask bitmap and its pixel buffer are shared by all
         * instances of the class.
         */
        private var bmp: Bitmap? = null
        private var pixels: IntArray? = null

        /**
         * Logs str once per gate: if showOnce is already true the call returns at once, otherwise
         * the value passed becomes the new gate.
         */
        fun longInfo(str: String, showOnceCheck: Boolean) {
            if (showOnce) return
            showOnce = showOnceCheck
            if (str.length > 4000) {
                var i = 0
                // Splits long text into 4000-character chunks tagged with their start offset, e.g.
                // 9000 characters log as test0, test4000 and test8000, the last holding 1000
                // characters.
                while (i < str.length) {
                    val stDub: String
                    // log in chunks of 4000 characters
                    val max = i + 4000
                    if (max < str.length) stDub = "test" + i else stDub = "test" + i

                    val st: String
                    if (max < str.length) st = str.substring(i, max) else st =
                        str.substring(i)

                    Log.i(stDub, st)
                    i = max
                }
            } else {
                Log.i("test", str)
            }
        }

        var showOnce: Boolean = false
        private val labels = arrayOf(
            "background", "nails"
        )


        /**
         * Twenty-one color entries that fill availableColors when an instance is created.
         */
        private val COLORS: Array<Int> = makeColorGradient(
            .2f,
            .2f,
            .2f,
            0f,
            2f,
            4f,
            21
        )

        /**
         * Fills len slots, logging CameraActivity's r, g and b values on each pass, then returns
         * them in shuffled order.
         */
        fun makeColorGradient(
            frequency1: Float,
            frequency2: Float,
            frequency3: Float,
            phase1: Float,
            phase2: Float,
            phase3: Float,
            len: Int
        ): Array<Int> {
            Log.d("testing", "  Present in makeColorGradient method ")
            var colorList = arrayOfNulls<Int>(len)
            for (i in 0..<len) {
                Log.d(
                    "colorFinding",
                    "makeColorGradient: red value is: " + CameraActivity.r
                )
                Log.d(
                    "colorFinding",
                    "makeColorGradient: grn value is: " + CameraActivity.g
                )
                Log.d(
                    "colorFinding",
                    "makeColorGradient: blu value is: " + CameraActivity.b
                )
                // Every slot is assigned the same color, whatever the frequency and phase
                // arguments.
                colorList[i] = Color.rgb(43, 255, 0)
            }
            val newColorList = listOf(*colorList);
            Collections.shuffle(newColorList);
            // The cast cannot fail because the loop assigns every slot, so no null remains.
            @Suppress("UNCHECKED_CAST")
            return newColorList.toTypedArray() as Array<Int>;
        }


    }



}
