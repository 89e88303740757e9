/*
 * Holds one color entry within a collection, mapping snake_case JSON keys through both Gson and
 * Moshi annotations so either parser fills it.
 */
package org.tensorflow.lite.examples.detection.rest.models.brands

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

/**
 * Timestamps stay raw strings; no field is parsed or validated here.
 */
data class ColorsItem(

	@Json(name = "code")
	val code: String? = null,

	@field:SerializedName("collections_id")
	@Json(name = "collections_id")
	val collectionsId: Int? = null,

	@field:SerializedName("updated_at")
	@Json(name = "updated_at")
	val updatedAt: String? = null,

	@Json(name = "name")
	val name: String? = null,

	@Json(name = "icon")
	val icon: String? = null,

	@field:SerializedName("created_at")
	@Json(name = "created_at")
	val createdAt: String? = null,

	@Json(name = "id")
	val id: Int? = null
)
