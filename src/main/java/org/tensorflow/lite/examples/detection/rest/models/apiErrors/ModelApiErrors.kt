package org.tensorflow.lite.examples.detection.rest.models.apiErrors

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

/**
 * Error envelope: data is a plain string and the error details sit in meta.
 */
data class ModelApiErrors(

	@field:SerializedName("data")
	@Json(name = "data")
	val data: String? = null,

	@field:SerializedName("meta")
	@Json(name = "meta")
	val meta: Meta? = null
)
