/*
 * Pairs a NailPattern enum value with a logo int that defaults to zero.
 */
package org.tensorflow.lite.examples.detection.rest.models.nailPattern

import org.tensorflow.lite.examples.detection.enums.NailPattern

data class ModelNailPattern(
    var nailPattern: NailPattern,
    var logo: Int = 0
)
