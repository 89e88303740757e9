/*
 * Describes one subscription entry in a subscription-details response, with every field nullable
 * so missing keys leave defaults. Moshi reads each key through @Json, while Gson uses
 * @SerializedName where present and otherwise the property name, which matches the key.
 */
package org.tensorflow.lite.examples.detection.rest.models.subscriptionDetails

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

/**
 * updatedAt and createdAt are typed Any? so any JSON value type parses. subscriptionDays reads
 * sub_duration and subscriptionDescription reads subscription_detail, so both libraries need their
 * annotations.
 */
data class DataItem(
    @Json(name = "country")
    val country: String? = null,
    @SerializedName("updated_at")
    @Json(name = "updated_at")
    val updatedAt: Any? = null,
    @Json(name = "crc")
    val crc: String? = null,
    @Json(name = "price")
    val price: Int? = null,
    @SerializedName("created_at")
    @Json(name = "created_at")
    val createdAt: Any? = null,
    @Json(name = "merchant")
    val merchant: Int? = null,
    @SerializedName("session_id")
    @Json(name = "session_id")
    val sessionId: String? = null,
    @Json(name = "currency")
    val currency: String? = null,
    @Json(name = "language")
    val language: String? = null,
    @SerializedName("sub_duration")
    @Json(name = "sub_duration")
    val subscriptionDays: String? = null,
    @SerializedName("description")
    @Json(name = "description")
    val description: String? = null,
    @Json(name = "id")
    val id: Int? = null,
    @SerializedName("subscription_detail")
    @Json(name = "subscription_detail")
    val subscriptionDescription: String? = null
)
