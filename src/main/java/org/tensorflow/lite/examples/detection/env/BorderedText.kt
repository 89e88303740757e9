package org.tensorflow.lite.examples.detection.env

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface

/**
 * Text style for labels drawn over the camera frame: white letters with a black outline, both of
 * the given size in pixels.
 */
class BorderedText(textSize: Float) {
    private val interiorPaint = Paint().apply {
        this.textSize = textSize
        color = Color.WHITE
        style = Paint.Style.FILL
        isAntiAlias = false
        alpha = 255
    }

    private val exteriorPaint = Paint().apply {
        this.textSize = textSize
        color = Color.BLACK
        style = Paint.Style.FILL_AND_STROKE
        strokeWidth = textSize / 8
        isAntiAlias = false
        alpha = 255
    }

    fun setTypeface(typeface: Typeface) {
        interiorPaint.typeface = typeface
        exteriorPaint.typeface = typeface
    }
}
