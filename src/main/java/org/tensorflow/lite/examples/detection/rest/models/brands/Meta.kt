/*
 * Holds the response's error code and message, both null if absent.
 */
package org.tensorflow.lite.examples.detection.rest.models.brands

import com.squareup.moshi.Json

data class Meta(

	@Json(name = "errCode")
	val errCode: Int? = null,

	@Json(name = "message")
	val message: String? = null
)
