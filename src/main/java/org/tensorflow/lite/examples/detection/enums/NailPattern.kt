package org.tensorflow.lite.examples.detection.enums

/**
 * The fourteen built-in nail patterns, paired with their drawables (nail_pattern, nail_pattern_2 …
 * nail_pattern_14) in ModelNailPattern.
 */
enum class NailPattern {
    Pattern1,
    Pattern2,
    Pattern3,
    Pattern4,
    Pattern5,
    Pattern6,
    Pattern7,
    Pattern8,
    Pattern9,
    Pattern10,
    Pattern11,
    Pattern12,
    Pattern13,
    Pattern14
}
