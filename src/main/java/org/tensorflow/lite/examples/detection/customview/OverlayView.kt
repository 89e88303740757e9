package org.tensorflow.lite.examples.detection.customview

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import java.util.LinkedList

/**
 * A view drawn over the camera preview or gallery picture: each draw hands its canvas to every
 * registered callback, in the order they were added.
 */
class OverlayView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val callbacks: MutableList<DrawCallback> = LinkedList()

    fun addCallback(callback: DrawCallback) {
        callbacks.add(callback)
    }

    @Synchronized
    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        for (callback in callbacks) {
            callback.drawCallback(canvas)
        }
    }

    /** Draws onto the overlay's canvas. */
    interface DrawCallback {
        fun drawCallback(canvas: Canvas?)
    }
}
