/*
 * Holds one parsed collection: its id, name and nested colors, each null when the JSON key is
 * absent.
 */
package org.tensorflow.lite.examples.detection.rest.models.brands

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

data class CollectionItem(

	@field:SerializedName("collection_id")
	@Json(name = "collection_id")
	val collectionId: Int? = null,

	@field:SerializedName("collection_name")
	@Json(name = "collection_name")
	val collectionName: String? = null,

	@Json(name = "colors")
	val colors: List<ColorsItem>? = null
) {
	/**
	 * A missing name prints as the text "null".
	 */
	override fun toString() = collectionName.toString()
}
