/*
 * Holds one brand with its id, name and nullable list of collections, whose entries may themselves
 * be null.
 */
package org.tensorflow.lite.examples.detection.rest.models.brands

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

data class DataItem(

	@field:SerializedName("brand_name")
	@Json(name = "brand_name")
	val brandName: String? = null,

	@Json(name = "collection")
	val collection: List<CollectionItem?>? = null,

	@field:SerializedName("brand_id")
	@Json(name = "brand_id")
	val brandId: Int? = null
) {
	/**
	 * Shows the brand name, or "null" when absent.
	 */
	override fun toString() = brandName.toString()
}
