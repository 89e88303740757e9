package org.tensorflow.lite.examples.detection.rest.models.premiumData

/**
 * Both fields default to null, so callers must handle a missing url or type.
 */
data class PremiumData(
    val url: String? = null,
    val type: DataType? = null
)
