/*
 * Top-level brands response: a nullable list of brand entries plus its meta block.
 */
package org.tensorflow.lite.examples.detection.rest.models.brands

import com.squareup.moshi.Json

data class ModelBrands(

	@Json(name = "data")
	val data: List<DataItem?>? = null,

	@Json(name = "meta")
	val meta: Meta? = null
) {
	/**
	 * Declaring toString stops the data class from generating one, so this gives Any's
	 * class-name-and-hash form.
	 */
	override fun toString() = super.toString()
}
