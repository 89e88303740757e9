/*
 * Top-level subscription status response for Moshi, pairing the Data record with its Meta block;
 * either is null when its key is missing.
 */
package org.tensorflow.lite.examples.detection.rest.models.subscriptionStatus

import com.squareup.moshi.Json

data class ModelSubscriptionStatus(

	@Json(name = "data")
	val data: Data? = null,

	@Json(name = "meta")
	val meta: Meta? = null
)
