package org.tensorflow.lite.examples.detection.enums

/**
 * The finger chosen on the first try-on screen. MultiBoxTracker picks the nail mask drawable
 * (t_finger_N_mask / b_finger_N_mask) and the overlay offsets from it; EmptyFinger draws none.
 */
enum class NailShapeType {
    TopFinger1,
    TopFinger2,
    TopFinger3,
    BottomFinger1,
    BottomFinger2,
    BottomFinger3,
    EmptyFinger
}
